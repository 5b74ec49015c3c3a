/*
 * Makes a non-fiscal printer usable through the fiscal printer interface. Receipts, reports,
 * operator log-ins, cash movements, item lists and transport orders are wrapped in printable data
 * objects and printed by format name on either a system document printer or a matrix text printer,
 * chosen once by the constructor used. A receipt is built over several calls: beginFiscalReceipt
 * creates the receipt object held in the receipt field, item and package calls add or cancel lines
 * on it, and endFiscalReceipt closes, prints and clears it, while cancelReceipt drops it
 * unprinted. Card slips, prepaid slips, VAT invoices and extra line discounts throw an exception,
 * many other operations do nothing, and the status reports a training-mode device with zero
 * counters.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.galnolix.appconfig.EAppConfigException;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.coupons.ECouponsException;
import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.pcl.confirmation.EConfirmationException;
import pl.com.galnolix.coupons.pcl.confirmation.IConfirmationAddNewCardPrintData;
import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormat;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrinter;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormat;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixPrinter;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterException;
import pl.com.galnolix.fiscalprinter.IFPCashierShiftReportDef;
import pl.com.galnolix.fiscalprinter.IFPPreliminaryBill;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter;
import pl.com.galnolix.fiscalprinter.IFiscalPrinterErrorMessageListener;
import pl.com.galnolix.fiscalprinter.IInvoiceData;
import pl.com.galnolix.fiscalprinter.IItemInfoPrinter;
import pl.com.galnolix.fiscalprinter.TFiscalPrinterFactory;
import pl.com.galnolix.kitchenserverdisplay.EKitchenDocException;
import pl.com.galnolix.kitchenserverdisplay.EOrderNumberException;
import pl.com.galnolix.kitchenserverdisplay.ETransportOrderException;
import pl.com.galnolix.kitchenserverdisplay.IDocDisplay;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.customers.IPropertyCustomerDef;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Niefiskalna drukarka udająca fiskalną.
 */
class TNotFiscalFiscalPrinter implements IFiscalPrinter {

	/**
	 * The open receipt, non-null only between beginFiscalReceipt and either a completed
	 * endFiscalReceipt or cancelReceipt. Only one receipt can be open; calling beginFiscalReceipt
	 * again replaces the current one without printing it.
	 */
	private TAdapterFiscalReceipt receipt = null;
	
	private final IDocumentPrinter printerSystem;
	private final IMatrixPrinter printerMatrix;
	/**
	 * Selects the branch in printDocument and openDrawer. With the system constructor it is false,
	 * printerMatrix is null and formatsMatrix is empty; with the matrix constructor the reverse
	 * holds, so the unused printer field is never dereferenced.
	 */
	private final boolean useMatrixPrinter;
	
	private final IShopInfo shopInfo;
	/**
	 * Print formats keyed by document name, such as "FiscalReceipt" or "FiscalLogInOut", as passed
	 * to printDocument.
	 */
	private final HashMap<String, IDocumentFormat> formatsSystem;
	private final HashMap<String, IMatrixFormat> formatsMatrix;
	
	/**
	 * Extra text lines handed to every new receipt. The array holds only the AddLine parameters
	 * that were read without error, in their original order, so it has between zero and three
	 * entries and an index need not match the parameter number.
	 */
	private final String[] cfgAddLines;
	private final boolean cfgPrintLineDiscount;
	private final boolean cfgPrintVatOnReceipt;

	/**
	 * Builds the instance for a system document printer. It prints through formatsSystem, and
	 * openDrawer does nothing in this mode.
	 */
	TNotFiscalFiscalPrinter(
			IDocumentPrinter printerSystem,
			HashMap<String, IDocumentFormat> formatsSystem,
			boolean vatPayer,
			ISIngleSectionConfigParams cfgParams, IShopInfo shopInfo
	) {
		this.printerSystem = printerSystem;
		this.printerMatrix = null;
		this.useMatrixPrinter = false;
		this.shopInfo = 
			shopInfo;
		this.formatsSystem = formatsSystem;
		this.formatsMatrix = new HashMap<String, IMatrixFormat>();

		// Each read has its own try block, so one failing parameter is skipped without losing the
		// others. For example, if AddLine1 and AddLine3 are readable but AddLine2 fails, the array
		// becomes {line1, line3}.
		List<String> cfg = new ArrayList<String>();
		try { cfg.add(cfgParams.readParamAsString("AddLine1")); } catch (EAppConfigException ex) {}
		try { cfg.add(cfgParams.readParamAsString("AddLine2")); } catch (EAppConfigException ex) {}
		try { cfg.add(cfgParams.readParamAsString("AddLine3")); } catch (EAppConfigException ex) {}
		this.cfgAddLines = cfg.toArray(new String[cfg.size()]);
		// Both flags default to false when not configured. They are only passed on to each receipt
		// object created in beginFiscalReceipt.
		this.cfgPrintLineDiscount =	cfgParams.readParamAsBooleanWithDefault("PrintLineDiscount", false);
		this.cfgPrintVatOnReceipt =	cfgParams.readParamAsBooleanWithDefault("VatLetterOnReceipt", false);	
	}
	
	/**
	 * Builds the instance for a matrix text printer. It prints through formatsMatrix, and
	 * openDrawer is forwarded to this printer.
	 */
	TNotFiscalFiscalPrinter(
			IMatrixPrinter printerMatrix,
			HashMap<String, IMatrixFormat> formatsMatrix,
			ISIngleSectionConfigParams cfgParams, IShopInfo shopInfo	
	) {
		this.printerSystem = null;
		this.printerMatrix = printerMatrix;
		this.useMatrixPrinter = true;
		this.shopInfo = 
			shopInfo;
		this.formatsSystem = new HashMap<String, IDocumentFormat>();
		this.formatsMatrix = formatsMatrix;

		List<String> cfg = new ArrayList<String>();
		try { cfg.add(cfgParams.readParamAsString("AddLine1")); } catch (EAppConfigException ex) {}
		try { cfg.add(cfgParams.readParamAsString("AddLine2")); } catch (EAppConfigException ex) {}
		try { cfg.add(cfgParams.readParamAsString("AddLine3")); } catch (EAppConfigException ex) {}
		this.cfgAddLines = cfg.toArray(new String[cfg.size()]);
		this.cfgPrintLineDiscount =	cfgParams.readParamAsBooleanWithDefault("PrintLineDiscount", false);
		this.cfgPrintVatOnReceipt =	cfgParams.readParamAsBooleanWithDefault("VatLetterOnReceipt", false);	
	}
	
	// ---------------- IFiscalPrinter interface ----------------------------------
	
	@Override
	public FPRecItemRoundupMethod getRecItemRoundupMethod() {
		// The rounding method is the receipt adapter's own constant, so the value callers see is
		// the one defined alongside the receipt logic.
		return TAdapterFiscalReceipt.ROUNDUP_METHOD;
	}

	@Override
	public boolean isInTransaction() throws EFiscalPrinterException {
		// Transaction state comes only from the in-memory receipt field; no device is queried.
		return receipt != null;
	}

	@Override
	public IFPStatus getPrinterStatus(int fiscalDay) throws EFiscalPrinterException {
		// A fresh status object is returned on every call, and fiscalDay is not consulted.
		return new TFPStatus();
	}

	@Override
	public IDateTime getDeviceDateTime() throws EFiscalPrinterException {
		// With no device clock to read, a date-time object from the factory is returned instead.
		return TDateTimeFactory.createDateTime();
	}

	@Override
	public void cancelReceipt() throws EFiscalPrinterException {
		// The receipt is discarded without printing anything. Calling this with no open receipt
		// simply leaves the field null.
		receipt = null;
	}

	/**
	 * Builds the error text used by unsupported operations: the given document type is inserted
	 * into a fixed message telling the user to configure the program so that this printout goes to
	 * a suitable printer rather than through the fiscal printer driver.
	 */
	private String getNoFeatureMessage(String docType) {
		return "Ta drukarka nie obsługuje wydruku " + docType + " będąc ustawiona jako drukarka fiskalna. Należy tak skonfigurować program, " +
				"aby te wydruki były realizowane przez właściwą drukarkę, a nie przez sterownik drukarki fiskalnej.";
	}
	
	@Override
	public void printRTAS(ICardPaymentPrinter.IEFTPrintableData eftData, boolean returnedDoc) throws ECardPaymentPrinterException {
		// All six card-payment slip methods throw the same exception, so callers must route these
		// printouts to another printer.
		throw new ECardPaymentPrinterException(getNoFeatureMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public void printRTAP(ICardPaymentPrinter.IEFTPrintableData eftData, boolean returnedDoc) throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(getNoFeatureMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public void printRTAN(ICardPaymentPrinter.IEFTPrintableData eftData, boolean returnedDoc) throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(getNoFeatureMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public void printRTD(ICardPaymentPrinter.IEFTPrintableData eftData, boolean returnedDoc) throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(getNoFeatureMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public void printRTE(ICardPaymentPrinter.IEFTPrintableData eftData, boolean returnedDoc) throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(getNoFeatureMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public void printRTC(ICardPaymentPrinter.IEFTPrintableData eftData, boolean returnedDoc) throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(getNoFeatureMessage("pokwitowań kart płatniczych"));
	}
	
	@Override
	public void printPrepaid(IPrepaidPrintableData prepaidData, boolean returned) throws EPrepaidPrinterException {
		// Prepaid and bill payment slips are refused with the same kind of exception.
		throw new EPrepaidPrinterException(getNoFeatureMessage("pokwitowań prepaid"));
	}

	@Override
	public void printBill(IBillPrintableData billData, boolean returned) throws EPrepaidPrinterException {
		throw new EPrepaidPrinterException(getNoFeatureMessage("pokwitowań zapłaty za rachunki przy kasie"));	
	}
	
	@Override
	public IFPTransactionId vatInvoiceBegin(
			IFPOperator operator, String invoiceNumber, String billNumber,
			IShopInfo shopInfo, String shopInfoId, String userId, IDateTime dt,
			String invoiceReference,
			String customerName, String customerStreet1, String customerStreet2, 
			String customerNIP, String closureNumber	
	) throws EFiscalPrinterException {
		// All four VAT invoice entry points throw, which matches isVatInvoiceSupported returning
		// false.
		throw new EFiscalPrinterException(getNoFeatureMessage("faktur VAT"));
	}
	
	@Override
	public void vatInvoicePrintItem(
			IFPTransactionId tid, 
			String prodCode, String prodName,
			IFPVatRate vatRate, 
			INumber quantity, INumber price, 
			IFPDiscount discount, 
			String[] cfgAddLines, String shopInfoId 
	) throws EFiscalPrinterException {
		throw new EFiscalPrinterException(getNoFeatureMessage("faktur VAT"));
	}
	
	@Override
	public void vatInvoiceEnd(
			IFPTransactionId tid, 
			INumber total, 
			IFPDiscount appliedDiscount, 
			IFPPayment[] fpPayments, 
			IFPTransactionExtInfo[] extInfo
	) throws EFiscalPrinterException {
		throw new EFiscalPrinterException(getNoFeatureMessage("faktur VAT"));
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void vatInvoice(
			IInvoiceData invoiceData,
			IFPPayment[] payments, 
			boolean isLastInvoice 
	) throws EFiscalPrinterException {
		throw new EFiscalPrinterException(getNoFeatureMessage("faktur VAT"));
	}
	
	@Override
	public IFPTransactionId beginFiscalReceipt(
			IFPOperator operator, 
			String billNumber, String comment, 
			boolean vatOnFiscalDoc, 
			IFPAirlineTicketInfo ticketInfo, String commonShopInfoId
	) throws EFiscalPrinterException {
		// The receipt captures the shop info and current configuration at creation. The returned
		// receipt is also the transaction id, but later calls ignore their tid argument and always
		// act on the held receipt.
		receipt = new TAdapterFiscalReceipt(
				shopInfo, 
				operator, 
				billNumber, comment, 
				vatOnFiscalDoc, 
				ticketInfo,
				cfgAddLines,
				cfgPrintLineDiscount,
				cfgPrintVatOnReceipt
		);
		return receipt;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void printRecItem(
			IFPTransactionId tid, 
			String commodityId, String commodityFullName, 
			IFPVatRate vatRate, 
			INumber quantity, INumber price, 
			IFPDiscount discount,
			String[] cmdLines, String commodityInfoId, boolean useAdditionalDiscount
	) throws EFiscalPrinterException {
		
		// Adding a line before beginFiscalReceipt, or after the receipt has been printed or
		// cancelled, fails here instead of raising a NullPointerException.
		if (receipt == null)
			throw new EFiscalPrinterException("Błąd dodania linii towaru. Paragon nie zainicjowany");
		
		// Only the commodity, VAT rate, quantity, price and discount are forwarded to the receipt
		// object.
		receipt.printRecItem(commodityId, commodityFullName, vatRate, quantity, price, discount);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void stornoRecItem(
			IFPTransactionId tid, 
			String commodityId, String commodityFullName, 
			IFPVatRate vatRate, 
			INumber quantity, INumber price, 
			IFPDiscount discount
	) throws EFiscalPrinterException {
		
		// Cancelling a line needs an open receipt in the same way that adding one does.
		if (receipt == null)
			throw new EFiscalPrinterException("Błąd usunięcia linii towaru. Paragon nie zainicjowany");
		
		receipt.stornoRecItem(commodityId, commodityFullName, vatRate, quantity, price, discount);
	}
	
	@Override
	public void printRecPackage(
			IFPTransactionId tid, 
			String packageName, 
			INumber price, INumber quantity,
			IFPDiscount discount
	) throws EFiscalPrinterException {

		// Package lines follow the same open-receipt rule as item lines.
		if (receipt == null)
			throw new EFiscalPrinterException("Błąd dodania linii opakowania. Paragon nie zainicjowany.");
		
		receipt.printRecPackage(packageName, price, quantity, discount);
	}

	@Override
	public void stornoRecPackage(
			IFPTransactionId tid, 
			String packageName, 
			INumber price,
			INumber quantity
	) throws EFiscalPrinterException {

		if (receipt == null)
			throw new EFiscalPrinterException("Błąd usunięcia linii opakowania. Paragon nie zainicjowany.");
		
		receipt.stornoRecPackage(packageName, price, quantity);
	}

	@Override
	public void endFiscalReceipt(
			IFPTransactionId tid, 
			INumber rated, IFPDiscount rateDiscount,
			IFPPayment[] payments, 
			IFPTransactionExtInfo[] rAdditionalHeaderAndFooter
	) throws EFiscalPrinterException {

		// A receipt cannot be finished unless beginFiscalReceipt was called first.
		if (receipt == null)
			throw new EFiscalPrinterException("Błąd wydruku zakończenia paragonu. Paragon nie zainicjowany.");
		
		// The receipt is closed with its total, discount and payments before printing, so the
		// printed document includes them.
		receipt.endFiscalReceipt(rated, rateDiscount, payments, rAdditionalHeaderAndFooter);
		
		// If printing fails, the exception is raised before the receipt is cleared. The receipt
		// stays open and isInTransaction stays true, so the caller must retry or call
		// cancelReceipt.
		try {
			printDocument(receipt, "FiscalReceipt");
		} catch (ENotFiscalPrinterException ex) {
			throw new EFiscalPrinterException("Błąd wydruku paragonu na drukarce niefiskalnej", ex);
		}
		
		// The receipt is cleared only after a successful print, which ends the transaction.
		receipt = null;
	}

	@Override
	public void printDailyReport(IFPTotalizer[] totalizers) throws EFiscalPrinterException {

		try {
			// The daily report is built from the totalizers it is given, not from this object's
			// state, and is printed with the "FiscalDailyReport" format.
			printDocument(new TAdapterFiscalDailyReport(shopInfo, totalizers), "FiscalDailyReport");
		} catch (ENotFiscalPrinterException ex) {
			throw new EFiscalPrinterException("Błąd wydruku na drukarce niefiskalnej", ex);
		}
	}
	
	
	@Override
	public void printCustomReport(IFPCustomShiftReportDef reportDef) throws EFiscalPrinterException {

		try {
			// The custom report and the cash status report share the "FiscalCustomReport" format
			// and differ only in the header type passed to the adapter.
			printDocument(
					new TAdapterFiscalCustomReport(
							shopInfo,
							reportDef, TAdapterFiscalCustomReport.EHeaderType.htCustomReport
					), 
					"FiscalCustomReport"
			);
		} catch (ENotFiscalPrinterException ex) {
			throw new EFiscalPrinterException("Błąd wydruku na drukarce niefiskalnej", ex);
		}
	}
	
	/**
	 * Cashier reports are accepted and ignored without printing.
	 */
	@Override
	public void printCashierReport(IFPCashierShiftReportDef reportDef) throws EFiscalPrinterException {
		// NOP
	}

	@Override
	public void printCashStatusReport(IFPCustomShiftReportDef reportDef) throws EFiscalPrinterException {

		try {
			// This is the same adapter and format as printCustomReport, with the cash-status
			// header type instead.
			printDocument(
					new TAdapterFiscalCustomReport(
							shopInfo,
							reportDef, TAdapterFiscalCustomReport.EHeaderType.htCashStatusReport
					), 
					"FiscalCustomReport"
			);
		} catch (ENotFiscalPrinterException ex) {
			throw new EFiscalPrinterException("Błąd wydruku na drukarce niefiskalnej", ex);
		}
	}

	
	/**
	 * Periodic reports, by date or by number range, are accepted and ignored.
	 */
	@Override
	public void printPeriodicReport(IDateTime dtFrom, IDateTime dtTo, FPPeriodicReportType reportType)
			throws EFiscalPrinterException {
		// NOP
	}

	@Override
	public void printPeriodicReportByNumbers(int numberFrom, int numberTo, FPPeriodicReportType reportType)
			throws EFiscalPrinterException {
		// NOP
	}

	@Override
	public void operatorLogOn(IFPOperator operator, String ouid) throws EFiscalPrinterException {

		try {
			// Log-on and log-off share the "FiscalLogInOut" format; the boolean flag (true here,
			// false in operatorLogOff) tells the adapter which event it is.
			printDocument(new TAdapterFiscalLogInOut(shopInfo, operator, ouid, true), "FiscalLogInOut");
		} catch (ENotFiscalPrinterException ex) {
			throw new EFiscalPrinterException("Błąd wydruku na drukarce niefiskalnej", ex);
		}
	}

	@Override
	public void operatorLogOff(IFPOperator operator, String ouid) throws EFiscalPrinterException {

		try {
			printDocument(new TAdapterFiscalLogInOut(shopInfo, operator, ouid, false), "FiscalLogInOut");
		} catch (ENotFiscalPrinterException ex) {
			throw new EFiscalPrinterException("Błąd wydruku na drukarce niefiskalnej", ex);
		}
	}

	@Override
	public void printAddItemDiscount(
			IFPTransactionId tid, 
			IFPItemDiscount[] addItemDiscount, 
			boolean rBillPayment, boolean rDiscount 
	) throws EFiscalPrinterException {
		// Extra line discounts are always refused, which matches isAdditionalDiscountAllowed
		// returning false.
		throw new EFiscalPrinterException("Ta drukarka nie obsługuje wydruku dodatkowego rabatu w liniach");		
	}

	@Override
	public void infoPrintItems(IShopInfo shopInfo, IItemInfoPrinter.IItemPrintInfo[] items) throws EFiscalPrinterException {

		try {
			// This print uses the shopInfo argument, not the shopInfo field.
			printDocument(new TAdapterFiscalItemsInfo(shopInfo, items), "FiscalItemsInfo");
		} catch (ENotFiscalPrinterException ex) {
			throw new EFiscalPrinterException("Błąd wydruku na drukarce niefiskalnej", ex);
		}
	}

	
	@Override
	public void cashIn(IFPOperator operator, String ouid, INumber amount, String title, String comment) throws EFiscalPrinterException {
		
		// A single amount is wrapped in a one-element payment array in PLN with rate ONE, then
		// passed to the multi-payment overload. For example, an amount of 100 becomes one payment
		// carrying 100 in both amount arguments and rate 1.
		cashIn(
			operator, ouid, title, comment,
			new IFPCurrencyPayment[] {
					TFiscalPrinterFactory.createFPCurrencyPayment("", "zł", "PLN", true, amount, TNumbersFactory.ONE, amount)
			}
		);
	}

	

	@Override
	public void cashOut(IFPOperator operator, String ouid, INumber amount, String title, String comment) throws EFiscalPrinterException {
	
		// Cash-out wraps its amount into a one-element payment array in the same way before
		// delegating.
		cashOut(
			operator, ouid, title, comment,
			new IFPCurrencyPayment[] {
					TFiscalPrinterFactory.createFPCurrencyPayment("", "zł", "PLN", true, amount, TNumbersFactory.ONE, amount)
			}
		);
	}

			
	@Override
	public void cashIn(
			IFPOperator operator, String ouid, String title, String comment, IFPCurrencyPayment[] payments
	) throws EFiscalPrinterException {

		try {
			// Cash-in and cash-out share the "FiscalCashInOut" format; the boolean is true for
			// cash-in and false for cash-out.
			printDocument(new TAdapterFiscalCashInOut(shopInfo, operator, ouid, title, comment, true, payments), "FiscalCashInOut");
		} catch (ENotFiscalPrinterException ex) {
			throw new EFiscalPrinterException("Błąd wydruku na drukarce niefiskalnej", ex);
		}
	}

	@Override
	public void cashOut(
			IFPOperator operator, String ouid, String title, String comment, IFPCurrencyPayment[] payments
	) throws EFiscalPrinterException {

		try {
			printDocument(new TAdapterFiscalCashInOut(shopInfo, operator, ouid, title, comment, false, payments), "FiscalCashInOut");
		} catch (ENotFiscalPrinterException ex) {
			throw new EFiscalPrinterException("Błąd wydruku na drukarce niefiskalnej", ex);
		}
	}
	
	@Override
	public void openDrawer() {
		// Only the matrix printer is asked to open the drawer; in system-printer mode the call
		// does nothing.
		if (useMatrixPrinter)
			printerMatrix.openDrawer();
	}

	@Override
	public void printSubTotal() throws EFiscalPrinterException {
		// NOP		
	}

	@Override
	public void printTotalCash() throws EFiscalPrinterException {
		// NOP
	}

	@Override
	public void sendVatRates(IFPVatRate[] rates) throws EFiscalPrinterException {
		// NOP
	}

	@Override
	public void printCoupon(ICouponsPmtCoupon coupon, String trInfo) throws ECouponsException {
		// NOP
	}

	@Override
	public void printOrderNumber(int orderNum, String shopNum, String callingNum) throws EOrderNumberException {
		// NOP
	}

	// --------- IFiscalPrinter additions ----------------------------------------
	
	@Override
	public void displayMessage(String message, boolean duringRegistration) throws EFiscalPrinterException {
		// NOP
	}
	
	@Override
	public void initialize() throws EFiscalPrinterException {
		// NOP
	}

	@Override
	public void closeConnection() {
		// NOP
	}
	
	@Override
	public void freePrinter(boolean clear, boolean cut, String prefix) throws ECardPaymentPrinterException {
		// NOP
	}
	
	@Override
	public void printCardPaymentDailyReport(ICardPaymentPrinter.IEFTDailyReportPrintableData dailyReport, ICardPaymentPrinter.REPORT_MODE smode) throws ECardPaymentPrinterException {
		// NOP
	}
	
	@Override
	public void printKitchenDoc(IDocDisplay document) throws EKitchenDocException {
		// NOP
	}
	
	@Override
	public boolean isDiscountLinesCountLimited() {
		// No limit on discount lines is reported to callers.
		return false; // brak ograniczenia
	}

	@Override
	public boolean isSpoofFiscalPrinter() {
		// This printer reports that it is not a spoof fiscal printer.
		return false;
	}
	
	@Override
	public void paperFeed(int rLineCount) throws EFiscalPrinterException {
		// NOP
	}
	
	@Override
	public void printPreliminaryBill(IFPPreliminaryBill bill) throws EFiscalPrinterException {
		// NOP
	}
	
	/**
	 * Every item is accepted without any check.
	 */
	@Override
	public boolean checkRecItem(String commodityFullName, IFPVatRate vatRate) throws EFiscalPrinterException {
		// NOP
		return true;
	}
	
	@Override
	public void printConfirmation(IConfirmationAddNewCardPrintData printableData) throws EConfirmationException {
		// NOP
	}

	@Override
	public void setFiscalPrinterErrorMessageListener(IFiscalPrinterErrorMessageListener listener) {
		// NOP
	}
	
	@Override
	public void printTransportOrder(IPropertyCustomerDef customerData, String note) throws ETransportOrderException {
		
		try {
			// The transport order is built from the shop info and customer data, and print
			// failures are rethrown as the transport-order exception type this method declares.
			printDocument(new TAdapterFiscalTransportOrder(shopInfo, customerData), "TransportOrder");
		} catch (ENotFiscalPrinterException ex) {
			throw new ETransportOrderException("Błąd wydruku na drukarce niefiskalnej", ex);
		}		
	}
	
	
	// ------------------------------------
	
	@Override
	public int getMaxLinesCount() {
		// A fixed limit of 1000 lines is reported.
		return 1000;
	}

	@Override
	public boolean isCashCalculated() {
		// These capability flags tell callers what the printer allows: no cash calculation, VAT
		// invoices, extra discounts or coupon printer, but deposits in the first line,
		// deposit-only receipts, fractional package quantities and zero totalizers are all
		// allowed.
		return false;
	}
	
	@Override
	public boolean isVatInvoiceSupported() {
		return false;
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
	public boolean isAdditionalDiscountAllowed() {
		return false;
	}

	@Override
	public boolean isPackageFractionalQuantityAllowed() {
		return true;
	}
	
	@Override
	public boolean isZeroTotalizersAllowed() {
		return true;
	}

	@Override
	public boolean isDepositAsOnlyItemAllowed() {
		return true;
	}
	
	@Override
	public boolean isCouponPrinterAvailable() {
		return false; 
	}

	// ------------------------------------	
	
	private class TFPStatus implements IFPStatus {

		@Override
		public String getDeviceType() {
			return "Not fiscal printer";
		}

		@Override
		public String getFirmwareVersion() {
			return "";
		}

		@Override
		public String getUniqueNumber() {
			return "";
		}

		@Override
		public FPWorkMode getWorkMode() {
			// The work mode is reported as training, although isWorkMode marks this value as
			// unavailable.
			return FPWorkMode.TRAINING;
		}

		@Override
		public IFPTotalizer[] getTotalizersFV() {
			return new IFPTotalizer[0];
		}

		@Override
		public IFPTotalizer[] getTotalizers() {
			return new IFPTotalizer[0];
		}

		@Override
		public int getReceiptCount() {
			return 0;
		}

		@Override
		public int getInvoiceCount() {
			return 0;
		}

		@Override
		public int getReportCount() {
			return 0;
		}

		@Override
		public int getRAMClearCount() {
			return 0;
		}

		@Override
		public int getPrintsCount() {
			return 0;
		}

		@Override
		public INumber getCash() {
			return TNumbersFactory.ZERO;
		}
		
		@Override
		public boolean isUniqueNumber() {
			return false;
		}
		
		@Override
		public boolean isWorkMode() {
			return false;
		}

		@Override
		public boolean isVersionInfo() {
			return false;
		}

		@Override
		public boolean isTotalizersFV() {
			return false;
		}

		@Override
		public boolean isTotalizers() {
			return false;
		}

		@Override
		public boolean isReceiptCount() {
			return false;
		}

		@Override
		public boolean isReportCount() {
			return false;
		}

		@Override
		public boolean isRAMClearCount() {
			return false;
		}
		
		@Override
		public boolean isPrintstCount() {
			return false;
		}

		@Override
		public boolean isInvoiceCount() {
			return false;
		}

		@Override
		public boolean isCash() {
			return false;
		}		
	}
	
	// ------------------------------------	
	
	private void printDocument(final IDocumentPrintData data, String formatName) throws ENotFiscalPrinterException {
		try {
			if (!useMatrixPrinter) {
				IDocumentFormat frm = formatsSystem.get(formatName);
				// A missing format raises an error that names the expected file: "<name>.xml" for
				// the system printer.
				if (frm == null)
					throw new ENotFiscalPrinterException("Brak formatu wydruku systemowego o nazwie: " + formatName + ".xml");
				printerSystem.printDocument(frm, data, 1, false, false);
			} else {
				IMatrixFormat frm = formatsMatrix.get(formatName);
				if (frm == null)
					throw new ENotFiscalPrinterException("Brak formatu wydruku tekstowego o nazwie: Txt" + formatName + ".xml");
				printerMatrix.printDocument(frm, data);
			}
			
		} catch (EDocumentPrintingException ex) {
			// Printing errors are rewrapped with their message kept, and each public caller then
			// wraps them again in its own interface's exception type.
			throw new ENotFiscalPrinterException(ex.getMessage(), ex);
		}
	}
}
