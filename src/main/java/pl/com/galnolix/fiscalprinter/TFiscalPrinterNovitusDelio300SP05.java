/*
 * Closes a fiscal receipt on a Novitus Delio printer. It builds one escape-sequence command from
 * the discount, package deposits, payments, cashier field and system transaction number, then
 * sends follow-up lines. endFiscalReceipt first records in the packages field whether any package
 * was sold or returned. endFiscalReceiptDelio305 then builds and sends the main command and calls
 * sendAdditionalLines, which reads that flag. Payments travel as three parallel strings: flags
 * ending in ";", names ending in "\r" and amounts ending in "/". sendPayments splits them back
 * apart by position.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFiscalPrinterNovitusDelio300SP05 extends TFiscalPrinterNovitusDelio300SP01 implements IFiscalPrinter {
	
	/**
	 * Set only by endFiscalReceipt and read by sendAdditionalLines; calling
	 * endFiscalReceiptDelio305 directly leaves the value from the previous receipt.
	 */
	private boolean packages = false;

	TFiscalPrinterNovitusDelio300SP05(ISIngleSectionConfigParams cfg,
			ISIngleSectionConfigParams nodefCfg, IEventJournal locJournal,
			ISerialPort serPort) throws EFiscalPrinterException {
		super(cfg, nodefCfg, locJournal, serPort);
	}
	
	@Override
	public void endFiscalReceipt(final IFPTransactionId transactionId, final INumber total, 
			final IFPDiscount discount, final IFPPayment[] payment, final IFPTransactionExtInfo[] extinfo) 
	throws EFiscalPrinterException 
	{		
		// Must be set before the print call, because sendAdditionalLines, reached from inside it,
		// chooses how payment lines are sent from this flag.
		packages = !packagesSold.isEmpty() || !packagesReturned.isEmpty();  
		endFiscalReceiptDelio305(transactionId, total, discount, payment, extinfo);
	}		
	
	protected void endFiscalReceiptDelio305(final IFPTransactionId transactionId, final INumber total, 
			final IFPDiscount discount, final IFPPayment[] payment, final IFPTransactionExtInfo[] extinfo) 
	throws EFiscalPrinterException 
	{			
		//Sposób płatności
		INumber paymentcash = TNumbersFactory.createNumber(0);
		INumber paymenttransfer = TNumbersFactory.createNumber(0);
		INumber paymentclaim = TNumbersFactory.createNumber(0);
		// Stays zero when no default-currency payment exists, so no change line is printed later.
		INumber paymentchange = TNumbersFactory.ZERO;
		
		// The cast requires a TFiscalPrinterThermal102.TTransactionId; in simulate mode the method
		// returns before any validation, debug output or printer command.
		if (transactionId != null && ((TFiscalPrinterThermal102.TTransactionId)transactionId).simulateMode)
			//Symulowanie drukowania transakcji
			return;					
		throwBadReceiptId(transactionId);
		
		//Wyświetl informacje debugowe
		debugIt("",Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.###_TOTAL_przyslany_z_paragonu_")+total,0);
		debugIt("",Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.###_TOTAL_obliczony_przez_sterownik_")+this.total,0);
		if (!packagesReturned.isEmpty())
			debugIt("",Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.###_OPAK_ZWR._obliczone_przez_sterownik_")+packagesReturned.sum(),0);
		if (!packagesSold.isEmpty())
			debugIt("",Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.###_OPAK_SPRZ._obliczone_przez_sterownik_")+packagesSold.sum(),0);
		
		//1 Obsługa dodatkowej linii pod paragonem (trzy parametry)
		//1.1 Przygotowanie dodatkowej linii
		int clpFlags = 0;
		String clpString = "";
		// Each non-empty configured line is cut to 40 characters and ended with "\r", and clpFlags
		// counts them (0 to 3); e.g. lines "A", "", "B" give clpFlags 2 and clpString "A\rB\r".
		if (cfgDodLinia[0].length() != 0)
			{clpString += TTools.strMax(convertPl(cfgDodLinia[0]),40) +"\r"; clpFlags++;}
		if (cfgDodLinia[1].length() != 0)
			{clpString += TTools.strMax(convertPl(cfgDodLinia[1]),40) +"\r"; clpFlags++;}
		if (cfgDodLinia[2].length() != 0)
			{clpString += TTools.strMax(convertPl(cfgDodLinia[2]),40) +"\r"; clpFlags++;}
		
		// 2. Nr rabatu/narzutu 
		int iDiscountType = 0;
		// RATE maps to 1 when positive and 2 otherwise, VALUE to 3 when positive and 4 otherwise;
		// NONE keeps 0 only for a zero value and throws otherwise. E.g. VALUE -5.00 gives 4.
		switch (discount.getType()) {
			case RATE: iDiscountType = discount.getValue().signum()>0 ? 1 : 2; break; //Rabat lub narzut %
			case VALUE: iDiscountType = discount.getValue().signum()>0 ? 3 : 4; break; //Upust lub narzut, kwota
			case NONE: if (!discount.getValue().isZero()) throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.Niezdefiniowany_rodzaj_rabatu"), getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE,0)); break;
		}		
		
		//4,6,8 Opakowania sprzedane
		String psName = ""; String psAmount = ""; String psValue = "";
		// Name and amount slots stay empty ("\r" each), and only the value is filled; e.g. price
		// 0.50 times amount 3 gives "1.50/".
		for (int i=0;i<packagesSold.count();i++)
		{
			psName += "\r";
			psAmount += "\r";
			psValue += packagesSold.get(i).getPrice().multiply(packagesSold.get(i).getAmount()).round(2).toStringFormatted("0.00")+"/";
		}
		
		//5,7,9 Opakowania zwrócone
		String prValue = "";
		String prName = "";
		String prAmount = "";
		// Same encoding as sold packages, used for the returned-package fields of the command.
		for (int i=0;i<packagesReturned.count();i++)
		{
			prName += "\r";
			prAmount += "\r";
			prValue += packagesReturned.get(i).getPrice().multiply(packagesReturned.get(i).getAmount()).round(2).toStringFormatted("0.00")+"/";
		}
		
		//10,11 Sposób płatności
		String paf = ""; //Flagi
		String paa = ""; //Kwoty
		String pas = ""; //Nazwy
		
		//Przygotowanie tablicy płatności wraz z resztą
		for(IFPPayment cPayment: payment)
		{
			//Płatności w walucie lokalnej - brana jest tylko pierwsza taka płatność
			if (cPayment.isDefaultCurrency())
			{
				paymentchange = cPayment.getChange();					
					
				//Gotówka
				if (!cPayment.getCash().isZero())
					{paymentcash = cPayment.getCash(); paf += "0;"; pas += "" + Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.gotowka") + "\r"; paa += cPayment.getCash().toStringFormatted("0.00")+"/";}
				
				//Karty
				if (!cPayment.getCard().isZero())
				{
					for(IFPExtPaymentDescription cCard: cPayment.getCardDescription())
					{
						paf += "1;"; 
						// The name is lowercased and a leading "karta " is removed once before
						// truncation to 16 characters; coupons at 135 do the same with "bon ".
						String cardname = cCard.getName().toLowerCase();
						if (cardname.startsWith("karta "))
							cardname = cardname.replaceFirst("karta ", "");
						pas += String.format("%s\r", TTools.strMax(convertPl(cardname),16)); 
						paa += cCard.getValue().toStringFormatted("0.00")+"/";
					}
				}

				//Czeki
				if (!cPayment.getCheck().isZero())
					{paf += "2;"; pas += TTools.strMax(convertPl(cPayment.getCheckNumber()),16) + "\r"; paa += cPayment.getCheck().toStringFormatted("0.00")+"/";}					
				
				//Talony
				if (!cPayment.getCoupon().isZero())
				{
					for(IFPExtPaymentDescription cCoupon: cPayment.getCouponDescription())
					{
						paf += "3;";
						String couponname = cCoupon.getName().toLowerCase();
						if (couponname.startsWith("bon "))
							couponname = couponname.replaceFirst("bon ", "");
						pas += String.format("%s\r", TTools.strMax(convertPl(couponname),16));
						paa += cCoupon.getValue().toStringFormatted("0.00")+"/";
					}
				}
					
				//Przelew
				if (!cPayment.getMoneyTransfer().isZero())
					{paf += "4;"; pas += "" + Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.przelew") + "\r"; paa += cPayment.getMoneyTransfer().toStringFormatted("0.00")+"/";}
				
				//Weksel
				if (!cPayment.getResidual().isZero())
					{paf += "4;"; pas += "\r"; paa += cPayment.getResidual().toStringFormatted("0.00")+"/";}
				
				//Kredyt
				if (!cPayment.getCredit().isZero())
					{paf += "5;"; pas += TTools.strMax(convertPl(cPayment.getCreditCardCode()),16) + "\r"; paa += cPayment.getCredit().toStringFormatted("0.00")+"/";}
				// Stops after the first default-currency payment, so any later ones are ignored.
				break;
			}
		}			
					
		//Płatności wielo walutowe
		for(IFPPayment cPayment: payment)
		{
			//Płatności w walutach obcych
			if (!cPayment.isDefaultCurrency())
			{
				//Dodaj w sumie do przelewu
				if (!cPayment.getTotalInCurrency().isZero())
				{
					paf += "4;";
					pas += TTools.strMax(String.format("%s%sx%s", cPayment.getTotalInCurrency().toStringFormatted("#.##"), cPayment.getCurrencyCode(), cPayment.getCurrencyRate().toStringFormatted("#.####")), 16) + "\r";
					paa += cPayment.getTotal().toStringFormatted("0.00")+"/";
				}
			}
		}
		
		//Suma do wydruku oraz numer systemowy transakcji
		INumber tempTotal = TNumbersFactory.createNumber(this.total);
		// Printed total = driver total + sold packages − returned packages; e.g. 100.00 + 1.50 −
		// 3.00 = 98.50. A negative result sets the sign parameter to 1, and its absolute value is
		// printed.
		INumber totalprinter = tempTotal.add(packagesSold.sum()).subtract(packagesReturned.sum());
		// Reads systemNo from the opened receipt id; when barcode printing is configured, it is
		// replaced by "#" followed by the generated barcode.
		String systemtransactionnumber = ((TFiscalPrinterThermal102.TTransactionId)openedReceiptId).systemNo;
		if (cfgPrintBarcodeSystemNo) systemtransactionnumber = "#"+createBarCode(systemtransactionnumber, ecrNumber, null, null);		
		
		//Drukuj odpowiednią informację na polu "Nazwisko kasjera"
		String sCashier = "";
		// With this option set, the customer NIP replaces the cashier name whenever getCustomerNIP
		// returns non-null; sendAdditionalLines then skips the separate NIP line.
		if (cfgPrintNipNumberOnCashierField)
		{
			String NIP = getCustomerNIP(extinfo, 17, true);
			sCashier = NIP != null ? NIP : TTools.strMax(convertPl(formatCashierName(operator)), 17);
		} else {
			 sCashier = TTools.strMax(convertPl(formatCashierName(operator)), 17);
		}
		
		// Layout: numeric parameters separated by ";", then "0$y", then text fields ended by "\r",
		// then amounts ended by "/". The payment count comes from paf, so paf, pas and paa must
		// hold the same number of entries.
		sendEndTransaction(String.format("\u001BP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%s0$y%s\r%s\r%s\r%s%s%s%s%s%s%s%s/%s/%s/%s/%s%s/%s%s",
				clpFlags, 						//1
				3, 								//2
				0, 								//3
				totalprinter.signum()==-1?1:0, 	//4
				iDiscountType,//Rabat
				packagesSold.count(),			//6
				packagesReturned.count(),		//8
				1, 								//10
				paf.length()/2, 				//14 liczba płatności
				0,								//18
				1,								//20
				paf,							//10
				TTools.strMax(ecrNumber, 8), 	//12 
				sCashier, 						//13
				systemtransactionnumber,		//15
				clpString, 						//17
				pas, 							//19
				psName,							//5
				psAmount,						//7
				prName,							//9
				prAmount,						//21
				"",								//24
				tempTotal.toStringFormatted("0.00"),	//27
				totalprinter.abs().toStringFormatted("0.00"),//31
				discount.getValue().abs().toStringFormatted("0.00"),//Rabat
				paymentcash.toStringFormatted("0.00"), //31
				paa,							//11
				"0.00", 						//27
				psValue,						//5.1
				prValue));						//25.1				
		
		// Sent after the main command; failures inside are only logged, so the receipt is still
		// reset below.
		sendAdditionalLines(extinfo, paf, pas, paa, paymentcash, paymentchange);
		
		//Drukuj informacje o bilecie lotniczym
		if (airTicketInfo != null)
			sendAirTicketInfo(airTicketInfo);
			
		//Wyczyść stan paragonu
		resetReceipt();
		
		//Poinformuj logger o zakończeniu wydruku paragonu
		debugIt("",Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.###_Zakonczono_poprawnie"),0);
							
		//Wyzeruj identyfikator otwartego paragonu
		openedReceiptId = null;
	}		
	
	/**
	 * Drukuje dodatkowe linie pod paragonem: opakowania, płatności, resztę,
	 * informacje dodatkowe o transakcji oraz rabat.
	 */
	@Override
	protected void sendAdditionalLines(final IFPTransactionExtInfo[] extinfo, final String paf, final String pas, final String paa, final INumber paymentcash, final INumber paymentchange) {
		
		// Each section has its own try/catch, so a failed section is logged as a warning and the
		// next one still runs; the method never throws EFiscalPrinterException.
		String sCommand = "";
		// Sold packages go as P4 and returned as P8, one command each with an empty name. They
		// share one try block, so an error skips all remaining package lines.
		try {
			//Opakowania sprzedane
			for(int i=0;i<packagesSold.count();i++)
			{
				//Pobierz opakowanie
				AFiscalPrinter.TPackagesList.TPackage pckg = packagesSold.get(i);

				//Wysyłanie opakowan
				sCommand = String.format("\u001BP4$z%s\r%s\r%s/",
						"",
						pckg.getAmount().toStringFormatted("0.00"),
						pckg.getValue().toStringFormatted("0.00")
				);
				sendOnly(calculateChecksum(sCommand));
			}
			
			//Opakowania zwrócone
			for(int i=0;i<packagesReturned.count();i++)
			{
				//Pobierz opakowanie
				AFiscalPrinter.TPackagesList.TPackage pckg = packagesReturned.get(i);
				
				//Wysyłanie opakowan
				sCommand = String.format("\u001BP8$z%s\r%s\r%s/",
						"",
						pckg.getAmount().toStringFormatted("0.00"),
						pckg.getValue().toStringFormatted("0.00")
				);
				sendOnly(calculateChecksum(sCommand));
			}
		} catch (EFiscalPrinterException e) {locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.Blad_podczas_drukowania_linii_opakowan"), e);}
		
		//Płatności
		if (packages)
		{
			// With packages, payments are sent with the real cash amount. Without packages, they
			// are sent only when cash is non-zero, with ZERO passed, so the leading cash line is
			// skipped and only the entries encoded in paf are printed. With neither packages nor
			// cash, no payment lines are sent.
			try {
				sendPayments(paf, pas, paa, paymentcash);
			} catch (EFiscalPrinterException e) {
				locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.Blad_podczas_drukowania_linii_platnosci"), e);
			}
		} else
		if (!paymentcash.isZero())
		{
			try {
				sendPayments(paf, pas, paa, TNumbersFactory.ZERO);
			} catch (EFiscalPrinterException e) {
				locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.Blad_podczas_drukowania_linii_platnosci"), e);
			}			
		}
		try {
			//Reszta
			if (paymentchange.isPositive()) {
				// Sent only for positive change; the amount fills both the first and the last
				// field.
				sendOnly(calculateChecksum(
						String.format("\u001BP1;8;;;1;0$b%1$s/\r10000\r%1$s/", paymentchange.toStringFormatted("0.00"))
				));
			}			
		} catch (EFiscalPrinterException e) {locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.Blad_podczas_drukowania_reszty"), e);}
		
		//Dodatkowe informacje o transakcji
		for (IFPTransactionExtInfo cExtinfo: extinfo)
		{
			// -1 marks an info type with no printer code, and the item is skipped. NIP gets code
			// 25 only when it was not printed in the cashier field, and is prefixed with "NIP ".
			// All texts are cut to 25 characters.
			int extinfoType = -1;
			switch (cExtinfo.getType()) {
				case NIP_NUMBER: if (!cfgPrintNipNumberOnCashierField) {extinfoType = 25;} break;
				case CUSTOMER_CARD: extinfoType = 6; break; // 6. numer karty
				case LS_POINTS: extinfoType = 1; break; // 1. wyslij liczbe punkowów do wydruku 
				case LS_POINTS_TOTAL: extinfoType = 2; break; // 2. wyslij liczbe punkowów stan
				case CAR_LICENSE_PLATE: extinfoType = 3; break; // 3. nr rejestracyjny samochodu
				case CAR_DRIVER_NAME: extinfoType = 4; break; // 4. imię i nazwisko kierowcy
				case CAR_MILEAGE: extinfoType = 12; break; // 12. przebieg
			}
			if (extinfoType >= 0)
			{
				try {
					if (extinfoType == 25)
						sendOnly(calculateChecksum(
								String.format("\u001BP20;%d$z%s\r", extinfoType, TTools.strMax("NIP "+cExtinfo.getInfo(), 25))
						));
					else
						sendOnly(calculateChecksum(
								String.format("\u001BP20;%d$z%s\r", extinfoType, TTools.strMax(cExtinfo.getInfo(), 25))
						));
				} catch (EFiscalPrinterException e) {locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);}
			}
		}
		
		// Two lines are sent: code 24 carries a fixed message cut to 40 characters, and code 17
		// the discount amount.
		if (!totalDiscount.isZero())
		{
			//Drukuj rabat ogólny transakcji
			try {
				//Drukuj komunikat "UDZIELONO RABATU"
				sendOnly(calculateChecksum(String.format("\u001BP20;%d$z%s\r",
					24,
					TTools.strMax
					(
						convertPl("" + Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.UDZIELONO_RABATU")),
						40
					)
				)));
				//Drukuj kwotę rabatu	
				sendOnly(calculateChecksum(String.format("\u001BP20;%d$z%s\r",
					17,
					totalDiscount.toStringFormatted("0.00")
				)));
			} catch (EFiscalPrinterException e) {
				locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
			}
		}
		
		// P28;0 is sent last in every case, even when earlier sections failed.
		sCommand = String.format("\u001BP28;0$z");
		try {
			sendOnly(calculateChecksum(sCommand));
		} catch (EFiscalPrinterException e) {locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP05.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);}															
	}	
	
	/**
	 * Throws to the caller, unlike sendAdditionalLines. A non-zero cash argument gives a flag-0
	 * line first, then each ";" entry is paired with the name and amount at the same index and
	 * zero amounts are skipped. E.g. paf "0;1;", paa "20.00/30.00/" with ZERO cash sends flag 0
	 * for 20.00 and flag 1 for 30.00.
	 */
	@Override
	protected void sendPayments(String payflags, String payname, String payvalue, INumber cash) throws EFiscalPrinterException {
		
		String sCommand;
		
		//Gotówka
		if (!cash.isZero())
		{
			sCommand = String.format("\u001BP1;%s$b%s/%s\r",
					0,
					cash.toStringFormatted("0.00"),
					""
			);
			sendOnly(calculateChecksum(sCommand));
		}
		
		//Pozostałe płatności
		int countExt = TTools.countWords(payflags, ";");
		for (int i=0;i<countExt;i++)
		{
			String tempFlags = TTools.selectWord(payflags, i, ";");
			String tempName = TTools.selectWord(payname, i, "\r");
			String tempValue = TTools.selectWord(payvalue, i, "/");
			// The amount text from paa is parsed back into a number only to test for zero; the
			// original text is what gets sent.
			INumber tempNumber = TNumbersFactory.createNumber(tempValue);
			if (!tempNumber.isZero()) {
				sCommand = String.format("\u001BP1;%s$b%s/%s\r",
						tempFlags,
						tempValue,
						tempName
				);
				sendOnly(calculateChecksum(sCommand));
			}
		}
	}
}
