/*
 * Adds VAT invoice printing on top of the Elzab Mera receipt driver. vatInvoiceBegin sends the
 * invoice number, a fixed-size customer address block and the customer tax number (commands 0x4D,
 * 0x4E, 0x4F), and it stores the payment form and date in fields. vatInvoicePrintItem reuses
 * receipt item printing, with any discount folded into the unit price. vatInvoiceEnd then sends
 * the discount, the subtotal, extra lines, the stored payment form and date, an optional barcode,
 * the payments and the closing command. vatInvoiceBegin must run first, because vatInvoiceEnd
 * reads the stored fields and openedReceiptId.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.ArrayList;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TFiscalPrinterElzabMeraEFV201 extends TFiscalPrinterElzabMera302 {
	
	/**
	 * Set by vatInvoiceBegin and read by vatInvoiceEnd when it prints the payment date line, so it
	 * must be set before the invoice is closed.
	 */
	IDateTime vatInvoicePaymentDate;
	String vatInvoicePaymentForm;

	TFiscalPrinterElzabMeraEFV201(ISIngleSectionConfigParams params,
			ISIngleSectionConfigParams params2, IEventJournal eventJournal,
			ISerialPort serialPort) {
		super(params, params2, eventJournal, serialPort);
	}
	
	/**
	 * Builds one 240-character block for command 0x4E. Name, street and city are each word-wrapped
	 * to 40 characters, and every line is padded or truncated to exactly 40. Name lines come
	 * first, then street, then city. For example, 2 name lines, 1 street line and 1 city line give
	 * 4 lines plus 2 blank ones.
	 */
	private String formatVatCustomerAddress(String aName, String aStreetAndNo, String aCity) {
		// Pozycje adresowe będą podzielone na linie po 40 znaków (dokładnie 6 linii),
		// a na koniec spakowane w jeden napis
		ArrayList<String> aLines = new ArrayList<String>();
		
		String[] aLinesName    = TTools.wrapWordsToStrings(aName,40);
		String[] aLinesAddress = TTools.wrapWordsToStrings(aStreetAndNo,40);
		String[] aLinesCity    = TTools.wrapWordsToStrings(aCity,40);
		
		for (String aLineName : aLinesName)
			aLines.add(TTools.strMinMax(aLineName,40,40,' '));
		for (String aLineAddress : aLinesAddress)
			aLines.add(TTools.strMinMax(aLineAddress,40,40,' '));
		for (String aLineCity : aLinesCity)
			aLines.add(TTools.strMinMax(aLineCity,40,40,' '));
		// Short input is padded with blank 40-character lines so the block always has exactly 6
		// lines.
		while ( aLines.size()<6 )
			aLines.add(TTools.strMinMax("",40,40, ' '));
		
		// Long input is cut from the end, so a name that wraps to 5 lines keeps only the first
		// street line and drops the city.
		while ( aLines.size()>6 )
			aLines.remove(aLines.size()-1);
	
		StringBuilder aStringBuilder = new StringBuilder(240);
		for (String aLine : aLines)
			aStringBuilder.append(aLine);
		
		return aStringBuilder.toString();
	}
	@Override
	public IFPTransactionId vatInvoiceBegin(IFPOperator anOperator,
			String aPosId, String aZNo, IShopInfo aShopInfo, String anInvoiceNo, String aPaymentForm, IDateTime aPaymentDate,
			String aCustomerName, String aCustomerStreet, String aCustomerCity, String aCustomerNip, String anEmail, String aRemark)
			throws EFiscalPrinterException {

		// zapamiętaj - będzie potrzebne
		vatInvoicePaymentForm = aPaymentForm;
		// Both values are kept only in fields until vatInvoiceEnd, because the begin commands do
		// not send them to the printer.
		vatInvoicePaymentDate = aPaymentDate;
		
		try {
			// 0x4D Define VAT invoice No.
			if ( !sendAndCheck(0x4d, TTools.strMinMax(anInvoiceNo,20,20,' '), true, false,false,true) )
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMeraEFV201.Drukarka_nie_pozwala_na_wystawienie_faktury_VAT")); //$NON-NLS-1$
			// After each command the printer returns a status byte; a nonzero value means the data
			// was rejected, and the following byte is read and discarded before throwing.
			if ( getResponseByte()!=0 )
			{
				getResponseByte();
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMeraEFV201.Nieprawidlowe_znaki_w_numerze_faktury")); //$NON-NLS-1$
			}
				
			// Send VAT customer address
			if ( !sendAndCheck(0x4e, formatVatCustomerAddress(convertPl(aCustomerName),convertPl(aCustomerStreet),convertPl(aCustomerCity)), false, false,false,false) )
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMeraEFV201.Drukarka_nie_pozwala_na_wystawienie_faktury_VAT")); //$NON-NLS-1$
			if ( getResponseByte()!=0 )
			{
				getResponseByte();
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMeraEFV201.Nieprawidlowe_znaki_w_danych_adresowych")); //$NON-NLS-1$
			}
			
			// Define VAT customers tax No.
			if ( !sendAndCheck(0x4f, TTools.strMinMax(aCustomerNip,13,13,' '), false, false,false,false) )
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMeraEFV201.Drukarka_nie_pozwala_na_wystawienie_faktury_VAT")); //$NON-NLS-1$
			// The tax number is padded or truncated to exactly 13 characters; a rejection here
			// reuses the address-data error message.
			if ( getResponseByte()!=0 )
			{
				getResponseByte();
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMeraEFV201.Nieprawidlowe_znaki_w_danych_adresowych")); //$NON-NLS-1$
			}
		} catch (EFiscalPrinterException e) {
			// On any failure of the three commands, command 0x23 is sent with empty data and the
			// exception is rethrown, so openedReceiptId is not replaced.
			sendAndCheck(0x23, "", false, false, false, false); //$NON-NLS-1$
			throw e;
		}
		
		// A transaction is created only after all three commands succeed.
		openedReceiptId = new TTransaction(anOperator, aPosId, aZNo, 0);
		
		return openedReceiptId;
	}

	@Override
	public void vatInvoicePrintItem(IFPTransactionId aTransactionId,
			String aTaxAssignment, String aName, IFPVatRate aVatRate, INumber aQuantity, INumber aPrice, IFPDiscount aDiscount,
			String[] aTags, String aControlCode) throws EFiscalPrinterException {
		
		// korzystania z metody drukującej zwykłe transakcje
		INumber aTotal = calculateItemValue( aQuantity, aPrice, aDiscount, getRecItemRoundupMethod());
		// The discount is folded into a two-decimal unit price, and the item is then printed with
		// no discount. For example, quantity 3 at 10.00 with a 10% discount gives a total of 27.00
		// and a unit price of 9.00, assuming the rounding method leaves 27.00 unchanged.
		INumber aPrice64 = aTotal.divideStd(aQuantity, 2);
		IFPDiscount aNoDiscount=new TFPDiscount(TFPDiscount.discountType2Int(FPDiscountType.NONE), TNumbersFactory.ZERO.asBigDecimal());
		
		printRecItem(aTransactionId, aTaxAssignment, aName, aVatRate, aQuantity, aPrice64, aNoDiscount, null, null, false);

	}

	@Override
	public void vatInvoiceEnd(IFPTransactionId aReceiptId,
			INumber aSubtotal, IFPDiscount aRecalculationRate, IFPPayment[] aPayments,
			IFPTransactionExtInfo[] aTransactionExtInfos)
			throws EFiscalPrinterException {
		// Varify receipt id
		throwBadReceiptId(openedReceiptId );
		
		// In simulate mode nothing is sent to the printer; the receipt state is only reset.
		if (aReceiptId!=null && ((TTransaction)aReceiptId).simulateMode) {
			resetReceipt();
			return;
		}	
		// A RATE discount is sent as ESC followed by the character whose code is the integer rate,
		// so a rate of 5 sends ESC and the character with code 5. Zero values send nothing.
		if ( aRecalculationRate.getType() == FPDiscountType.RATE && !aRecalculationRate.getValue().isZero() ) {
			sendAndCheck(0x19, String.format("\u001b%c",  aRecalculationRate.getValue().asInteger()), false, false, false, false); //$NON-NLS-1$
		}
		if ( aRecalculationRate.getType() == FPDiscountType.VALUE && !aRecalculationRate.getValue().isZero() ) {
			// A VALUE discount is sent as '-' for a positive value or ' ' otherwise, followed by
			// the value formatted to two decimals by valToString.
			sendAndCheck(0x19, String.format("%c%s", aRecalculationRate.getValue().isPositive()?'-':' ', valToString(aRecalculationRate.getValue(),2)), false, false, false, false); //$NON-NLS-1$
		}

		// The subtotal is sent after any discount and before the extra lines.
		sendAndCheck(0x07, valToString(aSubtotal,2), false, false, false, false); //$NON-NLS-1$

		// Teraz szkicujemy linie dodatkowe
		for (IFPTransactionExtInfo aFPTransactionExtInfo : aTransactionExtInfos) {
			// Each extra line is sent with 0x09 as a marker text followed by the info,
			// right-aligned and truncated to that field's width. Types not listed are skipped.
			switch( aFPTransactionExtInfo.getType()) {
			case CUSTOMER_CARD:
				sendAndCheck(0x09, String.format(">%31s\n", TTools.strMax(aFPTransactionExtInfo.getInfo(), 31)), false, false, false, false); //$NON-NLS-1$
				break;
			case LS_POINTS:
				sendAndCheck(0x09, convertPl(String.format(Messages.getInstance().getString("TFiscalPrinterElzabMera301._pkt._biez_tran.%8s"), TTools.strMax(aFPTransactionExtInfo.getInfo(), 8))), false, false, false, false); //$NON-NLS-1$
				break;
			case LS_POINTS_TOTAL:
				sendAndCheck(0x09, convertPl(String.format(Messages.getInstance().getString("TFiscalPrinterElzabMera301._pkt._razem%13s"), TTools.strMax(aFPTransactionExtInfo.getInfo(), 13))), false, false, false, false); //$NON-NLS-1$
				break;
			case TRANSACTION_NUMBER:
				sendAndCheck(0x09, String.format(Messages.getInstance().getString("TFiscalPrinterElzabMera301._systemowy%22s"), TTools.strMax(aFPTransactionExtInfo.getInfo(), 22)), false, false, false, false); //$NON-NLS-1$
				break;
			case NIP_NUMBER:
				sendAndCheck(0x09, String.format("< NIP%28s\n", TTools.strMax(aFPTransactionExtInfo.getInfo(), 28)), false, false, false, false); //$NON-NLS-1$
				break;
			case CAR_LICENSE_PLATE:
				sendAndCheck(0x09, String.format(Messages.getInstance().getString("TFiscalPrinterElzabMera301._rejestr.%23s"), TTools.strMax(aFPTransactionExtInfo.getInfo(), 23)), false, false, false, false); //$NON-NLS-1$
				break;
			case CAR_MILEAGE:
				sendAndCheck(0x09, String.format("=%24s\n", TTools.strMax(aFPTransactionExtInfo.getInfo(), 24)), false, false, false, false); //$NON-NLS-1$
				break;
			default:
				break;
			}
		}
		// Podanie formy i daty płatności, tzn. kilka linii z rzędu
		sendAndCheck(0x09, convertPl(String.format("2%22s\n",TTools.strMax(vatInvoicePaymentForm,22))), false, false, false, false);
		// The payment form is sent after the marker '2', right-aligned in 22 characters. The
		// payment date follows after '0' as dd.MM.yyyy, right-aligned in 28 characters.
		sendAndCheck(0x09, convertPl(String.format("0%28s\n",TTools.strMax(vatInvoicePaymentDate.toStringFormatted("dd.MM.yyyy"),28))), false, false, false, false);

		// Drukowanie systemNo
		if ( cfgPrintBarcodeSystemNo ) {
			// The barcode is built from the transaction's system and ECR numbers, and only when
			// cfgPrintBarcodeSystemNo is set.
			sendAndCheck(0x09, //$NON-NLS-1$
					String.format("A%16s\n", createBarCode(((TTransaction)openedReceiptId).getsystemNo(),((TTransaction)openedReceiptId).getEcrNumber(),null,null)), false, false, false, false); //$NON-NLS-1$
		}

		// Default-currency payments are numbered from 1 upward. Cash is always sent, even when
		// zero, while the other kinds are sent only when nonzero. Change always uses number 1 with
		// the change flag set, so cash 50, card 20 and change 5 send cash #1, card #2 and change
		// #1.
		int aPayNo=1;
		for(IFPPayment aPayment : aPayments ) {
			if ( aPayment.isDefaultCurrency() ) {
				sendPayment(aPayNo++, Messages.getInstance().getString("TFiscalPrinterElzabMera301.GOTOWKA_"), aPayment.getCash(), false); //$NON-NLS-1$
				if (!aPayment.getCard().isZero() )  sendPayment(aPayNo++, Messages.getInstance().getString("TFiscalPrinterElzabMera301.KARTA"), aPayment.getCard(), false); //$NON-NLS-1$
				if (!aPayment.getCheck().isZero() ) sendPayment(aPayNo++, Messages.getInstance().getString("TFiscalPrinterElzabMera301.CZEKIEM"), aPayment.getCheck(), false); //$NON-NLS-1$
				if (!aPayment.getCoupon().isZero() ) sendPayment(aPayNo++, Messages.getInstance().getString("TFiscalPrinterElzabMera301.BONEM"), aPayment.getCoupon(), false); //$NON-NLS-1$
				if (!aPayment.getCredit().isZero() ) sendPayment(aPayNo++, Messages.getInstance().getString("TFiscalPrinterElzabMera301.KARTA_KRED."), aPayment.getCredit(), false); //$NON-NLS-1$
				if (!aPayment.getMoneyTransfer().isZero() ) sendPayment(aPayNo++, Messages.getInstance().getString("TFiscalPrinterElzabMera301.PRZELEWEM"), aPayment.getMoneyTransfer(), false); //$NON-NLS-1$
				if (!aPayment.getResidual().isZero() ) sendPayment(aPayNo++, Messages.getInstance().getString("TFiscalPrinterElzabMera301.INNA_FORMA"), aPayment.getResidual(), false); //$NON-NLS-1$
				if (!aPayment.getChange().isZero() ) sendPayment(1, Messages.getInstance().getString("TFiscalPrinterElzabMera301.GOTOWKA"), aPayment.getChange(), true); //$NON-NLS-1$
			}
		}
		// Foreign-currency payments follow and continue the numbering. The caption shows the
		// amount in that currency with its code, while the value sent is the total in the default
		// currency.
		for(IFPPayment aPayment : aPayments ) {
			if ( !aPayment.isDefaultCurrency() && !aPayment.getTotalInCurrency().isZero() ) {
				String aCaption = String.format("%s %s",aPayment.getTotalInCurrency().toStringFormatted("0.00"),aPayment.getCurrencyCode()); //$NON-NLS-1$ //$NON-NLS-2$
				sendPayment(aPayNo++, aCaption, aPayment.getTotal(), false);
				if ( !aPayment.getChangeInCurrency().isZero() ) {
					aCaption = String.format("%s %s",aPayment.getChangeInCurrency().toStringFormatted("0.00"),aPayment.getCurrencyCode()); //$NON-NLS-1$ //$NON-NLS-2$
					sendPayment(aPayNo++, aCaption, aPayment.getChange(), true);
				}
			}
		}

		// Command 0x24 closes the invoice; if it fails, the exception skips resetReceipt.
		if ( !sendAndCheck(0x24, "", true, true, false, false) ) //$NON-NLS-1$
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterElzabMera301.Blad_podczas_wydruku_paragonu")); //$NON-NLS-1$
		// OK!!
		debugIt("", Messages.getInstance().getString("TFiscalPrinterElzabMera301.###_Zakonczono_poprawnie"), 0); //$NON-NLS-1$
		// The receipt state is reset only after a successful close.
		resetReceipt();
	}

	@Override
	public boolean isVatInvoiceSupported() {
		return true;
	}
	
	@Override
	public int getMaxLinesCount() {
		// A fixed line limit, returned regardless of configuration.
		return 500;
	}

}
