package pl.com.galnolix.fiscalprinter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.kitchenserverdisplay.EKitchenDocException;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Package-private subclass; the port, the status record, the configuration flags, the running
 * totals and the send helpers used throughout come from the superclass chain.
 */
class TFiscalPrinterInnovaDF1 extends TFiscalPrinterInnovaProfit451 {

	/**
	 * Width limit for each wrapped line of the invoice customer block; card slips print at
	 * MAX_LINE_LEN - 1, which is 46.
	 */
	protected static final int MAX_LINE_LEN = 47;
            
	public TFiscalPrinterInnovaDF1(ISIngleSectionConfigParams aMainConfig, ISIngleSectionConfigParams aExtConfig,
			IEventJournal eventJournal, ISerialPort serialPort) throws EFiscalPrinterException {
		super(aMainConfig, aExtConfig, eventJournal, serialPort);
	}

	/**
	 * Every calculateItemValue call in localPrintRecItem receives the same method from here, so
	 * the printed gross value and the running total are computed the same way; the choice follows
	 * cfgPrintLineDiscount alone.
	 */
	@Override
	public FPRecItemRoundupMethod getRecItemRoundupMethod() {
		if (cfgPrintLineDiscount)
			return FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_2;
		else
			return FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
	}

	/**
	 * Sends one sale line, or a storno line when togglePrintedItemName is true. Storno lines go
	 * out with line number 0 and are subtracted from the running totals instead of added.
	 */
	@Override
	protected void localPrintRecItem(IFPTransactionId receiptId, String name, String grossAmountAndPKWiUCode, IFPVatRate vatRate, INumber quantity, INumber unitPrice, IFPDiscount discount, boolean togglePrintedItemName, boolean ignoreAlsoAdditionalDiscount) throws EFiscalPrinterException {
		String itemName, itemCode;
		INumber totalGross, totalNet, discountAmount;

		// totalNet starts as the list unit price and is replaced only when a discount is folded
		// into the price in the second branch below.
		totalGross = TNumbersFactory.ZERO;
		totalNet = unitPrice;

		// The receipt id is checked before any value is computed or sent.
		throwBadReceiptId(receiptId);

		itemName = formatItemName(name, vatRate, 1, 40, ' ');

		if (grossAmountAndPKWiUCode.startsWith("")) {
			itemCode = quantity.toStringFormatted("0.000") + TTools.strMax(convertPl(grossAmountAndPKWiUCode.substring(4)), 3);
		} else {
			itemCode = quantity.toStringFormattedNoTrailingZeros(3);
		}

		// && binds tighter than ||, so line-discount mode applies when cfgPrintLineDiscount is
		// set, or when ignoreAlsoAdditionalDiscount is true and isAdditionalDiscountAllowed()
		// holds (this class always returns true there). In this mode totalGross is the
		// undiscounted quantity × price rounded to 2 places, and discountAmount is that minus the
		// discounted value; qty 2 at 10.00 with a discounted value of 18.00 gives totalGross 20.00
		// and discountAmount 2.00.
		if (cfgPrintLineDiscount || ignoreAlsoAdditionalDiscount && isAdditionalDiscountAllowed()) {
			totalGross = quantity.multiply(unitPrice).round(2);
			discountAmount = quantity.multiply(unitPrice).round(2).subtract(calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod()));
		} else {
			// Here the discount is folded into the price. totalGross is the discounted value, the
			// unit price becomes that value divided by quantity to 2 places, and discountAmount
			// holds the rounding gap. Example: qty 3 at 3.33 discounted to 9.00 gives totalNet
			// 3.00 and discountAmount 9.99 - 9.00 = 0.99. With no discount totalNet stays
			// unitPrice and discountAmount is 0.
			totalGross = calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod());
			if (discount.getType() != FPDiscountType.NONE && !discount.getValue().isZero())
				totalNet = totalGross.divideStd(quantity, 2);
			discountAmount = quantity.multiply(unitPrice).round(2).subtract(quantity.multiply(totalNet).round(2));
		}

		String cmd;
		// The discount variant of the command is used only in line-discount mode, and only for a
		// non-NONE discount with a non-zero value that also produced a non-zero discountAmount.
		// Every other case sends the plain item variant below.
		if ((cfgPrintLineDiscount || ignoreAlsoAdditionalDiscount && isAdditionalDiscountAllowed())
				&& discount.getType() != FPDiscountType.NONE
				&& !discount.getValue().isZero() 
				&& !discountAmount.isZero()) {

			// przygotowanie rabatu

			int type;
			// The discount kind and sign map to a type code: a positive RATE gives 2 and a
			// negative RATE 4, a positive VALUE gives 1 and a negative VALUE 3. The NONE branch
			// cannot be reached given the condition above. The last field always carries the
			// discount magnitude without its sign.
			switch (discount.getType()) {
			case RATE:
				type = (discount.getValue().signum() > 0) ? 2 : 4;
				break;

			case VALUE:
				type = (discount.getValue().signum() > 0) ? 1 : 3;
				break;

			case NONE:
			default:
				type = 0;
				break;
			}

			cmd = String.format(
					"",
					// K - nr lini
					(togglePrintedItemName ? 0 : lineNo),
					// D - typ rabatu
					type,
					// E - nazwa towaru
					itemName, 
					// F - ilość sztuk
					itemCode, 
					// G - litera ptu
					vatLetter(vatRate), 
					// H - cena jednostkowa
					totalNet.toStringFormatted("0.00"),
					// S - wartość pozycji brutto
					totalGross.toStringFormatted("0.00"), 
					// I - wartość rabatu (bez minusa)
					((discount.getValue().signum() < 0) ? discount.getValue().negate() : discount.getValue()).toStringFormatted("0.00"));
		} else {
			// brak rabatu

			cmd = String.format(
					"",
					// K - nr lini
					(togglePrintedItemName ? 0 : lineNo),
					// E - nazwa towaru
					itemName, 
					// F - ilość sztuk
					itemCode, 
					// G - litera ptu
					vatLetter(vatRate), 
					// H - cena jednostkowa (+- rabat)
					totalNet.toStringFormatted("0.00"),
					// S - wartość pozycji brutto
					totalGross.toStringFormatted("0.00"));
		}

		// lineNo advances for storno lines too, although a storno line itself is sent with 0.
		lineNo += 1;
		sendAndCheck(calculateChecksum(cmd), 4000);

		// Both totals are recomputed with calculateItemValue rather than taken from totalGross, so
		// in line-discount mode the running total still holds the discounted value.
		// endFiscalReceiptExtended and sendAdditionalLines later send these sums.
		if (togglePrintedItemName) {
			total = total.subtract(calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod()));
			totalDiscount = totalDiscount.subtract(discountAmount);
		} else {
			total = total.add(calculateItemValue(quantity, unitPrice, discount, getRecItemRoundupMethod()));
			totalDiscount = totalDiscount.add(discountAmount);
		}
	}

	/**
	 * In simulate mode nothing is printed. A non-null receiptId must be a TTransactionId, or the
	 * cast throws ClassCastException. Quantity is rounded to 3 places and price to 2, and
	 * true,true forces the storno path and line-discount mode.
	 */
	@Override
	public void stornoRecItem(IFPTransactionId receiptId, String name, String grossAmountAndPKWiUCode, IFPVatRate vatRate, INumber quantity, INumber unitPrice, IFPDiscount discount) throws EFiscalPrinterException {
		if (receiptId != null && ((TTransactionId)receiptId).simulateMode)
			return;

		localPrintRecItem(receiptId, name, grossAmountAndPKWiUCode, vatRate, quantity.round(3), unitPrice.round(2), discount, true, true);
	}

	/**
	 * If the printer reports an open transaction, one command is sent first without waiting for a
	 * reply. Operator, signature text, cashier name (stored as ecrNumber) and payment form are
	 * kept in fields because vatInvoiceEndVer3 and endFiscalReceiptExtended read them later.
	 * Fields A–G are fixed. The invoice number is cut to 15 characters, the customer block comes
	 * from formatVatCustomerName, and the NIP is forced to exactly 13 characters padded with
	 * spaces.
	 */
	@Override
	public IFPTransactionId vatInvoiceBegin(IFPOperator operator, String otherCashierName, String otherProtectionHash, IShopInfo shopInfo, String invoiceNumber, String paymentFormText, IDateTime time, String customer, String customerStreet, String customerCity, String nick, String vatInvoiceCustomerNameSignature, String notUsed) throws EFiscalPrinterException {
		if (isInTransaction())
			sendOnly(calculateChecksum(""));

		this.operator = operator;

		this.vatInvoiceCustomerNameSignature = vatInvoiceCustomerNameSignature;
		this.ecrNumber = otherCashierName;
		this.invoicePaymentForm = paymentFormText;

		String cmd, customerNameCutted;
		customerNameCutted = formatVatCustomerName(customer, customerStreet, customerCity, MAX_LINE_LEN);
		cmd = String.format(
				"",
				// A
				0, 
				// B
				0, 
				// C
				1, 
				// D
				0, 
				// E
				0, 
				// F
				0,
				// G
				0,
				// H - numer faktury
				TTools.strMax(invoiceNumber,15),
				// I - nazwa i adres odbiorcy
				customerNameCutted,
				// J - NIP
				TTools.strMinMax(nick,13,13,' ')
				);

		sendAndCheck(calculateChecksum(cmd));

		// The new id, built from otherProtectionHash and 0, becomes openedReceiptId, which the end
		// methods later clear.
		openedReceiptId = new TTransactionId(otherProtectionHash, 0);
		return openedReceiptId;
	}

	/**
	 * Set by vatInvoiceBegin and read by vatInvoiceEndVer3; null or empty leaves out the
	 * payment-information part.
	 */
	String invoicePaymentForm;
	/**
	 * Printed as the customer signature line when invoice signatures are enabled; initialised to
	 * an empty string.
	 */
	protected String vatInvoiceCustomerNameSignature = "";

	private void vatInvoiceCheckNip(String nip) throws EFiscalPrinterException {
		char[] allowedChars = {'0','1','2','3','4','5','6','7','8','9','-','.',' '};
		if (TTools.containsAnyOtherChar(nip, allowedChars))
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Numer_NIP_klienta_zawiera_niedozwolone_znaki,_ktorych_drukarka_nie_przyjmie_") + nip + "\".");
	}

	/**
	 * Works out the discounted value with DISCOUNT_IN_PRICE and derives a unit price to 2 places.
	 * Example: qty 4 with a discounted value of 9.00 gives 2.25. The value is added to the
	 * transaction's totalFV, and the line is printed with a NONE discount because the discount is
	 * already in the price. receiptId must be a TTransactionId.
	 */
	@Override
	public void vatInvoicePrintItem(IFPTransactionId receiptId, String name, String scu, IFPVatRate vatRate, INumber quantity, INumber unitPrice, IFPDiscount discount, String[] raportInfo, String notUsed) throws EFiscalPrinterException {
		INumber wartNetPoRab = calculateItemValue(quantity, unitPrice, discount,
				FPRecItemRoundupMethod.DISCOUNT_IN_PRICE);
		INumber cenaNetto = wartNetPoRab.divideStd(quantity, 2);

		TTransactionId transactionId = (TTransactionId) receiptId;
		transactionId.totalFV = transactionId.totalFV.add(wartNetPoRab);

		TFPDiscount newDisc = new TFPDiscount(TFPDiscount
				.discountType2Int(FPDiscountType.NONE), TNumbersFactory.ZERO
				.asBigDecimal());

		printRecItem(receiptId, name, "" + scu, vatRate, quantity, cenaNetto,
				newDisc, null, null, false);
	}

	/**
	 * Invoice closing always goes through the Ver3 command layout.
	 */
	@Override
	public void vatInvoiceEnd(IFPTransactionId receiptId, INumber total, IFPDiscount discount, IFPPayment[] payments, IFPTransactionExtInfo[] extFields) throws EFiscalPrinterException {
		vatInvoiceEndVer3(receiptId, total, discount, payments, extFields);
	}

	/**
	 * Closes an open invoice. The amount sent is the driver's running this.total, not the total
	 * argument, and discount, payments and extFields are not read.
	 */
	private void vatInvoiceEndVer3(IFPTransactionId receiptId, INumber total, IFPDiscount discount, IFPPayment[] payments, IFPTransactionExtInfo[] extFields) throws EFiscalPrinterException {
		String cmd;
		INumber newTotal, r;

		String[] dodatkoweLinie = new String[4];   // ostatnia wartość zawsze pusta

		int ileLinii;
		String infoPlatnosci;
		String sVZ, mf;

		r = TNumbersFactory.createNumber(0);

		throwBadReceiptId(receiptId);

		// In simulate mode the id is dropped and nothing is sent.
		if (receiptId != null && ((TTransactionId) receiptId).simulateMode) {
			openedReceiptId = null;
			return;
		}

		newTotal = TNumbersFactory.createNumber(this.total);

		ileLinii = 0;
		if (cfgDodLinia[0].length() != 0) {
			dodatkoweLinie[0] = TTools.strMax(convertPl(cfgDodLinia[0]), 39) + "\r";
			ileLinii++;
		} else
			dodatkoweLinie[0] = "";

		if (cfgDodLinia[1].length() != 0) {
			dodatkoweLinie[1] = TTools.strMax(convertPl(cfgDodLinia[1]), 39) + "\r";
			ileLinii++;
		} else
			dodatkoweLinie[1] = "";

		if (cfgDodLinia[2].length() != 0) {
			dodatkoweLinie[2] = TTools.strMax(convertPl(cfgDodLinia[2]), 39) + "\r";
			ileLinii++;
		} else
			dodatkoweLinie[2] = "";

		dodatkoweLinie[3] = "";

		String copyPrompt;
		copyPrompt = dodatkoweLinie[0] + dodatkoweLinie[1] + dodatkoweLinie[2];

		infoPlatnosci = "";
		// The \r is appended before strMax is applied, so the limit of 29 counts the separator
		// too.
		if (invoicePaymentForm != null && invoicePaymentForm.length() > 0) {
			infoPlatnosci = convertPl(TTools.strMax(invoicePaymentForm + "\r", 29));
		}

		// Signature and cashier lines are each passed through strMinMax with bounds 1 and 40 and
		// the fill character '.', then ended with \r. When cfgIsVatInvoiceSignature is false both
		// are blanked, and fields G and H switch from 1 to 2 on the same flag.
		sVZ = convertPl(TTools.strMinMax(vatInvoiceCustomerNameSignature, 1, 40, '.')) + "\r";
		mf = convertPl(TTools.strMinMax(formatCashierNameVatInvoice(operator), 1, 40, '.')) + "\r";
		if (!cfgIsVatInvoiceSignature) {
			sVZ = "";
			mf = "";
		}

		// F is 1 only when payment information was built; the running total is sent twice, once
		// for each of the two amount fields.
		cmd = String
				.format("",
						0, // A
						ileLinii, // B - ilość linii dodatkowych
						0, // C
						0, // D
						0, // E
						((infoPlatnosci.length() > 0) ? 1 : 0), // F - czy jest informacja o płatności
						(cfgIsVatInvoiceSignature ? 1 : 2), // G
						(cfgIsVatInvoiceSignature ? 1 : 2), // H
						"", // I
						copyPrompt, // J - linie dodatkowe
						convertPl(infoPlatnosci), // K - informacja o płatności
						sVZ, mf, newTotal.toStringFormatted("0.00"), newTotal.toStringFormatted("0.00"));

		// Only after sendEndTransaction succeeds are the receipt state reset and openedReceiptId
		// cleared; an exception leaves both as they were.
		sendEndTransaction(cmd);

		// resetuje stan jak przed rozpoczeciem paragonu
		resetReceipt();

		debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaDF1.###_Zakonczono_poprawnie"), 0);
		openedReceiptId = null;
	}

	private void vatInvoiceEndVer1(IFPTransactionId receiptId, INumber total, IFPDiscount discount, IFPPayment[] payments, IFPTransactionExtInfo[] extFields) throws EFiscalPrinterException {
		String cmd;
		INumber r;

		INumber sumaVZ;

		r = TNumbersFactory.createNumber(0);

		throwBadReceiptId(receiptId);

		if (receiptId != null && ((TTransactionId) receiptId).simulateMode) {
			openedReceiptId = null;
			return;
		}

		sumaVZ = TNumbersFactory.createNumber(this.total);
		cmd = String
				.format("",
						"000",					// A
						sumaVZ.toStringFormatted("0.00"), // B
						sumaVZ.toStringFormatted("0.00") // C
				);

		sendEndTransaction(cmd);

		// resetuje stan jak przed rozpoczeciem paragonu
		resetReceipt();

		debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaDF1.###_Zakonczono_poprawnie"), 0);
		openedReceiptId = null;
	}

	/**
	 * Builds the customer block as at least three \r-separated lines. The address gets up to two
	 * lines, and the name gets two lines when the address fits in one, otherwise one. Example: a
	 * name that wraps to two lines and a one-line address give exactly three lines with no
	 * padding.
	 */
	protected String formatVatCustomerName(String customerName, String street, String city, int maxLen) {
		String line1 = "!", line2 = "!";
		String[] strs = null;
		Throwable error = null;
		try {
			// Street and city are joined with a comma; when both are empty the result is "," and
			// becomes a single space so that wrapping yields one line.
			line2 = TTools.strJoinWords(street+",", city);
			if (line2.equals(","))
				line2 = " ";
			strs = TTools.wrapWordsToStrings(line2, maxLen);
			// Only the first two wrapped address lines are kept; any further lines are dropped.
			switch (strs.length) {
			case 0:
				line2 = "";
				break;
			case 1:
				line2 = strs[0];
				break;
			default:
				line2 = strs[0] + "\r" + strs[1];
				break;
			}
		} catch (Throwable e) {
			error = e;
		}
		// The name is formatted only if the address step succeeded. If the address step failed,
		// line1 keeps its "!" default.
		if (error == null) {
			try {
				String[] nameLines = TTools.wrapWordsToStrings(customerName, maxLen);
				// przy dwuliniowym adresie nazwa odbiorcy zajmuje tylko jedną linię
				if (strs.length > 1) {
					line1 = nameLines[0];
				} else {
					switch (nameLines.length) {
					case 0:
						line1 = "";
						break;
					case 1:
						line1 = nameLines[0];
						break;
					default:
						line1 = nameLines[0] + "\r" + nameLines[1];
						break;
					}
				}
			} catch (Throwable e) {
				error = e;
				line1 = customerName;
			}
		}
		// Formatting errors are logged with the raw inputs and do not stop the method; whatever
		// lines were built are still returned.
		if (error != null) {
			locEventJournal.logEvent(Level.SEVERE, Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Blad_podczas_formatowania_danych_odbiorcy_")
					+ customerName + ", " + street + ", " + city + "\"", error);
		}
		String fullCustomerName = convertPl(line1 + "\r" + line2);

		// Pads with "\r " until there are three lines, e.g. a one-line name plus a one-line
		// address gains one blank line.
		while (TTools.strSplit(fullCustomerName, "\r").length < 3) {
			fullCustomerName = fullCustomerName + "\r ";
		}

		return fullCustomerName;
	}

	/**
	 * Sends the status request and fills the shared status record from the reply, then sends a
	 * second request for the invoice counters. Any NumberFormatException from the parsing is
	 * rethrown as EFiscalPrinterException.
	 */
	@Override
	protected void readStatus() throws EFiscalPrinterException {
		try {
			String cmd, reply;
			cmd = "";
			sendOnly(cmd);
			reply = receivePacket();

			// wyszukaj błędy w poleceniu
			status.clear();

			int in, efEmLen;
			boolean efParEm;
			in = TTools.countWords(reply, "/") % 2;
			// The parity of the "/"-separated word count decides whether one extra rate slot is
			// appended. With 18 words (even) efEmLen is (18-4)/2 = 7. With 17 words (odd) it is
			// ((17-3)/2)-1 = 6, and ptu[6] is later set to 100.
			if (in == 1) {
				efParEm = true;
				efEmLen = ((TTools.countWords(reply, "/") - 3) / 2) - 1;
			} else {
				efParEm = false;
				efEmLen = (TTools.countWords(reply, "/") - 4) / 2;
			}
			// A count of -1, for example from a 2-word reply, means the reply cannot hold the
			// expected fields.
			if (efEmLen == -1)
				throw new EFiscalPrinterException(
						Messages.getInstance().getString(
								"TFiscalPrinterThermal102.Przeslana_przez_drukarke_linia_statusu_ma_nieprawidlowa_ilosc_pol._Dopuszczalne"
										+ ",_to_" + "parzyste_liczby_z_zakresu_12-24."));

			int s, i;
			s = 0;

			// Fields are split on ";" or "/" here, unlike the count above. Words 0–4 are error
			// number, fiscal mode, work mode, transaction flag and RAM reset counter. Word 5 is
			// skipped, and words 6–8 go to the lastRecordingPy, Pm and Pd fields.
			String nrBledu = TTools.selectWord(reply, 0, ";/").replace("", "");
			status.lastErrorNo = Integer.valueOf(nrBledu);
			status.fiscalMode = Integer.valueOf(TTools.selectWord(reply, 1, ";/"));
			status.workMode =  Integer.valueOf(TTools.selectWord(reply, 2, ";/"));
			status.transactionFlag = Integer.valueOf(TTools.selectWord(reply, 3, ";/"));
			status.ramResetCounter = Integer.valueOf(TTools.selectWord(reply, 4, ";/"));
			status.lastRecordingPy = Integer.valueOf(TTools.selectWord(reply, 6, ";/"));
			status.lastRecordingPm = Integer.valueOf(TTools.selectWord(reply, 7, ";/"));
			status.lastRecordingPd = Integer.valueOf(TTools.selectWord(reply, 8, ";/"));

			// The rates start at word 9 and take efEmLen words; i is left equal to efEmLen, which
			// is the slot the extra rate fills.
			s = 9;
			for (i = 0; i < efEmLen; i++) {
				status.ptu[i] = TNumbersFactory.createNumber(TTools.selectWord(reply, s, ";/"));
				s++;
			}
			if (efParEm) {
				status.ptu[i] = TNumbersFactory.createNumber(100);
			}

			// The receipt counter follows the rates directly, and then come the gross totals.
			status.parNum = Integer.valueOf(TTools.selectWord(reply, s, ";/"));
			s++;
			// efEmLen becomes the end index of the gross-total run, one past the last word.
			// Example: 6 rates plus the extra one, parNum at word 15, s = 16 gives end 6 + 16 + 1
			// = 23, so words 16–22 supply seven totals, one per ptu slot.
			efEmLen += s;
			if (efParEm)
				efEmLen++;

			for (i = s; i < efEmLen; i++) {
				status.brutto[i - s] = TNumbersFactory.createNumber(TTools.selectWord(reply, i, ";/"));
			}

			// s is reused as the total word count, and cash and serial number are read as the last
			// two words.
			s = TTools.countWords(reply, ";/");
			status.totalCash = TNumbersFactory.createNumber(TTools.selectWord(reply, s - 2, ";/"));
			status.serialNo = TTools.selectWord(reply, s - 1, ";/");

			// odczytuje status FV
			sendOnly("");
			// In the invoice reply word 1 is the invoice count and words 2–8 fill bruttoFV[0..6].
			reply = receivePacket();

			status.fvNum = Integer.valueOf(TTools.selectWord(reply, 1, ";/"));

			for (i = 2; i <= 8; i++)
				status.bruttoFV[i - 2] = TNumbersFactory.createNumber(TTools.selectWord(reply, i, ";/"));

		} catch (NumberFormatException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * A slip with both a non-zero DCC currency amount and a non-zero conversion rate goes to the
	 * DCC variant. Otherwise the slip prints at width 46 between printExStart and printExStop, and
	 * any EFiscalPrinterException is rethrown as ECardPaymentPrinterException.
	 */
	@Override
	public void printRTAS(
			IEFTPrintableData slipData, 
			boolean itsCopy 
			) throws ECardPaymentPrinterException {

		if (slipData.getDCC_CurrencyAmount() != null 
				&& !slipData.getDCC_CurrencyAmount().isZero()
				&& slipData.getDCC_ConversionRate() != null
				&& !slipData.getDCC_ConversionRate().isZero()
				) {
			printRTASDCC(slipData, itsCopy);
			return;
		}

		try {
			int paperWidth = MAX_LINE_LEN - 1;
			final int maxLen = paperWidth;
			printExStart(paperWidth, 1);
			printEFTHeader(maxLen, slipData);
			if (slipData.getTransactionType().equals(""))
				printExLine(maxLen, 18, new String[0]);
			else
				printExLine(maxLen, 17, new String[0]);
			printExEmptyLine(maxLen);
			printExLine(maxLen, 24, new String[0]);
			printExLine(maxLen, 25, new String[0]);
			printExEmptyLine(maxLen);
			// The approval code is printed only when present, cut to 12 characters; EMV data
			// follows and then the original or copy marker, 38 or 39.
			if (slipData.getApprovalCode().length() > 0)
				printExLine(maxLen, 29, TTools.strMax(slipData.getApprovalCode(), 12));
			printEFTEMV(slipData, paperWidth);
			if (itsCopy)
				printExLine(maxLen, 39, new String[0]);
			else
				printExLine(maxLen, 38, new String[0]);
			printExStop(paperWidth);

		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Blad_podczas_wydruku_potwierdzenia"), e);
		}

	}

	@Override
	public void printRTAP(
			IEFTPrintableData slipData, 
			boolean itsCopy
			) throws ECardPaymentPrinterException {

		if (slipData.getDCC_CurrencyAmount() != null 
				&& !slipData.getDCC_CurrencyAmount().isZero()
				&& slipData.getDCC_ConversionRate() != null
				&& !slipData.getDCC_ConversionRate().isZero()
				) {
			printRTAPDCC(slipData, itsCopy);
			return;
		}

		try {
			int paperWidth = MAX_LINE_LEN - 1;
			final int maxLen = paperWidth;
			printExStart(paperWidth, 1);
			printEFTHeader(maxLen, slipData);
			if (slipData.getTransactionType().equals(""))
				printExLine(maxLen, 18, new String[0]);
			else
				printExLine(maxLen, 17, new String[0]);
			printExEmptyLine(maxLen);
			printExLine(maxLen, 23, new String[0]);
			printExEmptyLine(maxLen);
			if (slipData.getApprovalCode().length() > 0)
				printExLine(maxLen, 29, TTools.strMax(slipData.getApprovalCode(), 12));
			printEFTEMV(slipData, paperWidth);
			if (itsCopy)
				printExLine(maxLen, 39, new String[0]);
			else
				printExLine(maxLen, 38, new String[0]);
			printExStop(paperWidth);
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Blad_podczas_wydruku_potwierdzenia"), e);
		}

	}

	/**
	 * Same layout as printRTAS but with neither 23 nor 24/25, going straight from the type line to
	 * the approval code.
	 */
	@Override
	public void printRTAN(
			IEFTPrintableData slipData, 
			boolean itsCopy
			) throws ECardPaymentPrinterException {

		if (slipData.getDCC_CurrencyAmount() != null 
				&& !slipData.getDCC_CurrencyAmount().isZero()
				&& slipData.getDCC_ConversionRate() != null
				&& !slipData.getDCC_ConversionRate().isZero()
				) {
			printRTANDCC(slipData, itsCopy);
			return;
		}

		int paperWidth;
		try {
			paperWidth = MAX_LINE_LEN - 1;
			final int maxLen = paperWidth;
			printExStart(paperWidth, 1);
			printEFTHeader(maxLen, slipData);
			if (slipData.getTransactionType().equals(""))
				printExLine(maxLen, 18, new String[0]);
			else
				printExLine(maxLen, 17, new String[0]);
			printExEmptyLine(maxLen);
			if (slipData.getApprovalCode().length() > 0)
				printExLine(maxLen, 29, TTools.strMax(slipData.getApprovalCode(), 12));
			printEFTEMV(slipData, paperWidth);
			if (itsCopy)
				printExLine(maxLen, 39, new String[0]);
			else
				printExLine(maxLen, 38, new String[0]);
			printExStop(paperWidth);
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Blad_podczas_wydruku_potwierdzenia"), e);
		}
	}

	@Override
	public void printRTD(
			IEFTPrintableData slipData,
			boolean itsCopy
			) throws ECardPaymentPrinterException {

		if (slipData.getDCC_CurrencyAmount() != null 
				&& !slipData.getDCC_CurrencyAmount().isZero()
				&& slipData.getDCC_ConversionRate() != null
				&& !slipData.getDCC_ConversionRate().isZero()
				) {
			printRTADDCC(slipData, itsCopy);
			return;
		}

		int paperWidth;
		try {
			paperWidth = MAX_LINE_LEN - 1;
			final int maxLen = paperWidth;
			printExStart(paperWidth, 4);
			printEFTHeader(maxLen, slipData);
			printExLine(maxLen, 20, new String[0]);
			printExEmptyLine(maxLen);
			if (itsCopy)
				printExLine(maxLen, 39, new String[0]);
			else
				printExLine(maxLen, 38, new String[0]);
			printExStop(paperWidth);
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Blad_podczas_wydruku_potwierdzenia"), e);
		}

	}

	@Override
	public void printRTE(
			IEFTPrintableData slipData, 
			boolean itsCopy
			) throws ECardPaymentPrinterException {

		if (slipData.getDCC_CurrencyAmount() != null 
				&& !slipData.getDCC_CurrencyAmount().isZero()
				&& slipData.getDCC_ConversionRate() != null
				&& !slipData.getDCC_ConversionRate().isZero()
				) {
			printRTADDCC(slipData, itsCopy);
			return;
		}

		int paperWidth;
		try {
			paperWidth = MAX_LINE_LEN - 1;
			final int maxLen = paperWidth;
			printExStart(paperWidth, 3);
			printExEmptyLine(maxLen);
			printExLine(maxLen, 1, new String[] { new Integer(slipData.getPOSNumber()).toString(),
					TTools.strMax(convertPl(slipData.getPOSCashierName()), 7) });
			printExLine(maxLen, 5, new Integer(slipData.getPOSTransactionNumber()).toString());
			printExEmptyLine(maxLen);
			printExLine(maxLen, 19, new String[0]);
			printExEmptyLine(maxLen);
			if (itsCopy)
				printExLine(maxLen, 39, new String[0]);
			else
				printExLine(maxLen, 38, new String[0]);
			printExStop(paperWidth);
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Blad_podczas_wydruku_potwierdzenia"), e);
		}

	}

	@Override
	public void printRTC(
			IEFTPrintableData slipData, 
			boolean itsCopy
			) throws ECardPaymentPrinterException {

		if (slipData.getDCC_CurrencyAmount() != null 
				&& !slipData.getDCC_CurrencyAmount().isZero()
				&& slipData.getDCC_ConversionRate() != null
				&& !slipData.getDCC_ConversionRate().isZero()
				) {
			printRTADDCC(slipData, itsCopy);
			return;
		}

		int paperWidth;
		try {
			paperWidth = MAX_LINE_LEN - 1;
			final int maxLen = paperWidth;
			printExStart(paperWidth, 3);
			printEFTHeader(maxLen, slipData);
			printExLine(maxLen, 19, new String[0]);
			printExEmptyLine(maxLen);
			if (itsCopy)
				printExLine(maxLen, 39, new String[0]);
			else
				printExLine(maxLen, 38, new String[0]);
			printExStop(paperWidth);
		} catch (EFiscalPrinterException e) {
			throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Blad_podczas_wydruku_potwierdzenia"), e);
		}

	}

	/**
	 * Shared header for the card slips. It prints POS number and cashier (7 characters),
	 * transaction number, terminal id (8), MID (16), POS transaction number and card name (26).
	 * The next line holds the account number with the input-mode indicator in parentheses, cut to
	 * 23 characters, plus expiry month and year.
	 */
	@Override
	protected void printEFTHeader(int maxLen, IEFTPrintableData slipData) throws EFiscalPrinterException {
		printExEmptyLine(maxLen);
		printExLine(maxLen, 1, new String[] {
				new Integer(slipData.getPOSNumber()).toString(),
				TTools.strMax(convertPl(slipData.getPOSCashierName()), 7) });
		printExLine(maxLen, 2,
				new Integer(slipData.getTransactionNumber()).toString());
		printExLine(maxLen, 4, new String[] {
				TTools.strMax(slipData.getCardAcceptorTerminalIdentification(), 8),
				TTools.strMax(slipData.getCardAcceptorIdentificationCodeMID(), 16)
		});
		printExLine(maxLen, 5, new Integer(slipData.getPOSTransactionNumber()).toString());
		printExLine(maxLen, 7, new String[]{
				TTools.strMax(slipData.getCardName(), 26), ""});
		// The year is reduced to two digits with % 100, and the month gets +1 because Calendar
		// months count from 0; a formatted year of "00" hides both as "**".
		String dataWaznosciRok = String.format("", (slipData.getDateExpiration().get(Calendar.YEAR) % 100));
		String dataWaznosciMsc = String.format("", (slipData.getDateExpiration().get(Calendar.MONTH)+1));
		if(dataWaznosciRok.equals("00")){
			dataWaznosciMsc = "**";
			dataWaznosciRok = "**";
		}
		printExLine(maxLen, 8, new String[] {
				TTools.strMax(slipData.getPrimaryAccountNumber_Receipt() + "(" + slipData.getCardDataInputModeIndicator() + ")", 23),
				dataWaznosciMsc,
				dataWaznosciRok });
		printExEmptyLine(maxLen);
		INumber transactionAmount = TNumbersFactory.createNumber(slipData.getAmountTransaction());
		transactionAmount = transactionAmount.divideStd(TNumbersFactory.createNumber(100), 2);
		printExLine(maxLen,
				slipData.getTransactionType().equals("") ? 11 : 10,
						transactionAmount.toStringFormatted("0.00"));
		// The cashback line is printed only for a non-zero authorised cashback.
		if (!slipData.getCashbackAmountAuthorized().isZero())
			printExLine(maxLen, 12,
					slipData.getCashbackAmountAuthorized().toStringFormatted("0.00"));
		printExEmptyLine(maxLen);
	}

	private void printEFTEMV(IEFTPrintableData slipData, int maxLen) throws EFiscalPrinterException {
		String[] dane = new String[3];
		dane[1] = "";

		if(!slipData.getEMV_AAC().isEmpty()){
			dane[0] = "";
			dane[2] = TTools.strMax(slipData.getEMV_AAC(),28);
			printExLine(maxLen, 32, dane);
		}
		if(!slipData.getEMV_AID().isEmpty()){
			dane[0] = "";
			dane[2] = TTools.strMax(slipData.getEMV_AID(),28);
			printExLine(maxLen, 32, dane);
		}
		if(!slipData.getEMV_ARQC().isEmpty()){
			dane[0] = "";
			dane[2] = TTools.strMax(slipData.getEMV_ARQC(),28);
			printExLine(maxLen, 32, dane);
		}
		if(!slipData.getEMV_TC().isEmpty()){
			dane[0] = "";
			dane[2] = TTools.strMax(slipData.getEMV_TC(),28);
			printExLine(maxLen, 32, dane);
		}
	}

	@Override
	public void cashIn(IFPOperator operator, String otherCashierName,
			String otherProtectionHash, String otherOwnerName, IFPCurrencyPayment[] aOtherReserved)
					throws EFiscalPrinterException {

		// Deposit and withdrawal share cashInOut; the boolean is true here and false in cashOut.
		cashInOut(true, operator, otherCashierName, otherProtectionHash, otherOwnerName, aOtherReserved);
	}

	@Override
	public void cashOut(IFPOperator operator, String otherCashierName,
			String otherProtectionHash, String otherOwnerName, IFPCurrencyPayment[] aOtherReserved)
					throws EFiscalPrinterException {

		cashInOut(false, operator, otherCashierName, otherProtectionHash, otherOwnerName, aOtherReserved);
	}

	@Override
	public void printPrepaid(IPrepaidPrintableData prepaidData, boolean itsCopy) throws EPrepaidPrinterException {
		try {
			int maxLen = 45-2;
			int premType = 0;

			printExStart(maxLen, premType);
			printExLine(maxLen, 0,
					prepaidData.getPOSNumber()+"\r"+prepaidData.getCashierName());
			printExLine(maxLen, 1, String.format("", prepaidData.getDateTimeCurrent()));
			printExLine(maxLen, 2, TTools.strMax(prepaidData.getTID(),8)+"\r");
			if (!prepaidData.getTransactionNo().isEmpty()){
				printExLine(maxLen, 7, prepaidData.getTransactionNo());
			}
			if (!prepaidData.getPhoneNo().isEmpty()) {
				printExLine(maxLen, 15, prepaidData.getPhoneNo());
			}
			printExLineEmpty(maxLen, 19);
			printExLine(maxLen, 20, TTools.strMax(prepaidData.getCode(),24));
			printExLine(maxLen, 21, String.format("", prepaidData.getDateTimeExpiration()));
			printExLine(maxLen, 22, prepaidData.getValue().toStringFormatted("0.00"));

			printExLineEmpty(maxLen, 29);
			if (!prepaidData.getInstructions().isEmpty()) {
				String instrText = convertPl(prepaidData.getInstructions());
				if (instrText.length() <= 40) {
					printExLine(maxLen, 30, instrText);
				} else {
					String[] instrTextLines = TTools.wrapWordsToStrings(instrText, 40);

					if (!instrTextLines[0].isEmpty())
						printExLine(maxLen, 30, convertPrepaidInstrLine(instrTextLines[0], 40));

					if (!instrTextLines[1].isEmpty())
						printExLine(maxLen, 31, convertPrepaidInstrLine(instrTextLines[1], 40));
				}
			}

			if (!itsCopy){
				printExLineEmpty(maxLen, 35);
			}else{
				printExLineEmpty(maxLen, 36);
			}

			printExLineEmpty(maxLen, 37);
			printExLineEmpty(maxLen, 38);

			printExStop(maxLen);
		} catch (EFiscalPrinterException e) {
			throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Blad_podczas_wydruku_potwierdzenia_prepaid"), e);
		}

	}

	@Override
	public void printBill(IBillPrintableData prepaidData, boolean itsCopy) throws EPrepaidPrinterException {
		try {
			int maxLen = 45-1;
			int premType = 0;

			printExStart(maxLen, premType);
			printExLine(maxLen, 0,
					prepaidData.getPOSNumber()+"\r"+prepaidData.getCashierName());
			printExLine(maxLen, 1, String.format("", prepaidData.getDateTimeCurrent()));
			printExLine(maxLen, 2, TTools.strMax(prepaidData.getTID(),8)+"\r");
			printExLine(maxLen, 4, Integer.toString(prepaidData.getTransactionNo()));
			printExLine(maxLen, 9, prepaidData.getBillerName());

			if (!prepaidData.getProductName().isEmpty()) {
				String prodNameText = convertPl(prepaidData.getProductName());
				if (prodNameText.length() <= 40) {
					printExLine(maxLen, 12, prodNameText);
				} else {
					String[] prodNameTextLines = TTools.wrapWordsToStrings(prodNameText, 40);

					if (!prodNameTextLines[0].isEmpty())
						printExLine(maxLen, 12, convertPrepaidInstrLine(prodNameTextLines[0], 40));

					if (!prodNameTextLines[1].isEmpty())
						printExLine(maxLen, 13, convertPrepaidInstrLine(prodNameTextLines[1], 40));
				}
			}

			if (prepaidData.getDateInvoicePayment() != null )
				printExLine(maxLen, 14, String.format("", prepaidData.getDateInvoicePayment()));

			printExLine(maxLen, 15, prepaidData.getValOriginalAmount().toStringFormatted("0.00"));
			printExLine(maxLen, 17, prepaidData.getValInterest().toStringFormatted("0.00"));
			printExLine(maxLen, 18, prepaidData.getValCommission().toStringFormatted("0.00"));
			printExLine(maxLen, 19, prepaidData.getValTotal().toStringFormatted("0.00"));

			if (!itsCopy){
				printExLineEmpty(maxLen, 28);
			}else{
				printExLineEmpty(maxLen, 29);
			}

			printExStop(maxLen);
		} catch (EFiscalPrinterException e) {
			throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Blad_podczas_wydruku_potwierdzenia_zaplaty_za_rachunek"), e);
		}
	}
	
	@Override
	public void endFiscalReceipt(IFPTransactionId receiptId, INumber total, IFPDiscount discount, IFPPayment[] payments, IFPTransactionExtInfo[] extFields) throws EFiscalPrinterException {
		// The superclass closes the receipt when both sold and returned packages exist, or when
		// the total is zero and any packages exist. Every other case, including receipts without
		// packages, uses the extended close. Example: sold packages only with a non-zero total go
		// to the extended path.
		if (!packagesSold.isEmpty() && !packagesReturned.isEmpty() || (total.isZero() && (!packagesSold.isEmpty() || !packagesReturned.isEmpty())))
			super.endFiscalReceipt(receiptId, total, discount, payments, extFields);
		else
			endFiscalReceiptExtended(receiptId, total, discount, payments, extFields);
	}

	/**
	 * Closes a fiscal receipt in one command that carries the receipt discount, the package lists,
	 * the payments and the change. The sum sent is the driver's running this.total. On success it
	 * prints the footer and resets the receipt state; on failure it sends one more command and
	 * rethrows.
	 */
	public void endFiscalReceiptExtended(IFPTransactionId receiptId, INumber total, IFPDiscount discount, IFPPayment[] payments, IFPTransactionExtInfo[] extFields) throws EFiscalPrinterException {
		String cmd, addInfo;
		INumber newTotal, r;

		int ilePlatnosci;
		String infoPlatnosci, kodPlatnosci, nazwaPlatnosci;
		String cenaPlatnosci;
		INumber doZaplatyGotowka;
		INumber kwotaReszty;
		String kolejnoscSprzed, cenyBrutto, kolejnkoscRabatow, ilosciSprzed, ilosciRabaty, cenyRabaty;

		int issuedDiscount;

		doZaplatyGotowka = TNumbersFactory.createNumber(0);
		kolejnkoscRabatow = "";
		ilosciRabaty = "";
		cenyRabaty = "";
		newTotal = TNumbersFactory.createNumber(0);
		r = TNumbersFactory.createNumber(0);
		kwotaReszty = TNumbersFactory.createNumber(0);

		throwBadReceiptId(receiptId);

		if (receiptId != null && ((TTransactionId) receiptId).simulateMode) {
			openedReceiptId = null;
			return;
		}

		debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaDF1.###_TOTAL_przyslany_z_paragonu_") + total, 0);
		debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaDF1.###_TOTAL_obliczony_przez_sterownik_") + this.total, 0);

		if (!packagesReturned.isEmpty())
			debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaDF1.###_OPAK_ZWR._obliczone_przez_sterownik_") + packagesReturned.sum(), 0);

		if (!packagesSold.isEmpty())
			debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaDF1.###_OPAK_SPRZ._obliczone_przez_sterownik_") + packagesSold.sum(), 0);
		
		// rabat na cały paragon
		issuedDiscount = 0;
		// Receipt-discount codes differ from the per-item codes: a positive RATE gives 1 and a
		// negative 2, a positive VALUE gives 3 and a negative 4. A NONE type with a non-zero value
		// is rejected.
		switch (discount.getType()) {
		case NONE:
			if (!discount.getValue().isZero())
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Niezdefiniowany_rodzaj_rabatu"), getErrorDescription(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
			issuedDiscount = 0;
			break;
		case RATE:
			issuedDiscount = (discount.getValue().signum() > 0) ? 1 : 2;
			break;
		case VALUE:
			issuedDiscount = (discount.getValue().signum() > 0) ? 3 : 4;
			break;
		}

		kolejnoscSprzed = "";
		ilosciSprzed = "";
		cenyBrutto = "";
		// Sold and returned packages each become \r-ended 1-based ordinals, \r-ended amounts to 2
		// places and "/"-ended values of price × amount. Example: two sold packages give ordinals
		// "1\r2\r".
		for (int i = 0; i < packagesSold.count(); i++) {
			kolejnoscSprzed += (i + 1) + "\r";
			ilosciSprzed += (packagesSold.get(i).getAmount().toStringFormatted("0.00")) + "\r";
			cenyBrutto += packagesSold.get(i).getPrice().multiply(packagesSold.get(i).getAmount()).toStringFormatted("0.00") + "/";
		}

		for (int i = 0; i < packagesReturned.count(); i++) {
			kolejnkoscRabatow += (i + 1) + "\r";
			ilosciRabaty += (packagesReturned.get(i).getAmount().toStringFormatted("0.00")) + "\r";
			cenyRabaty += packagesReturned.get(i).getPrice().multiply(packagesReturned.get(i).getAmount()).toStringFormatted("0.00") + "/";
		}

		// płatności w walucie zakładowej
		ilePlatnosci = 0;
		infoPlatnosci = "";
		kodPlatnosci = "";
		nazwaPlatnosci = "";
		cenaPlatnosci = "";
		boolean czyWalutaZakladowa = false;
		// Only the first default-currency entry is read, because of the break at the end of the
		// body. Its cash amount becomes the amount received in cash.
		for (IFPPayment info : payments) {
			czyWalutaZakladowa = info.isDefaultCurrency();
			if (!czyWalutaZakladowa)
				continue;
			if (!info.getCash().isZero())
				doZaplatyGotowka = info.getCash();

			// Each card description adds one payment with code "1;". The name is lowercased with a
			// leading "karta " removed and cut to 16 characters, and the value is "/"-ended.
			// Example: two card descriptions add "1;1;" and two values.
			if (!info.getCard().isZero()) {
				IFPExtPaymentDescription[] cardDescriptions = info.getCardDescription();
				for (IFPExtPaymentDescription description : cardDescriptions) {
					ilePlatnosci += 1;
					kodPlatnosci += "1;";
					String buf = description.getName().toLowerCase();
					if(buf.startsWith("karta ")) buf = buf.replaceFirst("karta ", "");
					nazwaPlatnosci += String.format("", TTools.strMax(convertPl(buf),16));
					cenaPlatnosci += description.getValue().toStringFormatted("0.00") + "/";
				}
			}

			// A cheque adds code "2;" named by its cheque number.
			if (!info.getCheck().isZero()) {
				ilePlatnosci += 1;
				kodPlatnosci += "2;";
				nazwaPlatnosci += (TTools.strMax(convertPl(info.getCheckNumber()),16) + "\r");
				cenaPlatnosci += info.getCheck().toStringFormatted("0.00") + "/";
			}

			// Each coupon description adds code "3;".
			if (!info.getCoupon().isZero()) {
				IFPExtPaymentDescription[] couponDescription = info.getCouponDescription();
				for (IFPExtPaymentDescription description : couponDescription) {
					ilePlatnosci += 1;
					kodPlatnosci += "3;";
					String buf = description.getName().toLowerCase();
					if(buf.startsWith("")) buf = buf.replaceFirst("", "");
					nazwaPlatnosci += String.format("", TTools.strMax(convertPl(buf),16));
					cenaPlatnosci += description.getValue().toStringFormatted("0.00") + "/";
				}
			}

			// Money transfer and residual amounts both use code "4;"; the residual gets an empty
			// name.
			if (!info.getMoneyTransfer().isZero()) {
				ilePlatnosci += 1;
				kodPlatnosci += "4;";
				nazwaPlatnosci += Messages.getInstance().getString("TFiscalPrinterInnovaDF1.przelew") + "\r";
				cenaPlatnosci += info.getMoneyTransfer().toStringFormatted("0.00") + "/";
			}

			if (!info.getResidual().isZero()) {
				ilePlatnosci += 1;
				kodPlatnosci += "4;";
				nazwaPlatnosci += "\r";
				cenaPlatnosci += info.getResidual().toStringFormatted("0.00") + "/";
			}

			// Credit adds code "5;" named by the credit card code cut to 16 characters.
			if (!info.getCredit().isZero()) {
				ilePlatnosci += 1;
				kodPlatnosci += "5;";
				nazwaPlatnosci += TTools.strMax(convertPl(info.getCreditCardCode()),16) + "\r";
				cenaPlatnosci += info.getCredit().toStringFormatted("0.00") + "/";
			}

			break;
		}

		// płatności w walutach obcych
		for (IFPPayment info : payments) {
			// Each foreign-currency entry with a non-zero amount in its currency adds code "4;".
			// Its name is the currency amount, code and rate cut to 16 characters, and its value
			// is getTotal().
			czyWalutaZakladowa = info.isDefaultCurrency();
			if (czyWalutaZakladowa)
				continue;

			if (info.getTotalInCurrency().isZero())
				continue;

			ilePlatnosci += 1;
			kodPlatnosci += "4;";

			nazwaPlatnosci = nazwaPlatnosci + TTools.strMax(String.format("",
					info.getTotalInCurrency().toStringFormatted("#.##"), info.getCurrencyCode(), info.getCurrencyRate()
					.toStringFormatted("#.####")), 16) + "\r";
			cenaPlatnosci += info.getTotal().toStringFormatted("0.00") + "/";
		}

		// Change is taken from the last payment entry that has a non-zero change, and J is set to
		// 1 when one is found.
		for (IFPPayment info : payments) {
			if (!info.getChange().isZero()) {
				kwotaReszty = info.getChange();
			}
		}

		// zamyka paragon
		newTotal = TNumbersFactory.createNumber(this.total);
		r = newTotal.add(packagesSold.sum()).subtract(packagesReturned.sum());

		// openedReceiptId must be a non-null TTransactionId here. Its system number is printed
		// either as it is or turned into a barcode together with ecrNumber.
		addInfo = cfgPrintBarcodeSystemNo ? createBarCode(((TTransactionId) openedReceiptId).systemNo, ecrNumber) :
			((TTransactionId) openedReceiptId).systemNo;
		String cashierMsg = null;
		// With cfgPrintNipNumberOnCashierField set, the customer NIP from extFields (limit 17)
		// replaces the cashier name when one is found; otherwise the cashier name is cut to 17
		// characters.
		if (cfgPrintNipNumberOnCashierField) {
			if (getCustomerNIP(extFields, 17, true) != null)
				cashierMsg = getCustomerNIP(extFields, 17, true);
			else
				cashierMsg = TTools.strMax(convertPl(formatCashierName(operator)), 17);
		} else
			cashierMsg = TTools.strMax(convertPl(formatCashierName(operator)), 17);
		
		// The discount amount in Z is the absolute value; its sign is already carried by the type
		// code in E.
		cmd = String
				.format(
						"",
						0, // A
						3, // B
						0, // C
						0, // D
						issuedDiscount, // E - rodzaj rabatu na paragon
						packagesSold.count(), // F - ilość sprzedanych opakowań
						packagesReturned.count(), // G - ilość zwróconych opakowań
						1, // H
						ilePlatnosci, // I - ilość płatności
						((!kwotaReszty.isZero()) ? 1 : 0), // J - czy jest reszta
						1, // K
						kodPlatnosci, // L - kody płatności
						0, // M
						TTools.strMax(ecrNumber, 8), // N - numer kasy
						cashierMsg, // O - kasjer lub NIP klienta
						addInfo, // P - numer systemowy
						"", // Q
						infoPlatnosci, // R
						nazwaPlatnosci, // S - nazwy płatności
						kolejnoscSprzed, // T - numery sprzedanych opakowań
						ilosciSprzed, // U - ilości sprzedanych opakowań
						kolejnkoscRabatow, // V - numery zwróconych opakowań
						ilosciRabaty, // W - ilości zwróconych opakowań
						newTotal.toStringFormatted("0.00"), // X - suma
						"0.00", // Y
						discount.getValue().abs().toStringFormatted("0.00"), // Z - kwota rabatu
						doZaplatyGotowka.toStringFormatted("0.00"), // AA - kwota otrzymana gotówką
						cenaPlatnosci, // AB - kwoty płatności
						kwotaReszty.toStringFormatted("0.00"), // AC - kwota reszty
						cenyBrutto, // AD - kwoty sprzedanych opakowań
						cenyRabaty // AE - kwoty zwróconych opakowań
				);

		// Footer lines and the reset run only after the close command succeeds. On failure one
		// more command is sent without waiting for a reply, and openedReceiptId stays set.
		try {
			sendEndTransaction(cmd);
			sendAdditionalLines(extFields);
			// resetuje stan jak przed rozpoczeciem paragonu
			resetReceipt();
		} catch (EFiscalPrinterException e) {
			sendOnly(calculateChecksum(""));
			throw e;
		}

		debugIt("", Messages.getInstance().getString("TFiscalPrinterInnovaDF1.###_Zakonczono_poprawnie"), 0);
		openedReceiptId = null;
	}

	@Override
	public void printCustomReport(IFPCustomShiftReportDef report) throws EFiscalPrinterException {
		// The cashier summary is printed first, then the breakdown by payment form.
		printCustomReportBasic(report);
		printSaleReport(report);
	}

	/**
	 * Sends the cashier shift summary as a single checked command: shift times, income, cash sale,
	 * cash in and out, deposits, the cash balance and the receipt, cancelled-receipt and storno
	 * counts, with several fields fixed at "0.00".
	 */
	public void printCustomReportBasic(IFPCustomShiftReportDef report) throws EFiscalPrinterException {

		String cmdReport, beginTime, endTime, cashierName;
		INumber totalCash;

		beginTime = report.getShiftBeginTime().toStringFormatted("");
		endTime = report.getShiftEndTime().toStringFormatted("");
		totalCash = report.getTotalCash();

		// ujemny stan gotówki drukowany jako zero
		if (report.getTotalCash().signum() == -1)
			totalCash = TNumbersFactory.ZERO;

		// The cashier name is cut to 32 characters.
		cashierName = TTools.strMax(convertPl(formatCashierName(report.getOperator())), 32);
		cmdReport = String
				.format(
						"",
						0,
						0,
						0, 
						Messages.getInstance().getString("TFiscalPrinterInnovaDF1.kasjera"),
						// nazwa kasjera
						cashierName, 
						"\r\r\r\r\r\r\r", 
						"\r\r\r",
						"\r\r\r",
						// początek i koniec zmiany
						beginTime,
						endTime,
						report.getTotalIncome().toStringFormatted("0.00"),
						report.getTotalCashSale().toStringFormatted("0.00"),
						"0.00",
						"",
						"0.00",
						"",
						"0.00",
						"0.00",
						"",
						report.getTotalCashIn().toStringFormatted("0.00"),
						report.getTotalDeposit().toStringFormatted("0.00"),
						report.getTotalCashOut().toStringFormatted("0.00"),
						report.getTotalDepositReturned().toStringFormatted("0.00"),
						totalCash.toStringFormatted("0.00"),
						report.getTotalReceiptCount(),
						report.getTotalCanceledReceiptCount(),
						report.getTotalStornoCount()
				);

		sendAndCheck(calculateChecksum(cmdReport));

	}

	@Override
	protected void printSaleReport(IFPCustomShiftReportDef report) throws EFiscalPrinterException {

		String nazwaWaluty;
		String cenaBaza;
		INumber sumaDoplat = TNumbersFactory.createNumber(0);

		// drukuje dane o sprzedazy wg platnosci
		int paperWidth = 4;
		final int reportLen = paperWidth;
		printExStart(paperWidth, 0);

		boolean zakladowa = true;

		IFPPayment[] paymentInfo = report.getPaymentInfo();
		for (IFPPayment payment : paymentInfo) {

			zakladowa = payment.isDefaultCurrency();
			if (!zakladowa)
				continue;

			// Only the first default-currency entry is read for the payment-form lines, because of
			// the break below.
			if (!payment.getCard().isZero()) {
				cenaBaza = payment.getCard().toStringFormatted("0.00");
				nazwaWaluty = Messages.getInstance().getString("TFiscalPrinterInnovaDF1.karty_platnicze");
				printExLine(reportLen, 30, new String[] { "", "", nazwaWaluty, cenaBaza });
			}

			if (!payment.getCheck().isZero()) {
				cenaBaza = payment.getCheck().toStringFormatted("0.00");
				nazwaWaluty = Messages.getInstance().getString("TFiscalPrinterInnovaDF1.czeki");
				printExLine(reportLen, 30, new String[] { "", "", nazwaWaluty, cenaBaza });
			}

			if (!payment.getCoupon().isZero()) {
				cenaBaza = payment.getCoupon().toStringFormatted("0.00");
				nazwaWaluty = Messages.getInstance().getString("TFiscalPrinterInnovaDF1.bony");
				printExLine(reportLen, 30, new String[] { "", "", nazwaWaluty, cenaBaza });
			}

			if (!payment.getMoneyTransfer().isZero()) {
				cenaBaza = payment.getMoneyTransfer().toStringFormatted("0.00");
				nazwaWaluty = Messages.getInstance().getString("TFiscalPrinterInnovaDF1.przelewy");
				printExLine(reportLen, 30, new String[] { "", "", nazwaWaluty, cenaBaza });
			}

			if (!payment.getResidual().isZero()) {
				cenaBaza = payment.getResidual().toStringFormatted("0.00");
				nazwaWaluty = Messages.getInstance().getString("TFiscalPrinterInnovaDF1.inne");
				printExLine(reportLen, 30, new String[] { "", "", nazwaWaluty, cenaBaza });
			}

			if (!payment.getCredit().isZero()) {
				cenaBaza = payment.getCredit().toStringFormatted("0.00");
				nazwaWaluty = Messages.getInstance().getString("TFiscalPrinterInnovaDF1.karty_kredytowe");
				printExLine(reportLen, 30, new String[] { "", "", nazwaWaluty, cenaBaza });
			}

			break; // default currency
		}

		// wybiera po kolei zagraniczne waluty
		for (IFPPayment payment : report.getPaymentInfo()) {

			// Foreign currencies are summed and printed even when zero, unlike on receipts; the
			// text is cut to 12 characters.
			zakladowa = payment.isDefaultCurrency();
			if (zakladowa)
				continue;

			nazwaWaluty = TTools.strMax(String.format("", payment.getTotalInCurrency().toStringFormatted(
					"#.##"), payment.getCurrencyCode(), payment.getCurrencyRate().toStringFormatted("#.####")), 12);
			cenaBaza = payment.getTotal().toStringFormatted("0.00");
			sumaDoplat = sumaDoplat.add(payment.getTotal());
			printExLine(reportLen, 30, new String[] { "", "", nazwaWaluty, cenaBaza });

		}

		// waluta zakładowa: sprzedaż gotówkowa pomniejszona o waluty obce
		for (IFPPayment payment : report.getPaymentInfo()) {

			// This loop has no break, so every default-currency entry prints the remaining cash
			// figure.
			zakladowa = payment.isDefaultCurrency();
			if (!zakladowa)
				continue;

			nazwaWaluty = payment.getCurrencyCode();
			cenaBaza = report.getTotalCashSale().subtract(sumaDoplat).toStringFormatted("0.00");
			printExLine(reportLen, 30, new String[] { "", "", nazwaWaluty, cenaBaza });
		}

		printExStop(reportLen);
	}
	
	/**
	 * Prints the footer after a receipt is closed. Its signature declares no exceptions, so each
	 * step catches and logs its own failure as a warning and the steps after it still run. It runs
	 * before resetReceipt, while totalDiscount still holds the receipt's sum.
	 */
	@Override
	protected void sendAdditionalLines(IFPTransactionExtInfo[] extFields) {
		try {
			sendOnly(calculateChecksum(""));
		} catch (EFiscalPrinterException e1) {
			locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Blad_podczas_drukowania_linii_platnosci"), e1);
		}

		try {
			String dodatkoweLinie;
			int iLinii;

			// Configured info lines are cut to 40 characters, each ended with \r, and counted; the
			// count and the text go out as one command.
			if (cfgDodLinia[0].length() != 0) {
				dodatkoweLinie = TTools.strMax(convertPl(cfgDodLinia[0]), 40) + "\r";
				iLinii = 1;
			} else {
				dodatkoweLinie = "";
				iLinii = 0;
			}
			if (cfgDodLinia[1].length() != 0) {
				iLinii += 1;
				dodatkoweLinie += TTools.strMax(convertPl(cfgDodLinia[1]), 40) + "\r";
			}
			if (cfgDodLinia[2].length() != 0) {
				iLinii += 1;
				dodatkoweLinie += TTools.strMax(convertPl(cfgDodLinia[2]), 40) + "\r";
			}

			sendOnly(calculateChecksum(String.format("", iLinii, dodatkoweLinie)));

		} catch (EFiscalPrinterException e1) {
			locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString(
					"TFiscalPrinterInnovaDF1.Blad_podczas_drukowania_dodatkowych_linii_informacyjnych"), e1);
		}

		// Transaction number, loyalty points, points total and customer card map to line types 0,
		// 1, 2 and 6; any other type is skipped, and the info is cut to 25 characters.
		for (IFPTransactionExtInfo extInfo : extFields) {
			int lineTypeDef;
			switch (extInfo.getType()) {
			case TRANSACTION_NUMBER:
				lineTypeDef = 0;
				break;
			case LS_POINTS:
				lineTypeDef = 1;
				break;
			case LS_POINTS_TOTAL:
				lineTypeDef = 2;
				break;
			case CUSTOMER_CARD:
				lineTypeDef = 6;
				break;
			default:
				lineTypeDef = -1;
				break;
			}
			if (lineTypeDef >= 0) {
				try {
					sendOnly(calculateChecksum(String.format("", lineTypeDef, TTools.strMax(
							extInfo.getInfo(), 25))));
				} catch (EFiscalPrinterException e) {
					locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString(
							"TFiscalPrinterInnovaDF1.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
				}
			}
		}

		// The accumulated discount gets its own line, type 17, only when non-zero.
		if (!totalDiscount.isZero()) {
			try {
				sendOnly(calculateChecksum(String.format("", 17, totalDiscount.toStringFormatted("0.00"))));
			} catch (EFiscalPrinterException e) {
				locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString(
						"TFiscalPrinterInnovaDF1.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
			}
		}

		String line = String.format("");
		try {
			// Only this final command is sent with sendAndCheckOnlyOnce instead of sendOnly.
			sendAndCheckOnlyOnce(calculateChecksum(line));
		} catch (EFiscalPrinterException e2) {
			locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterInnovaDF1.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e2);
		}
	}

	/**
	 * Sends a line that has only a width and a line id, without waiting for a reply.
	 */
	protected void printExLineEmpty(int maxLen, int lineId) throws EFiscalPrinterException {
		String cmd;

		cmd = String.format("", maxLen, lineId);
		sendOnly(calculateChecksum(cmd));
	}

	/**
	 * Polls the printer's state byte until it reports online with no paper or error flag. Returns
	 * true if a paper or unlock message was shown to the user during the wait.
	 */
	@Override
	protected boolean checkDLE() throws EFiscalPrinterException {

		boolean paper, online, err, waiting=false;
		int b, dleCycles;
		long t1;

		openConnection();

		t1 = System.currentTimeMillis();
		dleCycles = 0;

		try {
			do {
				debugIt("", "", 1);
				// Writes 0x10 and reads until a byte other than 0x11 arrives. If nothing was
				// received at all, the printer is treated as not responding.
				port.put((byte) 0x10, true);

				do {
					b = port.get();
				} while (b == 0x11);

				if (port.bytesReceived() == 0) {
					debugIt("", 
							Messages.getInstance().getString("TFiscalPrinterInnovaDF1.(drukarka_nie_odpowiada)"), 0);
					throw new EFiscalPrinterException(Messages.getInstance().getString(
							"TFiscalPrinterInnovaDF1.Drukarka_nie_odpowiada"), getErrorDescription(
									EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
				}
				// Bit 0 of the reply is the error flag, bit 1 the paper flag and bit 2 the online
				// flag.
				if ((b & (byte) 1) != 0)
					err = true;
				else
					err = false;
				if ((b & (byte) 2) != 0)
					paper = true;
				else
					paper = false;
				if ((b & (byte) 4) != 0)
					online = true;
				else
					online = false;

				debugIt("", String.format("", Integer.toString(b,2), Boolean.valueOf(online), Boolean
						.valueOf(paper), Boolean.valueOf(err)), 0);

				if (err) {
					// ERR=true
					debugIt("", 
							Messages.getInstance().getString("TFiscalPrinterInnovaDF1.(ponowie_odczyt_DLE_z_powodu_ERRtrue)"), 0);

					// Each error reading waits 5 seconds. The eleventh one throws an IO_ERROR,
					// after about 55 seconds of waiting.
					TTools.sleep(5 * 1000);

					dleCycles += 1;
					if (dleCycles > 10) {
						debugIt("", 
								Messages.getInstance().getString("TFiscalPrinterInnovaDF1.(wyjatek_z_powodu_ERRtrue)"), 0);
						throw new EFiscalPrinterException(
								Messages.getInstance().getString(""),
								getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
					}
				} else {
					// A paper flag shows the paper message on every pass. A missing online flag
					// shows the unlock message only once 3 seconds have passed since the first
					// poll.
					if (paper) {
						// sprawdź papier
						waiting = true;

						debugIt("", 
								Messages.getInstance().getString("TFiscalPrinterInnovaDF1.(okienko_SPRAWDZ_PAPIER)"), 0);
						this.errorMessageListener.showErrorMessage(Messages.getInstance().getString(
								"TFiscalPrinterInnovaDF1.SPRAWDZ_PAPIER"));
					} else
						if (!online && System.currentTimeMillis() > 3000 + t1) {
							// okno “Odblokuj drukarkę”
							waiting = true;

							debugIt("", 
									Messages.getInstance().getString("TFiscalPrinterInnovaDF1.(okienko_ODBLOKUJ_DRUKARKE)"), 0);
							this.errorMessageListener.showErrorMessage(Messages.getInstance().getString(
									"TFiscalPrinterInnovaDF1.Odblokuj_drukarke"));
						}

				}

			} while (!online || paper || err);
		} catch (ESerialPortException e) {
			throw new EFiscalPrinterException(Messages.getInstance().getString(
					"TFiscalPrinterInnovaDF1.Drukarka_nie_odpowiada"), getErrorDescription(
							EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
		}
		// ESerialPortException from the port is reported as an IO_ERROR with the not-responding
		// message.
		return waiting;
	}

	/**
	 * An active port returns at once, so the transaction check and re-initialisation below run
	 * only when the port is newly opened.
	 */
	@Override
	protected void openConnection() throws EFiscalPrinterException {

		if (port.isActive())
			return;

		try {
			// A port name containing ':' goes to the single-argument open; any other name is
			// opened at 9600 baud, 8 data bits, 1 stop bit and no parity. RTS and DTR are raised
			// and the timeout is set to 20 seconds.
			if (cfgPortName.contains(":"))
				port.open(cfgPortName);
			else
				port.open(cfgPortName, ISerialPort.ESpeed.BR__9600, ISerialPort.EDataBits.DATABITS_8,
						ISerialPort.EStopBits.STOPBITS_1, ISerialPort.EParity.PARITY_NONE);
			port.setRTS(true);
			port.setDTR(true);
			port.setTimeout(20 * 1000);
		} catch (ESerialPortException e) {
			throw new EFiscalPrinterException(Messages.getInstance().getString(
					"TFiscalPrinterInnovaDF1.Blad_otwarcia_portu_komunikacyjnego"), getErrorDescription(
							EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, 0));
		}

		// If the printer is in a transaction but the driver holds no open receipt, one command is
		// sent without waiting for a reply.
		if (isInTransaction()) {
			if (openedReceiptId == null)
				sendOnly(calculateChecksum(""));
		}

		long t1 = System.currentTimeMillis();
		// initialize runs only when more than 10 minutes have passed since lastInitTime.
		if (t1 - 10 * 60 * 1000 > lastInitTime) {
			lastInitTime = t1;
			initialize();
		}
	}

	/**
	 * Applies discounts against the printer's per-rate receipt totalizers, read once at the start.
	 * Zero-value discounts are skipped. Every discount lowers the running total and raises
	 * totalDiscount as soon as it is processed, so an exception part way through leaves the
	 * earlier ones already counted.
	 */
	@Override
	public void printAddItemDiscount(IFPTransactionId receiptId, IFPItemDiscount[] discounts, boolean isDiscountInProcent,
			boolean ignoreVatAmounts) throws EFiscalPrinterException {

		String cmd;
		int dne;
		INumber totalizer;

		TStatusThermal st = readStatusReceiptTotalizers();
		int typRabatu;

		HashMap<Integer, TFPItemDiscount> map = new HashMap<Integer, TFPItemDiscount>();
		for (IFPItemDiscount discount : discounts) {

			if (discount.getValue().isZero())
				continue;

			dne = st.getVatIndex(discount.getVatRate());

			// In SEPARATE mode each discount is sent on its own. The totalizer must stay strictly
			// positive after the subtraction, so a remainder of exactly 0.00 is rejected. The
			// local copy is lowered so later discounts at the same rate see the reduced value.
			// Type 3 is used for a positive discount and 4 for a negative one.
			if (cfgPrintLineDiscountMode.equals("SEPARATE")) {
				totalizer = st.getTotalizer(discount.getVatRate());
				if (!totalizer.subtract(discount.getValue()).isPositive())
					throw new EFiscalPrinterException(Messages.getInstance().getString(
							"TFiscalPrinterInnovaDF1.Wartosc_totalizera_drukarki_w_stawce_VAT_po_odjeciu_rabatu_musi_byc_dodatnia"));
				st.setTotalizer(discount.getVatRate(), totalizer.subtract(discount.getValue()));

				typRabatu = 3;
				if (discount.getValue().isNegative())
					typRabatu = 4;

				cmd = String.format("", dne, typRabatu, totalizer.toStringFormatted("0.00"), discount.getValue()
						.abs().toStringFormatted("0.00"), convertPl(TTools.strMax(TTools.strJoinWords(discount
								.getDescription(), discount.getName()), 20)));

				sendAndCheckWithoutSleep(calculateChecksum(cmd));

			} else {
				// sumuje rabaty w obrębie stawki VAT
				TFPItemDiscount itemDiscount = map.get(dne);
				if (itemDiscount != null) {
					INumber newTotal = itemDiscount.getValue().add(discount.getValue());
					itemDiscount = new TFPItemDiscount("", "", newTotal, discount.getVatRate());
				} else {
					itemDiscount = new TFPItemDiscount("", "", discount.getValue(), discount.getVatRate());
				}
				map.put(dne, itemDiscount);
			}
			total = total.subtract(discount.getValue());
			totalDiscount = totalDiscount.add(discount.getValue());
		}


		if (!cfgPrintLineDiscountMode.equals("SEPARATE")) {
			// HashMap iteration order is unspecified, so the per-rate commands can go out in any
			// order. A rate label with the percentage is added only when more than one rate has a
			// discount.
			for (Integer vatIdx : map.keySet()) {
				totalizer = st.getTotalizer(map.get(vatIdx).getVatRate());
				if (!totalizer.subtract(map.get(vatIdx).getValue()).isPositive())
					throw new EFiscalPrinterException(Messages.getInstance().getString(
							"TFiscalPrinterInnovaDF1.Wartosc_totalizera_drukarki_w_stawce_VAT_po_odjeciu_rabatu_musi_byc_dodatnia"));
				st.setTotalizer(map.get(vatIdx).getVatRate(), totalizer.subtract(map.get(vatIdx).getValue()));

				typRabatu = 3;
				if (map.get(vatIdx).getValue().isNegative())
					typRabatu = 4;

				String discountText = " ";
				if(map.size() > 1) discountText = "w stawce " + map.get(vatIdx).getVatRate().getValue().toStringFormatted("0") + "%"; 
				
				cmd = String.format("", vatIdx, typRabatu, totalizer.toStringFormatted("0.00"),
						map.get(vatIdx).getValue().abs().toStringFormatted("0.00"), convertPl(discountText));

				sendAndCheckWithoutSleep(calculateChecksum(cmd));
			}
		}
	}

	/**
	 * Prints a kitchen order at width 45: a header, a two-column item table with quantities and
	 * comments, then the optional kitchen comment. Any EFiscalPrinterException is rethrown as
	 * EKitchenDocException.
	 */
	@Override
	public void printKitchenDoc(IDocDisplay posDisplay) throws EKitchenDocException {
		try {
			int maxLen;
			printExStart(maxLen=45, 0);

			printExLine(maxLen, 3, new String[] { "", "" });
			printExLine(maxLen, 3, new String[]{convertPl("     ZAMÓWIENIE KUCHENNE"),""});
			printExLine(maxLen, 3, new String[] { "", "" });
			// showPosNo is true when the printer id is -1, and in that case neither the id nor the
			// order number is printed.
			boolean showPosNo = posDisplay.getPosPrinterId() == -1;
			StringBuilder kasaName = new StringBuilder();
			kasaName.append("Kasa: ");
			if (!showPosNo) 
				kasaName.append(posDisplay.getPosPrinterId());
			else
				kasaName.append("");
			printExLine(maxLen, 3, new String[]{kasaName.toString(),""});
			printExLine(maxLen, 3, new String[]{""+posDisplay.getDocName(),""});
			printExLine(maxLen, 3, new String[] { "Czas: " + posDisplay.getTime().toStringFormatted(""), "" });
			printExLine(maxLen, 3, new String[] { "", "" });
			printExLine(maxLen, 3, !showPosNo ? new String[]{convertPl("Zlecenie nr"), posDisplay.getOrderNo()} : new String[]{convertPl(""), ""});
			printExLine(maxLen, 3,
					posDisplay.getGastroTableNo() != null && posDisplay.getGastroTableNo().length() > 0 ? new String[] { "Stolik nr", posDisplay.getGastroTableNo() }
							: new String[] { "", "" });
			printExLine(maxLen, 3, posDisplay.getUserName() != null && posDisplay.getUserName().length() > 0 ? new String[] { convertPl(posDisplay.getUserName()), "" }
					: new String[] { "", "" });
			// A deleted document prints "Anulowano" and blanks every quantity. The change notice
			// is printed only for documents that are changed but not deleted.
			boolean deleted = false;
			if(posDisplay.isDeleted()) {
				printExLine(maxLen, 3, new String[] { "Anulowano", "" });
				deleted = true;
			}
			if(posDisplay.isChanged() && !posDisplay.isDeleted()) {
				printExLine(maxLen, 3, new String[]{convertPl("Nastąpiły zmiany"),""});
			}
			if(posDisplay.isError()) 
				printExLine(maxLen, 3, new String[]{convertPl(""), ""});

			printExLine(maxLen, 3, new String[] { "", "" });
			printExLine(maxLen, 3, new String[] { TTools.strMinMax("", 24, 24, '-'), TTools.strMinMax("", 11, 11, '-') });
			printExLine(maxLen, 3, new String[] {convertPl("LP | PRODUKT            "), ""});
			printExLine(maxLen, 3, new String[] { TTools.strMinMax("", 24, 24, '-'), TTools.strMinMax("", 11, 11, '-') });

			// sortItems changes the document's own item order before the table is printed.
			posDisplay.sortItems();

			for (int i = 0; i < posDisplay.getItemCount(); i++) {
				boolean done = false;
				// An item counts as done when its UUID matches any done item's UUID; an item with
				// a null UUID is never done.
				for (int j = 0; j < posDisplay.getItemsDone().length; j++) {
					if (posDisplay.getItem(i).getUUID() != null && posDisplay.getItem(i).getUUID().equals(posDisplay.getItemsDone()[j].getUUID())) {
						done = true;
					}
				}

				String[] extraArgsAfter = posDisplay.getItem(i).getSelectedGastroComments();
				// Item order 999 leaves the category column blank.
				String cathegory = posDisplay.getItem(i).getItemOrder() == 999 ? "" : Integer.toString(posDisplay.getItem(i).getItemOrder());
				String itemName = convertPl(posDisplay.getItem(i).getName());

				// Changed items that are not done get a "## " prefix, and set or formula items get
				// a "-" prefix.
				if(posDisplay.getItem(i).isChanged() && !done) {
					itemName = "## " + itemName;
				}

				if(posDisplay.getItem(i).isGastroSetItem()) {
					itemName = "-" + itemName;
				} else if(posDisplay.getItem(i).isFormulaItem()) {
					itemName = "-" + itemName;
				}

				String quantity = "";
				String forecolor="";
				// The quantity is blank for normal storno items, for deleted documents, for done
				// items and for item id -6. Otherwise it is formatted to 3 places.
				if(posDisplay.getItem(i).getQuantity() != null) {
					if((posDisplay.getItem(i).isItemStorno() && "Normal".equals(posDisplay.getItem(i).getStornoType())) 
							|| deleted) {

						quantity = "";
					} else {
						if(done) {
							quantity = "";
						} else {
							if(posDisplay.getItem(i).getItemId() == -6) {
								quantity = "";
								forecolor = "";
							}
							else {
								INumber quantityTemp = posDisplay.getItem(i).getQuantity();
								// On a changed document the quantity carries an explicit + or -
								// sign and is printed as its absolute value, so -2 prints as "-"
								// followed by 2.000.
								if(posDisplay.isChanged()) {
									forecolor = quantityTemp.isPositive() ? "+" : "-";
									if(quantityTemp.isNegative()) {
										quantityTemp = quantityTemp.negate();
									}
								}

								quantity = quantityTemp.toStringFormatted("0.000");
							}
						}
					}
				}
				itemName = itemName.trim();
				// Names longer than 20 characters become 17 characters plus "..."; shorter ones
				// are padded to exactly 20.
				if(itemName.length()>20) itemName = itemName.substring(0, 17).concat("...");
				else itemName = TTools.strMinMax(itemName, 20, 20, ' ');
				forecolor = ""+ "|" + forecolor;
				// The right column is "|" plus the sign, padded to 11 characters overall; with
				// "|+" taking 2, the quantity is padded to 9.
				forecolor = forecolor + TTools.strPadRight(quantity, 11-(forecolor.length()), ' ');
				
				printExLine(maxLen, 3, new String[]{ TTools.strMinMax(cathegory, 3, 3, ' ') + "|" + itemName, forecolor});

				String commentsToItem = posDisplay.getItem(i).getCommentsToItem();
				
				if (commentsToItem != null && commentsToItem.length() > 0) {
					String[] raportInfo2; //nowa linia z komentarzami
					int iLinii2;

					// Item comments are wrapped at 16 characters. The first line is marked with
					// "*" and later lines are only indented, each padded to 24 characters.
					raportInfo2 = TTools.wrapWordsToStrings(commentsToItem, 16);
					iLinii2 = raportInfo2.length;

					String wcieqniecie = "   |  * ";
					for (int j = 0; j < iLinii2; j++) {
						printExLine(maxLen, 3, new String[] { TTools.strMinMax(wcieqniecie + convertPl(raportInfo2[j].replaceAll("", "")), 24, 24, ' '),
								"|          " });
						wcieqniecie = "   |    ";
					}				
				}

				// Extra gastro comments are printed only for items that are not formula items.
				if(!posDisplay.getItem(i).isFormulaItem()) {
					if(extraArgsAfter != null) {
						for(int y=0;y<extraArgsAfter.length;y++) {
							String extraPosDisplayInfo = extraArgsAfter[y].replaceAll("", "");
							printExLine(maxLen, 3, new String[] { TTools.strMinMax("   |  * " + convertPl(extraPosDisplayInfo), 24, 24, ' '),
										"|          " });
						}
						
					}
				}
				
			}

			printExLine(maxLen, 3, new String[] { TTools.strMinMax("", 24, 24, '-'), TTools.strMinMax("", 11, 11, '-') });
			
			// The heading gets a "## " marker when the kitchen comment has changed, and the
			// comment is wrapped at 24 characters.
			if(posDisplay.getKitchenComment() != null && posDisplay.getKitchenComment().length() > 0) {
				if(posDisplay.isKitchenCommentChanged())
					printExLine(maxLen, 3, new String[]{"## Komentarz",""});
				else
					printExLine(maxLen, 3, new String[]{"Komentarz",""});
				String[] kuchennyPart=null;
				String tempStr = convertPl(posDisplay.getKitchenComment());
				kuchennyPart = TTools.wrapWordsToStrings(tempStr, 24);
				
				
				for (String line : kuchennyPart) {
					printExLine(maxLen, 3, new String[]{line, ""});
				}
			}
			
			printExLine(maxLen, 3, new String[] { "", "" });
			printExStop(maxLen);
		} catch (EFiscalPrinterException e) {
			throw new EKitchenDocException("Błąd podczas wydruku zamówienia kuchennego", e);
		}
	}
			
	/**
	 * Runs readStatus and copies the requested parts into a new status object selected by mask
	 * bits. The count passed to the constructor is the number of rate slots whose value is not
	 * 101.
	 */
	@Override
	public IFPStatus getPrinterStatus(int fpStatusMask) throws EFiscalPrinterException {
		INumber s;
		INumber doZaplaty;
		INumber szop;

		s = TNumbersFactory.createNumber(0);
		doZaplaty = TNumbersFactory.createNumber(0);
		szop = TNumbersFactory.createNumber(0);

		readStatus();

		int ile = 0;
		for (int i = 0; i < status.ptu.length; i++) {
			if (status.ptu[i].compareTo(TNumbersFactory.createNumber(101)) != 0)
				ile++;
		}

		AFiscalPrinter.TFPStatus fpStatus = new AFiscalPrinter.TFPStatus(ile, "Posnet Thermal 1.02");

		int i;
		if ((fpStatusMask & STATUS_RQ_RECEIPT_NUMBER) > 0) {
			// ilość paragonów fiskalnych
			fpStatus.receiptCount = status.parNum;
			fpStatus.isReceiptCount = true;

			// ilość faktur vat
			fpStatus.invoiceCount = status.fvNum;
			fpStatus.isInvoiceCount = true;
		}
		if ((fpStatusMask & STATUS_RQ_CASH) > 0) {
			// wartość gotówki w kasie
			fpStatus.cash = TNumbersFactory.createNumber(status.totalCash);
			fpStatus.isCash = true;
		}
		// Slots equal to 101 are skipped, and 100 is reported as exempt with VAT 0. Net is gross
		// divided by 1 + rate/100, e.g. gross 123.00 at 23 uses divisor 1.2300 and gives 100.00.
		if ((fpStatusMask & STATUS_RQ_TOTALIZERS) > 0) {
			// totalizery paragonów i stawki VAT
			int pos = 0;
			boolean exVat;
			INumber vat, divisor;

			for (i = 0; i < status.ptu.length; i++) {
				if (status.ptu[i].compareTo(TNumbersFactory.createNumber(101)) == 0)
					continue;

				if (status.ptu[i].compareTo(TNumbersFactory.createNumber(100)) == 0) {
					vat = TNumbersFactory.createNumber(0);
					exVat = true;
				} else {
					vat = TNumbersFactory.createNumber(status.ptu[i]);
					exVat = false;
				}

				divisor = vat.divideStd(TNumbersFactory.HUNDRED, 4).add(TNumbersFactory.createNumber(1));
				// The letter comes from the raw slot index while pos counts only reported slots,
				// so a skipped slot leaves a gap in letters but not in positions.
				fpStatus.setTotalizer(pos, vat, exVat, (char) ('A' + i), status.brutto[i].divideStd(divisor, 2),
						status.brutto[i]);
				pos += 1;
			}
			fpStatus.isTotalizers = true;
		}
		if ((fpStatusMask & STATUS_RQ_TOTALIZERS_FV) > 0) {
			// totalizery faktur i stawki VAT
			int pos = 0;
			boolean exVat;
			INumber vat, divisor;

			for (i = 0; i < status.ptu.length; i++) {
				if (status.ptu[i].compareTo(TNumbersFactory.createNumber(101)) == 0)
					continue;

				if (status.ptu[i].compareTo(TNumbersFactory.createNumber(100)) == 0) {
					vat = TNumbersFactory.createNumber(0);
					exVat = true;
				} else {
					vat = TNumbersFactory.createNumber(status.ptu[i]);
					exVat = false;
				}

				divisor = vat.divideStd(TNumbersFactory.HUNDRED, 4).add(TNumbersFactory.createNumber(1));
				// Invoice totalizers use the same rate slots and the same net calculation, applied
				// to bruttoFV.
				fpStatus.setTotalizerFV(pos, vat, exVat, (char) ('A' + i), status.bruttoFV[i].divideStd(divisor, 2),
						status.bruttoFV[i]);
				pos += 1;
			}
			fpStatus.isTotalizersFV = true;
		}
		if ((fpStatusMask & STATUS_RQ_SERVICEINFO) > 0) {
			// ilość zerowań pamięci, firmware
			fpStatus.ramClearCount = status.ramResetCounter;
			fpStatus.uniqueNumber = status.serialNo;
			fpStatus.firmwareVersion = "";
			// Fiscal mode 1 is reported as FISCAL and any other value as TRAINING; the firmware
			// version is left empty.
			fpStatus.workMode = (status.fiscalMode == 1) ? FPWorkMode.FISCAL : FPWorkMode.TRAINING;

			fpStatus.isRAMClearCount = true;
			fpStatus.isUniqueNumber = true;
			fpStatus.isVersionInfo = true;
			fpStatus.isWorkMode = true;
		}
		return fpStatus;
	}

	/**
	 * Makes up to two attempts to send the closing command. Each attempt first checks that the
	 * printer still reports an open transaction. Success means the printer has left the
	 * transaction after the send.
	 */
	@Override
	protected void sendEndTransaction(String cmd) throws EFiscalPrinterException {
		EFiscalPrinterException lastException = null;
		boolean closedTheReceipt = false;

		REPEAT:
			for (int i = 0; i < 2; i++) {
				try {
					// a co jeśli paragon już nie istnieje?
					if (!isInTransaction())

						throw new EFiscalPrinterException(Messages.getInstance().getString(
								"TFiscalPrinterThermal102.Paragon_zostal_samoczynnie_zaanulowany_przez_drukarke"),
								getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, 0));

					sendAndCheckEndTransaction(calculateChecksum(cmd));
					closedTheReceipt = !isInTransaction();

					if (closedTheReceipt)
						break REPEAT;
					else
						lastException = null;
				} catch (EFiscalPrinterException e) {
					lastException = e;

					// Only IO_ERROR failures lead to a second attempt; any other type, including
					// the missing-transaction error above, is rethrown at once.
					if (e.getErrorDescription().getType() != EFiscalPrinterException.FPErrorType.IO_ERROR) {
						// ponawia tylko po błędzie komunikacji
						throw lastException;
					}

					lastException = e;
				}
			}

		// If neither attempt closed the receipt, an IO_ERROR is raised.
		if (!closedTheReceipt)
			throw new EFiscalPrinterException(Messages.getInstance().getString(
					"TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));

	}

	/**
	 * Sends the closing command and waits for the printer to accept it, under a 2.5-second port
	 * timeout that is restored in the finally block. It returns normally only when the reply has
	 * bit 2 set; every other outcome ends in an exception.
	 */
	protected void sendAndCheckEndTransaction(String cmd) throws EFiscalPrinterException {
		int readAcks, b, nrBledu;
		nrBledu = 0;

		int oldTimeout = port.getTimeout();
		try {
			port.setTimeout(2500);
			nrBledu = 0;
			readAcks = 0;
			// Two tries. Error numbers 0, 2 and 4 lead to another try, and any other number stops
			// at once.
			for (int numberOfTry = 0; numberOfTry < 2; numberOfTry++) {
				sendOnly(cmd);

				checkDLE();

				try {
					// Polls by writing 0x05 and skipping 0x11 bytes, and runs checkDLE again after
					// each unanswered poll. readAcks is not reset between tries, so the fourth
					// unanswered poll in total raises an IO_ERROR.
					while (true) {
						debugIt("", "", 0);
						port.put((byte) 0x05, true);
						readAcks += 1;

						do {
							b = port.get();
						} while (b == 0x11);
						if (port.bytesReceived() != 0)
							break;

						debugIt("", 
								Messages.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
						checkDLE();
						
						if(readAcks==4) {
							throw new ESerialPortException(Messages.getInstance().getString("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"));
						}
					}
				} catch (ESerialPortException e) {
					throw new EFiscalPrinterException(Messages.getInstance().getString(
							"TFiscalPrinterThermal102.Drukarka_nie_odpowiada"), getErrorDescription(
									EFiscalPrinterException.FPErrorType.IO_ERROR, 0));
				}

				boolean cmdLine;

				if ((b & (byte) 4) != 0)
					cmdLine = true;
				else
					cmdLine = false;

				debugIt("", String.format("%s (CMD=%b)", Integer.toString(b,2), cmdLine), 0);

				if (cmdLine) {
					// polecenie przyjęte
					return;
				}

				nrBledu = readErrorNo();
				// For any other error number, one more command is sent and its result ignored,
				// then a TRANSACTION_ERROR carrying the number is thrown.
				if (nrBledu != 0x0002 && nrBledu != 0x0004 && nrBledu != 0x0000) {
					// wszystkie inne błędy
					try {
						sendOnly(calculateChecksum(""));
					} catch (EFiscalPrinterException e1) {
						// nie da się sprawdzić, czy anulowanie przeszło
					}

					throw new EFiscalPrinterException(Messages.getInstance().getString(
							"TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"), getErrorDescription(
									EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, nrBledu));
				}
			}

		} finally {
			port.setTimeout(oldTimeout);
		}
		// obie próby nieudane
		if (nrBledu != 0)
			throw new EFiscalPrinterException(Messages.getInstance().getString(
					"TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"), getErrorDescription(
							EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, nrBledu));
		else
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterThermal102.Blad_komunikacji_z_drukarka"),
					getErrorDescription(EFiscalPrinterException.FPErrorType.IO_ERROR, 0));

	}

	/**
	 * Before resetting, checks that the open receipt was not already printed. If its stored
	 * dfParNum is one less than the printer's receipt counter (e.g. 120 against 121), the
	 * exception is raised and nothing is reset. The status read uses a 5-second timeout that is
	 * then restored.
	 */
	@Override
	public void cancelReceipt() throws EFiscalPrinterException {

		if (openedReceiptId != null) {

			int oldTimeout = port.getTimeout();
			port.setTimeout(5000);
			try {
				readStatus();

				if (((TTransactionId) openedReceiptId).dfParNum == status.parNum - 1) {

					// paragon został już wydrukowany
					debugIt("", Messages.getInstance().getString(""), 0);
					throw new EFiscalPrinterException(
							Messages.getInstance().getString(
									"TFiscalPrinterThermal102.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."),
									getErrorDescription(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, 0));
				}
			} finally {
				port.setTimeout(oldTimeout);
			}
		}

		// The local receipt state is reset before the command is sent, so it is cleared even when
		// sending fails, and this also happens when no receipt is open.
		resetReceipt();
		sendAndCheck(calculateChecksum(""), 2000);
	}

	/**
	 * Always true, which lets ignoreAlsoAdditionalDiscount switch localPrintRecItem into
	 * line-discount mode.
	 */
	@Override
	public boolean isAdditionalDiscountAllowed() {
		return true;
	}

	@Override
	public boolean isVatInvoiceSupported() {
		return true;
	}

}
