/*
 * Imitates a fiscal printer for testing: every print, report and cash operation writes a bracketed
 * tag and its fields as lines on standard output instead of driving a device. Receipts follow a
 * begin, items, end-or-cancel order. beginFiscalReceipt and vatInvoiceBegin store a fresh
 * transaction object in currentTransId, the item, package and storno methods accept only that same
 * object, and endFiscalReceipt or cancelReceipt clear it. productCount counts printed items per
 * receipt and raises an operator error message from the seventh item on, while receiptCount grows
 * on each status request and feeds the fixed TLocFPStatus answer. Output failures from the single
 * writeLine helper are rewrapped into the exception type each interface method declares.
 */
package pl.com.galnolix.fiscalprinter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterException.FPErrorType;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TSpoofTestFiscalPrinter extends AFiscalPrinter implements IFiscalPrinter {

	/**
	 * Items printed by printRecItem in the current receipt. beginFiscalReceipt zeroes it, and so
	 * does an endFiscalReceipt whose output succeeds. It is compared before it is incremented, so
	 * values 0 through 5 pass silently and values of 6 or more raise the unlock message.
	 */
	private int productCount = 0;

	/**
	 * Identity token of the open receipt or invoice, or null when none is open. The guards compare
	 * references with !=, so only the exact object returned by the last begin call passes; any
	 * other object is refused even if it looks the same.
	 */
	private IFPTransactionId currentTransId = null;

	/**
	 * Grows by one on each getPrinterStatus call, whatever is requested, and is never reset.
	 * Reported receipt numbers therefore rise across the whole life of this object and skip values
	 * whenever status is asked without the receipt bit.
	 */
	private int receiptCount = 0;

	TSpoofTestFiscalPrinter(ISIngleSectionConfigParams fiscalPrinterConfig,
			ISIngleSectionConfigParams fiscalPrinterSpecificConfig,
			IEventJournal eventJournal, ISerialPort serialPort) {
		// Hands the configuration, the journal and the port to AFiscalPrinter unchanged; this
		// class adds no setup of its own, and initialize is empty too.
		super(fiscalPrinterConfig, fiscalPrinterSpecificConfig, eventJournal,
				serialPort);
	}

	public void openConnection() throws EFiscalPrinterException {
		try {
			// Only a marker line is written and no port is opened. An output failure becomes an
			// OPERATION_NOT_POSSIBLE exception with code 0 and empty detail, the same wrapping
			// most methods here use.
			writeLine("[OPEN CONNECTION]");
		} catch (IOException e1) {
			throw new EFiscalPrinterException(e1.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}
	}

	/**
	 * Single output path for the whole class: one println to standard output per call. Because it
	 * declares IOException, every caller has to catch it and convert it into the exception type
	 * its interface method declares.
	 */
	private void writeLine(String text) throws IOException {
		System.out.println(text);
	}

	public void closeConnection() {
		try {
			// closeConnection declares no exception, so an output failure is dropped here rather
			// than rethrown.
			writeLine("[CLOSE CONNECTION]");
		} catch (IOException e1) {
		}
	}

	public IFPTransactionId beginFiscalReceipt(final IFPOperator operator,
			final String ecrNumber, final String systemNumber,
			boolean captureNIP, IFPAirlineTicketInfo atInfo, String shopNumber)
			throws EFiscalPrinterException {

		// Reset before anything is written, so even a begin that then fails on output starts the
		// item count over.
		productCount = 0;

		try {
			String outString = "";
			outString += "[RECEIPT BEGIN] ";
			// operator must not be null: getName is called directly, so a null operator throws
			// NullPointerException before any token is stored.
			outString += "Operator: " + operator.getName();
			outString += ", EcrNumber: " + ecrNumber;
			outString += ", SystemNumber: " + systemNumber;
			outString += ", ShopNumber: " + shopNumber;
			writeLine(outString);

			// A new anonymous object each time, so its identity alone ties later calls to this
			// receipt. A second begin without an end or cancel replaces the token, and the old one
			// stops being accepted.
			currentTransId = new IFPTransactionId() {
			};
			return currentTransId;

		} catch (UnsupportedEncodingException e) {
			// Writing happens before the token is created, so on this path currentTransId is not
			// assigned and any previous token is kept.
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}

	}

	public void endFiscalReceipt(IFPTransactionId transId, INumber tipValue,
			IFPDiscount recDiscount, IFPPayment[] payments,
			IFPTransactionExtInfo[] transInfo) throws EFiscalPrinterException {

		// Two guards shared with the item, package and storno methods. The first rejects calls
		// when no transaction is open, the second rejects a token from some other begin. Both
		// report OPERATION_NOT_POSSIBLE with a localized message looked up by key.
		if (currentTransId == null)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));

		if (currentTransId != transId)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));

		try {

			String outString = "";

			int j;
			outString += "[RECEIPT END] ";
			outString += "Discount type: ";
			// recDiscount must be non-null even when no discount applies, because the NONE type is
			// how that case is expressed. Its value is still formatted with precision 3, so
			// getValue must return a number in every case.
			switch (recDiscount.getType()) {
			case NONE:
				outString += "none";
				break;
			case RATE:
				outString += " rate";
				break;
			case VALUE:
				outString += "value";
				break;
			}
			outString += ", value: "
					+ recDiscount.getValue().toStringFormattedNoTrailingZeros(3);
			outString += " Payment: ";

			// All payments go into one line. For each payment, the currency and the total, change,
			// cash, transfer and check amounts are appended with precision 2, followed by the
			// coupon and card lists when they are non-empty.
			for (int i = 0; i < payments.length; i++) {
				outString += " Currency: " + payments[i].getCurrencyCode();
				outString += ", Total: "
						+ payments[i].getTotalInCurrency()
								.toStringFormattedNoTrailingZeros(2);
				outString += ", Change: "
						+ payments[i].getChangeInCurrency()
								.toStringFormattedNoTrailingZeros(2);
				outString += ", Cash: "
						+ payments[i].getCashInCurrency()
								.toStringFormattedNoTrailingZeros(2);
				outString += ", MoneyTransfer: "
						+ payments[i].getMoneyTransferInCurrency()
								.toStringFormattedNoTrailingZeros(2);
				outString += ", Check: "
						+ payments[i].getCheckInCurrency()
								.toStringFormattedNoTrailingZeros(2);
				// Builds "name - value, " for each coupon and keeps the trailing separator, so
				// coupons A and B give "A - x, B - y, ". An empty coupon array leaves sCoup empty,
				// and the length test below then omits the localized label entirely.
				String sCoup = "";
				for (j = 0; j < payments[i].getCouponDescription().length; j++) {
					sCoup += payments[i].getCouponDescription()[j].getName();
					sCoup += " - ";
					sCoup += payments[i].getCouponDescription()[j]
							.getValueInCurrency()
							.toStringFormattedNoTrailingZeros(2);
					sCoup += ", ";
				}
				if (sCoup.length() > 0)
					outString += Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter.,_Bony_") + sCoup; //$NON-NLS-1$

				// Same pattern as the coupon list, applied to the card descriptions of the same
				// payment.
				String sCard = "";
				for (j = 0; j < payments[i].getCardDescription().length; j++) {
					sCard += payments[i].getCardDescription()[j].getName();
					sCard += " - ";
					sCard += payments[i].getCardDescription()[j]
							.getValueInCurrency()
							.toStringFormattedNoTrailingZeros(2);
					sCard += ", ";
				}
				if (sCard.length() > 0)
					outString += Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter.,_Karty_") + sCard; //$NON-NLS-1$
			}

			// The totals line is written before the extra-info line. A failure at either write
			// throws before the token is cleared, so the transaction stays open.
			writeLine(outString);

			// Starts a second line whose header is written even when transInfo is empty, giving
			// just the tag.
			outString = "[RECEIPT EXT INFO] ";

			for (int i = 0; i < transInfo.length; i++) {
				// Only four info types add text. Each appends a label with a leading space and the
				// raw info string, so several entries run together on one line.
				switch (transInfo[i].getType()) {
				case TRANSACTION_NUMBER:
					outString += Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter._Trans_nr_") //$NON-NLS-1$
							+ transInfo[i].getInfo();
					break;
				case CUSTOMER_CARD:
					outString += Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter._Karta_") //$NON-NLS-1$
							+ transInfo[i].getInfo();
					break;
				case LS_POINTS:
					outString += " LS Pts:" + transInfo[i].getInfo();
					break;
				case LS_POINTS_TOTAL:
					outString += " LS Tot Pts: " + transInfo[i].getInfo();
					break;
				}
			}
			writeLine(outString);

		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}
		// Reached only after both writes succeed. Clearing the token ends the receipt, so
		// isInTransaction returns false and any later item call fails the first guard.
		currentTransId = null;

		productCount = 0;
	}

	public void printRecItem(IFPTransactionId transId, String productName,
			String itemName, IFPVatRate vatRate, INumber quantity,
			INumber price, IFPDiscount discount, String[] discDescription,
			String GTU, boolean forceNoVatMark)
			throws EFiscalPrinterException {

		if (currentTransId == null)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));

		if (currentTransId != transId)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));

		try {

			String outString = "";
			outString += "[RECEIPT ITEM] ";
			outString += "ProductName: " + productName;
			outString += ", UnitName: " + itemName;
			// Tax-free rates print the marker zw in place of a number, and other rates print their
			// value with precision 2; vatRate must be non-null.
			outString += ", VatRate: "
					+ (vatRate.isTaxFree() ? "zw" : vatRate.getValue()
							.toStringFormattedNoTrailingZeros(2));
			// Item quantity and price use precision 4 here, while packages and stornos use 3 for
			// quantity and 2 for price.
			outString += ", Quantity: "
					+ quantity.toStringFormattedNoTrailingZeros(4);
			outString += ", Price: "
					+ price.toStringFormattedNoTrailingZeros(4);
			// Same discount layout as the receipt end: the type text from the switch, then the
			// value with precision 3, closed by a brace.
			outString += ", Discount {type: ";
			switch (discount.getType()) {
			case NONE:
				outString += "none";
				break;
			case RATE:
				outString += " rate";
				break;
			case VALUE:
				outString += "value";
				break;
			}
			outString += ", value: "
					+ discount.getValue().toStringFormattedNoTrailingZeros(3)
					+ "}";
			writeLine(outString);

		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}

		try {
			// Pauses 300 ms after each printed item to imitate device time. An interrupt ends the
			// pause early and is otherwise ignored; the item line has already been written by
			// then.
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}

		// Post-increment means the comparison sees the count before this item. Items 1 to 6 see 0
		// to 5 and pass; the seventh sees 6, and every later item sees more, so each of them shows
		// the unlock message through the inherited errorMessageListener. The message does not stop
		// the item, which was already written.
		if (productCount++ > 5)
			errorMessageListener
					.showErrorMessage(Messages
							.getInstance()
							.getString(
									"TSpoofTestFiscalPrinter.Spoof_Odblokuj_drukarke")); //$NON-NLS-1$
	}

	/**
	 * Same guards and discount layout as printRecItem, but without the VAT rate, unit name, pause
	 * or item counting, so packages never trigger the unlock message.
	 */
	public void printRecPackage(IFPTransactionId transId,
			final String productName, INumber quantity, INumber price,
			IFPDiscount discount) throws EFiscalPrinterException {

		if (currentTransId == null)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));

		if (currentTransId != transId)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));

		try {

			String outString = "";
			outString += "[RECEIPT PACKAGE] ";
			outString += "ProductName: " + productName;
			outString += ", Quantity: "
					+ quantity.toStringFormattedNoTrailingZeros(3);
			outString += ", Price: "
					+ price.toStringFormattedNoTrailingZeros(2);
			outString += ", Discount {type: ";
			switch (discount.getType()) {
			case NONE:
				outString += "none";
				break;
			case RATE:
				outString += " rate";
				break;
			case VALUE:
				outString += "value";
				break;
			}
			outString += ", value: "
					+ discount.getValue().toStringFormattedNoTrailingZeros(3)
					+ "}";
			writeLine(outString);

		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}
	}

	@Override
	public void printAddItemDiscount(IFPTransactionId transId,
			IFPItemDiscount[] itemDiscounts, boolean printDiscount,
			boolean printDescription)
			throws EFiscalPrinterException {


		try {
	
			// No transaction guard here, so discounts are written whether or not a receipt is
			// open. Each discount gives four lines, and its value uses plain toString rather than
			// the fixed-precision format; an empty array writes nothing.
			for (int i=0; i<itemDiscounts.length; i++) {
				writeLine("[PRINT ADDITIONAL ITEM DISCOUNT]");
				writeLine(String.format("- itemName:    %s", itemDiscounts[i].getName()));
				writeLine(String.format("- value:       %s", itemDiscounts[i].getValue().toString()));
				writeLine(String.format("- description: %s", itemDiscounts[i].getDescription()));
			}

		} catch (IOException e) {
			// Unlike most methods here, the IOException is passed on as the cause instead of an
			// error description.
			throw new EFiscalPrinterException(e.getMessage(), e);
		}

	}

	@Override
	public void printCardPaymentDailyReport(
			ICardPaymentPrinter.IEFTDailyReportPrintableData printableData,
			ICardPaymentPrinter.REPORT_MODE mode)
			throws ECardPaymentPrinterException {
		try {
			// Writes a fixed marker only; neither the report data nor the mode appears in the
			// output.
			writeLine("[printCardPaymentDailyReport() - Card Payment Daily Report]");
		} catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);						
		}
		
	}
	
	/**
	 * Mirrors the guards and line layout of printRecItem under a STORNO tag, but with precision 3
	 * for quantity and 2 for price, no pause and no change to productCount.
	 */
	public void stornoRecItem(IFPTransactionId transId, String productName,
			String itemName, IFPVatRate vatRate, INumber quantity,
			INumber price, IFPDiscount discount)
			throws EFiscalPrinterException {
		if (currentTransId == null)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));

		if (currentTransId != transId)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));

		try {

			String outString = "";
			outString += "[STORNO ITEM] ";
			outString += "ProductName: " + productName;
			outString += ", UnitName: " + itemName;
			outString += ", VatRate: "
					+ (vatRate.isTaxFree() ? "zw" : vatRate.getValue()
							.toStringFormattedNoTrailingZeros(2));
			outString += ", Quantity: "
					+ quantity.toStringFormattedNoTrailingZeros(3);
			outString += ", Price: "
					+ price.toStringFormattedNoTrailingZeros(2);
			outString += ", Discount {type: ";
			switch (discount.getType()) {
			case NONE:
				outString += "none";
				break;
			case RATE:
				outString += " rate";
				break;
			case VALUE:
				outString += "value";
				break;
			}
			outString += ", value: "
					+ discount.getValue().toStringFormattedNoTrailingZeros(3)
					+ "}";
			writeLine(outString);

		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}
	}

	/**
	 * Like printRecPackage under a STORNO tag, with no discount part in the line.
	 */
	public void stornoRecPackage(IFPTransactionId transId,
			final String productName, INumber quantity, INumber price)
			throws EFiscalPrinterException {
		if (currentTransId == null)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));

		if (currentTransId != transId)
			throw new EFiscalPrinterException(
					Messages.getInstance().getString(
							"TSpoofTestFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));

		try {

			String outString = "";
			outString += "[STORNO PACKAGE] ";
			outString += "ProductName: " + productName;
			outString += ", Quantity: "
					+ quantity.toStringFormattedNoTrailingZeros(3);
			outString += ", Price: "
					+ price.toStringFormattedNoTrailingZeros(2);
			writeLine(outString);

		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}
	}

	public void cancelReceipt() throws EFiscalPrinterException {
		try {

			String outString = "";
			outString += "[CANCEL RECEIPT]";
			writeLine(outString);
			// Cleared only after the marker line is written, so an output failure leaves the
			// receipt open. No token check is made: any open receipt or invoice is cancelled, and
			// calling this with none open still prints the marker. productCount is left for the
			// next beginFiscalReceipt to reset.
			currentTransId = null;

		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}

	}

	public boolean isInTransaction() throws EFiscalPrinterException {
		// True from a begin call until endFiscalReceipt or cancelReceipt clears the token;
		// vatInvoiceEnd leaves the token set.
		return (currentTransId != null);
	}

	public void printDailyReport(IFPTotalizer[] totalizers)
			throws EFiscalPrinterException {
		try {
			String outString = "";
			outString += "[PRINT DAILY REPORT]";
			writeLine(outString);
		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}
	}

	public void printPeriodicReport(IDateTime startDate, IDateTime endDate,
			FPPeriodicReportType reportType) throws EFiscalPrinterException {
		try {
			String outString = "";
			outString += "[PRINT PERIODIC REPORT] ";
			// Both dates must be non-null and are printed with the pattern dd.MM.yyyy.
			outString += "Start date: "
					+ startDate.toStringFormatted("dd.MM.yyyy");
			outString += ", End date: " + endDate.toStringFormatted("dd.MM.yyyy");
			writeLine(outString);
		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}
	}

	/**
	 * Fixed status answer. A counter counts as present whenever it is not -1, and the no-argument
	 * constructor leaves both at -1, so the is...Count checks return false for it.
	 */
	private class TLocFPStatus implements IFPStatus {

		private int locRcptCount = -1;

		private int locRepNo = -1;

		TLocFPStatus() {
		}

		/**
		 * Used by getPrinterStatus with the running receiptCount and report number 0. A value of 0
		 * counts as present, because only -1 means absent.
		 */
		TLocFPStatus(int receiptCount, int reportNo) {
			this.locRcptCount = receiptCount;
			this.locRepNo = reportNo;
		}

		public boolean isReceiptCount() {
			return (locRcptCount != -1);
		}

		public int getReceiptCount() {
			return locRcptCount;
		}

		public boolean isReportCount() {
			return (locRepNo != -1);
		}

		public int getReportCount() {
			return locRepNo;
		}

		public boolean isUniqueNumber() {
			return false;
		}

		public String getUniqueNumber() {
			return "";
		}

		public boolean isVersionInfo() {
			return false;
		}

		public String getFirmwareVersion() {
			return "";
		}

		public String getDeviceType() {
			return "";
		}

		/**
		 * The is... flags tell whether the matching getter holds real data. Here the work mode is
		 * flagged absent, while its getter still returns TRAINING.
		 */
		public boolean isWorkMode() {
			return false;
		}

		public FPWorkMode getWorkMode() {
			return FPWorkMode.TRAINING;
		}

		/**
		 * Totalizers are flagged present, but their values are fixed below and do not come from
		 * anything printed through this object.
		 */
		public boolean isTotalizers() {
			return true;
		}

		// TODO: Dodać obsługę statystyki drukarki Spoof
		public IFPTotalizer[] getTotalizers() {
			// Two fixed totalizers, built anew on each call. The first has rate letter A, is
			// taxable, and has gross ONE and VAT ZERO; the second has letter D, is tax free, and
			// has every amount ZERO.
			return new IFPTotalizer[] { new IFPTotalizer() {
				public INumber getTotalBrutto() {
					return TNumbersFactory.ONE;
				}

				public INumber getTotalVat() {
					return TNumbersFactory.ZERO;
				}

				public IFPVatRate getVatRate() {
					return new IFPVatRate() {

						public INumber getValue() {
							return TNumbersFactory.ZERO;
						}

						public char getLetter() {
							return 'A';
						}

						public boolean isTaxFree() {
							return false;
						}

					};
				}
			}, new IFPTotalizer() {
				public INumber getTotalBrutto() {
					return TNumbersFactory.ZERO;
				}

				public INumber getTotalVat() {
					return TNumbersFactory.ZERO;
				}

				public IFPVatRate getVatRate() {
					return new IFPVatRate() {

						public INumber getValue() {
							return TNumbersFactory.ZERO;
						}

						public char getLetter() {
							return 'D';
						}

						public boolean isTaxFree() {
							return true;
						}

					};
				}
			} };
		}

		public boolean isTotalizersFV() {
			return true;
		}

		// TODO: Dodać obsługę statystyki drukarki Spoof
		public IFPTotalizer[] getTotalizersFV() {
			// The invoice totalizers hold only the letter A entry, with the same fixed values as
			// the first receipt totalizer.
			return new IFPTotalizer[] { new IFPTotalizer() {
				public INumber getTotalBrutto() {
					return TNumbersFactory.ONE;
				}

				public INumber getTotalVat() {
					return TNumbersFactory.ZERO;
				}

				public IFPVatRate getVatRate() {
					return new IFPVatRate() {

						public INumber getValue() {
							return TNumbersFactory.ZERO;
						}

						public char getLetter() {
							return 'A';
						}

						public boolean isTaxFree() {
							return false;
						}

					};
				}
			} };
		}

		/**
		 * Cash and the remaining counters are flagged absent, and their getters return zero.
		 */
		public boolean isCash() {
			return false;
		}

		public INumber getCash() {
			return TNumbersFactory.ZERO;
		}

		public boolean isRAMClearCount() {
			return false;
		}

		public int getRAMClearCount() {
			return 0;
		}

		public boolean isPrintstCount() {
			return false;
		}

		public int getPrintsCount() {
			return 0;
		}

		public boolean isInvoiceCount() {
			return false;
		}

		public int getInvoiceCount() {
			return 0;
		}

	}

	/**
	 * Shares printShiftReportDef with printCashStatusReport, so both write the same CASH STATUS
	 * REPORT block.
	 */
	public void printCustomReport(IFPCustomShiftReportDef startStatPrinter)
			throws EFiscalPrinterException {
		printShiftReportDef(startStatPrinter);
	}

	public void operatorLogOn(IFPOperator operator, String ecrNumber)
			throws EFiscalPrinterException {
		try {
			String outString = "";
			outString += "[OPERATOR LOGON] ";
			// operator must be non-null; only its name and the ECR number are written, and logoff
			// below uses the same layout.
			outString += "Operator: " + operator.getName();
			outString += ", EcrNumber: " + ecrNumber;
			writeLine(outString);
		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}
	}

	public void operatorLogOff(IFPOperator operator, String ecrNumber)
			throws EFiscalPrinterException {

		try {
			String outString = "";
			outString += "[OPERATOR LOGOFF] ";
			outString += "Operator: " + operator.getName();
			outString += ", EcrNumber: " + ecrNumber;
			writeLine(outString);
		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}
	}

	public IDateTime getDeviceDateTime() throws EFiscalPrinterException {
		// Answers with a new value from TDateTimeFactory.createDateTime(); no device clock is
		// read.
		return TDateTimeFactory.createDateTime();
	}

	/**
	 * Setting the clock is accepted and ignored, so it has no effect on what getDeviceDateTime
	 * returns.
	 */
	protected void setPrinterRTC(GregorianCalendar recDate)
			throws EFiscalPrinterException {

	}

	public void printSubTotal() throws EFiscalPrinterException {
		try {
			writeLine("[PRINT SUBTOTAL]");
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}
	}

	public void printTotalCash() throws EFiscalPrinterException {
		try {
			String outString = "";
			outString += "[PRINT TOTAL CASH]";
			writeLine(outString);
		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}
	}

	@Override
	public void freePrinter(boolean showMessage, boolean free, String msg)
			throws ECardPaymentPrinterException {
		try {
			String outString = "";
			// Only showMessage is written, inside the tag.
			outString += "[freePrinter(" + showMessage + ")]";
			writeLine(outString);
		} catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}

	}

	public IFPStatus getPrinterStatus(int statusRequest)
			throws EFiscalPrinterException {

		// Counted before the request bits are examined, so a call that gets no counters still
		// advances the number. Example: starting from 0, a call without the receipt bit moves the
		// count to 1 and returns absent counters. A following call with the bit moves it to 2 and
		// reports receipt count 2 and report count 0.
		receiptCount++;

		// the lowest request bit asks for the counters
		if ((statusRequest & STATUS_RQ_RECEIPT_NUMBER) != STATUS_RQ_RECEIPT_NUMBER)
			return new TLocFPStatus();

		return new TLocFPStatus(receiptCount, 0);
	}

	public boolean checkRecItem(String itemName, IFPVatRate vatRate)
			throws EFiscalPrinterException {
		// Accepts every item name and VAT rate.
		return true;
	}

	/**
	 * The capability answers below are fixed. Discount lines are unlimited, deposits are allowed
	 * alone and in the first line, returned deposits are allowed in the first line, and at most
	 * 100 lines are reported.
	 */
	public boolean isDiscountLinesCountLimited() {
		return false;
	}

	public boolean isDepositAsOnlyItemAllowed() {
		return true;
	}

	public boolean isDepositInFirstLineAllowed() {
		return true;
	}

	public boolean isDepositReturnedInFirstLineAllowed() {
		return true;
	}

	public int getMaxLinesCount() {
		return 100;
	}

	@Override
	public FPRecItemRoundupMethod getRecItemRoundupMethod() {

		// A fixed rounding method that is not taken from configuration.
		return FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_1;
	}

	public void initialize() throws EFiscalPrinterException {

	}

	public void openDrawer() {
		// openDrawer declares no exception, so output failures are only printed as stack traces
		// and the caller sees success.
		try {
			String outString = "";
			outString += "[OPEN DRAWER]";
			writeLine(outString);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void paperFeed(int lines) throws EFiscalPrinterException {
		try {
			String outString = "";
			outString += "[PAPER FEED] ";
			// lines is only echoed; nothing checks it for zero or negative values.
			outString += "Count: " + lines;
			writeLine(outString);
		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}

	}

	public void printCashStatusReport(IFPCustomShiftReportDef startStatPrinter)
			throws EFiscalPrinterException {
		printShiftReportDef(startStatPrinter);
	}

	/**
	 * Writes one labelled line per summary getter, then a blank line, then one block per payment
	 * entry. startStatPrinter, its operator and both shift times must be non-null, since their
	 * methods are called directly; other values go through string concatenation, which prints null
	 * as text.
	 */
	private void printShiftReportDef(IFPCustomShiftReportDef startStatPrinter)
			throws EFiscalPrinterException {

		try {
			writeLine("[CASH STATUS REPORT]");
			writeLine("getECRNumber()                                     "
					+ startStatPrinter.getECRNumber());
			writeLine("getOperator().getName()                            "
					+ startStatPrinter.getOperator().getName());
			writeLine("getShiftBeginTime()                                "
					+ startStatPrinter.getShiftBeginTime().toString());
			writeLine("getShiftEndTime()                                  "
					+ startStatPrinter.getShiftEndTime().toString());
			writeLine("getTotalReceiptCount()                             "
					+ startStatPrinter.getTotalReceiptCount());
			writeLine("getTotalCanceledReceiptCount()                     "
					+ startStatPrinter.getTotalCanceledReceiptCount());
			writeLine("getTotalStornoCount()                              "
					+ startStatPrinter.getTotalStornoCount());
			writeLine("getTotalCash() (stan got\u00f3wki w kasie)              "
					+ startStatPrinter.getTotalCash());
			writeLine("getTotalChange() (suma wydanych reszt)             "
					+ startStatPrinter.getTotalChange());
			writeLine("getTotalCashIn() (wp\u0142aty)                          "
					+ startStatPrinter.getTotalCashIn());
			writeLine("getTotalCashOut() (wyp\u0142aty)                        "
					+ startStatPrinter.getTotalCashOut());
			writeLine("getTotalDeposit() (suma kaucji sprzedanych)        "
					+ startStatPrinter.getTotalDeposit());
			writeLine("getTotalDepositReturned() (suma kaucji zwr\u00f3conych) "
					+ startStatPrinter.getTotalDepositReturned());
			writeLine("getTotalIncome() (\u0142\u0105czny przych\u00f3d got\u00f3wki)         "
					+ startStatPrinter.getTotalIncome());
			writeLine("getTotalOutcome() (\u0142\u0105czny rozch\u00f3d got\u00f3wki)         "
					+ startStatPrinter.getTotalOutcome());
			writeLine("getTotalCashInForBill() (got\u00f3wka za rachunki)      "
					+ startStatPrinter.getTotalCashInForBill());
			writeLine("getTotalPrepaid() (sprzeda\u017c prepaid\u00f3w)             "
					+ startStatPrinter.getTotalPrepaid());
			writeLine("getTotalBill() (przych\u00f3d za rachunki)              "
					+ startStatPrinter.getTotalBill());
			writeLine("getTotalCashSale() (przych\u00f3d got\u00f3wk\u0105 ze sprzeda\u017cy) "
					+ startStatPrinter.getTotalCashSale());
			writeLine("getTotalSale() (przych\u00f3d ze sprzeda\u017cy)             "
					+ startStatPrinter.getTotalSale());
			writeLine("");
			writeLine("getPaymentInfo()[i]:");

			// Each payment block is joined with the platform line separator and sent in one
			// writeLine call, so it appears as several console lines from a single println.
			// getPaymentInfo is called again for every field, so the loop relies on it returning
			// the same array each time.
			String lineSep = System.getProperty("line.separator");
			String outStr = "";
			for (int i = 0; i < startStatPrinter.getPaymentInfo().length; i++) {
				outStr = "   [" + i + "]" + lineSep;
				outStr += "   getCurrencyCode() (kod waluty)                           "
						+ startStatPrinter.getPaymentInfo()[i]
								.getCurrencyCode() + lineSep;
				outStr += "   getTotalInCurrency() (stan kasy w walucie)               "
						+ startStatPrinter.getPaymentInfo()[i]
								.getTotalInCurrency() + lineSep;
				outStr += "   getChangeInCurrency() (warto\u015b\u0107 reszt w walucie)          "
						+ startStatPrinter.getPaymentInfo()[i]
								.getChangeInCurrency() + lineSep;
				outStr += "   getCashInCurrency() (stan got\u00f3wki w walucie)             "
						+ startStatPrinter.getPaymentInfo()[i]
								.getCashInCurrency() + lineSep;
				outStr += "   getMoneyTransferInCurrency() (stan przelew\u00f3w w walucie)  "
						+ startStatPrinter.getPaymentInfo()[i]
								.getMoneyTransferInCurrency() + lineSep;
				outStr += "   getCardInCurrency() (stan kart w walucie)                "
						+ startStatPrinter.getPaymentInfo()[i]
								.getCardInCurrency() + lineSep;
				outStr += "   getCouponInCurrency() (stan bon\u00f3w w walucie)             "
						+ startStatPrinter.getPaymentInfo()[i]
								.getCouponInCurrency() + lineSep;
				outStr += "   getCheckInCurrency() (stan czek\u00f3w w walucie)             "
						+ startStatPrinter.getPaymentInfo()[i]
								.getCheckInCurrency() + lineSep;
				outStr += "   getCreditInCurrency() (stan kart 2 w walucie)            "
						+ startStatPrinter.getPaymentInfo()[i]
								.getCreditInCurrency() + lineSep;
				writeLine(outStr);
			}

		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);
		}
	}

	public boolean isAdditionalDiscountAllowed() {

		return false;
	}

	public boolean isCouponPrinterAvailable() {

		return true;
	}

	@Override
	public void cashIn(IFPOperator operator, String ecrNumber, INumber value,
			String additionalKey, String description) throws EFiscalPrinterException {

		   try {

			    String outString = "";
			    outString += "[CASH IN] ";
				// additionalKey is printed under the customer name label and description under the
				// comment label; value uses precision 2. cashOut below uses the same layout under
				// its own tag.
				outString += "Operator : " + operator.getName();
				outString += ", ECR number: " + ecrNumber;
				outString += ", Value: " + value.toStringFormattedNoTrailingZeros(2);
				outString += ", Customer name: " + additionalKey;
				outString += ", Comment: " + description;
				
				writeLine(outString);
			    
		   } catch (UnsupportedEncodingException e) {
				throw new EFiscalPrinterException(e.getMessage(),
						new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
								0, ""));
			} catch (IOException e) {
				throw new EFiscalPrinterException(e.getMessage(),
						new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
								0, ""));
			}	   
		
	}

	@Override
	public void cashOut(IFPOperator operator, String ecrNumber, INumber value,
			String additionalKey, String description) throws EFiscalPrinterException {

		   try {

			    String outString = "";
			    outString += "[CASH OUT] ";
				outString += "Operator : " + operator.getName();
				outString += ", ECR number: " + ecrNumber;
				outString += ", Value: " + value.toStringFormattedNoTrailingZeros(2);
				outString += ", Customer name: " + additionalKey;
				outString += ", Comment: " + description;

				writeLine(outString);
			    
		   } catch (UnsupportedEncodingException e) {
				throw new EFiscalPrinterException(e.getMessage(),
						new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
								0, ""));
			} catch (IOException e) {
				throw new EFiscalPrinterException(e.getMessage(),
						new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
								0, ""));
			}		   
		
	}

	@Override
	public void printRTAS(ICardPaymentPrinter.IEFTPrintableData printableData,
			boolean line2)
			throws ECardPaymentPrinterException {
		
		try {
			
			// The one-second pause sits inside the try, so an interrupt skips the marker line
			// altogether and returns without an error.
			Thread.sleep(1000);

			String outString = "";
			outString += "[printRTAS() - Receipt Transaction Approval Signature]";
			writeLine(outString);
		} catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);			
		}
		catch (InterruptedException e) {
		}
		
	}

	/**
	 * Each card outcome printout writes only its own fixed marker; the printable data and the
	 * line2 flag do not change the output.
	 */
	@Override
	public void printRTAP(ICardPaymentPrinter.IEFTPrintableData printableData, boolean line2)
			throws ECardPaymentPrinterException {

		try {
			String outString = "";
			outString += "[printRTAP() - Receipt Transaction Approval PIN]";
			writeLine(outString);
		} catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);			
		}
		
	}

	@Override
	public void printRTAN(ICardPaymentPrinter.IEFTPrintableData printableData, boolean line2)
			throws ECardPaymentPrinterException {

		try {
			String outString = "";
			outString += "[printRTAN() - Receipt Transaction No Approval]";
			writeLine(outString);
		} catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);			
		}
		
	}

	@Override
	public void printRTD(ICardPaymentPrinter.IEFTPrintableData printableData, boolean line2)
			throws ECardPaymentPrinterException {

		try {
			String outString = "";
			outString += "[printRTD() - Receipt Transaction Decline]";
			writeLine(outString);
		} catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);			
		}
		
	}

	@Override
	public void printRTE(ICardPaymentPrinter.IEFTPrintableData printableData, boolean line2)
			throws ECardPaymentPrinterException {

		try {
			String outString = "";
			outString += "[printRTE() - Receipt Transaction Error]";
			writeLine(outString);
		} catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);			
		}
		
	}

	@Override
	public void printRTC(ICardPaymentPrinter.IEFTPrintableData printableData, boolean line2)
			throws ECardPaymentPrinterException {

		try {
			String outString = "";
			outString += "[printRTC() - Receipt Transaction Cacelled]";
			writeLine(outString);
		} catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);			
		}
		
	}

	@Override
	public void printPrepaid(IPrepaidPrintableData prepaidPrintableData,
			boolean line2) throws EPrepaidPrinterException {

		try {
			
			String outString = "";
			
			outString += "[PRINT PREPAID] ";
			// Fields are joined with ", " and end with the value. Each getter result is
			// concatenated, so a null field prints as null, but a null prepaidPrintableData
			// throws.
			outString += "PID: " + prepaidPrintableData.getPID() + ", ";
			outString += "UID: " + prepaidPrintableData.getUID()+ ", ";
			outString += "PosNo: " + prepaidPrintableData.getPOSNumber()+ ", ";
			outString += "Cashier: " + prepaidPrintableData.getCashierName()+ ", ";
			outString += "Code: " + prepaidPrintableData.getCode()+ ", ";
			outString += "Instructions: " + prepaidPrintableData.getInstructions()+ ", ";
			outString += "PacketNo: " + prepaidPrintableData.getPacketNo()+ ", ";
			outString += "PhoneNo: " + prepaidPrintableData.getPhoneNo()+ ", ";
			outString += "SerialNo: " + prepaidPrintableData.getSerialNo()+ ", ";
			outString += "Value: " + prepaidPrintableData.getValue();
			writeLine(outString);
		} catch (IOException e) {
			throw new EPrepaidPrinterException(e.getMessage(), e);			
		}
		
	}

	@Override
	public void printBill(IBillPrintableData billPrintableData,
			boolean line2) throws EPrepaidPrinterException {
	
		try {
			String outString = "";
			
			outString += "[PRINT BILL (prepaid)] ";
			// getHeaderType is dereferenced for toString, so unlike the other fields it must be
			// non-null. Every field, the last one included, is followed by ", ".
			outString += "HeaderType: " + billPrintableData.getHeaderType().toString() + ", ";
			outString += "CashierName: " + billPrintableData.getCashierName()+ ", ";
			outString += "POSNumber: " + billPrintableData.getPOSNumber()+ ", ";
			outString += "ProductName: " + billPrintableData.getProductName()+ ", ";
			outString += "TransactionId: " + billPrintableData.getTransactionNo()+ ", ";
			outString += "ValOriginalAmount: " + billPrintableData.getValOriginalAmount()+ ", ";
			outString += "ValAmount: " + billPrintableData.getValTotal()+ ", ";
			outString += "ValComission: " + billPrintableData.getValCommission()+ ", ";
			outString += "ValInterest: " + billPrintableData.getValInterest()+ ", ";
			
			writeLine(outString);
		} catch (IOException e) {
			throw new EPrepaidPrinterException(e.getMessage(), e);			
		}
		
	}

	@Override
	protected char vatLetter(IFPVatRate vatRate) throws EFiscalPrinterException {
		return 0;
	}

	@Override
	protected String convertPl(String text) {
		return null;
	}

	@Override
	public boolean isPackageFractionalQuantityAllowed() {
		return true;
	}

	@Override
	public boolean isCashCalculated() {
		return false;
	}

	@Override
	public boolean isVatInvoiceSupported() {
		return false;
	}

	@Override
	public IFPTransactionId vatInvoiceBegin(IFPOperator operator,
			String ecrNumber, String guid, IShopInfo shopInfo,
			String customerName, String customerSurname,
			IDateTime recPayDueDate, String customerNIP,
			String customerStreetAddress1, String customerStreetAddress2,
			String customerStreet, String customerBuildingNo,
			String customerApartmentNo) throws EFiscalPrinterException {
		
		try {
			writeLine("[VAT INVOICE BEGIN]");
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);			
		}
		
		// Stores a new token exactly as beginFiscalReceipt does, so item, storno and cancel calls
		// accept it while the invoice is open. vatInvoicePrintItem and vatInvoiceEnd neither check
		// nor clear it.
		currentTransId = new IFPTransactionId() {
		};
		return currentTransId;
		
	}

	@Override
	public void vatInvoiceEnd(IFPTransactionId transactionId,
			INumber dynamicTip, IFPDiscount invoiceDiscount,
			IFPPayment[] payments, IFPTransactionExtInfo[] transactionInfo)
			throws EFiscalPrinterException {

		try {
			// Writes a marker only. The payments, discount and info are not formatted as in
			// endFiscalReceipt, and currentTransId remains set afterwards.
			writeLine("[VAT INVOICE END]");
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);			
		}
		
	}

	@Override
	public void vatInvoicePrintItem(IFPTransactionId transactionId,
			String productName, String itemUnitName, IFPVatRate vatRate,
			INumber quantity, INumber price, IFPDiscount itemDiscount,
			String[] discDescription, String GTU) throws EFiscalPrinterException {

		try {
			writeLine("[VAT INVOICE PRINT ITEM]");
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);			
		}
		
	}

	@Override
	public void printPreliminaryBill(IFPPreliminaryBill bill) throws EFiscalPrinterException {
		try {
			// Writes a fixed marker only, whatever the bill holds.
			writeLine("[PRELIMINARY BILL]");
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);			
		}
	}
	
	@Override
	public void printCoupon(ICouponsPmtCoupon coupon, String footer)
			throws ECouponsException {

		try {
			// coupon and both of its validity dates must be non-null. The dates use dd.MM.yyyy,
			// and the labels around them come from the localized messages.
			writeLine("[PRINT COUPON] -> " + coupon.getBarcode()
					+ " amount: " + coupon.getAmount() +
					Messages.getInstance().getString("TSpoofTestFiscalPrinter._data_od_") + coupon.getValidFrom().toStringFormatted("dd.MM.yyyy") +
					Messages.getInstance().getString("TSpoofTestFiscalPrinter._data_do_") + coupon.getValidTo().toStringFormatted("dd.MM.yyyy"));
		} catch (IOException e) {
			throw new ECouponsException(e.getMessage(), e, false);
		}

	}

	@Override
	public boolean isSpoofFiscalPrinter() {
		// Answers true, marking this object as the spoof implementation.
		return true;
	}

	@Override
	public void displayMessage(String message, boolean operatorOnly) throws EFiscalPrinterException {

		try {

			String outString = "";
			outString += "[DISPLAY MESSAGE] ";
			// The flag is written as the text true or false, and the message is printed as given,
			// with null shown as text.
			outString += "Operator only: " + (operatorOnly ? "true" : "false"); 
			outString += ", Message: " + message;
			writeLine(outString);

		} catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(),
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,
							0, ""));
		}
		
	}
	
}
