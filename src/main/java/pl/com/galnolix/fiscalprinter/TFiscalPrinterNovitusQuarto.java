/*
 * Drives a thermal fiscal printer through a text command protocol, extending
 * TFiscalPrinterThermal102 with its own receipt, deposit package, VAT invoice, report, cash
 * movement, prepaid and bill printouts and status parsing. Every command is built as a string,
 * wrapped by calculateChecksum and sent with sendAndCheck, which waits for confirmation, or
 * sendOnly, which does not. During a receipt, state is shared across calls: localPrintRecItem adds
 * to total and totalDiscount, the package methods fill packagesSold and packagesReturned, and
 * sendBeginReceiptTF stores airTicketInfo. endFiscalReceipt then folds all of it into one closing
 * command and clears it. readStatus fills the inherited status record, which getPrinterStatus
 * turns into an IFPStatus.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Printer driver that reuses the inherited thermal protocol helpers (lineNo, total, packages,
 * checksum, port) and overrides the commands and formats whose layout differs for this device.
 */
class TFiscalPrinterNovitusQuarto extends TFiscalPrinterThermal102 implements
		IFiscalPrinter {
	/**
	 * Printable line width. Most truncations are offsets from it: 44 - 4 = 40 for advertising and
	 * discount-summary lines, 44 - 24 = 20 for ticket numbers, and 44 - 28 = 16 for payment
	 * descriptions.
	 */
	private static final int MAX_LINE_LEN = 44;

	/**
	 * Airline ticket for the open receipt. It is printed after the receipt closes, and cleared at
	 * receipt begin, at end and on cancel so it never carries into the next receipt.
	 */
	protected IFiscalPrinter.IFPAirlineTicketInfo airTicketInfo = null;

	/**
	 * The constructor's work goes to the superclass. Afterwards both package lists are told not to
	 * merge entries that have the same price, so each package call keeps its own entry and
	 * position number.
	 */
	TFiscalPrinterNovitusQuarto(ISIngleSectionConfigParams shopIni,
			ISIngleSectionConfigParams deviceIni, IEventJournal locEventJournal,
			ISerialPort port) throws EFiscalPrinterException {
		super(shopIni, deviceIni, locEventJournal, port);
		packagesSold.setSumPackagesWithIdenticalPrices(false);
		packagesReturned.setSumPackagesWithIdenticalPrices(false);
	}

	/**
	 * Chooses the rounding method that calculateItemValue uses for every item here. The same value
	 * also decides whether localPrintRecItem sends a discount line or folds the discount into a
	 * corrected quantity.
	 */
	@Override
	public FPRecItemRoundupMethod getRecItemRoundupMethod() {
		/*
		 * Drukarka nie zaokrągla wartosci sprzedazy. Wymuszamy metode
		 * zaokrąglania RABAT_W_CENIE.
		 */
		if (cfgPrintLineDiscount) {
			/*
			 * jeśli drukujemy informację o rabacie to sterownik musi obliczać
			 * wysokość rabatu w sposób dokładniejszy niż "rabat w cenie", czyli
			 * obliczać rabat we wartosci
			 */
			return FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_2;
		} else {
			return FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
		}
	}

	@Override
	public void initialize() throws EFiscalPrinterException {
		// Base initialisation must finish first. Then one more command is sent without waiting for
		// an acknowledgement.
		super.initialize();

		sendOnly(calculateChecksum("")); //$NON-NLS-1$
	}

	@Override
	protected void sendBeginReceipt(String customterTaxId)
			throws EFiscalPrinterException {
		// Cleared here so an earlier ticket never prints on a new receipt. sendBeginReceiptTF
		// relies on this and sets its ticket only after this call.
		airTicketInfo = null;
		// The single flag argument is 0 when the printer itself handles on-line fiscal reporting
		// (cfgFiscalOnLineByPrinter), otherwise 1.
		sendAndCheck(calculateChecksum(String.format(
				"", //$NON-NLS-1$
				cfgFiscalOnLineByPrinter ? 0 : 1)));
	}

	@Override
	protected void sendBeginReceiptTF(
			IFiscalPrinter.IFPAirlineTicketInfo airTicketInfo)
			throws EFiscalPrinterException {
		// The order matters. sendBeginReceipt nulls airTicketInfo, so the ticket has to be stored
		// after it returns or it would be lost.
		sendBeginReceipt(null);
		this.airTicketInfo = airTicketInfo;
	}

	@Override
	protected void localPrintRecItem(IFiscalPrinter.IFPTransactionId receiptId,
			String name, String barcode, IFiscalPrinter.IFPVatRate vatRate,
			INumber unitPrice, INumber quantity,
			IFiscalPrinter.IFPDiscount discount, boolean returned,
			boolean addToDisplay) throws EFiscalPrinterException {
		// Rejects a receipt id that does not match the open receipt before anything is sent or
		// counted.
		throwBadReceiptId(receiptId);

		// format nazwy artykułu
		String sName = formatItemName(name, vatRate, 1, 40, ' ');

		// czy zwrot ?
		INumber quantityWithSign = null;
		// The quantity stays positive. A returned item is shown by multiplying the printed unit
		// price and value by -1, so one multiplier carries the sign.
		if (returned)
			quantityWithSign = TNumbersFactory.createNumber(-1);
		else
			quantityWithSign = TNumbersFactory.createNumber(1);

		// Starts as the requested quantity. It is recomputed only when a discount has to be hidden
		// inside the quantity.
		INumber correctedQuantity = quantity;

		// obliczenie wysokości rabatu
		INumber itemTotalValue = null;
		INumber itemTotalDiscountValue = null;
		// When a discount line is printed, itemTotalValue is the gross value (price x quantity,
		// rounded to 2 places) and the discount is gross minus the discounted value. Example: 3.99
		// x 3 = 11.97; if calculateItemValue returns 10.77, the discount is 1.20.
		if (cfgPrintLineDiscount) {
			itemTotalValue = unitPrice.multiply(quantity).round(2);
			itemTotalDiscountValue = unitPrice.multiply(quantity).round(2)
					.subtract(
							calculateItemValue(unitPrice, quantity, discount,
									getRecItemRoundupMethod()));
		} else {
			// Without a discount line, itemTotalValue is already the discounted value. The printer
			// is then given a quantity that reproduces that value at the unit price.
			itemTotalValue = calculateItemValue(unitPrice, quantity, discount,
					getRecItemRoundupMethod());
			// jeśli drukarka nie będzie drukować rabatu to przelicz ilość:
			// zapłacona wartość podziel przez cenę jednostkową
			if (discount.getType() != FPDiscountType.NONE
					&& !discount.getValue().isZero()) {
				// Example: price 2.00, quantity 5, discounted value 9.00 gives 9.00 / 2.00 = 4.50
				// as the printed quantity. The 2-decimal division can leave a small difference
				// against the discounted value.
				correctedQuantity = itemTotalValue
						.divideStd(unitPrice, 2);
			}
			// The discount is the gross value minus the value at the corrected quantity. In the
			// example, 10.00 - 9.00 = 1.00. With no discount the corrected quantity equals the
			// quantity, so this gives zero.
			itemTotalDiscountValue = unitPrice.multiply(quantity).round(2)
					.subtract(unitPrice.multiply(correctedQuantity).round(2));
		}

		// transmisja
		String sBuf = null;
		// A discount line is sent only when configured and the discount is real (type not NONE and
		// value non-zero). Otherwise the plain item format is used.
		if (cfgPrintLineDiscount
				&& (discount.getType() != FPDiscountType.NONE && !discount
						.getValue().isZero())) {
			// Discount code: percentage discount 2 and percentage surcharge 4, amount discount 1
			// and amount surcharge 3. NONE cannot reach this point because of the guard above. The
			// value itself is sent without its sign.
			int discountType = 0;
			switch (discount.getType()) {
			case RATE:
				discountType = discount.getValue().signum() > 0 ? 2 : 4;
				break;
			case VALUE:
				discountType = discount.getValue().signum() > 0 ? 1 : 3;
				break;
			}

			// lineNo is post-incremented, so every item takes the next line number even if sending
			// fails. The unit price uses up to 3 decimals and the quantity and value use exactly
			// 2.
			sBuf = String.format("", //$NON-NLS-1$
					lineNo++, discountType, sName, unitPrice.multiply(
							quantityWithSign).toStringFormatted("#.###"), //$NON-NLS-1$
					vatLetter(vatRate), correctedQuantity
							.toStringFormatted("0.00"), itemTotalValue //$NON-NLS-1$
							.multiply(quantityWithSign).toStringFormatted(
									"0.00"), //$NON-NLS-1$
					(discount.getValue().signum() < 0 ? discount.getValue()
							.negate() : discount.getValue())
							.toStringFormatted("0.00")); //$NON-NLS-1$
		} else {
			sBuf = String
					.format("", //$NON-NLS-1$
							lineNo++, sName, unitPrice.multiply(
									quantityWithSign).toStringFormatted(
											"#.###"), vatLetter(vatRate), correctedQuantity //$NON-NLS-1$
											.toStringFormatted("0.00"), itemTotalValue.multiply(quantityWithSign) //$NON-NLS-1$
											.toStringFormatted("0.00")); //$NON-NLS-1$
		}
		// Totals are updated only after the printer confirms the line. A rejected item throws here
		// and leaves total and totalDiscount unchanged.
		sendAndCheck(calculateChecksum(sBuf));

		// total always adds the discounted value from calculateItemValue, whichever print branch
		// ran. Returned items subtract both their value and their discount.
		if (returned) {
			total = total.subtract(calculateItemValue(unitPrice, quantity,
					discount, getRecItemRoundupMethod()));
			totalDiscount = totalDiscount.subtract(itemTotalDiscountValue);
		} else {
			total = total.add(calculateItemValue(unitPrice, quantity, discount,
					getRecItemRoundupMethod()));
			totalDiscount = totalDiscount.add(itemTotalDiscountValue);
		}
	}

	/**
	 * Sends the lines printed under the receipt: an opening command, one line per known info type,
	 * an optional discount summary, then a closing command. Each send has its own catch that only
	 * logs a warning, so a failed line does not stop the rest.
	 */
	@Override
	protected void sendAdditionalLines(
			IFiscalPrinter.IFPTransactionExtInfo[] addInfo) {
		try {
			sendOnly(calculateChecksum(""));
		} catch (EFiscalPrinterException e1) {
			locEventJournal
					.logEvent(
							Level.WARNING,
							Messages.getInstance()
									.getString(
											"TFiscalPrinterNovitusQuarto.Blad_podczas_drukowania_linii_platnosci"), e1); //$NON-NLS-1$
		}

		// Wydruk linii informacyjnych pod paragonem
		for (IFPTransactionExtInfo element : addInfo) {
			int infoCode = -1;
			switch (element.getType()) {
			case CUSTOMER_CARD:
				infoCode = 6;
				break;
			case TRANSACTION_NUMBER:
				infoCode = 0;
				break;
			case LS_POINTS:
				// Punkty zebrane przez klienta w programie lojalnościowym.
				infoCode = 1;
				break;
			case LS_POINTS_TOTAL:
				// Całkowita liczba punktów zgromadzona przez klienta w
				// programie
				// lojalnościowym.
				infoCode = 2;
				break;
			case NIP_NUMBER:
				// The NIP number goes under the receipt only when it is not already printed in the
				// cashier field of the closing command. Otherwise infoCode stays -1 and the guard
				// below skips it.
				if (!cfgPrintNipNumberOnCashierField)
					infoCode = 25;
				break;
			case CAR_LICENSE_PLATE:
				infoCode = 3;
				break;
			case CAR_DRIVER_NAME:
				infoCode = 4;
				break;
			case CAR_MILEAGE:
				infoCode = 12;
				break;
			default:
				continue;
			}
			if (infoCode >= 0) {
				try {
					String sBuf = null;
					// Both branches cut the info text to 25 characters. The NIP branch first turns
					// the value into a string by concatenation.
					if (infoCode == 25)
						sBuf = String.format("", infoCode, //$NON-NLS-1$
								TTools.strMax("" + element.getInfo(), //$NON-NLS-1$
										25));
					else
						sBuf = String.format("", infoCode, //$NON-NLS-1$
								TTools
										.strMax(element.getInfo(),
												25));
					sendOnly(calculateChecksum(sBuf));
				} catch (EFiscalPrinterException e) {
					locEventJournal
							.logEvent(
									Level.WARNING,
									Messages.getInstance()
											.getString(
													"TFiscalPrinterNovitusQuarto.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e); //$NON-NLS-1$
				}
			}
		}

		// drukowanie podsumowania rabatów
		if (!totalDiscount.isZero()) {
			try {
				String sBuf = String
						.format("", 24, TTools.strMax( //$NON-NLS-1$
								convertPl(Messages.getInstance().getString(
										"TFiscalPrinterNovitusQuarto.UDZIELONO_RABATU")), //$NON-NLS-1$
								MAX_LINE_LEN - 4));
				sendOnly(calculateChecksum(sBuf));

				sBuf = String.format("", 17, //$NON-NLS-1$
						totalDiscount.toStringFormatted("0.00")); //$NON-NLS-1$
				sendOnly(calculateChecksum(sBuf));
			} catch (EFiscalPrinterException e) {
				locEventJournal
						.logEvent(
								Level.WARNING,
								Messages.getInstance()
										.getString(
												"TFiscalPrinterNovitusQuarto.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e); //$NON-NLS-1$
			}
		}

		String sBuf = String.format("");//$NON-NLS-1$
		try {
			// Unlike the other sends here, the closing command is sent once with confirmation. Its
			// failure is still only logged.
			sendAndCheckOnlyOnce(calculateChecksum(sBuf));
		} catch (EFiscalPrinterException e) {
			locEventJournal
					.logEvent(
							Level.WARNING,
							Messages.getInstance()
									.getString(
											"TFiscalPrinterNovitusQuarto.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e); //$NON-NLS-1$
		}

	}

	protected void sendAirTicketInfo(
			IFiscalPrinter.IFPAirlineTicketInfo airTicketInfo) {
		try {
			if (airTicketInfo.getFlightLegs().length == 0)
				throw new EFiscalPrinterException(
						Messages.getInstance().getString(
								"TFiscalPrinterNovitusQuarto.Lista_elementow_podrozy_(getFlightLegs)_musi_zawierac_co_najmniej_jeden_element")); //$NON-NLS-1$
			// printExStart and printExStop bracket every printExLine of block 170. The stop is
			// reached only when no line failed.
			printExStart(170, 1);

			// Destination is cut to 44 - 15 = 29 characters. Boarding pass, flight and ticket
			// numbers are cut to 20, and the second leg's starting airport to 27.
			printExLine(
					170,
					3,
					convertPl(TTools.strMax(
							airTicketInfo.getDestinationAirportCode(),
							MAX_LINE_LEN - 15)));

			if (airTicketInfo.getFlightLegs()[0].getBoardingPassNo().length() != 0)
				printExLine(170, 4, convertPl(TTools.strMax(airTicketInfo
						.getFlightLegs()[0].getBoardingPassNo(),
						MAX_LINE_LEN - 24)));

			if (airTicketInfo.getFlightLegs()[0].getFlightNo().length() != 0)
				printExLine(170, 5, convertPl(TTools.strMax(airTicketInfo
						.getFlightLegs()[0].getFlightNo(), MAX_LINE_LEN - 24)));

			if (airTicketInfo.getFlightLegs()[0].getTicketNo().length() != 0)
				printExLine(170, 6, convertPl(TTools.strMax(airTicketInfo
						.getFlightLegs()[0].getTicketNo(), MAX_LINE_LEN - 24)));

			if (airTicketInfo.getFlightLegs().length > 1) {
				printExLine(
						170,
						7,
						convertPl(TTools
								.strMax(airTicketInfo.getFlightLegs()[1]
										.getStartingAirportCode(),
										MAX_LINE_LEN - 17)));

				if (airTicketInfo.getFlightLegs()[1].getBoardingPassNo()
						.length() != 0)
					printExLine(170, 8, convertPl(TTools.strMax(airTicketInfo
							.getFlightLegs()[1].getBoardingPassNo(),
							MAX_LINE_LEN - 24)));

				if (airTicketInfo.getFlightLegs()[1].getFlightNo().length() != 0)
					printExLine(170, 9, convertPl(TTools.strMax(airTicketInfo
							.getFlightLegs()[1].getFlightNo(),
							MAX_LINE_LEN - 24)));

				if (airTicketInfo.getFlightLegs()[1].getTicketNo().length() != 0)
					printExLine(170, 10, convertPl(TTools.strMax(airTicketInfo
							.getFlightLegs()[1].getTicketNo(),
							MAX_LINE_LEN - 24)));
			}

			printExStop(170);
		} catch (EFiscalPrinterException ex) {
			locEventJournal
					.logEvent(
							Level.SEVERE,
							Messages.getInstance()
									.getString(
											"TFiscalPrinterNovitusQuarto.Blad_przy_wydruku_danych_biletu_lotniczego")); //$NON-NLS-1$
		}
	}

	/**
	 * Records and prints a deposit package on the open receipt. A positive quantity is a sold
	 * package (command code 6) and a non-positive one a returned package (code 10). The list entry
	 * and the printed line both use the absolute quantity and the unit price rounded to 2 places.
	 */
	@Override
	public void printRecPackage(IFiscalPrinter.IFPTransactionId receiptId,
			String packageCode, INumber quantity, INumber unitPrice,
			IFiscalPrinter.IFPDiscount dicount) throws EFiscalPrinterException {

		// In simulate mode nothing is sent or recorded.
		if (receiptId != null
				&& ((TFiscalPrinterThermal102.TTransactionId) receiptId).simulateMode)
			return;

		debugIt("", Messages.getInstance() //$NON-NLS-1$
				.getString("TFiscalPrinterNovitusQuarto.###_Opakowanie_") //$NON-NLS-1$
				+ packageCode, 1);

		throwBadReceiptId(receiptId);

		INumber unitPriceRounded = unitPrice.round(2);
		// isPackageFractionalQuantityAllowed returns true in this class, so the fractional check
		// only runs if a subclass overrides it.
		if (!isPackageFractionalQuantityAllowed())
			// tylko liczby całkowite
			if (quantity.getPrecission() < 0)
				throw new EFiscalPrinterException(
						Messages.getInstance() //
								.getString("TFiscalPrinterNovitusQuarto.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"), //$NON-NLS-1$
						getErrorDescription(
								EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE,
								0));

		// nr. artykułu
		int packageNo = 0;
		if (quantity.signum() > 0) {
			packageNo = 6;
			this.packagesSold.add(packageCode, this.packageNo,
					quantity.abs(), unitPriceRounded);
		} else {
			packageNo = 10;
			this.packagesReturned.add(packageCode, this.packageNo, quantity
					.abs(), unitPriceRounded);
		}

		localPrintRecPackage(packageNo, this.packageNo++, quantity.abs(),
				unitPriceRounded);
	}

	/**
	 * Cancels a package line. The list's sub() finds and removes the matching entry and returns
	 * its position number, which the printer needs to identify the line being cancelled. The codes
	 * are 7 for sold and 11 for returned.
	 */
	@Override
	public void stornoRecPackage(IFiscalPrinter.IFPTransactionId receiptId,
			String packageCode, INumber quantity, INumber unitPrice)
			throws EFiscalPrinterException {
		if (receiptId != null
				&& ((TFiscalPrinterThermal102.TTransactionId) receiptId).simulateMode)
			return;

		throwBadReceiptId(receiptId);

		INumber unitPriceRounded = unitPrice.round(2);
		if (!isPackageFractionalQuantityAllowed())
			// tylko liczby całkowite
			if (quantity.getPrecission() < 0)
				throw new EFiscalPrinterException(
						Messages.getInstance() //
								.getString("TFiscalPrinterNovitusQuarto.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"), //$NON-NLS-1$
						getErrorDescription(
								EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE,
								0));

		int packageNo = 0;
		int packageNum = 0;
		if (quantity.signum() > 0) {
			packageNo = 7;
			packageNum = this.packagesSold.sub(packageCode, quantity.abs(),
					unitPriceRounded);
		} else {
			packageNo = 11;
			packageNum = this.packagesReturned.sub(packageCode, quantity.abs(),
					unitPriceRounded);
		}

		localPrintRecPackage(packageNo, packageNum, quantity.abs(),
				unitPriceRounded);
	}

	/**
	 * Sends one package line. The value is price x quantity rounded to 2 places, e.g. 0.50 x 3 =
	 * 1.50. sendAndCheck gets an extra 4000 argument instead of its default.
	 */
	protected void localPrintRecPackage(int packageNo, int packageNum,
			INumber quantity, INumber unitPrice)
			throws EFiscalPrinterException {

		INumber wartosc = unitPrice.multiply(quantity).round(2);
		String sBuf = String
				.format("", //$NON-NLS-1$
						packageNo, wartosc.toStringFormatted("0.00"), //$NON-NLS-1$
						packageNum, quantity.toStringFormatted("0.00")); //$NON-NLS-1$ 
		sendAndCheck(calculateChecksum(sBuf),
				4000);
	}

	/**
	 * Closes the receipt in one command built from the accumulated totals, package lists,
	 * payments, advertising lines and cashier or NIP field. When no packages were used, the
	 * payments and under-receipt lines are sent separately. An exception from any send leaves
	 * openedReceiptId and airTicketInfo set.
	 */
	@Override
	public void endFiscalReceipt(IFiscalPrinter.IFPTransactionId receiptId,
			INumber declaredTotal, IFiscalPrinter.IFPDiscount totalDiscount,
			IFiscalPrinter.IFPPayment[] payments,
			IFiscalPrinter.IFPTransactionExtInfo[] addInfo)
			throws EFiscalPrinterException {
		INumber cash = TNumbersFactory.createNumber(0);
		String sellPackageList = "";//$NON-NLS-1$
		String returnPackageList = ""; //$NON-NLS-1$
		String sellArtList = ""; //$NON-NLS-1$
		String returnArtList = ""; //$NON-NLS-1$
		String sellPriceList = ""; //$NON-NLS-1$
		String returnPriceList = ""; //$NON-NLS-1$
		String typList = ""; //$NON-NLS-1$
		String trsList = ""; //$NON-NLS-1$
		String tpsList = ""; //$NON-NLS-1$

		// obsluga opakowan
		int obslugaOpakowan = (packagesSold.count() == 0 && packagesReturned
				.count() == 0) ? 0 : 1;

		// In simulate mode the receipt is left untouched and nothing is sent.
		if (receiptId != null
				&& ((TFiscalPrinterThermal102.TTransactionId) receiptId).simulateMode)
			return;

		throwBadReceiptId(receiptId);

		debugIt(
				"",//$NON-NLS-1$
				Messages.getInstance()
						.getString(
								"TFiscalPrinterNovitusQuarto.###_TOTAL_przyslany_z_paragonu_") + declaredTotal, 0); //$NON-NLS-1$

		debugIt("",//$NON-NLS-1$
				Messages.getInstance().getString(
						"TFiscalPrinterNovitusQuarto.###_TOTAL_obliczony_przez_sterownik_") + total, 0); //$NON-NLS-1$

		if (!packagesReturned.isEmpty())
			debugIt(
					"",//$NON-NLS-1$
					Messages.getInstance().getString(
							"TFiscalPrinterNovitusQuarto.###_OPAK_ZWR._obliczone_przez_sterownik_") + packagesReturned.sum(), 0); //$NON-NLS-1$

		if (!packagesSold.isEmpty())
			debugIt(
					"",//$NON-NLS-1$
					Messages.getInstance().getString(
							"TFiscalPrinterNovitusQuarto.###_OPAK_SPRZ._obliczone_przez_sterownik_") + packagesSold.sum(), 0); //$NON-NLS-1$

		// dolacz linie reklamowe
		String extLines = ""; // lista linii reklamowych //$NON-NLS-1$
		int extLinesCnt = 0; // ilosc linii reklamowych
		// Up to three configured advertising lines are each cut to 40 characters and ended with
		// '\r'. Empty entries are skipped and not counted.
		if (cfgDodLinia[0].length() != 0) {
			extLinesCnt++;
			extLines += TTools.strMax(convertPl(cfgDodLinia[0]),
					MAX_LINE_LEN - 4)
					+ '\r';
		}
		if (cfgDodLinia[1].length() != 0) {
			extLinesCnt++;
			extLines += TTools.strMax(convertPl(cfgDodLinia[1]),
					MAX_LINE_LEN - 4)
					+ '\r';
		}
		if (cfgDodLinia[2].length() != 0) {
			extLinesCnt++;
			extLines += TTools.strMax(convertPl(cfgDodLinia[2]),
					MAX_LINE_LEN - 4)
					+ '\r';
		}

		// Receipt-level discount codes differ from the item-level ones: percentage discount 1 and
		// surcharge 2, amount discount 3 and surcharge 4. A NONE type with a non-zero value throws
		// before anything is sent.
		int discountType = 0;
		switch (totalDiscount.getType()) {
		case RATE:
			discountType = totalDiscount.getValue().signum() > 0 ? 1 : 2;
			break;
		case VALUE:
			discountType = totalDiscount.getValue().signum() > 0 ? 3 : 4;
			break;
		case NONE:
			if (!totalDiscount.getValue().isZero())
				throw new EFiscalPrinterException(
						Messages.getInstance() //
								.getString("TFiscalPrinterNovitusQuarto.Niezdefiniowany_rodzaj_rabatu"), //$NON-NLS-1$
						getErrorDescription(
								EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE,
								0));
			break;
		}

		// opakowania sprzedane i zwracane
		for (int i = 0; i < packagesSold.count(); ++i) {
			INumber sellPrice = packagesSold.get(i).getPrice().multiply(
					packagesSold.get(i).getAmount()).round(2);
			sellPackageList += (i + 1) + "\r";//$NON-NLS-1$
			sellArtList += packagesSold.get(i).getAmount().toStringFormatted(
					"0.00") + "\r"; //$NON-NLS-1$ //$NON-NLS-2$
			sellPriceList += sellPrice.toStringFormatted("0.00") + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (int i = 0; i < packagesReturned.count(); ++i) {
			INumber returnPrice = packagesReturned.get(i).getPrice().multiply(
					packagesReturned.get(i).getAmount()).round(2);
			returnPackageList += (i + 1) + "\r"; //$NON-NLS-1$
			returnArtList += packagesReturned.get(i).getAmount()
					.toStringFormatted("0.00") + "\r"; //$NON-NLS-1$  //$NON-NLS-2$
			returnPriceList += returnPrice.toStringFormatted("0.00") + "/"; //$NON-NLS-1$  //$NON-NLS-2$
		}

		// lista platnosci
		int iPayNo = 0;
		// Only the first default-currency payment is processed (break below). Each non-zero
		// component adds one to iPayNo and one entry to each of three parallel lists: a type code
		// ending in ';', a description, and an amount ending in '/'.
		for (IFPPayment element : payments)
			if (element.isDefaultCurrency()) {
				if (!element.getCash().isZero()) {
					// Cash is not a list entry. It goes into its own field of the closing command
					// and stays 0.00 when none is paid.
					cash = element.getCash();
				}

				if (!element.getCard().isZero()) {
					IFPExtPaymentDescription[] paymentDesc = element
							.getCardDescription();
					// One entry per card description. The name is lower-cased, a leading "karta "
					// is removed, and the result is cut to 16 characters.
					for (IFPExtPaymentDescription desc : paymentDesc) {
						iPayNo++;
						typList += "1;";//$NON-NLS-1$
						String sCardName = desc.getName().toLowerCase();
						if (sCardName.startsWith("karta ")) //$NON-NLS-1$
							sCardName = sCardName.replaceFirst("karta ", ""); //$NON-NLS-1$ //$NON-NLS-2$
						trsList += String
								.format(
										"",//$NON-NLS-1$
										TTools.strMax(convertPl(sCardName), 16));
						tpsList += desc.getValue().toStringFormatted("0.00") + "/";//$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				// A check uses code 2, with the check number cut to 16 characters as its
				// description.
				if (!element.getCheck().isZero()) {
					iPayNo++;
					typList += "2;";//$NON-NLS-1$
					trsList += TTools.strMax(convertPl(element.getCheckNumber()),
							MAX_LINE_LEN - 28)
							+ "\r"; // konkrety numer czeku z paragonu //$NON-NLS-1$
					tpsList += element.getCheck().toStringFormatted("0.00") + "/";//$NON-NLS-1$ //$NON-NLS-2$
				}

				if (!element.getCoupon().isZero()) {
					IFPExtPaymentDescription[] paymentDesc = element
							.getCouponDescription();
					for (IFPExtPaymentDescription desc : paymentDesc) {
						iPayNo++;
						typList += "3;"; //bony //$NON-NLS-1$
						String sCardName = desc.getName().toLowerCase();
						if (sCardName.startsWith("")) //$NON-NLS-1$
							sCardName = sCardName.replaceFirst("", ""); //$NON-NLS-1$ //$NON-NLS-2$
						trsList += String
								.format(
										"",//$NON-NLS-1$
										TTools.strMax(convertPl(sCardName), 16));
						tpsList += desc.getValue().toStringFormatted("0.00") + "/";//$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				// Money transfer and residual payments both use code 4. The transfer gets a
				// localized description and the residual gets an empty one.
				if (!element.getMoneyTransfer().isZero()) {
					iPayNo++;
					typList += "4;"; //$NON-NLS-1$
					trsList += Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.przelew") + "\r"; //$NON-NLS-1$
					tpsList += element.getMoneyTransfer().toStringFormatted(
							"0.00") + "/"; //$NON-NLS-1$  //$NON-NLS-2$
				}

				// Pozostałe typy
				if (!element.getResidual().isZero()) {
					iPayNo++;
					typList += "4;"; //$NON-NLS-1$
					trsList += "\r"; //$NON-NLS-1$
					tpsList += element.getResidual()
							.toStringFormatted("0.00") + "/"; //$NON-NLS-1$  //$NON-NLS-2$
				}

				// Credit payments use code 5, with the card code cut to 16 characters.
				if (!element.getCredit().isZero()) {
					iPayNo++;
					typList += "5;"; // karta kredytowa //$NON-NLS-1$
					trsList += TTools.strMax(
							convertPl(element.getCreditCardCode()),
							MAX_LINE_LEN - 28)
							+ "\r"; //$NON-NLS-1$
					tpsList += element.getCredit().toStringFormatted("0.00")
							+ "/"; //$NON-NLS-1$  //$NON-NLS-2$
				}
				break;
			}

		// platnosci walutowe w opisie realizowane jako platnosci
		// elektroniczne
		for (IFPPayment element : payments) {
			if (!element.isDefaultCurrency()) {
				if (!element.getTotalInCurrency().isZero()) {
					iPayNo++;
					typList += "4;"; // Platnosci elektroniczne //$NON-NLS-1$
					trsList += TTools.strMax(String
							.format(
									"",//$NON-NLS-1$
									element.getTotalInCurrency().toStringFormatted(
											"#.##"),//$NON-NLS-1$
									element.getCurrencyCode(), element
											.getCurrencyRate()
											.toStringFormatted("#.####")),//$NON-NLS-1$
							MAX_LINE_LEN - 28)
							+ '\r';
					tpsList += element.getTotal().toStringFormatted("0.00") + "/"; //$NON-NLS-1$  //$NON-NLS-2$
				}
			}
		}

		// suma paragonu bez opakowan i z opakowaniami
		INumber receiptTotal = TNumbersFactory.createNumber(this.total);
		INumber totalWithPackages = receiptTotal.add(this.packagesSold.sum())
				.subtract(this.packagesReturned.sum());

		String codeBarCodeValue = "";
		// Requires an open receipt: openedReceiptId is cast to TTransactionId. The system number
		// is sent either as a generated barcode prefixed with '#' or as is.
		if (cfgPrintBarcodeSystemNo) {
			codeBarCodeValue = "#"
					+ createBarCode(((TTransactionId) openedReceiptId).systemNo,
							ecrNumber, null, null);
		} else {
			codeBarCodeValue = ((TTransactionId) openedReceiptId).systemNo;
		}

		// The customer NIP takes the cashier field only when configured and found among addInfo.
		// Otherwise the cashier name, cut to 17 characters, is used.
		String cashierField = "";
		if(cfgPrintNipNumberOnCashierField){
			if(getCustomerNIP(addInfo, 17, true)!= null){
				cashierField = getCustomerNIP(addInfo, 17, true);
			}else{
				cashierField = TTools.strMax(convertPl(formatCashierName(operator)), 17);
			}
		}else{
			cashierField = TTools.strMax(convertPl(formatCashierName(operator)),
				17);
		}

		// Wysłanie komendy zakonczenia transakcji
		String sBuf = String.format("",//$NON-NLS-1$
				extLinesCnt, // liczba linii reklamowych
				obslugaOpakowan != 0 ? 0 : 3, // obsluga opakowan
				0,
				totalWithPackages.signum() == -1 ? 1 : 0, // czy suma jest ujemna
				discountType, // typ udzielonego rabatu
				packagesSold.count(), // liczba sprzedanych opakowań
				packagesReturned.count(), // liczba zwracanych opakowań
				1,
				iPayNo, // liczba sposobów opłaty
				0,
				1,
				typList, // Lista typów płatności rozdzielony średnikami
				TTools.strMax(ecrNumber, 8), //$NON-NLS-1$
				cashierField, // kasjer lub NIP klienta
				codeBarCodeValue, // kod kreskowy lub numer systemowy
				extLines, // lista linii reklamowych
				trsList, // Lista dodatkowych danych do płatności
				sellPackageList, // numery pozycji sprzedaży
				sellArtList, // Lista ilości opakowań sprzedanych
				returnPackageList,// Numery pozycji zwrotu
				returnArtList, // Lista ilości opakowań zwracanych
				"",
				receiptTotal.toStringFormatted("0.00"), // suma paragonu
				totalWithPackages.abs().toStringFormatted("0.00"), // suma z opakowaniami
				totalDiscount.getValue().abs().toStringFormatted("0.00"), // suma
				// rabatów
				cash.toStringFormatted("0.00"), // gotówka
				tpsList, "0.00", sellPriceList, returnPriceList
			);

		// Without packages, the payments go in a separate command before the closing one, and the
		// under-receipt lines follow it.
		if (obslugaOpakowan == 0) {
			sendPayments(typList, trsList, tpsList, TNumbersFactory.ZERO);
		}

		sendEndTransaction(sBuf);
		if (obslugaOpakowan == 0)
			sendAdditionalLines(addInfo);

		// The ticket block prints after the closing command, once the receipt is done.
		if (airTicketInfo != null)
			sendAirTicketInfo(airTicketInfo);

		// Receipt state is reset only after every send succeeded. Clearing openedReceiptId marks
		// no receipt as open.
		resetReceipt();

		debugIt(
				"",//$NON-NLS-1$
				Messages.getInstance()
						.getString(
								"TFiscalPrinterNovitusQuarto.###_Zakonczono_poprawnie"), 0); //$NON-NLS-1$

		openedReceiptId = null;
		airTicketInfo = null;
	}

	/**
	 * Prints the cashier shift report, then the sales report, and optionally resets the printer
	 * after both.
	 */
	@Override
	public void printCustomReport(IFPCustomShiftReportDef customReportDef)
			throws EFiscalPrinterException {
		printCustomReportMQuarto(customReportDef);
		printSaleReport(customReportDef);
		// zresetowanie drukarki
		if (cfgPrinterResetCustomReport)
			sendAndCheck(calculateChecksum(""));
	}

	/**
	 * Sends the shift report as one command. The payment lists are built like endFiscalReceipt's,
	 * but each type code is preceded by ';' instead of followed by it, and a card is one entry
	 * using getCardCode.
	 */
	protected void printCustomReportMQuarto(
			IFiscalPrinter.IFPCustomShiftReportDef customReportDef)
			throws EFiscalPrinterException {
		String typList = "";
		String trsList = "";
		String tpsList = "";
		int pCount = 0;

		String cashB = customReportDef.getShiftBeginTime().toStringFormatted("");
		String cashE = customReportDef.getShiftEndTime().toStringFormatted("");


		// Only the first default-currency payment is used, and zero components add nothing.
		for (IFPPayment element : customReportDef.getPaymentInfo())
			if (element.isDefaultCurrency()) {
				if (!element.getCard().isZero()) {
					pCount++;
					typList += ";1"; //$NON-NLS-1$
					trsList += TTools.strMax(convertPl(element.getCardCode()),
							MAX_LINE_LEN - 28)
							+ '\r';
					tpsList += element.getCard().toStringFormatted("0.00")
							+ "/"; //$NON-NLS-1$  //$NON-NLS-2$
				}

				if (!element.getCheck().isZero()) {
					pCount++;
					typList += ";2"; //$NON-NLS-1$
					trsList += TTools.strMax(
							convertPl(element.getCheckNumber()),
							MAX_LINE_LEN - 28)
							+ '\r';
					tpsList += element.getCheck().toStringFormatted("0.00")
							+ "/"; //$NON-NLS-1$  //$NON-NLS-2$
				}

				if (!element.getCoupon().isZero()) {
					pCount++;
					// Coupons here add only an empty description, with no card or coupon names.
					typList += ";3"; //bony // //$NON-NLS-1$
					trsList += '\r';
					tpsList += element.getCoupon().toStringFormatted("0.00")
							+ "/"; //$NON-NLS-1$  //$NON-NLS-2$
				}

				if (!element.getMoneyTransfer().isZero()) {
					pCount++;
					typList += ";4"; //$NON-NLS-1$
					trsList += Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.przelew") + "\r"; //$NON-NLS-1$
					tpsList += element.getMoneyTransfer().toStringFormatted(
							"0.00") + "/"; //$NON-NLS-1$  //$NON-NLS-2$
				}

				// Pozostałe typy
				if (!element.getResidual().isZero()) {
					pCount++;
					typList += ";4"; //$NON-NLS-1$
					trsList += "\r"; //$NON-NLS-1$
					tpsList += element.getResidual()
							.toStringFormatted("0.00") + "/"; //$NON-NLS-1$  //$NON-NLS-2$
				}

				if (!element.getCredit().isZero()) {
					pCount++;
					typList += ";5"; // karta kredytowa //$NON-NLS-1$
					trsList += TTools.strMax(
							convertPl(element.getCreditCardCode()),
							MAX_LINE_LEN - 28)
							+ '\r';
					tpsList += element.getCredit().toStringFormatted("0.00")
							+ "/"; //$NON-NLS-1$  //$NON-NLS-2$
				}
				break;
			}

		// Each non-default-currency payment adds a code 4 entry. No zero check is made here.
		for (IFPPayment element : customReportDef.getPaymentInfo()) {
			if (!element.isDefaultCurrency()) {
				pCount++;
				typList += ";4"; // Platnosci elektroniczne //$NON-NLS-1$
				trsList += TTools.strMax(String
						.format(
								"",//$NON-NLS-1$
								element.getTotalInCurrency().toStringFormatted(
										"#.##"), element.getCurrencyCode(), //$NON-NLS-1$
								element.getCurrencyRate().toStringFormatted(
										"#.####")),//$NON-NLS-1$
						MAX_LINE_LEN - 28)
						+ '\r';
				tpsList += element.getTotal().toStringFormatted("0.00") + "/"; //$NON-NLS-1$  //$NON-NLS-2$
			}
		}

		// Bill and prepaid totals are added as extra code 4 payment entries with fixed
		// descriptions, each only when non-zero.
		if (!customReportDef.getTotalBill().isZero()) {
			pCount++;
			typList += ";4"; //$NON-NLS-1$
			trsList += "(Moje Rachunki)\r"; //$NON-NLS-1$
			tpsList += customReportDef.getTotalBill().toStringFormatted("0.00")
					+ "/"; //$NON-NLS-1$  //$NON-NLS-2$
		}

		if (!customReportDef.getTotalPrepaid().isZero()) {
			pCount++;
			typList += ";4"; //$NON-NLS-1$
			trsList += "(Moje Do\u0142adowania)\r"; //$NON-NLS-1$
			tpsList += customReportDef.getTotalPrepaid()
					.toStringFormatted("0.00") + "/"; //$NON-NLS-1$  //$NON-NLS-2$
		}

		// Deposit taken and deposit returned each have a count of 0 or 1, and an amount string
		// "x.xx/" that is empty when the count is 0. The matching '\r' separators in the command
		// are sent only when the count is 1.
		String tempOplatyKaucja = "";
		int ilosOplatyKaucja = 0;
		if (!customReportDef.getTotalDeposit().isZero()) {
			ilosOplatyKaucja = 1;
			tempOplatyKaucja = customReportDef.getTotalDeposit()
					.toStringFormatted("0.00")
					+ "/";
		}

		String tempZwrotKaucji = "";
		int ilosZwrotKaucji = 0;
		if (!customReportDef.getTotalDepositReturned().isZero()) {
			ilosZwrotKaucji = 1;
			tempZwrotKaucji = customReportDef.getTotalDepositReturned()
					.toStringFormatted("0.00")
					+ "/";
		}

		// obsluga wieloznakowych nazw kasjerów, np. wysztkie nazwy przekrojowe
		String sCasName = formatCashierName(customReportDef.getOperator());
		// Operands in order: the deposit counts, pCount, the type list, the ECR number cut to 2,
		// the cashier name cut to 32, the shift start and end, then descriptions, totals, amount
		// lists and receipt, cancel and storno counts.
		sendAndCheck(calculateChecksum(String.format(
				"", //$NON-NLS-1$
				ilosOplatyKaucja, ilosZwrotKaucji, pCount, 1, typList,
				TTools.strMax(customReportDef.getECRNumber(), 2), TTools.strMax(
						convertPl(sCasName), 32), cashB, cashE, trsList,
				ilosOplatyKaucja == 0 ? "" : "\r", ilosZwrotKaucji == 0 ? ""
						: "\r", customReportDef.getTotalIncome()
						.toStringFormatted("0.00"), customReportDef
						.getTotalCashSale().toStringFormatted("0.00"),
				customReportDef.getTotalCashIn().toStringFormatted("0.00"),
				customReportDef.getTotalOutcome().toStringFormatted("0.00"),
				customReportDef.getTotalCashOut().toStringFormatted("0.00"),
				tpsList, customReportDef.getTotalDeposit().toStringFormatted(
						"0.00")
						+ "/", tempOplatyKaucja, customReportDef
						.getTotalDepositReturned().toStringFormatted("0.00")
						+ "/", tempZwrotKaucji,
				customReportDef.getTotalCash().toStringFormatted("0.00"),
				customReportDef.getTotalReceiptCount(),
				customReportDef.getTotalCanceledReceiptCount(),
				customReportDef.getTotalStornoCount())));
	}

	/**
	 * Prints the daily report with the port timeout raised to 30000. The finally block restores
	 * the old timeout even when sending fails.
	 */
	@Override
	public void printDailyReport(IFiscalPrinter.IFPTotalizer[] totalizers)
			throws EFiscalPrinterException {
		openConnection();

		// wydłużony czas oczekiwania na odpowiedź drukarki (30s)
		int oldTimeout = port.getTimeout();
		// The device time is read before the timeout change. It supplies the report date: the year
		// modulo 2000, then month and day.
		IDateTime curDateTime = getDeviceDateTime();
		try {
			port.setTimeout(30000);

			String infoNumerKasjera = "";
			// Cashier info is built only when both logon values are known. It is sent only when
			// cfgPrintCashierLogins is false.
			if (ecrNumberLogOn != null && operatorLogOn != null)
				infoNumerKasjera = String.format("",//$NON-NLS-1$
					TTools.strMax(ecrNumberLogOn, 8), //$NON-NLS-1$
					TTools.strMax(convertPl(
					// obsluga wieloznakowych nazw kasjerów, np. wysztkie
							// nazwy przekrojowe
							formatCashierName(operatorLogOn)), 17)); //$NON-NLS-1$ //$NON-NLS-2$

			String sBuf = String.format("",
					curDateTime.getYear() % 2000, 
					curDateTime.getMonth(),
					curDateTime.getDay(),
					cfgPrintCashierLogins ? "" : infoNumerKasjera);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

			sendAndCheck(calculateChecksum(sBuf));
			try {
				// Waits 5 seconds and then polls the status. Interruption and status errors are
				// ignored so the clock correction still runs.
				Thread.sleep(5000);
				getPrinterStatus(0);
			} catch (@SuppressWarnings("unused") InterruptedException
					| EFiscalPrinterException ignore) {
			}
			// A failed clock correction is logged as a warning and does not fail the report.
			try {
				// komenda do korekty czasu
				correctPrinterClock(true);
			} catch (EFiscalPrinterException e1) {
				locEventJournal
						.logEvent(
								Level.WARNING,
								Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Nie_powiodla_sie_korekta_czasu_na_drukarce._") //$NON-NLS-1$
										+ e1.getMessage());
			}
		} finally {
			port.setTimeout(oldTimeout);
		}
	}

	/**
	 * Prints a prepaid or top-up confirmation as extended block 102. The header type selects the
	 * opening variant, and an unsupported type throws EPrepaidPrinterException directly. Printer
	 * errors are wrapped in EPrepaidPrinterException with the cause kept.
	 */
	@Override
	public void printPrepaid(IPrepaidPrintableData prepaidData,
			boolean copyTransaction) throws EPrepaidPrinterException {
		try {
			int headType = -1;
			switch (prepaidData.getHeaderType()) {
			case ACCEPT_PREPAID:
				headType = 2;
				break;

			case ACCEPT_TELEKOD:
				headType = 0;
				break;

			case CANCEL_PREPAID:
				headType = 3;
				break;

			case CANCEL_TELEKOD:
				headType = 1;
				break;

			default:
				throw new EPrepaidPrinterException(
						Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Ta_drukarka_nie_obsluguje_wydrukow_pre-paid_tego_typu.")); //$NON-NLS-1$
			}

			printExStart(102, headType);

			printExLine(102, 1, new String[] {
					(new Integer(prepaidData.getPOSNumber())).toString(),
					convertPl(prepaidData.getCashierName()) // $NON-NLS-1$
			});

			GregorianCalendar currentTime = prepaidData.getDateTimeCurrent();
			// Calendar months count from 0, so one is added; date and time are sent as two
			// separate fields.
			printExLine(102, 2, new String[] {
					String.format("",//$NON-NLS-1$
							currentTime.get(Calendar.YEAR),
							currentTime.get(Calendar.MONTH) + 1, // numeracja miesięcy w
																	// Calendar
																	// zaczyna
																	// się od 0
							currentTime.get(Calendar.DAY_OF_MONTH)),
					String.format("",//$NON-NLS-1$
							currentTime.get(Calendar.HOUR_OF_DAY),
							currentTime.get(Calendar.MINUTE),
							currentTime.get(Calendar.SECOND)),
							});

			// Optional lines are printed only when they have content. The TID/PID line prints when
			// either of the two is present.
			if (prepaidData.getTID().length() != 0
					|| prepaidData.getPID().length() != 0)
				printExLine(
						102,
						3,
						new String[] { prepaidData.getTID(),
								prepaidData.getPID() });

			if (prepaidData.getUID().length() != 0)
				printExLine(102, 4, prepaidData.getUID());

			// The product name is cut to 72 - 37 = 35 characters.
			if (prepaidData.getProductName().length() != 0)
				printExLine(102, 5, TTools.strMax(convertPl(prepaidData
						.getProductName()), 72 - 37));

			{
				// "KOPIA" "ORYGINAL"
				String type = copyTransaction ? Messages.getInstance().getString(
						"TFiscalPrinterNovitusQuarto.KOPIA") //$NON-NLS-1$
						: Messages.getInstance().getString(
								"TFiscalPrinterNovitusQuarto.ORYGINAL"); //$NON-NLS-1$

				// The original or copy label and the hash code are formatted together, converted,
				// and cut to 76 characters.
				printExLine(
						102,
						6,
						TTools
								.strMax(
										convertPl(String
												.format(
														"",//$NON-NLS-1$
														type,
														prepaidData
																.getHashCode())),
										76));
			}

			printExLine(102, 7, prepaidData.getValue().toStringFormatted(
					"0.00"));//$NON-NLS-1$

			if (prepaidData.getSerialNo().length() != 0)
				printExLine(102, 14, prepaidData.getSerialNo()); 

			printExEmptyLine(102);

			if (prepaidData.getCode().length() != 0) {
				printExLine(102, 22, prepaidData.getCode());
				printExEmptyLine(102);
			}

			if (prepaidData.getDateTimeExpiration() != null) {
				GregorianCalendar expirationTime = prepaidData
						.getDateTimeExpiration();
				printExLine(102, 23, String.format("",//$NON-NLS-1$
						expirationTime.get(Calendar.YEAR),
						expirationTime.get(Calendar.MONTH) + 1,
						expirationTime.get(Calendar.DAY_OF_MONTH)));
			}

			if (prepaidData.getInstructions().length() > 0) {
				String instr = convertPl(prepaidData.getInstructions());
				instr = instr.replace("", "");
				String[] lines = TTools.wrapWordsToStrings(instr, 32); 

				for (String s : lines)
					printExLine(102, 24,
							convertPrepaidInstrLine(s, 26));
			}

			if (prepaidData.getPhoneNo().length() != 0)
				printExLine(102, 29, prepaidData.getPhoneNo());

			if (prepaidData.getPhoneNo().length() != 0) {
				printExEmptyLine(102);

				printExLine(102, 31, new String[] {});

				printExEmptyLine(102);

				printExLine(102, 32, new String[] {});

				printExLine(102, 33, new String[] {});

				printExEmptyLine(102);
			}

			printExStop(102);
		} catch (EFiscalPrinterException e) {
			throw new EPrepaidPrinterException(
					Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_podczas_wydruku_potwierdzenia"), e); //$NON-NLS-1$
		}

		return;
	}

	/**
	 * Prints free text as block 3 with header 5. The text is wrapped at 32 - 6 = 26 columns and
	 * each line goes out with an empty first field.
	 */
	private void printInstructions(String data) throws EFiscalPrinterException {
		data = convertPl(data);
		data = data.replace("", "");
		String[] lines = TTools.wrapWordsToStrings(data, 32 - 6); 

		printExStart(3, 5);
		for (String s : lines)
			printExLine(3, 0, new String[] { "", convertPrepaidInstrLine(s, 26) });

		printExStop(3);
	}

	/**
	 * Prints a bill payment confirmation as extended block 103, with headers 0 for acceptance and
	 * 1 for cancellation. Commission and interest lines print only when non-zero, and the total
	 * always prints. Marketing notices follow as a separate block after this one is stopped.
	 */
	@Override
	public void printBill(IBillPrintableData billData, boolean copyTransaction)
			throws EPrepaidPrinterException {
		try {
			int headType = -1;
			switch (billData.getHeaderType()) {
			case ACCEPT_BILL:
				headType = 0;
				break;

			case CANCEL_BILL:
				headType = 1;
				break;

			default: {
				throw new EPrepaidPrinterException(
						Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Ta_drukarka_nie_obsluguje_naglowkow_tego_typu.")); //$NON-NLS-1$
			}
			}

			printExStart(103, headType);

			printExLine(103, 1, new String[] {
					(new Integer(billData.getPOSNumber())).toString(),
					convertPl(billData.getCashierName()) });

			GregorianCalendar currentTime = billData.getDateTimeCurrent();
			printExLine(103, 2, new String[] {
					String.format("",//$NON-NLS-1$
							currentTime.get(Calendar.YEAR),
							currentTime.get(Calendar.MONTH) + 1, // numeracja miesięcy w
																	// Calendar
																	// zaczyna
																	// się od 0
							currentTime.get(Calendar.DAY_OF_MONTH)),
					String.format("",//$NON-NLS-1$
							currentTime.get(Calendar.HOUR_OF_DAY),
							currentTime.get(Calendar.MINUTE),
							currentTime.get(Calendar.SECOND)),
							});

			if (billData.getTID().length() != 0
					|| billData.getPID().length() != 0)
				printExLine(103, 3,
						new String[] { billData.getTID(), billData.getPID() });

			if (billData.getUID().length() != 0)
				printExLine(103, 4, billData.getUID());

			printExEmptyLine(103);

			// Product and biller are joined with a localized connector into one line, without
			// truncation here.
			printExLine(103, 5, convertPl(billData.getProductName())
					+ Messages.getInstance().getString(
							"TFiscalPrinterNovitusQuarto._dla_") //$NON-NLS-1$
					+ convertPl(billData.getBillerName()));

			printExEmptyLine(103);

			{
				String type = copyTransaction ? Messages.getInstance().getString(
						"TFiscalPrinterNovitusQuarto.KOPIA") //$NON-NLS-1$
						: Messages.getInstance().getString(
								"TFiscalPrinterNovitusQuarto.ORYGINAL"); //$NON-NLS-1$
				printExLine(
						103,
						6,
						TTools
								.strMax(
										convertPl(String
												.format(
														Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.%s_POTWIERDZENIA_ZAPLATY_nr"),//$NON-NLS-1$
														type,
														billData
																.getHashCode())),
										76));
			}
			printExEmptyLine(103);

			if (!billData.getValOriginalAmount().isZero())
				printExLine(103, 7, billData.getValOriginalAmount()
						.toStringFormatted("0.00")); //$NON-NLS-1$

			if (!billData.getValCommission().isZero()) {
				printExLine(103, 9, billData.getValCommission()
						.toStringFormatted("0.00")); //$NON-NLS-1$
			}

			if (!billData.getValInterest().isZero()) {
				printExLine(103, 10, billData.getValInterest()
						.toStringFormatted("0.00")); //$NON-NLS-1$
			}

			printExLine(103, 13,
					billData.getValTotal().toStringFormatted("0.00")); //$NON-NLS-1$

			printExEmptyLine(103);

			// The barcode caption and value are word-wrapped to 72 - 32 = 40 columns.
			printExLine(103, 17, TTools.wrapWordsToString(Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Kod_kreskowy") //$NON-NLS-1$
					+ billData.getProductBarcode(),72 - 32)); 

			printExStop(103);

			if (billData.getMarketingNotices().length() > 0) {
				printInstructions(billData.getMarketingNotices());
			}
		} catch (EFiscalPrinterException e) {
			throw new EPrepaidPrinterException(
					Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_podczas_wydruku_potwierdzenia"), e); //$NON-NLS-1$
		}
		return;
	}

	// -------------------------------------------------------------------------
	@Override
	public boolean isPackageFractionalQuantityAllowed() {
		return true;
	}

	@Override
	public boolean isDiscountLinesCountLimited() {
		return true;
	}

	@Override
	public boolean isDepositAsOnlyItemAllowed() {
		return true;
	}

	@Override
	public boolean isDepositInFirstLineAllowed() {
		return true;
	}

	@Override
	public boolean isDepositReturnedInFirstLineAllowed() {
		return true;
	}

	@Override
	public boolean isVatInvoiceSupported() {
		return true;
	}

	/**
	 * Opens a VAT invoice. operator and ecrNumber are stored because endFiscalReceipt later reads
	 * them for the cashier field and barcode. If a transaction is already open, one command is
	 * sent first without confirmation. The returned id becomes openedReceiptId.
	 */
	@Override
	public IFPTransactionId vatInvoiceBegin(IFPOperator operator,
			String ecrNumber, String serialInvoiceNumber,
			IShopInfo shopInformation, String ecrNumberFake,
			String sequenceNoFake, IDateTime invoiceDateTime,
			String sCustomerName, String sCustomerStreet, String sCustomerCity,
			String sCustomerTaxNumber, String sBuyerSequenceNo,
			String sDeliveryName) throws EFiscalPrinterException {
		if (isInTransaction())
			sendOnly(calculateChecksum("")); 

		this.operator = operator;
		this.ecrNumber = ecrNumber;

		// The customer block is at most three '\r'-separated lines. nameLinesCnt counts all of
		// them, address lines included.
		sCustomerName = formatVatCustomerName(sCustomerName, sCustomerStreet,
				sCustomerCity, MAX_LINE_LEN);
		int nameLinesCnt = TTools.countWords(sCustomerName, "\r"); //$NON-NLS-1$
		IDateTime curDateTime = invoiceDateTime;

		// The signature flag is 0 when cfgIsVatInvoiceSignature is set, otherwise 1. The fake ECR
		// is cut to 15, the tax number to 13, and the buyer sequence and cashier to 26.
		String sTmp = String.format("", 0,//$NON-NLS-1$
				nameLinesCnt,
				1,
				2,
				0,
				0,
				cfgIsVatInvoiceSignature ? 0 : 1,// potwierdzenie na
				// wydrukowanej
				// fakturze
				TTools.strMax(ecrNumberFake, 15), sCustomerName, TTools.strMax(sCustomerTaxNumber,13),
				curDateTime.toStringFormatted("dd-MM-yyyy"),
				convertPl(sequenceNoFake), convertPl(TTools.strMax(
						sBuyerSequenceNo, 72 - 46)), convertPl(TTools.strMax(
						formatCashierName(operator), 72 - 46)), "");
		sendAndCheck(calculateChecksum(sTmp));

		openedReceiptId = new TTransactionId(serialInvoiceNumber, 0);

		return openedReceiptId;
	}

	/**
	 * Invoice items are printed with no discount; the discount is folded into the quantity
	 * instead. Example: price 10.00, quantity 2 and a value of 18.00 after discount give 18.00 /
	 * 10.00 = 1.80 as the printed quantity.
	 */
	@Override
	public void vatInvoicePrintItem(IFPTransactionId receiptId, String name,
			String barcode, IFiscalPrinter.IFPVatRate vatRate,
			INumber unitPrice, INumber quantity,
			IFiscalPrinter.IFPDiscount discount, String[] fakePLU,
			String reference) throws EFiscalPrinterException {

		// rabat jest wliczany w wartosc pozycji, pozycja jest drukowana bez rabatu
		INumber itemValue = calculateItemValue(unitPrice, quantity,
				discount,
				FPRecItemRoundupMethod.DISCOUNT_IN_PRICE);
		INumber newQuantity = itemValue.divideStd(unitPrice, 2)
				                                       ;

		// naliczanie szacunkowej sumy faktury na potrzeby statusu drukarki
		TTransactionId ft = (TTransactionId) receiptId;
		ft.totalFV = ft.totalFV.add(itemValue);

		printRecItem(receiptId, name, barcode, vatRate, unitPrice, newQuantity,
				new TFPDiscount(TFPDiscount.discountType2Int(FPDiscountType.NONE),
						TNumbersFactory.ZERO
								.asBigDecimal()), fakePLU, reference, false);
	}

	@Override
	public void vatInvoiceEnd(IFPTransactionId receiptId,
			INumber declaredTotal, IFPDiscount totalDiscount,
			IFPPayment[] payments, IFPTransactionExtInfo[] addInfo)
			throws EFiscalPrinterException {

		// The invoice closes exactly like a receipt. declaredTotal is passed as null because
		// endFiscalReceipt only uses it in a debug message.
		endFiscalReceipt(receiptId, null, totalDiscount, payments, addInfo);
	}

	@Override
	public boolean isCashCalculated() {
		return true;
	}

	@Override
	public void cancelReceipt() throws EFiscalPrinterException {
		// Cleared before the base cancel so the ticket is dropped even if the cancel throws.
		airTicketInfo = null;
		super.cancelReceipt();
	}

	/**
	 * Builds the customer block for a VAT invoice: up to two name lines plus up to two address
	 * lines, capped at three lines in total. Any failure is logged with the inputs. The "!"
	 * placeholders then stay in the output, or the name falls back to the short name if only the
	 * name step failed.
	 */
	protected String formatVatCustomerName(String customerName,
			String customerStreet, String customerCity, int maxLineLength) {
		String name = "!"; //$NON-NLS-1$;
		String address = "!"; //$NON-NLS-1$;
		String shortName = null;
		String[] customerAddrLines = null;
		Throwable error = null;
		try {
			// A name longer than the line with no space among its first maxLineLength characters
			// cannot be wrapped, so it is cut hard. With 44, a 50-letter single word keeps its
			// first 44 letters. Street and city get the same rule at maxLineLength - 2.
			shortName = (customerName.length() > maxLineLength && !customerName
					.substring(0, maxLineLength).contains(" ")) ? customerName //$NON-NLS-1$
					.substring(0, maxLineLength) : customerName;
			String street = (customerStreet.length() > (maxLineLength - 2) && !customerStreet
					.substring(0, (maxLineLength - 2)).contains(" ")) ? customerStreet //$NON-NLS-1$
					.substring(0, (maxLineLength - 2)) : customerStreet;
			String city = (customerCity.length() > (maxLineLength - 2) && !customerCity
					.substring(0, (maxLineLength - 2)).contains(" ")) ? customerCity //$NON-NLS-1$
					.substring(0, (maxLineLength - 2)) : customerCity;
			city = (city.length() > maxLineLength) ? city
					.substring(0, maxLineLength) : city;

			// Street and city are joined and wrapped, and only the first two wrapped lines are
			// kept.
			address = street + ", " + city; //$NON-NLS-1$
			customerAddrLines = TTools.wrapWordsToStrings(address,
					maxLineLength);

			switch (customerAddrLines.length) {
			case 0:
				address = ""; //$NON-NLS-1$;
				break;
			case 1:
				address = customerAddrLines[0];
				break;
			default:
				address = customerAddrLines[0] + '\r' + customerAddrLines[1];
			}
		} catch (Throwable e) {
			error = e;
		}

		if (error == null) {
			try {
				String[] customerNameLines = TTools.wrapWordsToStrings(shortName,
						maxLineLength);
				// sprawdzamy czy adres miesci sie w jednej linii, jesli nie to
				// nazwa dostaje tylko jedna linie
				if (customerAddrLines.length > 1)
					name = customerNameLines[0];
				else {
					switch (customerNameLines.length) {
					case 0:
						name = ""; //$NON-NLS-1$;
						break;
					case 1:
						name = customerNameLines[0];
						break;
					default:
						name = customerNameLines[0] + '\r' + customerNameLines[1];
					}
				}
			} catch (Throwable e) {
				error = e;
				name = shortName;
			}
		}

		if (error != null) {
			locEventJournal.logEvent(Level.SEVERE,
					Messages.getInstance()
							.getString("TFiscalPrinterNovitusQuarto.Blad_podczas_formatowania_danych_odbiorcy_") //$NON-NLS-1$
							+ customerName + ", " + customerStreet + ", " //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
							+ customerCity + "\"", error); //$NON-NLS-1$
		}
		// The name and address are joined by '\r' and passed through convertPl.
		return convertPl(name + '\r' + address);
	}

	/**
	 * Maps this printer's error numbers to localized messages in an anonymous object that captures
	 * errNo.
	 */
	@Override
	protected TFiscalPrinterThermal102.ISuplementaryMessage getSuplementaryMessage(
			final int errNo) {
		return new TFiscalPrinterThermal102.ISuplementaryMessage() {

			@Override
			public boolean consumed() {
				// consumed reports true for 52-58, 82-84 and 1000-1058. 9999 has a message but is
				// not consumed, and unknown numbers give an empty message.
				if ((errNo >= 52 && errNo <= 58) || (errNo >= 82 && errNo <= 84)
						|| (errNo >= 1000 && errNo <= 1058))
					return true;
				else
					return false;
			}

			@Override
			public String getMessage() {
				switch (errNo) {
				case 9999:
					return Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_fatalny_drukarki"); //$NON-NLS-1$
				case 52:
					return Messages.getInstance()
							.getString("TFiscalPrinterNovitusQuarto.Niepusta_tablica_wycen"); //$NON-NLS-1$
				case 53:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Wartosc_niezgodna_z_wycena"); //$NON-NLS-1$
				case 54:
					return Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Brak_wyceny_leku"); //$NON-NLS-1$
				case 55:
					return Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Brak_opisu_leku"); //$NON-NLS-1$
				case 56:
					return Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_kwoty_OPLATA"); //$NON-NLS-1$
				case 57:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Przepelnienie_tablicy_wycen"); //$NON-NLS-1$
				case 58:
					return Messages.getInstance()
							.getString("TFiscalPrinterNovitusQuarto.Paragon_offline_pelny"); 
				case 82:
					return Messages.getInstance()
							.getString("TFiscalPrinterNovitusQuarto.Niedozwolony_rozkaz"); 
				case 83:
					return Messages.getInstance().getString(
							"TFiscalPrinterNovitusQuarto.Zla_wartosc_kaucji"); //$NON-NLS-1$
				case 84:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Przekroczona_liczba_wyslanych_napisow"); //$NON-NLS-1$
				case 1000:
					return Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_inicjalizacji"); //$NON-NLS-1$
				case 1001:
					return Messages
							.getInstance()
							.getString("TFiscalPrinterNovitusQuarto.Uszkodzenie_pamieci_RAM"); //$NON-NLS-1$
				case 1002:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Paragon_jest_juz_rozpoczety"); //$NON-NLS-1$
				case 1003:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Brak_identyfikatora_stawki_PTU"); //$NON-NLS-1$
				case 1004:
					return Messages.getInstance()
							.getString("TFiscalPrinterNovitusQuarto.Nieprawidlowy_rabat"); //$NON-NLS-1$
				case 1005:
					return Messages.getInstance()
							.getString("TFiscalPrinterNovitusQuarto.Nieprawidlowe_dane"); //$NON-NLS-1$
				case 1006:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Drukarka_nie_jest_w_trybie_fiskalnym"); //$NON-NLS-1$
				case 1007:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Nie_zaprogramowane_stawki_PTU"); //$NON-NLS-1$
				case 1008:
					return Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Pamiec_fiskalna_pelna");
				case 1009:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Nieprawidlowa_suma_kontrolna_pamieci_RAM"); //$NON-NLS-1$
				case 1010:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Nieprawidlowa_suma_kontrolna_bazy_danych"); //$NON-NLS-1$
				case 1011:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Nieprawidlowa_suma_kontrolna_naglowka"); //$NON-NLS-1$
				case 1012:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Nieprawidlowa_suma_kontrolna_nazwy_kasjera"); //$NON-NLS-1$
				case 1013:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Nieprawidlowa_suma_kontrona_numeru_kasy"); //$NON-NLS-1$
				case 1014:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Nie_powiodlo_sie_uaktualnienie_danych"); //$NON-NLS-1$
				case 1015:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Nie_zaprogramowany_numer_unikatowy"); //$NON-NLS-1$
				case 1016:
					return Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Brak_pamieci_fiskalnej"); //$NON-NLS-1$
				case 1017:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Brak_mechanizmu_drukujacego"); //$NON-NLS-1$
				case 1018:
					return Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Brak_wyswietlacza"); //$NON-NLS-1$
				case 1019:
					return Messages.getInstance().getString(
							"TFiscalPrinterNovitusQuarto.Pamiec_fiskalna_zostala_wymieniona"); //$NON-NLS-1$
				case 1020:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Identyczne_stawki_PTU_sa_juz_zaprogramowane"); //$NON-NLS-1$
				case 1021:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Urzadzenie_jest_w_trybie_tylko_do_odczytu"); //$NON-NLS-1$
				case 1022:
					return Messages
							.getInstance()
							.getString("");
				case 1023:
					return Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Nieprawidlowy_rozkaz"); //$NON-NLS-1$
				case 1024:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Nieprawidlowy_zakres_raportu"); //$NON-NLS-1$
				case 1025:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Brak_danych_raportu_w_podanym_zakresie"); //$NON-NLS-1$
				case 1026:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Przepelnienie_bufora_transmisji"); //$NON-NLS-1$
				case 1027:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Niezakonczony_tryb_fiskalny"); //$NON-NLS-1$
				case 1028:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Uszkodzenie_pamieci_fiskalnej"); //$NON-NLS-1$
				case 1029:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Przekroczony_limit_ograniczen_pamieci_fiskalnej"); //$NON-NLS-1$
				case 1030:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Uszkodzona_mapa_pamieci_fiskalnej"); //$NON-NLS-1$
				case 1031:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Rozkaz_wyslany_w_niewlasciwym_trybie"); //$NON-NLS-1$
				case 1032:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Nieprawidlowy_wskaznik_ramki"); //$NON-NLS-1$
				case 1033:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Pamiec_fiskalna_jest_zajeta"); //$NON-NLS-1$
				case 1034:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Drukarka_fiskalna_jest_zajeta"); //$NON-NLS-1$
				case 1035:
					return "?";
				case 1036:
					return "?";
				case 1037:
					return Messages.getInstance().getString("TFiscalPrinterNovitusQuarto.Brak_papieru"); //$NON-NLS-1$
				case 1038:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Blad_zapisu_kopii_elektronicznej"); //$NON-NLS-1$
				case 1039:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Blad_instalacji_karty_pamieci"); //$NON-NLS-1$
				case 1040:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Karta_pamieci_zostala_zamknieta"); //$NON-NLS-1$
				case 1041:
					return Messages
							.getInstance()
							.getString("");
				case 1042:
					return Messages
							.getInstance()
							.getString(
									"TFiscalPrinterNovitusQuarto.Pamiec_podreczna_pelna"); //$NON-NLS-1$
				case 1043:
					return Messages
							.getInstance().getString("");
				case 1044:
					return Messages
							.getInstance().getString("");
				case 1045:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Brak_karty");
				case 1046:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Brak_danych");
				case 1047:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Brak_gotowosci_karty");
				case 1048:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_zamkniecia_karty");
				case 1049:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_otwarcia_karty");
				case 1050:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_pliku_id.txt");
				case 1051:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_pliku_no.txt");
				case 1052:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_odtwarzania_bazy_plikow");
				case 1053:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_hasla_karty_pamieci");
				case 1054:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Brak_dostepu");
				case 1055:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_pamieci_podrecznej");
				case 1056:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_pamieci_podrecznej");
				case 1057:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_bazy_kart_kopii_elektronicznej");
				case 1058:
					return Messages
							.getInstance().getString("TFiscalPrinterNovitusQuarto.Blad_bazy_plikow_kopii_elektronicznej");
				default:
					return ""; //$NON-NLS-1$
				}
			}
		};
	}

	/**
	 * Takes the default payment from the array and delegates to the single-amount overload below,
	 * passing its currency flag.
	 */
	@Override
	public void cashIn(IFiscalPrinter.IFPOperator operator,
			String cashAssistantNumber, String sendInfo, String title,
			IFiscalPrinter.IFPCurrencyPayment[] payments)
			throws EFiscalPrinterException {
		IFiscalPrinter.IFPCurrencyPayment defaultPayment = getDefaultPayment(payments);
		cashIn(operator, cashAssistantNumber, defaultPayment.getValue(),
				sendInfo, title, defaultPayment.isDefault());
	}

	@Override
	public void cashOut(IFiscalPrinter.IFPOperator operator,
			String cashRegisterId, String description, String reason,
			IFiscalPrinter.IFPCurrencyPayment[] payments)
			throws EFiscalPrinterException {
		IFiscalPrinter.IFPCurrencyPayment defaultPayment = getDefaultPayment(payments);
		cashOut(operator, cashRegisterId, defaultPayment.getValue(),
				description, reason, defaultPayment.isDefault());
	}

	/**
	 * Sends a cash-in as the amount with 2 decimals, a '/' and the optional cashier info. The info
	 * is added only when both logon values are known and cfgPrintCashierLogins is false.
	 */
	public void cashIn(IFiscalPrinter.IFPOperator operator,
			String cashAssistantNumber, INumber value,
			String cashRegisterId, String description, boolean defaultCurrency)
			throws EFiscalPrinterException {
		String amount = value.toStringFormatted("0.00"); //$NON-NLS-1$

		String casInfo = ""; //$NON-NLS-1$
		if (ecrNumberLogOn != null && operatorLogOn != null)
			casInfo = String.format("",//$NON-NLS-1$
					TTools.strMax(ecrNumberLogOn, 8), //$NON-NLS-1$
					TTools.strMax(convertPl(
							// obsluga wieloznakowych nazw kasjerów, np. wysztkie
							// nazwy przekrojowe
							formatCashierName(operatorLogOn)), 17)); //$NON-NLS-1$ //$NON-NLS-2$
		if (defaultCurrency) {
			String sBuf = "" //$NON-NLS-1$
					+ amount + "/" + (cfgPrintCashierLogins ? "" : casInfo);
			sendAndCheck(calculateChecksum(sBuf));
		} else {
			String sBuf = "" //$NON-NLS-1$
					+ amount + "/" + (cfgPrintCashierLogins ? "" : casInfo);
			sendAndCheck(calculateChecksum(sBuf));
		}
	}

	/**
	 * Same layout as cashIn, for cash withdrawals.
	 */
	public void cashOut(IFiscalPrinter.IFPOperator operator,
			String cashAssistantNumber, INumber value, String sendInfo,
			String title, boolean defaultCurrency)
			throws EFiscalPrinterException {

		String amount = value.toStringFormatted("0.00"); //$NON-NLS-1$
		String casInfo = ""; //$NON-NLS-1$
		if (ecrNumberLogOn != null && operatorLogOn != null)
			casInfo = String.format("",//$NON-NLS-1$
					TTools.strMax(ecrNumberLogOn, 8), //$NON-NLS-1$
					TTools.strMax(convertPl(
					// obsluga wieloznakowych nazw kasjerów, np. wysztkie
							// nazwy przekrojowe
							formatCashierName(operatorLogOn)), 17)); //$NON-NLS-1$ //$NON-NLS-2$
		if (defaultCurrency) {
			String sBuf = "" //$NON-NLS-1$
					+ amount + "/" + (cfgPrintCashierLogins ? "" : casInfo);//$NON-NLS-1$
			sendAndCheck(calculateChecksum(sBuf));
		} else {
			String sBuf = "" //$NON-NLS-1$
					+ amount + "/" + (cfgPrintCashierLogins ? "" : casInfo);//$NON-NLS-1$
			sendAndCheck(calculateChecksum(sBuf));
		}
	}

	/**
	 * Converts the parsed status into the generic status object. Rate slots holding 101 are
	 * skipped and 100 marks a VAT-exempt rate. The totalizer index t stays dense, but the letter
	 * comes from the slot ('A' + i), so skipped slots leave gaps in the letters.
	 */
	@Override
	public IFPStatus getPrinterStatus(int filter)
			throws EFiscalPrinterException {
		INumber procentPTU = TNumbersFactory.createNumber(0);
		int ptuCount = 0;
		readStatus();

		for (INumber element : status.ptu)
			if (element.compareTo(TNumbersFactory.createNumber(101)) != 0)
				ptuCount++;
		AFiscalPrinter.TFPStatus printerStatus = new AFiscalPrinter.TFPStatus(
				ptuCount, "Posnet Thermal 1.02"); //$NON-NLS-1$

		// liczba paragonów
		printerStatus.receiptCount = status.parNum;
		printerStatus.isReceiptCount = true;

		// liczba faktur
		if (status.fvNum != -1) {
			printerStatus.invoiceCount = status.fvNum;
			printerStatus.isInvoiceCount = true;
		}

		// stan gotówki
		printerStatus.cash = TNumbersFactory.createNumber(status.totalCash);
		printerStatus.isCash = true;

		// wyliczenie i przeslanie totalizerow sprzedazy i obrotu
		int t = 0;
		for (int i = 0; i < status.ptu.length; i++)
			if (status.ptu[i].compareTo(TNumbersFactory.createNumber(101)) != 0) {

				boolean exempt;
				if (status.ptu[i].compareTo(TNumbersFactory.createNumber(100)) == 0) {
					procentPTU = TNumbersFactory.createNumber(0);
					exempt = true;
				} else {
					procentPTU = TNumbersFactory.createNumber(status.ptu[i]);
					exempt = false;
				}

				// Net value is gross / (1 + rate/100). Example: 23% gives 1.2300, and gross 123.00
				// gives net 100.00. Exempt slots divide by 1, so net equals gross.
				INumber rate = procentPTU.divideStd(TNumbersFactory.HUNDRED, 4);
				rate = rate.add(TNumbersFactory.createNumber(1));
				INumber sprzedaz = status.brutto[i].divideStd(rate, 2);
				INumber obrot = status.brutto[i];

				printerStatus.setTotalizer(t, procentPTU, exempt,
						(char) (65 + i),
						// wartoscie sprzedazy, obrotu i ilości
						// sprzedanego towaru dla danej stawki PTU
						sprzedaz, obrot);
				t++;
			}
		printerStatus.isTotalizers = true;

		// totalizery faktur vat
		procentPTU = TNumbersFactory.createNumber(0);
		t = 0;
		for (int i = 0; i < status.ptu.length; i++)
			if (status.ptu[i].compareTo(TNumbersFactory.createNumber(101)) != 0) {

				boolean exempt;
				if (status.ptu[i].compareTo(TNumbersFactory.createNumber(100)) == 0) {
					procentPTU = TNumbersFactory.createNumber(0);
					exempt = true;
				} else {
					procentPTU = TNumbersFactory.createNumber(status.ptu[i]);
					exempt = false;
				}

				INumber rate = procentPTU.divideStd(TNumbersFactory.HUNDRED, 4);
				rate = rate.add(TNumbersFactory.createNumber(1));
				INumber sprzedaz = status.bruttoFV[i].divideStd(rate, 2);

				printerStatus.setTotalizerFV(t, procentPTU, exempt,
						(char) (65 + i),
						// wartoscie sprzedazy, obrotu i ilości
						// sprzedanego towaru dla danej stawki PTU
						sprzedaz, status.bruttoFV[i]);
				t++;
			}
		printerStatus.isTotalizersFV = true;

		// ilość zresetowanej pamięci RAM
		printerStatus.ramClearCount = status.ramResetCounter;
		// unikatowy numer drukarki
		printerStatus.uniqueNumber = status.serialNo;
		// wersja firmware drukarki
		printerStatus.firmwareVersion = ""; //$NON-NLS-1$
		// tryb pracy fiskalny/ nie fiskalny
		printerStatus.workMode = status.fiscalMode == 1 ? FPWorkMode.FISCAL
				: FPWorkMode.TRAINING;

		printerStatus.isRAMClearCount = true;
		printerStatus.isUniqueNumber = true;
		printerStatus.isVersionInfo = true;
		printerStatus.isWorkMode = true;

		return printerStatus;
	}

	/**
	 * Reads status in three request/response rounds: the main status line, the VAT invoice gross
	 * values, and the invoice count. The main line's field count (fields split on ';' or '/') sets
	 * how many VAT rates it carries. NumberFormatException is rethrown as EFiscalPrinterException.
	 */
	@Override
	protected void readStatus() throws EFiscalPrinterException {
		String sBuf = null;
		int iTrybStatusu = 0;

		try {
			sendOnly(""); //$NON-NLS-1$			
			sBuf = receivePacket();

			// parsowanie odpowiedzi drukarki
			int[] iPTUNo = {13, 15, 17, 19, 21, 23, 25, 26};
			status.clear();
			int iPTUCount = -1;
			int iStatusStrCnt = TTools.countWords(sBuf, ";/"); //$NON-NLS-1$

			// Only 13, 15, ..., 25 or 26 fields are accepted. The rate count is (n - 13) / 2,
			// except 26, which gives 7. Example: 23 fields give 5 rates.
			for (int element : iPTUNo)
				if (iStatusStrCnt == element) {
					if (iStatusStrCnt == 26)
						iPTUCount = 7;
					else
						iPTUCount = (iStatusStrCnt - 13) / 2;
					break;
				}
			if (iPTUCount == -1) {
				// "Przeslana przez drukarke linia statusu ma nieprawidlowa ilosc pol. Dopuszczalne, to parzyste liczby z zakresu 12-24 lub 25."
				throw new EFiscalPrinterException(
						Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne,_to_parzyste_liczby_z_zakresu_12-24_lub_25.")); //$NON-NLS-1$
			}

			// bufor statusu
			// Kod ostatniego bledu
			String tmp = TTools.selectWord(sBuf, iTrybStatusu, ";/").replace("", "");

			status.lastErrorNo = Integer.valueOf(tmp);

			// Fields 0-8 are header values. Field 5 is not read.
			status.fiscalMode = Integer.valueOf(TTools.selectWord(sBuf,
					iTrybStatusu + 1, ";/")); // Jesli 1, to drukarka jest w trybie
														// fiskalnym
			status.workMode = Integer.valueOf(TTools.selectWord(sBuf, iTrybStatusu + 2,
					";/"));
			status.transactionFlag = Integer.valueOf(TTools.selectWord(sBuf,
					iTrybStatusu + 3, ";/")); // Flaga transakcji
			status.ramResetCounter = Integer.valueOf(TTools.selectWord(sBuf,
					iTrybStatusu + 4, ";/"));
			status.lastRecordingPy = Integer.valueOf(TTools.selectWord(sBuf,
					iTrybStatusu + 6, ";/")); // NumerRoku
			status.lastRecordingPm = Integer.valueOf(TTools.selectWord(sBuf,
					iTrybStatusu + 7, ";/")); // NumerMiesiaca
			status.lastRecordingPd = Integer.valueOf(TTools.selectWord(sBuf,
					iTrybStatusu + 8, ";/")); // NumerDnia

			// ptu ==========================================
			for (int i = iTrybStatusu + 9; i < iTrybStatusu + 9 + iPTUCount; ++i)
				status.ptu[i - (iTrybStatusu + 9)] = TNumbersFactory.createNumber(TTools
						.selectWord(sBuf, i, ";/"));
			// stawka 100 oznacza zwolnienie z podatku
			status.ptu[6] = TNumbersFactory.createNumber(100);
			// ==========

			// paragony
			status.parNum = Integer.valueOf(TTools.selectWord(sBuf, iTrybStatusu + 9
					+ iPTUCount, ";/"));

			// Totals follow the receipt count, one per rate, and any remaining fields before the
			// last two go to brutto[6]. With 23 fields: rates 9-13, count 14, brutto[0..4] from
			// 15-19, brutto[6] from 20, cash 21, serial 22.
			int offsetI = iTrybStatusu + 10 + iPTUCount;
			for (int i = offsetI; i < iStatusStrCnt - 2; ++i)
				if (i < offsetI + iPTUCount)
					status.brutto[i - offsetI] = TNumbersFactory.createNumber(TTools
							.selectWord(sBuf, i, ";/"));
				else
					status.brutto[6] = TNumbersFactory
							.createNumber(TTools.selectWord(sBuf, i, ";/"));

			// gotowka
			status.totalCash = TNumbersFactory.createNumber(TTools.selectWord(sBuf,
					iStatusStrCnt - 2, ";/"));

			// numer seryjny
			status.serialNo = TTools.selectWord(sBuf, iStatusStrCnt - 1, ";/");

			sendOnly(calculateChecksum(""));
			sendOnly("");

			sBuf = receivePacket();

			// wartosci faktur vat
			int offSet =  9;
			// Fields 9-15, split on '/' only, fill the seven invoice gross slots.
			for (int i = offSet; i <= 15; ++i)
				status.bruttoFV[i - offSet] = TNumbersFactory.createNumber(TTools
						.selectWord(sBuf, i, "/"));

			sendOnly(calculateChecksum(""));
			sendOnly("");

			sBuf = receivePacket();

			// ilosc faktur vat
			if (TTools.countWords(sBuf, "/") == 6)
				status.fvNum = Integer.valueOf(TTools.selectWord(sBuf, 1, ";/"));
			else
				status.fvNum = -1;

		} catch (NumberFormatException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);
		}
	}

}
