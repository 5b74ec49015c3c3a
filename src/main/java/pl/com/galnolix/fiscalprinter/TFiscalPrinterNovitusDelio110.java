/*
 * Drives the Novitus Delio 110 till, reusing the Quarto driver and changing only how a fiscal
 * receipt is closed. If packages were sold or returned, endFiscalReceipt skips the parent's
 * closing and builds a single ESC P end-of-transaction command itself. That command carries the
 * header counters, payment types, cashier or NIP text, package rows and amounts. After it,
 * sendAdditionalLines prints package lines, customer info and the discount notice, then closes the
 * info block. The method relies on state inherited from the parent and set while the receipt was
 * open: packagesSold, packagesReturned, total, totalDiscount, openedReceiptId and airTicketInfo.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Obsługa kas fiskalnych Novitus Delio 110 przez komendy ESCP
 *
 */
class TFiscalPrinterNovitusDelio110 extends TFiscalPrinterNovitusQuarto implements IFiscalPrinter {

	/**
	 * Has no state of its own; every parameter goes straight to the Quarto constructor.
	 */
	TFiscalPrinterNovitusDelio110(ISIngleSectionConfigParams cfgOptions,
			ISIngleSectionConfigParams wersja_sterownika, IEventJournal locEventJournal, ISerialPort comDriver) throws EFiscalPrinterException {
		super(cfgOptions, wersja_sterownika, locEventJournal, comDriver);
	}

	@Override
	public void endFiscalReceipt(IFPTransactionId transactionId, INumber total, IFPDiscount discount,
			IFPPayment[] payments, IFPTransactionExtInfo[] info)
			throws EFiscalPrinterException {
		// The ESC P path is taken only when at least one package list is non-empty; for example,
		// one sold bottle deposit is enough to leave the parent's closing.
		if(packagesSold.isEmpty() && packagesReturned.isEmpty()) {
			super.endFiscalReceipt(transactionId, total, discount, payments, info);
		} else {
			endFiscalReceiptDelio100(transactionId, total, discount, payments, info);
		}
		// Cleared on both paths, so air ticket data set for this receipt cannot be printed again
		// on the next one.
		airTicketInfo = null;
	}

	/**
	 * Drukowanie paragonu fiskalnego z wykorzystaniem komend ESCP
	 */
	protected void endFiscalReceiptDelio100(IFPTransactionId transactionId, INumber total, IFPDiscount discount,
			IFPPayment[] ofpPayments, IFPTransactionExtInfo[] ofpInfo)	throws EFiscalPrinterException
	{
		// Text fields end each entry with "\r" and amount fields end each entry with "/", because
		// that is how they are joined into the final command.
		String sumyPlatn			= "";
		String opisPlatn			= "";
		// Stays 0.00 unless the first default-currency payment has a non-zero cash part; cash is
		// printed in its own field and is not counted as a payment type.
		INumber gotowka				= TNumbersFactory.createNumber(0);
		INumber reszta				= TNumbersFactory.ZERO;
		String wiersze_SP			= "";
		String linie_SP				= "";
		String ceny_SP				= "";
		String wiersze_ZW			= "";
		String linie_ZW				= "";
		String ceny_ZW				= "";
		String linie_dod			= "";
		String ofpLosowyID			= "";

		// w trybie symulacji nic nie jest drukowane
		int linie_dodatkowe			= 0;
		// These fixed values fill header positions of the end-of-transaction command unchanged.
		int opis_transakcji			= 1;
		int rodzaj_rabatu			= 0;
		int num_sprz_opak			= packagesSold.count();
		int num_zwrot_opak			= packagesReturned.count();
		int uzyto_opak				= 1;
		int opis_platnosci			= 0;
		int odbierz_naleznosc		= 1;
		String opisPlatnCPPH		= "";

		// A simulated receipt returns before anything is sent, and its state is not reset. A
		// non-null id must be a TFiscalPrinterThermal102.TTransactionId, or the cast throws
		// ClassCastException.
		if ((transactionId != null) && ((TFiscalPrinterThermal102.TTransactionId)transactionId).simulateMode) {
			return; // nic nie drukuj tylko zakoncz
		} else {
			// Reached for a null id as well, so every non-simulated receipt is checked before any
			// output.
			throwBadReceiptId(transactionId);
		}

		debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.###_TOTAL_przyslany_z_paragonu_") + total, 0);
		debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.###_TOTAL_obliczony_przez_sterownik_")+ this.total, 0);
		if(!packagesReturned.isEmpty()) debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.###_OPAK_ZWR._obliczone_przez_sterownik_")+packagesReturned.sum(), 0);
		if(!packagesSold.isEmpty()) debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.###_OPAK_SPRZ._obliczone_przez_sterownik_")+packagesSold.sum(), 0);

		// linie dodatkowe nad paragonem
		if (cfgDodLinia[0].length() != 0) {
			linie_dodatkowe++;
			linie_dod += TTools.strMax( convertPl(cfgDodLinia[0]), 40) + "\r";
		}
		if (cfgDodLinia[1].length() != 0) {
			linie_dodatkowe++;
			linie_dod += TTools.strMax( convertPl(cfgDodLinia[1]) ,40) + "\r";
		}
		if (cfgDodLinia[2].length() != 0) {
			linie_dodatkowe++;
			linie_dod += TTools.strMax( convertPl(cfgDodLinia[2]) ,40) + "\r";
		}

		// ustal typ rabatu
		switch (discount.getType()) {
			// A NONE type with a non-zero value is rejected, so no amount is ever printed under an
			// undefined discount kind.
			case NONE:
				if (discount.getValue().isZero() == false) {
					throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Niezdefiniowany_rodzaj_rabatu"), getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
				}
				rodzaj_rabatu = 0;
				break;
			case RATE:
				// Only the sign picks discount versus surcharge, and the printed value is the
				// absolute amount. A zero value counts as a surcharge (2 here, 4 for VALUE); VALUE
				// -5.00 gives 4 and prints "5.00".
				rodzaj_rabatu = ( discount.getValue().signum() > 0) ? 1 : 2;	// rabat=1, narzut=2
				break;
			case VALUE:
				rodzaj_rabatu = ( discount.getValue().signum() > 0) ? 3 : 4;	// rabat=3, narzut=4
				break;
		}

		// wartosci opakowan
		for (int i = 0; i < packagesSold.count(); i++) {
			// Each package gets an empty row and an empty line, plus its value rounded to two
			// decimals. For example, price 0.50 times amount 3 appends "1.50/".
			wiersze_SP += "\r";
			linie_SP += "\r";
			ceny_SP += packagesSold.get(i).getPrice().multiply(packagesSold.get(i).getAmount()).round(2).toStringFormatted("0.00")+"/";
		}

		for (int i = 0; i < packagesReturned.count(); i++) {
			wiersze_ZW += "\r";
			linie_ZW += "\r";
			ceny_ZW += packagesReturned.get(i).getPrice().multiply(packagesReturned.get(i).getAmount()).round(2).toStringFormatted("0.00")+"/";
		}

		// zapisz platnosci
		for (IFPPayment ofpPayment : ofpPayments) {
			// Change is summed over all payments, foreign ones included, before the
			// default-currency check.
			reszta = reszta.add( ofpPayment.getChange() );

			// The break at the end of this block means only the first default-currency payment is
			// read; any later ones are ignored.
			if ( ofpPayment.isDefaultCurrency() ) {	// tylko platnosci domyslna waluta w PLN
				if ( ofpPayment.getCash().isZero() == false ) {
					gotowka = ofpPayment.getCash(); // pozycja do wydruku gotowka
				}
				if ( ofpPayment.getCard().isZero() == false ) {
					IFPExtPaymentDescription[] opisKartyPlatn = ofpPayment.getCardDescription();
					for (IFPExtPaymentDescription kilkaOpisowKart : opisKartyPlatn){
						// Each card description counts as a separate payment of type 1. The name
						// is lower-cased, loses a leading "karta " and is cut to 16 characters, so
						// "Karta Visa" becomes "visa".
						opis_platnosci++;
						opisPlatnCPPH += "1;";
						String netoDescr = kilkaOpisowKart.getName().toLowerCase();
						if ( netoDescr.startsWith("karta ")  ) {netoDescr =  netoDescr.replaceFirst("karta ","");}
						opisPlatn += String.format("%s\r", (TTools.strMax( convertPl(netoDescr), 16 )));
						sumyPlatn += kilkaOpisowKart.getValue().toStringFormatted("0.00")+"/";
					}
				}
				if ( ofpPayment.getCheck().isZero() == false ) {
					opis_platnosci++;
					opisPlatnCPPH += "2;";
					// A check is always recorded as one payment of type 2, described by its
					// number.
					opisPlatn += TTools.strMax(convertPl(ofpPayment.getCheckNumber()),16) +"\r";	// czeki w ilosci 1 szt
					sumyPlatn += ofpPayment.getCheck().toStringFormatted("0.00")+"/";
				}
				if ( ofpPayment.getCoupon().isZero() == false ) {
					IFPExtPaymentDescription[] opisKartyPlatn = ofpPayment.getCouponDescription();
					for (IFPExtPaymentDescription kilkaOpisowKart : opisKartyPlatn){
						opis_platnosci++;
						opisPlatnCPPH += "3;";
						String netoDescr = kilkaOpisowKart.getName().toLowerCase();
						if ( netoDescr.startsWith("bon ")  ) {netoDescr =  netoDescr.replaceFirst("bon ","");}
						opisPlatn += String.format("%s\r", (TTools.strMax( convertPl(netoDescr), 16 )));
						sumyPlatn += kilkaOpisowKart.getValue().toStringFormatted("0.00")+"/";
					}
				}
				if ( ofpPayment.getMoneyTransfer().isZero() == false ) {
					opis_platnosci++;
					opisPlatnCPPH += "4;";
					opisPlatn += Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.przelew") + "\r";
					sumyPlatn += ofpPayment.getMoneyTransfer().toStringFormatted("0.00")+"/";
				}
				// A residual amount is sent as type 4 with an empty description line.
				if ( ofpPayment.getResidual().isZero() == false ) {
					opis_platnosci++;
					opisPlatnCPPH += "4;";	// traktuj jako przelew
					opisPlatn += "\r";
					sumyPlatn += ofpPayment.getResidual().toStringFormatted("0.00")+"/";
				}
				// Credit is recorded as type 5, described by the credit card code cut to 16
				// characters.
				if ( ofpPayment.getCredit().isZero() == false ) {
					opis_platnosci++;
					opisPlatnCPPH += "5;";
					opisPlatn += TTools.strMax(convertPl(ofpPayment.getCreditCardCode()),16) +"\r";
					sumyPlatn += ofpPayment.getCredit().toStringFormatted("0.00")+"/";
				}
				// przetwarzana jest tylko pierwsza platnosc w walucie domyslnej
				break;
			}
		}

		// platnosci w walutach obcych
		for (IFPPayment ofpPayment : ofpPayments) {
			// Every foreign payment with a non-zero amount adds one type 4 entry. It is described
			// as amount, currency code, "x" and rate, cut to 16 characters, while the summed value
			// is its total in the default currency.
			if ( ofpPayment.isDefaultCurrency() == false ){
				if ( ofpPayment.getTotalInCurrency().isZero() == false ) {
					opis_platnosci++;
					opisPlatnCPPH += "4;";
					opisPlatn += TTools.strMax( String.format("%s%sx%s", ofpPayment.getTotalInCurrency().toStringFormatted("#.##")
							                                           , ofpPayment.getCurrencyCode()
							                                           , ofpPayment.getCurrencyRate().toStringFormatted("#.####")) ,16)+"\r";

					sumyPlatn += ofpPayment.getTotal().toStringFormatted("0.00")+"/";
				}
			}
		}

		// suma paragonu oraz kwota do zaplaty z opakowaniami
		INumber razem = TNumbersFactory.createNumber(this.total);
		// Due amount = receipt total + sold packages − returned packages. For example, 20.00 +
		// 1.50 − 3.00 = 18.50; 2.00 − 5.00 = −3.00 sets the negative flag and prints "3.00".
		INumber doZaplaty = razem.add(packagesSold.sum()).subtract(packagesReturned.sum());

		// numer systemowy paragonu
		if(cfgPrintBarcodeSystemNo){
			// Reads the id stored when the receipt was opened, not the argument; the "#" prefix
			// marks the barcode form.
			ofpLosowyID = "#"+createBarCode( ((TFiscalPrinterThermal102.TTransactionId) openedReceiptId).systemNo, ecrNumber, null, null);
		} else {
			ofpLosowyID = ((TFiscalPrinterThermal102.TTransactionId) openedReceiptId).systemNo;
		}

		// kasjer / NIP
		String nazwaID = null;
		// The NIP replaces the cashier name only when the option is on and getCustomerNIP finds
		// one; otherwise the cashier name, cut to 17 characters, is used.
		if ( cfgPrintNipNumberOnCashierField == false ){
			nazwaID = TTools.strMax( convertPl(formatCashierName(operator)),17);
		} else if (getCustomerNIP(ofpInfo,17,true) != null) {
			nazwaID = getCustomerNIP(ofpInfo,17,true);
		} else {
			nazwaID = TTools.strMax( convertPl(formatCashierName(operator)),17);
		}

		// The numeric header fields are ";"-separated, then the payment type list, "0$y" and the
		// ";"-free text fields. The last amounts are razem/due/discount/cash/payment sums, change/
		// then the package values. The arguments must stay in exactly the order of the
		// placeholders, or fields shift into wrong positions.
		String FPrint = String.format("\u001bP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%s"+"0$y%s\r%s\r%s\r%s%s%s%s%s%s%s%s/%s/%s/%s/%s%s/%s%s",
				linie_dodatkowe,	// liczba linii dodatkowych nad paragonem
				3,
				0,
				(doZaplaty.signum() == -1)?1:0,	// ujemna kwota do zaplaty
				rodzaj_rabatu,	// rodzaj rabatu
				num_sprz_opak,	// liczba sprzedanych opakowan
				num_zwrot_opak,	// liczba zwroconych opakowan
				uzyto_opak,
				opis_platnosci,	// liczba platnosci
				odbierz_naleznosc,	// odbierz naleznosc
				opis_transakcji,
				opisPlatnCPPH,	// typy platnosci
				TTools.strMax( ecrNumber, 8),	// numer kasy
				nazwaID,		// operator/ NIP klienta
				ofpLosowyID,	// numer systemowy paragonu
				linie_dod,		// linie dodatkowe nad paragonem
				opisPlatn, // opis platnosci
				// ---------------------------------
				wiersze_SP, linie_SP, wiersze_ZW, linie_ZW, // sprzedane zwrocone opak.
				"",
				// ----------------------------------
				razem.toStringFormatted("0.00"),
				doZaplaty.abs().toStringFormatted("0.00"),	// kwota do zaplaty
				discount.getValue().abs().toStringFormatted("0.00"),	// wartosc rabatu
				gotowka.toStringFormatted("0.00"),
				sumyPlatn, // sumy platnosci
				reszta.toStringFormatted("0.00"), // reszta
				ceny_SP,
				ceny_ZW
			);
		// wydrukuj zakonczenie transakcji paragonu
		sendPayments(opisPlatnCPPH, opisPlatn, sumyPlatn,TNumbersFactory.ZERO);
		// Sent after the payment descriptions and amounts built above have gone out through
		// sendPayments.
		sendEndTransaction(FPrint);

		// wydrukuj dodatkowe linie pod paragonem
		sendAdditionalLines(ofpInfo,opisPlatnCPPH,opisPlatn,sumyPlatn,gotowka,reszta);

		// drukuj info o bilecie lotniczym
		if ( airTicketInfo != null ){
			sendAirTicketInfo(airTicketInfo);
		}

		// Comes after sendAdditionalLines because that method still reads the package lists and
		// totalDiscount.
		resetReceipt();
		// zakoncz
		debugIt("", Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.###_Zakonczono_poprawnie"), 0);
		// Cleared last, since the system number above was read from it.
		openedReceiptId = null;
	}

	/**
	 * Metoda wysyla polecenia ESCP dla dodatkowych linii wydruku info dla klienta
	 */
	protected void sendAdditionalLines(IFPTransactionExtInfo[] ofpInfo, String opisPlatnCPPH, String opisPlatn, String sumyPlatn, INumber gotowka, INumber reszta)
	{
		// Holds the info line number chosen for each entry; -1 means nothing is printed.
		int linia;
		// wydrukuj zbiorczo linie dla opak. sprzedanych i zwroconych
		try {
			// Sold packages use the P4 command and returned ones P8, each with an empty name, the
			// amount and the value. Both loops share one try, so one failed send skips all
			// remaining package lines.
			for (int i = 0; i < packagesSold.count(); i++) {
				AFiscalPrinter.TPackagesList.TPackage tpack = packagesSold.get(i);
				String cmd = calculateChecksum( String.format("\u001bP4$z%s\r%s\r%s/", "", tpack.getAmount().toStringFormatted("0.00"), tpack.getValue().toStringFormatted("0.00") ) );
				sendOnly(cmd);
			}

			for (int i = 0; i < packagesReturned.count(); i++) {
				AFiscalPrinter.TPackagesList.TPackage tpack = packagesReturned.get(i);
				String cmd = calculateChecksum( String.format("\u001bP8$z%s\r%s\r%s/", "", tpack.getAmount().toStringFormatted("0.00"), tpack.getValue().toStringFormatted("0.00") ) );
				sendOnly(cmd);
			}
		} catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(	Level.WARNING,
					Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_podczas_drukowania_linii_opakowan"),
					e);
		}

		// dodaj dodatkowe info dla klienta
		for (IFPTransactionExtInfo kilkaDodatkowychInfo : ofpInfo) {
			// NIP_NUMBER keeps -1 when the NIP is already in the cashier field, so the check below
			// skips it; unknown types skip through continue.
			linia = -1;
			switch ( kilkaDodatkowychInfo.getType() ) {
			// linie dodatkowe pod paragonem
				case	CUSTOMER_CARD:		linia = 6;	break;
				case	LS_POINTS:			linia = 1;	break;
				case	LS_POINTS_TOTAL:	linia = 2;	break;
				case	NIP_NUMBER:			if ( cfgPrintNipNumberOnCashierField == false ) linia = 25;	break;
				case	CAR_LICENSE_PLATE:	linia = 3;	break;
				case	CAR_DRIVER_NAME:	linia = 4;	break;
				case	CAR_MILEAGE:		linia = 12;	break;
				default:					continue;
			}
			if ( linia >=0 ) {
				try {
					String instrukcjaESCP;
					// "NIP " is added before cutting to 25 characters, so the number itself keeps
					// at most 21 characters.
					if ( linia == 25 ) instrukcjaESCP = String.format("\u001bP20;%d$z%s\r", linia, TTools.strMax( "NIP "+kilkaDodatkowychInfo.getInfo() ,25 ));
					else instrukcjaESCP = String.format("\u001bP20;%d$z%s\r", linia, TTools.strMax( kilkaDodatkowychInfo.getInfo() ,25 ));

					// Each line has its own try, so a failed send is only logged and the remaining
					// lines are still printed.
					String cmd = calculateChecksum( instrukcjaESCP );
					sendOnly(cmd);
				} catch (EFiscalPrinterException e) {
					locEventJournal.logEvent(	Level.WARNING,
							Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),
							e);
				}
			}
		}

		// informacja o udzielonym rabacie
		if ( totalDiscount.isZero() == false ) {
			try {
				String cmd = calculateChecksum( String.format("\u001bP20;%d$z%s\r", 24, TTools.strMax( convertPl(Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.UDZIELONO_RABATU")) ,40 )) );
				sendOnly(cmd);
				cmd = calculateChecksum( String.format("\u001bP20;%d$z%s\r", 17, totalDiscount.toStringFormatted("0.00"), 25 ) );
				sendOnly(cmd);
			} catch (EFiscalPrinterException e) {
				locEventJournal.logEvent(	Level.WARNING,
						Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),
						e);
			}
		}

		// koniec drukowania dodatkowych info dla klienta
		try {
			// Closes the info block in its own try, so it is sent even when earlier lines failed.
			String komenda = String.format("\u001bP28;0$z");
			String cmd = calculateChecksum( komenda);
			sendOnly(cmd);
		} catch (EFiscalPrinterException e) {
			locEventJournal.logEvent(	Level.WARNING,
					Messages.getInstance().getString("TFiscalPrinterNovitusDelio300SP01.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"),
					e);
		}
	}
}
