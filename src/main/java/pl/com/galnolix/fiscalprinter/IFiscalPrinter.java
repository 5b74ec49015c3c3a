/*
 * Contract of a fiscal printer driver. It inherits the printing contracts for card payments,
 * prepaid, VAT invoices, item info, coupon payments, kitchen documents, transport orders, order
 * numbers and confirmations, and adds receipts, cash movements, reports, status and display.
 * beginFiscalReceipt returns an IFPTransactionId that printRecItem, stornoRecItem,
 * printAddItemDiscount and endFiscalReceipt take back. Input comes through the nested read-only
 * interfaces, with money as INumber and times as IDateTime, and device operations declare
 * EFiscalPrinterException.
 */
package pl.com.galnolix.fiscalprinter;

import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.coupons.ICouponsPmtPrinter;
import pl.com.galnolix.coupons.pcl.confirmation.IConfirmationPrinter;
import pl.com.galnolix.kitchenserverdisplay.IKitchenDocPrinter;
import pl.com.galnolix.kitchenserverdisplay.IOrderNumberPrinter;
import pl.com.galnolix.kitchenserverdisplay.ITransportOrderPrinter;
import pl.com.galnolix.prepaid.IPrepaidPrinter;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Interfejs standardowych operacji drukarki fiskalnej.
 */
public interface IFiscalPrinter extends ICardPaymentPrinter, IPrepaidPrinter, IVatInvoicePrinter, IItemInfoPrinter, ICouponsPmtPrinter, IKitchenDocPrinter, ITransportOrderPrinter, IOrderNumberPrinter, IConfirmationPrinter {

	/**
	 * Request flags for getPrinterStatus: each is a distinct power of two, so they combine with
	 * bitwise OR, e.g. STATUS_RQ_CASH | STATUS_RQ_TOTALIZERS = 0x2 | 0x4 = 0x6. A new flag must
	 * take an unused bit, the next being 0x40.
	 */
	public static final int STATUS_RQ_RECEIPT_NUMBER = 0x1;
	public static final int STATUS_RQ_CASH = 0x2;
	public static final int STATUS_RQ_TOTALIZERS = 0x4;
	public static final int STATUS_RQ_SERVICEINFO = 0x8;
	public static final int STATUS_RQ_TOTALIZERS_FV = 0x10;
	public static final int STATUS_RQ_DAILY_NUMBER = 0x20;

	/**
	 * Has no members, so a caller can only hold the handle from beginFiscalReceipt and pass it
	 * back to the per-receipt calls.
	 */
	public interface IFPTransactionId {

	}

	public enum ECashierNameFormat {
		cnIdentifier, // kod,nazwisko imiê
		cnFullName, // nazwisko imiê
		cnDbId,
		cnDbExternalId
	}

	/**
	 * Cashier identity used by log-on, log-off, cash in/out and beginFiscalReceipt; it gives two
	 * database ids, a name, and separate family and first names.
	 */
	public interface IFPOperator {
		public String getDbLocalId();

		public String getDbExternalId();

		public String getName();

		public String getFamilyName();

		public String getFirstName();
	}

	public enum FPDiscountType {
		NONE,
		RATE,
		VALUE
	}

	/**
	 * Discount attached to an item, a package or the receipt total; getType picks NONE, RATE or
	 * VALUE for the INumber from getValue.
	 */
	public interface IFPDiscount {
		public String getName();

		public INumber getValue();

		public FPDiscountType getType();
	}

	/**
	 * VAT rate keyed by a single char letter, with its INumber value and a tax-free flag;
	 * totalizers, VAT records and item lines refer to it.
	 */
	public interface IFPVatRate {

		public char getLetter();

		public INumber getValue();

		public boolean isTaxFree();
	}

	public enum FPWorkMode {
		TRAINING,
		FISCAL
	}

	/**
	 * Per VAT rate gross and VAT totals; arrays of these come from IFPStatus and go into
	 * printDailyReport.
	 */
	public interface IFPTotalizer {

		public IFPVatRate getVatRate();

		public INumber getTotalBrutto();

		public INumber getTotalVat();
	}

	/**
	 * Result of getPrinterStatus. Most getters have a boolean is... counterpart of the same name,
	 * e.g. getCash and isCash, getTotalizersFV and isTotalizersFV.
	 */
	public interface IFPStatus {
		public String getDeviceType();

		public String getFirmwareVersion();

		public INumber getCash();

		public int getInvoiceCount();

		public int getPrintsCount();

		public int getRAMClearCount();

		public int getReceiptCount();

		public int getReportCount();

		public IFPTotalizer[] getTotalizers();

		public IFPTotalizer[] getTotalizersFV();

		public String getUniqueNumber();

		public FPWorkMode getWorkMode();

		public boolean isCash();

		public boolean isInvoiceCount();

		public boolean isPrintstCount();

		public boolean isRAMClearCount();

		public boolean isReceiptCount();

		public boolean isReportCount();

		public boolean isTotalizers();

		public boolean isTotalizersFV();

		public boolean isUniqueNumber();

		public boolean isVersionInfo();

		public boolean isWorkMode();
	}

	/**
	 * Amount in one currency with its code, rate and the same value in the default currency;
	 * arrays of these go to one overload each of cashIn and cashOut.
	 */
	public interface IFPCurrencyPayment {

		public String getName();

		public String getNameAbbrev();

		public String getCode();

		public INumber getRate();

		public INumber getValue();

		public INumber getValueInDefaultCurrency();

		public boolean isDefault();
	}

	/**
	 * Detail entry for card and coupon payments, returned in arrays by
	 * IFPPayment.getCardDescription and getCouponDescription.
	 */
	public interface IFPExtPaymentDescription {

		public String getDescription();

		public String getName();

		public INumber getValue();

		public INumber getValueInCurrency();

	}

	/**
	 * Payment breakdown: each payment form has an amount and an amount in currency, plus ByCashier
	 * variants, change, total, currency code and rate. Arrays of these go to endFiscalReceipt and
	 * come from IFPCustomShiftReportDef.getPaymentInfo.
	 */
	public interface IFPPayment {

		public INumber getCash();

		public INumber getCashInCurrency();

		public INumber getCredit();

		public INumber getCreditInCurrency();

		public String getCreditCardCode();

		public INumber getCheck();

		public INumber getCheckInCurrency();

		public INumber getCard();

		public INumber getCardInCurrency();

		public String getCardCode();

		public IFPExtPaymentDescription[] getCardDescription();

		public INumber getCoupon();

		public INumber getCouponInCurrency();

		public IFPExtPaymentDescription[] getCouponDescription();

		public INumber getMoneyTransfer();

		public INumber getMoneyTransferInCurrency();

		public INumber getResidual();

		public INumber getResidualInCurrency();

		public INumber getCashByCashierInCurrency();

		public INumber getCreditByCashierInCurrency();

		public INumber getCheckByCashierInCurrency();

		public INumber getCardByCashierInCurrency();

		public INumber getCouponByCashierInCurrency();

		public INumber getMoneyTransferByCashierInCurrency();

		public INumber getResidualByCashierInCurrency();

		public INumber getChange();

		public INumber getChangeInCurrency();

		public INumber getTotal();

		public INumber getTotalInCurrency();

		public String getCurrencyCode();

		public INumber getCurrencyRate();

		public boolean isDefaultCurrency();

		public String getCheckNumber();
	}

	/**
	 * Report variant chosen for both printPeriodicReportByNumbers and printPeriodicReport.
	 */
	public enum FPPeriodicReportType {
		FULL,
		SUMMARY,
		MONTHLY_FULL,
		MONTHLY_SUMMARY
	}

	/**
	 * Shift data read by printCashStatusReport and printCustomReport; counts are int and amounts
	 * INumber.
	 */
	public interface IFPCustomShiftReportDef {

		public String getECRNumber();

		public IFPOperator getOperator();

		public IDateTime getShiftBeginTime();

		public IDateTime getShiftEndTime();

		public int getTotalReceiptCount();

		public boolean isPaymentFormByCashier();

		public IFPPayment[] getPaymentInfo();

		public IFPCashInOutByExtType[] getCashInByExtType();

		public IFPCashInOutByExtType[] getCashOutByExtType();

		public INumber getTotalCashSale();

		public INumber getTotalCashIn();

		public INumber getTotalCashInForBill();

		public INumber getTotalCash();

		public int getTotalBillCount();

		public INumber getTotalBill();

		public INumber getTotalChange();

		public INumber getTotalCashOut();

		public INumber getTotalCashOutConnectedWithReturns();

		public INumber getTotalSale();

		public int getTotalStornoCount();

		public int getTotalRefundToReceiptCount();

		public INumber getTotalReceiptItemsCount();

		public INumber getTotalDiscount();

		public INumber getTotalValueDiscount();

		public INumber getTotalPercentDiscount();

		/**
		 * A boxed Integer, unlike the other counts, so it can be null; unboxing it without a check
		 * can throw NullPointerException.
		 */
		public Integer getReceiptWithDiscountCount();

		public INumber getTotalInvoiceVatCash();

		public INumber getTotalInvoiceVatPaymentCard();

		public INumber getTotalInvoiceVatMoneyTransfer();

		public INumber getTotalInvoiceVat();

		public int getTotalCanceledReceiptCount();

		public int getTotalInvoiceVATCount();

		public int getTotalInvoiceToReceiptCount();

		public INumber getTotalInvoiceToReceipt();

		public INumber getTotalDeposit();

		public int getTotalPrepaidCount();

		public INumber getTotalPrepaid();

		public INumber getTotalIncome();

		public INumber getTotalDepositReturned();

		public INumber getTotalOutcome();
	}

	/**
	 * Cash movements grouped by an int external type, with count and value;
	 * IFPCashierShiftReportDef reuses this type.
	 */
	public interface IFPCashInOutByExtType {

		public int getExtType();

		public int getCount();

		public INumber getValue();

	}

	public void setFiscalPrinterErrorMessageListener(IFiscalPrinterErrorMessageListener aMessageListener);

	public boolean isInTransaction() throws EFiscalPrinterException;

	public FPRecItemRoundupMethod getRecItemRoundupMethod();

	public boolean isDiscountLinesCountLimited();

	public boolean checkRecItem(String aDescription, IFPVatRate aVatRate) throws EFiscalPrinterException;

	public boolean isSpoofFiscalPrinter();

	public void initialize() throws EFiscalPrinterException;

	public void closeConnection();

	public void operatorLogOn(IFPOperator aCashierOperator, String aPassword) throws EFiscalPrinterException;

	public void operatorLogOff(IFPOperator aCashierOperator, String aPassword) throws EFiscalPrinterException;

	public void paperFeed(int aLinesCount) throws EFiscalPrinterException;

	public void printSubTotal() throws EFiscalPrinterException;

	/**
	 * The same type rate, price, quantity and discount inputs return in stornoRecItem, which drops
	 * the barcode-free extras, descriptions, unit and deposit flag.
	 */
	public void printRecItem(IFPTransactionId aTransactionId, String aDescription, String aBarcode, IFPVatRate aVatRate, INumber aPrice, INumber aQuantity, IFPDiscount aDiscount, String[] aExtDescriptions, String aMeasureUnit,
			boolean aIsDeposit) throws EFiscalPrinterException;

	public void printRecPackage(IFPTransactionId aDocumentId, String aDescription, INumber aPrice, INumber aQuantity, IFPDiscount aDiscount) throws EFiscalPrinterException;

	public void stornoRecItem(IFPTransactionId aTransactionId, String aDescription, String aBarcode, IFPVatRate aVatRate, INumber aPrice, INumber aQuantity, IFPDiscount aDiscount) throws EFiscalPrinterException;

	public void stornoRecPackage(IFPTransactionId aDocumentId, String aDescription, INumber aPrice, INumber aQuantity) throws EFiscalPrinterException;

	public void printTotalCash() throws EFiscalPrinterException;

	public void endFiscalReceipt(IFPTransactionId aTransactionId, INumber aAmountPaid, IFPDiscount aTotalDiscount, IFPPayment[] aAmountPaymentsInfo, IFPTransactionExtInfo[] aTransactionExtInfo) throws EFiscalPrinterException;

	/**
	 * Two overloads: this one takes per-currency amounts as an IFPCurrencyPayment array, the next
	 * a single INumber amount; cashOut follows the same pattern.
	 */
	public void cashIn(IFPOperator aOperator, String aDescription, String aCashPointName, String aAmountText, IFPCurrencyPayment[] aCurrencyPayments) throws EFiscalPrinterException;

	public void cashIn(IFPOperator aOperator, String aDescription, INumber aAmount, String aCashPointName, String aAmountText) throws EFiscalPrinterException;

	public void cashOut(IFPOperator aCashierOperator, String aAmountText, String aCurrencyText, String aLocationDescription, IFPCurrencyPayment[] aCurrencyPayments) throws EFiscalPrinterException;

	public void cashOut(IFPOperator aCashierOperator, String aAmountText, INumber aAmount, String aCurrencyText, String aLocationDescription) throws EFiscalPrinterException;

	/**
	 * Labels and text come as CSV strings; aAirlineInfo adds flight legs, and the returned id must
	 * be kept for the item and closing calls.
	 */
	public IFPTransactionId beginFiscalReceipt(IFPOperator aCasher, String aCSVReceiptLabels, String aCSVReceiptText, boolean aIsGratis, IFPAirlineTicketInfo aAirlineInfo, String aAdditionalInfo) throws EFiscalPrinterException;

	public void cancelReceipt() throws EFiscalPrinterException;

	/**
	 * Each IFPItemDiscount carries its own VAT rate, so one call can spread a discount over
	 * several rates.
	 */
	public void printAddItemDiscount(IFPTransactionId aTransactionId, IFPItemDiscount[] aDiscounts, boolean aIsDepositItem, boolean aIsPayment) throws EFiscalPrinterException;

	public void printCashierReport(IFPCashierShiftReportDef aReportDef) throws EFiscalPrinterException;

	public void printCashStatusReport(IFPCustomShiftReportDef aReportDef) throws EFiscalPrinterException;

	public void printDailyReport(IFPTotalizer[] aTotalizers) throws EFiscalPrinterException;

	public void printCustomReport(IFPCustomShiftReportDef aReportDef) throws EFiscalPrinterException;

	public IDateTime getDeviceDateTime() throws EFiscalPrinterException;

	public void printPeriodicReportByNumbers(int aFromNumber, int aToNumber, FPPeriodicReportType aReportType) throws EFiscalPrinterException;

	public void printPeriodicReport(IDateTime aFromDate, IDateTime aToDate, FPPeriodicReportType aReportType) throws EFiscalPrinterException;

	public void printPreliminaryBill(IFPPreliminaryBill aPreliminaryBill) throws EFiscalPrinterException;

	public void openDrawer();

	/**
	 * Pass an OR of STATUS_RQ_ flags, e.g. STATUS_RQ_RECEIPT_NUMBER | STATUS_RQ_DAILY_NUMBER =
	 * 0x21.
	 */
	public IFPStatus getPrinterStatus(int STATUS_RQ_XXX) throws EFiscalPrinterException;

	/**
	 * These capability queries declare no exception, unlike the device operations.
	 */
	public boolean isAdditionalDiscountAllowed();

	public boolean isDepositAsOnlyItemAllowed();

	public boolean isDepositInFirstLineAllowed();

	public boolean isDepositReturnedInFirstLineAllowed();

	public boolean isPackageFractionalQuantityAllowed();

	public boolean isZeroTotalizersAllowed();

	public void displayMessage(String aMessage, boolean aKeepInDisplay) throws EFiscalPrinterException;

	public int getMaxLinesCount();

	public boolean isCashCalculated();

	public void sendVatRates(IFPVatRate[] aVatRates) throws EFiscalPrinterException;

	public enum FPRecItemRoundupMethod {
		DISCOUNT_IN_VALUE_1,
		DISCOUNT_IN_VALUE_2,
		DISCOUNT_IN_PRICE
	}

	/**
	 * Discount line for printAddItemDiscount; unlike IFPDiscount it has no type but carries a VAT
	 * rate and a description.
	 */
	public interface IFPItemDiscount {

		public String getName();

		public INumber getValue();

		public IFPVatRate getVatRate();

		public String getDescription();
	}

	/**
	 * Extra typed line for endFiscalReceipt: getType tells what getInfo holds, and the three
	 * boolean flags carry its formatting.
	 */
	public interface IFPTransactionExtInfo {

		public enum FPTransactionExtInfoType {
			CUSTOMER_CARD,
			LS_POINTS,
			LS_POINTS_TOTAL,
			TRANSACTION_NUMBER,
			NIP_NUMBER,
			CUSTOMER_REGON,
			CUSTOMER_PESEL,
			CUSTOMER_OTHERID,
			CAR_LICENSE_PLATE,
			CAR_DRIVER_NAME,
			CAR_MILEAGE,
			CUSTOMER_NAME,
			LS_POINTS_INCOME,
			LS_POINTS_OUTCOME,
			MARKETING_TEXT
		}

		public FPTransactionExtInfoType getType();

		public String getInfo();

		public boolean isInfoBold();

		public boolean isInfoCenter();

		public boolean isInfoInwers();
	}

	/**
	 * Flight data for beginFiscalReceipt: an array of legs with ticket, airport, flight and
	 * boarding pass numbers, plus overall start and destination codes.
	 */
	public interface IFPAirlineTicketInfo {

		public interface IFPAirlineTicketFlightLeg {

			public String getTicketNo();

			public String getStartingAirportCode();

			public String getDestinationAirportCode();

			public String getFlightNo();

			public String getBoardingPassNo();
		}

		public IFPAirlineTicketFlightLeg[] getFlightLegs();

		public String getStartingAirportCode();

		public String getDestinationAirportCode();

	}
}
