/*
 * Drives a serial-line fiscal printer by building checksummed escape-sequence commands and reusing
 * the send, status and parsing helpers it inherits. A receipt is opened by beginFiscalReceipt and
 * closed by endFiscalReceipt; the two share openedReceiptId, which stays set between them so that
 * a repeated begin for the same system number can tell whether the earlier receipt was already
 * printed. The daily report uses its own send loop, which keeps polling the printer while it is
 * busy. Coupons, cash in/out and cash status reports are thin wrappers over inherited printing and
 * payment methods.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Printer variant that inherits the whole protocol layer from the parent driver and replaces only
 * receipt framing, the daily report, coupon printing and the multi-currency cash in/out entry
 * points.
 */
class TFiscalPrinterInnovaProfit451 extends TFiscalPrinterInnovaMarket492
		implements IFiscalPrinter {

	/**
	 * Time in milliseconds that the daily report loop waits on a silent printer before asking the
	 * user to wait: 30 * 1000 = 30000 ms.
	 */
	private static final long TIMEOUT_MS_WAIT_FOR_DAILY_REPORT = 30 * 1000;

	// //////////////////////////////////////////////////////////////////////////
	public TFiscalPrinterInnovaProfit451(ISIngleSectionConfigParams m_config,
			ISIngleSectionConfigParams FiscalPrinterConfig,
			IEventJournal eventJournal, ISerialPort serialPort)
			throws EFiscalPrinterException {
		// No setup of its own; configuration, journal and port are handled entirely by the parent
		// constructor.
		super(m_config, FiscalPrinterConfig, eventJournal, serialPort);

	}

	// //////////////////////////////////////////////////////////////////////////
	@Override
	public IFPTransactionId beginFiscalReceipt(IFPOperator operator,
			String ecrNumber, String trnNumber, boolean ecrRemPrinting,
			IFPAirlineTicketInfo airlineTicketInfo, String invoiceNumber)
			throws EFiscalPrinterException {

		// Opens a receipt on the printer, or reuses the still-open transaction id when the same
		// system number is begun again. The returned id must be passed to endFiscalReceipt, which
		// clears it.
		debugIt(
				"",
				Messages.getInstance().getString(
						"TFiscalPrinterInnovaProfit451.#############_Rozpoczecie_transakcji_nr_sys._")
						+ trnNumber + " #################", 1);

		// A transaction left open on the printer gets a checksummed command sent without waiting
		// for a reply before the new receipt is set up.
		if (isInTransaction())
			sendOnly(calculateChecksum("\033P0$e"));

		this.operator = operator;
		this.ecrNumber = ecrNumber;
		// The invoice number is stored in the shopNumber field, not in a field of its own.
		this.shopNumber = invoiceNumber;

		// Refreshes status so that status.parNum holds the printer's current last receipt number,
		// which the duplicate check below compares.
		readStatus();
		debugIt(
				"",
				Messages.getInstance().getString(
						"TFiscalPrinterInnovaProfit451.###_Numer_ostatniego_par._na_drukarce_")
						+ status.parNum, 1);

		// czy nie powtarza sie wydruk tego samego dokumentu
		if (openedReceiptId != null) {
			debugIt(
					"",
					Messages.getInstance()
							.getString(
									"TFiscalPrinterInnovaProfit451.___###_Istnieje_nie_zniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu"),
					0);
			// A non-null openedReceiptId means the earlier receipt never reached endFiscalReceipt.
			// Only an equal system number lets the code reason about what happened to it.
			if (trnNumber.compareTo(((TTransactionId) openedReceiptId).systemNo) == 0) {

				// numery sie zgadzaja, czyli byc musi to ten sam paragon ktory
				// wczesniej zapanikowalem

				debugIt(
						"",
						Messages.getInstance()
								.getString(
										"TFiscalPrinterInnovaProfit451.___#_-_numer_systemowy_zgadza_sie_z_biezacym"),
						0);

				// An unchanged printer receipt number means nothing was printed, so the old id is
				// dropped and a fresh begin command is sent below.
				if (status.parNum == ((TTransactionId) openedReceiptId).dfParNum) {

					// A changed number, for example 120 stored and 121 now, means the receipt was
					// printed. The old id is kept and marked simulated, so endFiscalReceipt skips
					// printing it again.
					debugIt(
							"",
							Messages.getInstance()
									.getString(
											"TFiscalPrinterInnovaProfit451.___#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"),
							0);

					// nie bylo zmiany numeru paragonu, czyli sie nie wydrukowal
					openedReceiptId = null;
				} else {
					// zmienil sie numer ostatniego paragonu, czyli chyba byl
					// wydruk

					debugIt(
							"",
							Messages.getInstance()
									.getString(
											"TFiscalPrinterInnovaProfit451.___#_-_zmiana_numeru_paragonu_na_drukarce_")
									+ ((TTransactionId) openedReceiptId).dfParNum
									+ Messages
											.getInstance()
											.getString(
													"TFiscalPrinterInnovaProfit451._na_")
									+ status.parNum, 0);

					// status drukarki sie zmienil
					debugIt(
							"",
							Messages.getInstance()
									.getString(
											"TFiscalPrinterInnovaProfit451.___#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"),
							0);

					// to bedzie paragon ktory tylko zasymuluje druk

					((TTransactionId) openedReceiptId).simulateMode = true;
				}
			} else {
				// nie jestem juz pewien czy byc moze wydrukowano inny paragon
				// dlatego jestem zmuszony sie poddac
				debugIt(
						"",
						Messages.getInstance()
								.getString(
										"TFiscalPrinterInnovaProfit451.___#_-_numer_systemowy_sie_nie_zgadza"),
						0);
				// Different system number: it is unknown which receipt was printed, so the old id
				// is discarded and the new receipt starts normally.
				openedReceiptId = null;
			}
		}

		// Still non-null only in simulate mode, in which case no begin command goes to the
		// printer.
		if (openedReceiptId == null) {
			String command = null;
			if (cfgPrintBarcodeSystemNo) {
				// When configured, the header carries a barcode built from the transaction and
				// register numbers instead of the bare transaction number.
				String barcode = createBarCode(trnNumber, ecrNumber);
				command = String.format("\u001bP0;1$h#%s\r", barcode);
			} else {
				command = String.format("\u001bP0;1$h#%s\r", trnNumber);
			}
			command = calculateChecksum(command);
			sendAndCheck(command);

			// zwroc id transakcji
			openedReceiptId = new TTransactionId(trnNumber, status.parNum);

		}
		// Runs on both paths, whether or not a begin command was sent.
		resetReceipt();

		return openedReceiptId;
	}

	// //////////////////////////////////////////////////////////////////////////
	@Override
	public void endFiscalReceipt(IFPTransactionId transactionId, INumber receiptTotal,
			IFPDiscount discount, IFPPayment payments[],
			IFPTransactionExtInfo extInfo[]) throws EFiscalPrinterException {

		// Payment amounts default to zero, so a call with no default-currency payment sends all
		// zero amounts and cleared payment flags.
		INumber cash = TNumbersFactory.createNumber(0);
		INumber card = TNumbersFactory.createNumber(0);
		INumber check = TNumbersFactory.createNumber(0);
		INumber coupon = TNumbersFactory.createNumber(0);
		String cardCode = "";
		String check_nr = "";
		INumber about = TNumbersFactory.createNumber(0);
		INumber deposit = TNumbersFactory.createNumber(0);
		INumber change = TNumbersFactory.createNumber(0);
		String[] cfgLinia = { "", "", "", "", "" };

		// The id is checked before simulate mode is read, so a simulated receipt must still pass
		// the id check.
		throwBadReceiptId(transactionId);

		// Sprawdz czy paragon byl wydrukowany czy nie. Jesli w trybie symulacji
		// to nie wykonuj polecen
		if (transactionId != null && ((TTransactionId) transactionId).simulateMode) {
			openedReceiptId = null;
			return;
		}

		// porownaj co przysylam z tym co ma byc
		debugIt(
				"",
				Messages.getInstance().getString(
						"TFiscalPrinterInnovaProfit451.###_TOTAL_przyslany_z_paragonu_")
						+ receiptTotal, 0);

		// Logs the driver's own total, which is the line total plus sold packages minus returned
		// packages, for comparison with receiptTotal.
		debugIt(
				"",
				Messages.getInstance().getString(
						"TFiscalPrinterInnovaProfit451.###_TOTAL_obliczony_przez_sterownik_")
						+ total.add(packagesSold.sum()).subtract(
								packagesReturned.sum()), 0);

		if (!packagesReturned.isEmpty())
			debugIt(
					"",
					Messages.getInstance()
							.getString(
									"TFiscalPrinterInnovaProfit451.###_OPAK_ZWR._obliczone_przez_sterownik_")
							+ packagesReturned.sum(), 0);

		if (!packagesSold.isEmpty())
			debugIt(
					"",
					Messages.getInstance()
							.getString(
									"TFiscalPrinterInnovaProfit451.###_OPAK_SPRZ._obliczone_przez_sterownik_")
							+ packagesSold.sum(), 0);

		// Jesli paragon w trybie bezfiskalnym to nie drukuj nic tylko zakoncz
		if (receiptTotal.isZero()) {
			// A zero receipt total takes the package-only path and returns before any
			// end-of-transaction command is built.
			endPackagesReceipt(); // paragon bezfiskalny
			return;
		}

		// realTotal is made by the factory from total, and the package sums are then applied to
		// it. It is sent as the sum field.
		INumber realTotal = TNumbersFactory.createNumber(total);
		realTotal.add(packagesSold.sum()).subtract(packagesReturned.sum());

		// normalny paragon lub faktura
		int r = 0;

		// przygotuj blok opcjonalny
		if (cfgDodLinia[0].length() != 0)
			cfgLinia[r++] = TTools.strMax(convertPl(cfgDodLinia[0]), 80);
		if (cfgDodLinia[1].length() != 0)
			cfgLinia[r++] = TTools.strMax(convertPl(cfgDodLinia[1]), 80);
		if (cfgDodLinia[2].length() != 0)
			cfgLinia[r++] = TTools.strMax(convertPl(cfgDodLinia[2]), 80);

		// Sprawdz sposob rabatu
		int cfgRabat = 0;
		// discount must not be null. Only RATE and NONE with a zero value get through; an amount
		// discount is rejected.
		switch (discount.getType()) {
		case VALUE:
			throw new EFiscalPrinterException(
					Messages.getInstance()
							.getString(
									"TFiscalPrinterInnovaProfit451.Drukarka_nie_obsluguje_rabatu_kwotowego_od_transakcji"),
					getErrorDescription(
							EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE,
							0));

		case RATE:
			// wliczeniowe rabaty procentowe zamienimy na upusty % i
			// odwrotnie
			cfgRabat = discount.getValue().signum() > 0 ? 1 : 2;
			break;

		// NONE with a nonzero value is contradictory and is rejected rather than sent.
		case NONE:
			if (!discount.getValue().isZero())
				throw new EFiscalPrinterException(
						Messages.getInstance()
								.getString(
										"TFiscalPrinterInnovaProfit451.Niezdefiniowany_rodzaj_rabatu"),
						getErrorDescription(
								EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE,
								0));
			break;
		}

		// PRZYGOTOWANIE OBCODU NA WALUTY
		// ====================================
		for (IFPPayment payment : payments)
			if (payment.isDefaultCurrency()) {

				// Only the first default-currency payment is used. Card and credit are summed into
				// one card amount, and coupon and residual into one coupon amount.
				cash = payment.getCash();
				card = payment.getCard().add(payment.getCredit());
				check = payment.getCheck();
				coupon = payment.getCoupon().add(payment.getResidual()); // waluta

				cardCode = convertPl(payment.getCardCode());
				check_nr = convertPl(payment.getCheckNumber());

				change = payment.getChange();

				break;
			}

		// POLECENIE ZAKONCZENIA TRANSAKCJI
		// ====================================
		String command = String.format(
						"\033P%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d$x%s"
						+ "\r%s" // blok dodatkowy
						+ "\r%s" // blok dodatkowy
						+ "\r%s" // blok dodatkowy
						+ "\r%s" // blok dodatkowy
						+ "\r%s" // blok dodatkowy
						+ "\r%s" // numer karty
						+ "\r%s" // numer czeku
						+ "\r%s" // opcjonalny poziom 3 VAT
						+ "\r"
						+ "%s/" // suma
						+ "%s/" // bonifikata
						+ "%s/" // gotowka
						+ "%s/" // karta k. kredytowa
						+ "%s/" // czek
						+ "%s/" // kupon
						+ "%s/" // sprzedaz pakunku
						+ "%s/" // zwrot pakunku
						+ "%s/" // reszta
						,
						r, // liczba linii bloku dodatkowego
						0,
						0,
						cfgRabat, // bity 0-1 - rabat
						!cash.isZero() ? 1 : 0, // gotowka
						!card.isZero() ? 1 : 0, // karta
						!check.isZero() ? 1 : 0, // czek
						!coupon.isZero() ? 1 : 0, // waluta
						packagesSold.sum().isZero() ? 0 : 1, // sprzedaz
																// pakunku
						packagesReturned.sum().isZero() ? 0 : 1, // zwrot
																	// pakunku
						1,
						String.format("%3s", TTools.strMax(ecrNumber, 3)), cfgLinia[0], // blok dodatkowy
						cfgLinia[1], // blok dodatkowy
						cfgLinia[2], // blok dodatkowy
						cfgLinia[3], // blok dodatkowy
						cfgLinia[4], // blok dodatkowy
						cardCode, // numer karty
						check_nr, // numer czeku/dowodu wyplaty
						"", // opcjonalny poziom 3 VAT
						realTotal.toStringFormatted("0.00"), // suma
						discount.getValue().abs().toStringFormatted("0.00"), // bonifikata
						cash.toStringFormatted("0.00"), // gotowka
						card.toStringFormatted("0.00"), // karta
						check.toStringFormatted("0.00"), // czek
						coupon.toStringFormatted("0.00"), // kupon
						packagesSold.sum().toStringFormatted("0.00"), // sprzedaz pakunku
						packagesReturned.sum().toStringFormatted("0.00"), // zwrot pakunku
						change.toStringFormatted("0.00")); // reszta
		// The receipt counts as finished only if this returns without throwing. On failure
		// openedReceiptId stays set for the duplicate check on the next begin.
		sendEndTransaction(command);

		resetReceipt();

		// POTWIERDZENIE POPRAWNEGO WYKONANIA TRANSAKCJI
		// ====================================
		debugIt(
				"",
				Messages.getInstance()
						.getString(
								"TFiscalPrinterInnovaProfit451.###_Zakonczono_poprawnie"),
				0);

		// Koniec fiskalizacji
		openedReceiptId = null;
	}

	// //////////////////////////////////////////////////////////////////////////

	@Override
	public void printCashStatusReport(IFPCustomShiftReportDef reportDef)
			throws EFiscalPrinterException {
		// The cash status report is printed as a custom report, using the same definition object.
		this.printCustomReport(reportDef);
	}

	@Override
	public boolean isCouponPrinterAvailable() {
		// Always reports true, so callers always route coupons to this printer.
		return true;
	}

	@Override
	public void printCoupon(ICouponsPmtCoupon coupon, String trnNo)
			throws ECouponsException {
            // The value passed as trnNo is printed next to the register-number label.
            String trnNo_prt = trnNo;
		String date_min_str = "-";
		String date_max_str = "-";

		try {

			// Every non-fiscal line here uses the same first argument, 45, as the start and stop
			// calls that frame the printout.
			printExStart(45, 0);

			printExEmptyLine(45);
			printExLine(
					45,
					3,
					Messages.getInstance().getString(
							"TFiscalPrinterInnovaProfit451.Numer_kasy"),
					trnNo_prt);

			if (coupon.getDescription() != null
					&& coupon.getDescription().length() > 0) {
                String desc = convertPl(coupon.getDescription());
				printExLine(
						45,
						3,
						Messages.getInstance().getString(
								"TFiscalPrinterInnovaProfit451.Opis"), "");
				// The description is converted and word-wrapped to 24 characters per line under
				// its label.
				for (String str : TTools.wrapWordsToStrings(desc, 24))
					printExLine(45, 3, str, "");
			}

			// A percent coupon prints its amount followed by " %". Otherwise the currency code
			// follows, or " PLN" when the code is null or empty.
			if (coupon.getCouponAmountType() == ICouponsPmtCoupon.CouponAmountType.procent)
				printExLine(45, 5, coupon.getAmount()
						.toStringFormatted("0.00")
						+ " %");
			else
				printExLine(45, 5, coupon.getAmount()
						.toStringFormatted("0.00")
						+ (coupon.getCurrencyCode() != null
								&& coupon.getCurrencyCode().length() > 0 ? " "
								+ coupon.getCurrencyCode() : " PLN"));

			// A missing validity date prints as "-" on its side of the line.
			printExLine(
					45,
					7,
					(coupon.getValidFrom() != null ? coupon.getValidFrom()
							.toStringFormatted("dd-MM-yyyy") : date_min_str),
					(coupon.getValidTo() != null ? coupon.getValidTo()
							.toStringFormatted("dd-MM-yyyy") : date_max_str));

			// Kod kreskowy
			sendOnly(calculateChecksum(String.format("\033P%d;%d;%d$w%s\r", 45,
					0xfe, 0,
					coupon.getBarcode())));

			printExStop(45);

		} catch (EFiscalPrinterException ex) {
			// Any printer error raised along the way is rethrown as a coupon exception with the
			// printer error attached. printExStop is skipped when an earlier step throws.
			throw new ECouponsException(Messages.getInstance().getString(
					"TFiscalPrinterInnovaProfit451.Blad_podczas_wydruku_bonu"),
					ex, false);
		}
	}

    @Override
	public void printDailyReport(IFPTotalizer[] zReportDef) throws EFiscalPrinterException {
		
		// Sends the daily report dated with the printer's own clock rather than the host's, then
		// tries to adjust the printer clock.
		openConnection();
		// raport dobowy
		// Odczytaj bierzaca date drukarki
		IDateTime currentDateTime = getDeviceDateTime();
		String command = String.format("\033P%d;%d;%d;%d#r",
						1,
						currentDateTime.getYear() % 2000, // ostatnie cyfry roku
						currentDateTime.getMonth(), // miesiac
						currentDateTime.getDay()); // dzien
		
		command = calculateChecksum(command);

		sendAndCheckDailyReport(command);

            // korekta czasu na drukarce
		try {
                correctPrinterClock(true);
            } catch (EFiscalPrinterException e) {
                // A failed clock correction is only logged as a warning, so the report still
                // counts as done.
                locEventJournal
                        .logEvent(
                                Level.WARNING,
                                Messages.getInstance()
                                        .getString(
                                                "TFiscalPrinterInnovaProfit451.Nie_powiodla_sie_korekta_czasu_na_drukarce._")
                                        + e.getMessage());
            }
	}

	// //////////////////////////////////////////////////////////////////////////
	private void sendAndCheckDailyReport(String cmd)
			throws EFiscalPrinterException {

		byte result;
		int retry = 2;
		long startTimestamp = System.currentTimeMillis();

		int errNo = 0;
		// retry starts at 2, so the body runs at most twice. Only error codes 2 and 4 lead to the
		// second pass.
		while (retry-- != 0) {

			// wysylaj polecenie z jednym powtórzeniem
			sendOnly(cmd);

			// przerwa potrzebna na bufferowanie polecenia w drukarce
			TTools.sleep(100);

			// Called before polling, so any pending DLE-related handling takes place before the
			// first ENQ.
			checkDLE();

			try {
				while (true) {

					// wysyłaj ENQ az drukarka odpowie
					debugIt("PC:", "<ENQ>", 0);
					port.put((byte) 5, true);

					// pomijaj odebrane bajty o kodzie 17
					while (true) {

						// Reading stops at the first byte whose code is not 17.
						result = port.get();
						if (result != 17)
							break;

					}

					if (port.bytesReceived() == 0) {

						debugIt("DF:",
								Messages.getInstance()
										.getString(
												"TFiscalPrinterInnovaProfit451.(drukarka_nie_odpowiada)"),
								0);

						// When checkDLE returns true the ENQ is resent at once, and the 30 s timer
						// is not checked.
						if (checkDLE())
							continue;

						// czekaj tak dlugo jak dlugo nie uplynie 30 sekund
						if (System.currentTimeMillis() > startTimestamp
								+ TIMEOUT_MS_WAIT_FOR_DAILY_REPORT) {

							debugIt(
									"PC:",
									Messages.getInstance()
											.getString(
													"TFiscalPrinterInnovaProfit451.(okienko_DRUKARKA_ZAJETA_RAPORTEM)"),
									0);

							errorMessageListener
									.showErrorMessage(Messages
											.getInstance()
											.getString(
													"TFiscalPrinterInnovaProfit451.Drukarka_jest_zajeta_wykonywaniem_raportu_fiskalnego._Poczekaj_chwile_i_nacisnij_OK"));
							// The timer restarts after the user confirms, so the next prompt comes
							// 30 s later.
							startTimestamp = System.currentTimeMillis();

						}
						continue;
					}

					break;
				}
			} catch (ESerialPortException ex) {
				throw new EFiscalPrinterException(
						Messages.getInstance()
								.getString(
										"TFiscalPrinterInnovaProfit451.Drukarka_jest_zajeta_wykonywaniem_raportu_fiskalnego._Poczekaj_chwile_i_nacisnij_OKDrukarka_nie_odpowiada"),
						getErrorDescription(
								EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
			}

			// Bit 4 of the status byte marks the command as accepted. For example, 0b0110 passes
			// and 0b0010 does not.
			boolean good = ((result & 4) != 0);

			debugIt("DF:",
					String.format("%s (CMD=%b)",
							Integer.toString(result, 2), good), 0);

			// czy dobra odpowiedz ?
			if (good)
				return;

			// odczytaj kod bledu
			errNo = readErrorNo();

			// przy kodach 2 i 4 ponow wyslanie polecenia
			if (errNo == 2 || errNo == 4)
				continue;

			// Error code 0 together with a failed status byte is reported as its own error.
			if (errNo == 0)
				throw new EFiscalPrinterException(
						Messages.getInstance()
								.getString(
										"TFiscalPrinterInnovaProfit451.Drukarka_zglasza_blad,_lecz_kod_bledu_to_0"),
						getErrorDescription(
								EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR,
								errNo));

			throw new EFiscalPrinterException(
					Messages.getInstance().getString(
							"TFiscalPrinterInnovaProfit451.Blad_komunikacji_z_drukarka"),
					getErrorDescription(
							EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR,
							errNo));
		}

		// The loop is left only after the last pass continued on code 2 or 4, and that code is
		// reported here.
		if (errNo != 0)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString(
							"TFiscalPrinterInnovaProfit451.Blad_komunikacji_z_drukarka"),
					getErrorDescription(
							EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR,
							errNo));

		throw new EFiscalPrinterException(
				Messages.getInstance().getString(
						"TFiscalPrinterInnovaProfit451.Blad_komunikacji_z_drukarka"),
				getErrorDescription(
						EFiscalPrinterException.FPErrorType.IO_ERROR, 0));

	}

    @Override
    public void cashIn(IFPOperator operator, String ecrNumber, String reason1, String reason2, IFPCurrencyPayment[] currencyPayment) throws EFiscalPrinterException {
        // Uses only the value of the default-currency payment from the array and delegates to the
        // single-amount cashIn.
        cashIn(operator, ecrNumber, getDefaultPayment(currencyPayment).getValue(), reason1, reason2);
    }

    @Override
    public void cashOut(IFPOperator operator, String ecrNumber, String reason1, String reason2, IFPCurrencyPayment[] currencyPayment) throws EFiscalPrinterException {
        // Uses only the value of the default-currency payment and delegates to the single-amount
        // cashOut.
        cashOut(operator, ecrNumber, getDefaultPayment(currencyPayment).getValue(), reason1, reason2);
    }
}
