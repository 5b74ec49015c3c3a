/*
 * Drives an Andros fiscal printer by reusing the Thermal 2.02 driver and overriding how a receipt
 * is closed, how payment and footer lines are sent, how card-terminal confirmations are printed,
 * and how cash in and cash out are recorded. endFiscalReceipt reads state shared with the base
 * class (openedReceiptId, the running total, the sold and returned package lists, operator,
 * ecrNumber and cfg flags) and builds delimited text lists. It then calls sendPayments,
 * sendEndTransaction, sendAdditionalLines and resetReceipt in that order. The card confirmations
 * all print through printExStart, printExLine and printExStop with status 41, and most of them
 * share the header from printEFTHeader.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.Calendar;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Sterownik drukarki fiskalnej Andros.
 */
public class TFiscalPrinterAndros extends TFiscalPrinterThermal202
			implements IFiscalPrinter {

	public TFiscalPrinterAndros(ISIngleSectionConfigParams config, ISIngleSectionConfigParams log,
			IEventJournal journal, ISerialPort serialPort)
			throws EFiscalPrinterException {
		super(config, log, journal, serialPort);
	}


	/**
	 * Always throws a localized EFiscalPrinterException, so per-line extra discounts cannot be
	 * printed on this model; isAdditionalDiscountAllowed reports false to match.
	 */
	@Override
	public void printAddItemDiscount(IFPTransactionId txid,
			IFPItemDiscount[] rate, boolean usePluRate, boolean ignorePrice)
			throws EFiscalPrinterException {
		throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterAndros.Ta_drukarka_nie_obsluguje_wydruku_dodatkowego_rabatu_w_liniach"));
	}

	
	/**
	 * The rounding method follows cfgPrintLineDiscount: when line discounts are printed the
	 * discount is carried in the value, otherwise in the price.
	 */
	@Override
	public FPRecItemRoundupMethod getRecItemRoundupMethod() {
		if(cfgPrintLineDiscount)
			return FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_2;
		else
			return FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
	}

	
	/**
	 * Builds one end-of-receipt frame from the driver's own running state plus the caller's
	 * discount, payments and info, then sends the payments, that frame and the footer lines; the
	 * total argument is only logged.
	 */
	@Override
	public void endFiscalReceipt(IFPTransactionId txid, INumber total, IFPDiscount totalDiscount, IFPPayment[] payments, IFPTransactionExtInfo[] info) throws EFiscalPrinterException {

		INumber cash;

		// These accumulators are lists: names and amounts end each entry with "\r", prices and
		// values with "/", and types with ";", so sendPayments can split them again by the same
		// index. discInSell stays empty.
		String outSell = "";
		String outSellAmount = "";
		String dodLines = ""; 
		String discInSell = "";
		
		// Stays zero unless the first default-currency payment carries cash.
		cash = TNumbersFactory.createNumber(0);

		
		String outReturned = "";
		String outReturnedAmount = "";
		String outSellPrice = "" ;
		String outReturnedPrice = "";			
		String outTypes = "";
		String outValues = "";		
		String outDesc = "";

		INumber rest = TNumbersFactory.createNumber(0);
		INumber checkSum = TNumbersFactory.createNumber(0);
		
		// Validates txid before anything is sent to the printer.
		throwBadReceiptId( txid );
		
		// Assumes txid is a TFiscalPrinterThermal102.TTransactionId; in simulation mode nothing is
		// sent and the receipt is only marked closed.
		if( txid != null && ((TFiscalPrinterThermal102.TTransactionId) txid).simulateMode ) {
			/* zakończ sprzedaż w trybie symulacji */
			openedReceiptId = null;
			return;
		}

		// Logs both totals for comparison; only this.total, the driver's own sum, goes into the
		// frame.
		debugIt("", Messages.getInstance().getString("TFiscalPrinterAndros.###_TOTAL_przyslany_z_paragonu_")+total, 0);
		debugIt("", Messages.getInstance().getString("TFiscalPrinterAndros.###_TOTAL_obliczony_przez_sterownik_")+this.total, 0);		
		if( !this.packagesReturned.isEmpty() )
			debugIt("", Messages.getInstance().getString("TFiscalPrinterAndros.###_OPAK_ZWR._obliczone_przez_sterownik_")+this.packagesReturned.sum(), 0);
		if( !this.packagesSold.isEmpty() )
			debugIt("", Messages.getInstance().getString("TFiscalPrinterAndros.###_OPAK_SPRZ._obliczone_przez_sterownik_")+this.packagesSold.sum(), 0);

		
		/* dodatkowe linie */
		int lines = 0;
		// Up to three configured extra lines, each converted by convertPl, cut to 40 characters
		// and ended with "\r". lines counts only the non-empty ones, e.g. {"A","","B"} gives
		// lines=2 and "A\rB\r". cfgDodLinia needs at least three non-null entries.
		if( cfgDodLinia[0].length() != 0){
			dodLines = TTools.strMax(convertPl(cfgDodLinia[0]),40) + "\r";
			lines++;
		}
		else
			dodLines = "";
		
		if( cfgDodLinia[1].length() != 0){
			lines++;
			dodLines += TTools.strMax(convertPl(cfgDodLinia[1]),40) + "\r";
		}
		
		
		if( cfgDodLinia[2].length() != 0){
			lines++;
			dodLines += TTools.strMax(convertPl(cfgDodLinia[2]),40) + "\r";
		}
		
		
		
		int discountType;
		
		// Code by discount kind and sign: RATE gives 1 if positive, else 2; VALUE gives 3 if
		// positive, else 4. A VALUE discount of -5.00 has signum -1, so 4; a zero value also falls
		// to 2 or 4. NONE with a non-zero value is rejected.
		switch (totalDiscount.getType()) {
		case RATE:
			discountType = totalDiscount.getValue().signum() > 0 ? 1 : 2;
			break;

		case VALUE:
			discountType = totalDiscount.getValue().signum() > 0 ? 3 : 4;
			break;

		case NONE:
			if( !totalDiscount.getValue().isZero() )
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterAndros.Niezdefiniowany_rodzaj_rabatu"), getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
			discountType = 0;
			break;
		
		default:
			discountType = 0;
			break;
		}
		

		
		/* liczba opakowań */
		int outSoldCount = this.packagesSold.count();
		int outReturnedCount = this.packagesReturned.count();
		
		
		/* opakowania sprzedane */
		for(int p=0; p < (outSoldCount); p++){
			outSell += (p+1) + "\r";
			outSellAmount += this.packagesSold.get(p).getAmount().toStringFormatted("0.00") + "\r";
			outSellPrice += this.packagesSold.get(p).getPrice().toStringFormatted("0.00") + "/";
		}
		
		/* opakowania zwrócone */
		for(int p=0; p < (outReturnedCount); p++){
			outReturned += (p+1) + "\r";
			outReturnedAmount += this.packagesReturned.get(p).getAmount().toStringFormatted("0.00")  + "\r";
			outReturnedPrice += this.packagesReturned.get(p).getPrice().toStringFormatted("0.00") + "/";
		}

		
		
		
		int nPayments = payments.length;
		
		// Formy płatności (tylko pierwsza płatność w walucie domyślnej)
		int count = 0; // ich ilość
		// Only the first default-currency payment is read; the break at the end of the body exits
		// after it. Card and coupon add one entry per description; check, transfer, residual and
		// credit add one each. count always equals the number of ";" entries in outTypes.
		for (int i = 0; i < nPayments; i++) {
			IFPPayment p = payments[i];
			if( !p.isDefaultCurrency() )
				continue;
			
			// Cash gets no outTypes entry; it travels as its own amount in the frame.
			if( !p.getCash().isZero() ){
				cash = p.getCash();
			}
	

			if( !p.getCard().isZero() ){
				IFPExtPaymentDescription[] x = p.getCardDescription();
				
				for(IFPExtPaymentDescription pd : x){
					count++;
					outTypes += "1;";
					// The name is lowercased and a leading "karta " is removed before the
					// 16-character cut, so "Karta VISA" becomes "visa".
					String nazwa = pd.getName().toLowerCase();
					if( nazwa.startsWith("karta ") )
						nazwa = nazwa.replaceFirst("karta ", "");
					outDesc += String.format("%s\r",TTools.strMax(convertPl(nazwa),16));
					outValues += pd.getValue().toStringFormatted("0.00") + "/";
				}
			}
			

			if( !p.getCheck().isZero() ){
				count++;
				outTypes += "2;";
				outDesc += TTools.strMax(convertPl(p.getCheckNumber()),16) + "\r";
				outValues += p.getCheck().toStringFormatted("0.00") + "/";
			}

			if( !p.getCoupon().isZero() ){
				
				IFPExtPaymentDescription[] x = p.getCouponDescription();
				for(IFPExtPaymentDescription pd : x){
					count++;
					outTypes += "3;";
					String nazwa = pd.getName().toLowerCase();
					if( nazwa.startsWith("bon ") )
						nazwa = nazwa.replaceFirst("bon ", "");
					
					outDesc += String.format("%s\r",TTools.strMax(convertPl(nazwa),16));
					outValues += pd.getValue().toStringFormatted("0.00") + "/";
				}
			}

			if( !p.getMoneyTransfer().isZero() ){
				count++;
				outTypes += "4;";
				outDesc += "przelew\r";
				outValues += p.getMoneyTransfer().toStringFormatted("0.00") + "/";
			}

			// The residual reuses type code 4, like a transfer, but with an empty description.
			if( !p.getResidual().isZero() ){
				count++;
				outTypes += "4;";
				outDesc += "\r";
				outValues += p.getResidual().toStringFormatted("0.00") + "/";
			}

			if( !p.getCredit().isZero() ){
				count++;
				outTypes += "5;";
				outDesc += TTools.strMax(convertPl(p.getCreditCardCode()),16) + "\r";
				outValues += p.getCredit().toStringFormatted("0.00") + "/";
			}
			break;
		}

		
		// Płatności w innych walutach
		for(IFPPayment p : payments){
			if( p.isDefaultCurrency() || p.getTotalInCurrency().isZero() )
				continue;
			
			count++;
			outTypes += "4;";
			// rozbijam ten statement na kilka linijek 
			Object[] x = new Object[3];
			x[0] = p.getTotalInCurrency().toStringFormatted("#.##");
			x[1] = p.getCurrencyCode();
			x[2] = p.getCurrencyRate().toStringFormatted("#.####");
			outDesc += TTools.strMax(String.format("%s%sx%s", x),16) + "\r";
			outValues += p.getTotal().toStringFormatted("0.00") + "/";
		}
		
		// checkSumFull is the total plus sold packages minus returned ones. For total 20.00, sold
		// 1.50 and returned 3.00 it is 18.50. A negative result sets the sign flag in the frame
		// and is sent as its absolute value.
		INumber totalSum = TNumbersFactory.createNumber(this.total);
		INumber checkSumFull = totalSum.add(packagesSold.sum()).subtract(packagesReturned .sum() ); 
		
		// Jesli wydruk NIPu w kasjerze
		String customerNoOrOperatorName = null;
		// The 17-character cashier field holds the customer's NIP when configured. It falls back
		// to the cashier name when getCustomerNIP returns null.
		if(cfgPrintNipNumberOnCashierField){
			customerNoOrOperatorName = getCustomerNIP(info, 17, true /* czy pusty jesli brak NIPu?*/ );
			if( customerNoOrOperatorName == null )
				customerNoOrOperatorName = TTools.strMax(convertPl(formatCashierName(operator)),17);
		}
		else{
			customerNoOrOperatorName = TTools.strMax(convertPl(formatCashierName(operator)),17);
		}
		
		// Eleven numbers, then the payment types, the extra-line count, the sold and returned
		// counts and the payment count, then "0$y". After that come the text fields: ECR number (8
		// chars), cashier or NIP, the open receipt's systemNo, extra lines, descriptions and
		// package lists. The "/"-separated amounts follow: total, total with packages, discount,
		// cash, payment values, a fixed "0.00" and the package prices. Argument order must match
		// the placeholders exactly, and openedReceiptId must be non-null here.
		String params = String.format("\u001BP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%s"+"0$y"+"%s\r%s\r%s\r%s%s%s%s%s%s%s%s/%s/%s/%s/%s%s/%s%s",
				lines,
				3,					
				0,
				checkSumFull.signum() == -1 ? 1 : 0, /* czy total jest ujemny */
				discountType,
				outSoldCount,
				outReturnedCount,		
				0,
				count,
				0,
				1,
				outTypes,
				TTools.strMax(ecrNumber,8),
				customerNoOrOperatorName,
				((TFiscalPrinterThermal102.TTransactionId)openedReceiptId).systemNo,
				dodLines,
				outDesc,
				outSell,
				outSellAmount,
				outReturned,
				outReturnedAmount,
				discInSell,
				totalSum.toStringFormatted("0.00"),
				checkSumFull.abs().toStringFormatted("0.00"),
				totalDiscount.getValue().abs().toStringFormatted("0.00"),
				cash.toStringFormatted("0.00"),
				outValues,
				"0.00",
				outSellPrice,
				outReturnedPrice);			
	
		// Payment lines must reach the printer before the closing frame. On any
		// EFiscalPrinterException a fixed "0$e" frame is sent and the error rethrown, leaving
		// openedReceiptId set.
		try{
			sendPayments(outTypes, outDesc, outValues, cash);
			sendEndTransaction(params);
			sendAdditionalLines(info);
			resetReceipt();
		}catch (EFiscalPrinterException e) {
			sendOnly( calculateChecksum( "\u001BP"+"0$e" ) );
			throw e;
		}
		
		debugIt("", Messages.getInstance().getString("TFiscalPrinterAndros.###_Zakonczono_poprawnie"), 0 );
		openedReceiptId = null;
	}
	
	
	/**
	 * Sends one frame per ";" entry of outTypes, taking the description and value at the same
	 * index from the other lists. For example "1;", "12.00/" and "visa\r" give ESC
	 * "P1;1$b12.00/visa\r". All three lists must hold the same number of entries.
	 */
	@Override
	protected void sendPayments(String outTypes, String outDesc,
						String outValues, INumber cash) throws EFiscalPrinterException{
		
		String command;
		
		int countWords = TTools.countWords(outTypes, ";");
		
		for(int i=0; i < countWords; i++){
			
			String word = TTools.selectWord(outTypes, i, ";");
			String desc2 = TTools.selectWord(outDesc, i, "\r");
			command = String.format("\u001BP1;%s"+"$b" +"%s/%s\r", word, TTools.selectWord(outValues, i, "/"), desc2);  
			sendOnly( calculateChecksum( command ) );
		}
	}

	
	/**
	 * Sends the footer after the closing frame. Each failure is logged as a warning and never
	 * thrown, so one bad line does not stop the rest or fail the receipt.
	 */
	@Override
	protected void sendAdditionalLines(IFPTransactionExtInfo[] info){
		
		try {
			sendOnly( calculateChecksum( "\u001BP12"+"$z" ) );	
		}
		catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterAndros.Blad_podczas_drukowania_linii_platnosci") , e);
		}
		
		for(IFPTransactionExtInfo tiext : info){
			// -1 means no line. Unknown info types are skipped, and so is NIP when it already went
			// into the cashier field. The info text is cut to 25 characters.
			int type = -1;
			switch ( tiext.getType()) {
			
			case CUSTOMER_CARD:
				type = 6;
				break;
			case TRANSACTION_NUMBER:
				type = 0;
				break;
			case LS_POINTS: 
				type = 1;
				break;
			case LS_POINTS_TOTAL: 
				type = 2;
				break;
			case NIP_NUMBER: 
				/* NIP drukowany tu tylko, gdy nie trafia w pole kasjera */
				if( !cfgPrintNipNumberOnCashierField ) 
					type = 25;
				break;
			default:
				break;
			}
			
			if( type >= 0){
				try{		
					sendOnly( calculateChecksum( String.format("\u001BP20;%d"+"$z"+"%s\r", type, TTools.strMax(tiext.getInfo(), 25))) );
				}catch (EFiscalPrinterException e) {
					locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterAndros.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
				}
			}
		}

		// Linia z informacją o rabacie
		if( !cfgPrintLineDiscount && !totalDiscount.isZero() ){
			try{
				sendOnly( calculateChecksum( String.format("\u001BP20;%d"+"$z"+"%s\r", 24, TTools.strMax(convertPl(Messages.getInstance().getString("TFiscalPrinterAndros.UDZIELONO_RABATU")),40))) );
				sendOnly( calculateChecksum( String.format("\u001BP20;%d"+"$z"+"%s\r", 17, totalDiscount.toStringFormatted("0.00"), 25)) );
			}catch (EFiscalPrinterException e) {
				locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterAndros.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
			}
		}
		
		// The final footer frame goes through sendAndCheckOnlyOnce; the frames before it use
		// sendOnly.
		String command = "\u001BP28;0"+"$z";
		
		try{
			sendAndCheckOnlyOnce( calculateChecksum( command ) );
		}catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterAndros.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
		}

	}


	@Override
	public void printRTAS(ICardPaymentPrinter.IEFTPrintableData d, boolean wasSigned) throws ECardPaymentPrinterException{
		
		try{
			if( d.getTransactionType().compareTo("R") == 0 )
				printExStart( 41, 3);	// zwrot
			else
				printExStart( 41, 0);	// sprzedaż
	
			printEFTHeader(41, d);
			
			if( d.getTransactionType().compareTo("R") == 0 )
				printExLine( 41, 22);	// zwrot
			else
				printExLine( 41, 21);	// sprzedaż
			
			printExEmptyLine(41);

			printExLine( 41, 25);
			printExLine( 41, 26);
					
			printExStop(41);

		}catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterAndros.Blad_podczas_wydruku_potwierdzenia"), e);
		}
	}
	
	
	@Override
	public void printRTAP(ICardPaymentPrinter.IEFTPrintableData d, boolean wasSigned) throws ECardPaymentPrinterException{
		
			try{
				
				if( d.getTransactionType().compareTo("R") == 0 )
					printExStart( 41, 3);	// zwrot
				else
					printExStart( 41, 0);	// sprzedaż
				
				printEFTHeader(41, d);
	
				if( d.getTransactionType().compareTo("R") == 0 )
					printExLine( 41, 22);	// zwrot
				else
					printExLine( 41, 21);	// sprzedaż
	
				printExLine( 41, 24);
				printExStop(41);
	
			}catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterAndros.Blad_podczas_wydruku_potwierdzenia"), e);
			}
	}
	
	/**
	 * The shortest confirmation: the header and the sale/return line only.
	 */
	@Override
	public void printRTAN(ICardPaymentPrinter.IEFTPrintableData d, boolean wasSigned) throws ECardPaymentPrinterException{
		
			try{
				if( d.getTransactionType().compareTo("R") == 0 )
					printExStart( 41, 3);	// zwrot
				else
					printExStart( 41, 0);	// sprzedaż
		
				printEFTHeader(41, d);
				
				if( d.getTransactionType().compareTo("R") == 0 )
					printExLine( 41, 22);	// zwrot
				else
					printExLine( 41, 21);	// sprzedaż
				
				printExStop(41);
	
			}catch (EFiscalPrinterException e) {
				throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterAndros.Blad_podczas_wydruku_potwierdzenia"), e);
		}
	}
	
	@Override
	public void printRTD(ICardPaymentPrinter.IEFTPrintableData d, boolean wasSigned) 
						throws ECardPaymentPrinterException{
	
		try{

			printExStart( 41, 4);
			printEFTHeader(41, d);
			
			printExLine( 41, 23);
			
			printExStop(41);

		}catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterAndros.Blad_podczas_wydruku_potwierdzenia"), e);
		}

	}
	

	@Override
	public void printRTE(ICardPaymentPrinter.IEFTPrintableData d, boolean wasSigned) 
				throws ECardPaymentPrinterException {
	
		try{
					
			printExStart( 41, 4);
			
			printExLine( 41, 0,new String[] {new Integer(d.getPOSNumber()).toString(), TTools.strMax(convertPl(d.getPOSCashierName()),7)} );
			printExLine( 41, 5, new Integer(d.getPOSTransactionNumber()).toString());	
			printExLine( 41, 23);
			
			printExStop(41);

		}catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterAndros.Blad_podczas_wydruku_potwierdzenia"), e);
		}
	}
	
	/**
	 * Reuses printRTD, passing false for wasSigned.
	 */
	@Override
	public void printRTC(ICardPaymentPrinter.IEFTPrintableData d, boolean wasSigned) throws ECardPaymentPrinterException{
			
		printRTD(d, false);
		
	}

	
	
	/*
	 * nagłówek potwierdzenia transakcji EFT
	 */
	@Override
	protected void printEFTHeader(int status, ICardPaymentPrinter.IEFTPrintableData d) throws EFiscalPrinterException{
		
		// The cashier name is cut to 7 characters to fit code 0 next to the POS number.
		printExLine( status, 0,new String[] {new Integer(d.getPOSNumber()).toString(), TTools.strMax(convertPl(d.getPOSCashierName()),7)} );
		printExLine( status, 1, new Integer(d.getPOSTransactionNumber()).toString());
				
		printExLine( status, 2, new Integer(d.getTransactionNumber()).toString());
		
		printExLine( status, 4, new String[] {d.getCardAcceptorTerminalIdentification(),d.getCardAcceptorIdentificationCodeMID() });
		printExLine( status, 8, d.getCardName());
		// Expiry is printed as two-digit month and year; Calendar.MONTH is zero-based, so index 2
		// prints "03". A year whose last two digits are 00 masks both fields as "**".
		String year = String.format("%02d", d.getDateExpiration().get(Calendar.YEAR) % 100);
		String month = String.format("%02d", d.getDateExpiration().get(Calendar.MONTH) + 1);
		if( year.equals("00") ){
			month = "**";
			year = "**";
		}
		printExLine( status, 9, new String[] {d.getPrimaryAccountNumber_Receipt() + " ("+d.getCardDataInputModeIndicator()+")", month, year});
		
		// kwota transakcji przychodzi w groszach
		INumber transactionAmount = TNumbersFactory.createNumber(d.getAmountTransaction());
		// The amount arrives in minor units and is divided by 100 at scale 2, so 1234 prints as
		// "12.34".
		INumber absoluteFine = transactionAmount.divideStd(TNumbersFactory.createNumber(100), 2);
		
		
		if( d.getTransactionType().equals("R") )
			printExLine( status, 11, absoluteFine.toStringFormatted("0.00"));	// refund 
		else
			printExLine( status, 10, absoluteFine.toStringFormatted("0.00"));	// purchase

		// Cashback and approval code lines are printed only when present.
		if( !d.getCashbackAmountAuthorized().isZero() ){
			printExLine( status, 12, d.getCashbackAmountAuthorized().toStringFormatted("0.00"));
		}
		if( d.getApprovalCode().length() > 0 )
			printExLine( status, 17, d.getApprovalCode() );	// Authorisation Number :

		printExEmptyLine(status);		
	
	}

	
	/**
	 * The cashier block is built only when both logon values are set, and it is omitted when
	 * cfgPrintCashierLogins is true. annotationMode selects the "P0" prefix instead of "P1"; e.g.
	 * 150 with annotationMode false sends ESC "P1#i150.00/" plus the block.
	 */
	public void cashIn(IFPOperator operator, String ecrNumber, INumber value,String invoiceNumber, String commentary, boolean annotationMode) throws EFiscalPrinterException {
		String cashierDesc = "";
		if( ecrNumberLogOn != null && operatorLogOn != null)
			cashierDesc = String.format("%s\r%s\r",
				TTools.strMax(ecrNumberLogOn, 8),
				TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17));
	
		if(annotationMode)
			sendAndCheck( calculateChecksum( "\u001BP0#i" + value.toStringFormatted("0.00") + "/"+(cfgPrintCashierLogins ? "" : cashierDesc) ));
   		else		
			sendAndCheck( calculateChecksum( "\u001BP1#i" + value.toStringFormatted("0.00") + "/"+(cfgPrintCashierLogins ? "" : cashierDesc) ));
	}

	/**
	 * Mirrors cashIn but uses the "#d" command.
	 */
	public void cashOut(IFPOperator operator, String ecrNumber, INumber value,	String invoiceNumber, String commentary,boolean annotationMode) throws EFiscalPrinterException {
		String cashierDesc = "";
		if( ecrNumberLogOn != null && operatorLogOn != null)
			cashierDesc = String.format("%s\r%s\r",
				TTools.strMax(ecrNumberLogOn, 8),
				TTools.strMax(convertPl(formatCashierName(operatorLogOn)), 17));
	
		if(annotationMode)
			sendAndCheck( calculateChecksum( "\u001BP0#d" + value.toStringFormatted("0.00") + "/"+(cfgPrintCashierLogins ? "" : cashierDesc) ));
   		else		
			sendAndCheck( calculateChecksum( "\u001BP1#d" + value.toStringFormatted("0.00") + "/"+(cfgPrintCashierLogins ? "" : cashierDesc) ));		
	}
	
	
	/**
	 * Sends one frame per currency entry, passing each entry's isDefault() as annotationMode; an
	 * empty array sends nothing.
	 */
	@Override
	public void cashIn(IFPOperator operator, String ecrNumber,String invoiceNumber, String commentary, IFPCurrencyPayment[] values) throws EFiscalPrinterException {
			
		for(IFPCurrencyPayment v : values)
			cashIn(operator, ecrNumber, v.getValue(), invoiceNumber, commentary, v.isDefault());
	}
	
	
	/**
	 * Same per-entry loop as the cashIn overload, through the single-value cashOut.
	 */
	@Override
	public void cashOut(IFPOperator operator, String ecrNumber,String invoiceNumber, String commentary, IFPCurrencyPayment[] values) throws EFiscalPrinterException {
		
		for(IFPCurrencyPayment v : values)
			cashOut(operator, ecrNumber, v.getValue(), invoiceNumber, commentary, v.isDefault());
	}
	
	/**
	 * Matches printAddItemDiscount, which always rejects extra discounts.
	 */
	@Override
	public boolean isAdditionalDiscountAllowed() {
		return false;
	}
	
}
