/*
 * Simulates a fiscal receipt printer by turning each printing, reporting, card, prepaid, coupon
 * and invoice call into text lines on standard output through writeLine. The receipt calls share
 * one piece of state, currentTransId. beginFiscalReceipt or vatInvoiceBegin creates a new id
 * object, printRecItem, printRecPackage and the storno methods accept only that exact object, and
 * endFiscalReceipt, cancelReceipt or vatInvoiceEnd clear it. Output failures are rethrown as the
 * exception type each interface method declares, mostly EFiscalPrinterException with
 * OPERATION_NOT_POSSIBLE. Capability queries return constants and getPrinterStatus returns a
 * status object with fixed values. vatInvoice renders a complete 38-column invoice layout line by
 * line.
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
import pl.com.galnolix.coupons.pcl.confirmation.EConfirmationException;
import pl.com.galnolix.coupons.pcl.confirmation.IConfirmationAddNewCardPrintData;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterException.FPErrorType;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.retail.vatrate.ISingleVatRateInfo;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * cfgPrintLineDiscount, cfgPrintNarzut and cfgIsVatInvoiceSignature, which vatInvoice reads, are
 * not declared here and so come from AFiscalPrinter.
 */
class TSpoofFiscalPrinter extends AFiscalPrinter implements IFiscalPrinter {

	/**
	 * Id of the receipt or invoice now open, or null when none is open. Methods compare it with !=
	 * (reference identity), so they accept only the exact object returned by the latest begin
	 * call, never an equal-looking one.
	 */
	private IFPTransactionId currentTransId = null;
	/**
	 * Raised by one on every getPrinterStatus call, whatever flags are passed, and never reset
	 * anywhere in this class.
	 */
	private int receiptCount = 0;

	/**
	 * Forwards the configuration sections, event journal and serial port to AFiscalPrinter; this
	 * class keeps no copy of them.
	 */
	TSpoofFiscalPrinter( ISIngleSectionConfigParams xConfig, ISIngleSectionConfigParams xConfigRoot,
			IEventJournal xEventLog, ISerialPort iSerialPort, boolean hardDebugMode ) {
		super(xConfig, xConfigRoot, xEventLog, iSerialPort);
	}

	/**
	 * Writes only a marker line. A write failure surfaces as EFiscalPrinterException so callers
	 * see the same error type as for other operations.
	 */
	public void openConnection() throws EFiscalPrinterException {
		try {
			writeLine("[OPEN CONNECTION]");
		}
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}
	
	/**
	 * The one output sink of the class: every method, including the full invoice layout, prints
	 * through here to System.out. Changing where lines go means changing only this method.
	 */
	private void writeLine( String xText ) throws IOException {
		System.out.println(xText);
	}

	@Override
	public void closeConnection() {
		try {
			writeLine("[CLOSE CONNECTION]");
		}
		catch (IOException e) {
			// nieistotny wyjatek
		}
	}


	/**
	 * Writes one "[RECEIPT BEGIN]" line with operator names, ECR, system and shop numbers, plus
	 * flight data when ticket info is given. It then opens a new transaction. An id from a receipt
	 * that is still open is silently replaced, so later calls with the old id fail the identity
	 * check.
	 */
	@Override
	public IFPTransactionId beginFiscalReceipt( IFPOperator xOperator, String xEcrNumber, 
			String xSystemNumber, boolean xIsInvoice, IFPAirlineTicketInfo xTicketInfo, String xShopNumber ) throws EFiscalPrinterException {
		try {
			// operator i ecr
			String linia = "";
			linia += "[RECEIPT BEGIN] ";
			linia += "Operator.FirstName: " + xOperator.getFirstName();
			linia += ", Operator.FamilyName: " + xOperator.getFamilyName();
			linia += ", Operator.Name: " + xOperator.getName();
			linia += ", EcrNumber: " + xEcrNumber;
			linia += ", SystemNumber: " + xSystemNumber;
			linia += ", ShopNumber: " + xShopNumber;
			// dane biletu
			if (xTicketInfo != null) {
				// When ticket info is non-null, only flight leg index 0 is read. An empty legs
				// array throws ArrayIndexOutOfBoundsException, which the catch clauses below do
				// not handle.
				linia += ", StartingAirportCode: " + xTicketInfo.getStartingAirportCode();
				linia += ", DestinationAirportCode: " + xTicketInfo.getDestinationAirportCode();
				linia += ", FlightNumber: " + xTicketInfo.getFlightLegs()[0].getFlightNo();
				linia += ", BoardingPassNo: " + xTicketInfo.getFlightLegs()[0].getBoardingPassNo();
				linia += ", TicketNo: " + xTicketInfo.getFlightLegs()[0].getTicketNo();
			}
			// wyslij
			writeLine(linia);
			// transakcja rozpoczeta
			currentTransId = new IFPTransactionId() {};
 		} 
		catch (UnsupportedEncodingException e) {
			// UnsupportedEncodingException is a subclass of IOException, so Java requires it to be
			// caught before the general IOException clause. Both map to the same
			// OPERATION_NOT_POSSIBLE error.
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
        // Reached only when the write succeeded. Each call creates a distinct anonymous object, so
        // an id kept from an earlier receipt never matches the one returned here.
        return currentTransId;
	}


    /**
     * Writes two lines: discount and payments, then extended info. It closes the transaction only
     * after both writes succeed. If a write throws, currentTransId stays set, isInTransaction
     * keeps returning true, and cancelReceipt is the way to clear it.
     */
    @Override
    public void endFiscalReceipt( IFPTransactionId xTransId,  INumber xTotal, IFPDiscount xDiscount, 
    			IFPPayment[] xPayments, IFPTransactionExtInfo[] xExtInfo ) throws EFiscalPrinterException {
    
        // Checked before the identity test so that "no transaction" and "wrong transaction" give
        // different messages.
        if (currentTransId == null) {
            throw new EFiscalPrinterException(
            		Messages.getInstance().getString("TSpoofFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), //$NON-NLS-1$
            		new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
        }
        // Reference comparison. For example, an id from a receipt begun earlier and then replaced
        // by a newer beginFiscalReceipt call is rejected here, even though both are the same
        // anonymous type.
        if (currentTransId != xTransId) {
        	throw new EFiscalPrinterException(
        			Messages.getInstance().getString("TSpoofFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
        }
        try {
			// rabat
			String linia = "[RECEIPT END] ";
			linia += "Discount type: ";
			// The switch has no default, so a discount type other than the three listed adds
			// nothing after the "Discount type: " label. The value is still appended.
			switch (xDiscount.getType()) {
			case NONE: linia += "none"; break;
			case RATE: linia += " rate"; break;
			case VALUE: linia += "value"; break;
			}
			// The discount value is formatted with argument 3, while every payment amount below
			// uses 2.
			linia += ", value: " + xDiscount.getValue().toStringFormattedNoTrailingZeros(3);
			// platnosci
			linia += " Payment: ";
			// All payments go into the same line one after another. An empty array leaves just "
			// Payment: " after the discount.
			for (int i=0; i < xPayments.length; i++) {
				linia += " Currency: " + xPayments[i].getCurrencyCode();
				linia += ", Total: " + xPayments[i].getTotalInCurrency().toStringFormattedNoTrailingZeros(2);
				linia += ", Change: " + xPayments[i].getChangeInCurrency().toStringFormattedNoTrailingZeros(2);
				linia += ", Cash: " + xPayments[i].getCashInCurrency().toStringFormattedNoTrailingZeros(2);
				linia += ", MoneyTransfer: " + xPayments[i].getMoneyTransferInCurrency().toStringFormattedNoTrailingZeros(2);
				linia += ", Check: " + xPayments[i].getCheckInCurrency().toStringFormattedNoTrailingZeros(2);
				// Each coupon adds "name - value, ", keeping a trailing separator. For coupons A
				// worth 10 and B worth 5 this gives "A - 10, B - 5, ". The localized label is
				// added only when at least one coupon exists.
				String coupons = "";
				for (int k=0; k < xPayments[i].getCouponDescription().length; k++) {
					coupons += xPayments[i].getCouponDescription()[k].getName();
					coupons += " - ";
					coupons += xPayments[i].getCouponDescription()[k].getValueInCurrency().toStringFormattedNoTrailingZeros(2);
					coupons += ", ";
				}
				if (coupons.length()>0) {
					linia +=  Messages.getInstance().getString("TSpoofFiscalPrinter.,_Bony_") + coupons; //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Card descriptions use the same "name - value, " pattern as coupons and are
				// likewise appended only when the array is non-empty.
				String cards = "";
				for (int k=0; k < xPayments[i].getCardDescription().length; k++) {
					cards += xPayments[i].getCardDescription()[k].getName();
					cards += " - ";
					cards += xPayments[i].getCardDescription()[k].getValueInCurrency().toStringFormattedNoTrailingZeros(2);
					cards += ", ";
				}
				if (cards.length()>0) {
					linia +=  Messages.getInstance().getString("TSpoofFiscalPrinter.,_Karty_") + cards; //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// wyslij
			writeLine(linia);
			// extended info
			linia = "[RECEIPT EXT INFO] ";
			// Extended info goes on its own "[RECEIPT EXT INFO] " line, which is written even when
			// the array is empty. Types not listed in the switch add nothing.
			for (int i=0; i < xExtInfo.length; i++) {
				switch (xExtInfo[i].getType()) {
					case CUSTOMER_CARD: linia += Messages.getInstance().getString("TSpoofFiscalPrinter._Karta_") + xExtInfo[i].getInfo(); break; //$NON-NLS-1$
					case LS_POINTS: linia += " LS Pts:" + xExtInfo[i].getInfo(); break; //$NON-NLS-1$
					case LS_POINTS_TOTAL: linia += " LS Tot Pts: " + xExtInfo[i].getInfo(); break; ////$NON-NLS-1$
					case TRANSACTION_NUMBER: linia += Messages.getInstance().getString("TSpoofFiscalPrinter._Trans_nr_") + xExtInfo[i].getInfo(); break; //$NON-NLS-1$
					case NIP_NUMBER: linia += " NIP: " + xExtInfo[i].getInfo(); break;
				}
			}
			// wyslij
			writeLine(linia);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
        // Cleared only after both lines were written successfully; an exception above skips this
        // and leaves the transaction open.
        currentTransId = null;
	}

    /**
     * Guards the call with the same null and identity checks as endFiscalReceipt, then logs one
     * item line. Quantity and price are formatted with argument 4 here, unlike the package and
     * storno methods, which use 3 and 2. xExtraLines, xPLU and xIsRounded do not appear in the
     * output.
     */
    @Override
    public void printRecItem(  IFPTransactionId xTransId, String xProductName, String xUnitName, 
            IFPVatRate xVatRate, INumber xQuantity, INumber xPrice, IFPDiscount xDiscount, 
            String[] xExtraLines,  String xPLU, boolean xIsRounded ) throws EFiscalPrinterException {
        if (currentTransId == null) {
            throw new EFiscalPrinterException(
            		Messages.getInstance().getString("TSpoofFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
        }
        if (currentTransId != xTransId) {
        	throw new EFiscalPrinterException(
        			Messages.getInstance().getString("TSpoofFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
        }
        try {
			String linia = "[RECEIPT ITEM] ";
			linia += "ProductName: " + xProductName;
			linia += ", UnitName: " + xUnitName;
			// A tax-free rate prints the fixed text "zw" instead of a number, and getValue is then
			// not called. Any other rate prints its value formatted with argument 2.
			linia += ", VatRate: " + ( xVatRate.isTaxFree() ? "zw" : xVatRate.getValue().toStringFormattedNoTrailingZeros(2) );
			linia += ", Quantity: " + xQuantity.toStringFormattedNoTrailingZeros(4);
			linia += ", Price: " + xPrice.toStringFormattedNoTrailingZeros(4);
			// rabat
			linia += ", Discount {type: ";
			// Same discount switch as in endFiscalReceipt: an unlisted type leaves the type text
			// empty, but the value and closing brace are still written.
			switch (xDiscount.getType()) {
				case NONE: linia += "none"; break;
				case RATE: linia += " rate"; break;
				case VALUE: linia += "value"; break;
			}
			linia += ", value: " + xDiscount.getValue().toStringFormattedNoTrailingZeros(3);
			linia += "}";
			// wyslij
			writeLine(linia);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

    /**
     * Same transaction guard as printRecItem. It logs the package line with quantity formatted
     * with 3, price with 2 and the discount in braces.
     */
    @Override
    public void printRecPackage(IFPTransactionId xTransId, String xProductName, INumber xQuantity, INumber xPrice, IFPDiscount xDiscount ) throws EFiscalPrinterException {
        if (currentTransId == null) {
            throw new EFiscalPrinterException(
            		Messages.getInstance().getString("TSpoofFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
        }
        if (currentTransId != xTransId) {
        	throw new EFiscalPrinterException(
        			Messages.getInstance().getString("TSpoofFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
        }
        try {
			String linia = "[RECEIPT PACKAGE] ";
			linia += "ProductName: " + xProductName;
			linia += ", Quantity: " + xQuantity.toStringFormattedNoTrailingZeros(3);
			linia += ", Price: " + xPrice.toStringFormattedNoTrailingZeros(2);
			// rabat
			linia += ", Discount {type: ";
			switch (xDiscount.getType()) {
			case NONE: linia += "none"; break;
			case RATE: linia += " rate"; break;
			case VALUE: linia += "value"; break;
			}
			linia += ", value: " + xDiscount.getValue().toStringFormattedNoTrailingZeros(3);
			linia += "}";
			// wyslij
			writeLine(linia);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

	/**
	 * Same guard and layout as printRecItem, tagged "[STORNO ITEM]". The xValue argument is
	 * printed under the "Price" label, and quantity and value use arguments 3 and 2.
	 */
	@Override
	public void stornoRecItem(	IFPTransactionId xTransId, String xProductName, 
								String xUnitName, IFPVatRate xVatRate, 
								INumber xQuantity, INumber xValue, IFPDiscount xDiscount ) throws EFiscalPrinterException {
        if (currentTransId == null) {
            throw new EFiscalPrinterException(
            		Messages.getInstance().getString("TSpoofFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
        }
        if (currentTransId != xTransId) {
        	throw new EFiscalPrinterException(
        			Messages.getInstance().getString("TSpoofFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
        }
        try {
			String linia = "[STORNO ITEM] ";
			linia += "ProductName: " + xProductName;
			linia += ", UnitName: " + xUnitName;
			linia += ", VatRate: " + ( xVatRate.isTaxFree() ? "zw" : xVatRate.getValue().toStringFormattedNoTrailingZeros(2) );
			linia += ", Quantity: " + xQuantity.toStringFormattedNoTrailingZeros(3);
			linia += ", Price: " + xValue.toStringFormattedNoTrailingZeros(2);
			// rabat
			linia += ", Discount {type: ";
			switch (xDiscount.getType()) {
			case NONE: linia += "none"; break;
			case RATE: linia += " rate"; break;
			case VALUE: linia += "value"; break;
			}
			linia += ", value: " + xDiscount.getValue().toStringFormattedNoTrailingZeros(3);
			linia += "}";
			// wyslij
			writeLine(linia);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

    /**
     * Same guard as the other receipt lines. A storno package has no discount parameter, so the
     * line ends after the price.
     */
    @Override
    public void stornoRecPackage( IFPTransactionId xTransId, String xProductName, INumber xQuantity, INumber xPrice ) throws EFiscalPrinterException {
        if (currentTransId == null) {
            throw new EFiscalPrinterException(
            		Messages.getInstance().getString("TSpoofFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
        }
        if (currentTransId != xTransId) {
        	throw new EFiscalPrinterException(
        			Messages.getInstance().getString("TSpoofFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), //$NON-NLS-1$
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
        }
        try {
			String linia = "[STORNO PACKAGE] ";
			linia += "ProductName: " + xProductName;
			linia += ", Quantity: " + xQuantity.toStringFormattedNoTrailingZeros(3);
			linia += ", Price: " + xPrice.toStringFormattedNoTrailingZeros(2);
			// wyslij
			writeLine(linia);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}
	
	/**
	 * Unlike the line methods, no transaction check is made, so the call also works when nothing
	 * is open. The id is cleared only after the marker line is written.
	 */
	@Override
	public void cancelReceipt() throws EFiscalPrinterException {
        try {
			String str = "";
			str += "[CANCEL RECEIPT]";
			writeLine(str);
			currentTransId = null;
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}
	
	/**
	 * True from a successful begin until endFiscalReceipt, cancelReceipt or vatInvoiceEnd clears
	 * the id. It also stays true after an endFiscalReceipt whose write failed.
	 */
	@Override
	public boolean isInTransaction() throws EFiscalPrinterException {
		return (currentTransId != null);
	}

	
	/**
	 * Writes only a marker; the totalizers passed in are not included in the output.
	 */
	@Override
	public void printDailyReport( IFPTotalizer[] xTotalizers ) throws EFiscalPrinterException {
        try {
			String str = "";
			str += "[PRINT DAILY REPORT]";
			writeLine(str);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

	/**
	 * Only the two dates are logged, as dd.MM.yyyy; the report type is not shown. A null date
	 * throws NullPointerException, which these catch clauses do not cover.
	 */
	@Override
	public void printPeriodicReport( IDateTime xStartDate, IDateTime xEndDate, FPPeriodicReportType xReportType ) 
			throws EFiscalPrinterException {
        try {
			String str = "";
			str += "[PRINT PERIODIC REPORT] ";
			str += "Start date: " + xStartDate.toStringFormatted("dd.MM.yyyy");
			str += ", End date: " + xEndDate.toStringFormatted("dd.MM.yyyy");
			writeLine(str);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

	/**
	 * The counter is raised before the flag test, so a status query without the receipt flag still
	 * advances it. The test requires every bit of STATUS_RQ_RECEIPT_NUMBER to be set in xFlags.
	 * For example, the third call with that flag builds TLocFPStatus(3, 0). Neither constructor
	 * stores its arguments, so both branches report the same fixed values.
	 */
	@Override
	public IFPStatus getPrinterStatus( int xFlags ) throws EFiscalPrinterException {
		receiptCount++;
		if ((xFlags & STATUS_RQ_RECEIPT_NUMBER) == STATUS_RQ_RECEIPT_NUMBER) {
			return new TLocFPStatus( receiptCount, 0 );
		}
		return new TLocFPStatus();
	}

	/**
	 * Delegates to printShiftReportDef, so the output matches printCashStatusReport exactly,
	 * including its "[CASH STATUS REPORT]" header.
	 */
	@Override
	public void printCustomReport( IFPCustomShiftReportDef xReportDef ) throws EFiscalPrinterException {
		printShiftReportDef( xReportDef );
	}

	/**
	 * Each operator field is quoted and followed by "; ". The ECR number then starts with ", ",
	 * giving a sequence such as "\"x\"; , EcrNumber: \"12\"".
	 */
	@Override
	public void operatorLogOn( IFPOperator xOperator, String xEcrNumber )
			throws EFiscalPrinterException {
		try {
			String str = "";
			str += "[OPERATOR LOGON] ";
			str += "Operator.Name: \"" + xOperator.getName() + "\"; ";
			str += "Operator.FamilyName: \"" + xOperator.getFamilyName() + "\"; ";
			str += "Operator.FirstName: \"" + xOperator.getFirstName() + "\"; ";
			str += ", EcrNumber: \"" + xEcrNumber + "\"";
			writeLine(str);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

	/**
	 * Only the operator's name is logged here, not the first and family names that operatorLogOn
	 * writes.
	 */
	@Override
	public void operatorLogOff( IFPOperator xOperator, String xEcrNumber )
			throws EFiscalPrinterException {
		try {
			String str = "";
			str += "[OPERATOR LOGOFF] ";
			str += "Operator: \"" + xOperator.getName() + "\"; ";
			str += ", EcrNumber: " + xEcrNumber;
			writeLine(str);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

	/**
	 * The value comes from TDateTimeFactory.createDateTime() rather than from any device, and it
	 * is not affected by setPrinterRTC.
	 */
	@Override
	public IDateTime getDeviceDateTime() throws EFiscalPrinterException {
		return TDateTimeFactory.createDateTime();
	}

	/**
	 * Writes only a marker line; no totals are computed.
	 */
	@Override
	public void printTotalCash() throws EFiscalPrinterException {
		try {
			String str = "";
			str += "[PRINT TOTAL CASH]";
			writeLine(str);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

	/**
	 * Always false: this printer keeps no cash totals.
	 */
	@Override
	public boolean isCashCalculated() {
		return false;
	}

	/**
	 * openDrawer declares no checked exception, so write failures are printed as stack traces and
	 * the caller never learns of them.
	 */
	@Override
	public void openDrawer() {
		try {
			String str = "";
			str += "[OPEN DRAWER]";
			writeLine(str);
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the requested count is logged; no blank lines are actually emitted.
	 */
	@Override
	public void paperFeed( int xLineCount )
			throws EFiscalPrinterException {
		try {
			String str = "";
			str += "[PAPER FEED] ";
			str += "Count: " + xLineCount;
			writeLine(str);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

	
	/**
	 * The boolean is written as the literal text "Operator only: true" or "Operator only: false"
	 * before the message.
	 */
	@Override
	public void displayMessage( String xMessage, boolean xTargetOperator ) throws EFiscalPrinterException {
		try {
			String str = "";
			str += "[DISPLAY MESSAGE] ";
			str += xTargetOperator ? "Operator only: true" : "Operator only: false";
			str += ", Message: " + xMessage;
			writeLine(str);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

	/**
	 * xInfo1 is labelled "Customer name" and xInfo2 "Comment". The value is formatted with
	 * argument 2.
	 */
	@Override
	public void cashIn( IFPOperator xOperator, String xEcrNumber, 
							INumber xValue, String xInfo1, String xInfo2 ) throws EFiscalPrinterException {
		try {
			String str = "";
			str += "[CASH IN] ";
			str += "Operator : " + xOperator.getName();
			str += ", ECR number: " + xEcrNumber;
			str += ", Value: " + xValue.toStringFormattedNoTrailingZeros(2);
			str += ", Customer name: " + xInfo1;
			str += ", Comment: " + xInfo2;
			writeLine(str);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

	/**
	 * Same layout as cashIn; only the "[CASH OUT]" tag differs.
	 */
	@Override
	public void cashOut( IFPOperator xOperator, String xEcrNumber, 
							INumber xValue, String xInfo1, String xInfo2 ) throws EFiscalPrinterException {
		try {
			String str = "";
			str += "[CASH OUT] ";
			str += "Operator : " + xOperator.getName();
			str += ", ECR number: " + xEcrNumber;
			str += ", Value: " + xValue.toStringFormattedNoTrailingZeros(2);
			str += ", Customer name: " + xInfo1;
			str += ", Comment: " + xInfo2;
			writeLine(str);
		} 
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

	/**
	 * Fixed rounding method for every item, regardless of the configuration passed to the
	 * constructor.
	 */
	@Override
	public FPRecItemRoundupMethod getRecItemRoundupMethod() {
		return FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_1;
	}

	
	/**
	 * This and the following capability flags are constants, independent of configuration, so
	 * every call returns the same answer.
	 */
	@Override
	public boolean isDiscountLinesCountLimited() {
		return true;
	}

	@Override
	public boolean isCouponPrinterAvailable() {
		return true;
	}

	@Override
	public boolean isAdditionalDiscountAllowed() {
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
	public boolean isPackageFractionalQuantityAllowed() {
		return true;
	}

	/**
	 * Writes only a marker; no subtotal is computed.
	 */
	@Override
	public void printSubTotal() throws EFiscalPrinterException {
		try {
			String str = "[PRINT SUBTOTAL]";
			writeLine(str);
		}
		catch (UnsupportedEncodingException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		} catch (IOException e) {
			throw new EFiscalPrinterException(
					e.getMessage(), 
					new TFPErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE,0,""));
		}
	}

	/**
	 * Returns false even though vatInvoice and the vatInvoiceBegin/PrintItem/End methods below
	 * still produce output.
	 */
	@Override
	public boolean isVatInvoiceSupported() {
		return false; 
	}

	/**
	 * The card slip data and the separate-slip flag are not printed, only a marker. IOException is
	 * wrapped with its cause into ECardPaymentPrinterException.
	 */
	@Override
	public void printRTAS(ICardPaymentPrinter.IEFTPrintableData xData, boolean printSlipSeparately) throws ECardPaymentPrinterException {
		try {
			String str = "[printRTAS() - Receipt Transaction Approval Signature]";
			writeLine(str);
		}
		catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the char with code 0 for any rate; no VAT letter mapping exists in this class.
	 */
	@Override
	protected char vatLetter( IFPVatRate xVatRate ) throws EFiscalPrinterException {
		return 0;
	}

	/**
	 * Intentionally empty, so the clock reported by getDeviceDateTime is unaffected.
	 */
	@Override
	protected void setPrinterRTC(GregorianCalendar RTC) throws EFiscalPrinterException {
		// NOP
	}

	/**
	 * Identity conversion: every line vatInvoice passes through here is printed exactly as built,
	 * so calls with and without convertPl give the same text.
	 */
	@Override
	protected String convertPl(String xStr) {
		return xStr;
	}

	/**
	 * Like printRTAS, writes a fixed marker and wraps IOException with its cause.
	 */
	@Override
	public void printRTAP(ICardPaymentPrinter.IEFTPrintableData xData, boolean printSlipSeparately) throws ECardPaymentPrinterException {
		try {
			String str = "[printRTAP() - Receipt Transaction Approval PIN]";
			writeLine(str);
		}
		catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Marker only, with the same error wrapping as the other card receipt methods.
	 */
	@Override
	public void printRTAN(ICardPaymentPrinter.IEFTPrintableData xData, boolean printSlipSeparately) throws ECardPaymentPrinterException {
		try {
			String str = "[printRTAN() - Receipt Transaction No Approval ]";
			writeLine(str);
		}
		catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Marker only, with the same error wrapping as the other card receipt methods.
	 */
	@Override
	public void printRTD(ICardPaymentPrinter.IEFTPrintableData xData, boolean printSlipSeparately) throws ECardPaymentPrinterException {
		try {
			String str = "[printRTD() - Receipt Transaction Decline]";
			writeLine(str);
		}
		catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Marker only, with the same error wrapping as the other card receipt methods.
	 */
	@Override
	public void printRTE(ICardPaymentPrinter.IEFTPrintableData xData, boolean printSlipSeparately) throws ECardPaymentPrinterException {
		try {
			String str = "[printRTE() - Receipt Transaction Error]";
			writeLine(str);
		}
		catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Marker only, with the same error wrapping as the other card receipt methods.
	 */
	@Override
	public void printRTC(ICardPaymentPrinter.IEFTPrintableData xData, boolean printSlipSeparately) throws ECardPaymentPrinterException {
		try {
			String str = "[printRTC() - Receipt Transaction Cacelled]";
			writeLine(str);
		}
		catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Builds one line from the prepaid fields by string concatenation, so a null object field
	 * appears as the text "null". A write failure becomes EPrepaidPrinterException with the cause
	 * attached.
	 */
	@Override
	public void printPrepaid(IPrepaidPrintableData data, boolean printLineSeparatorAfter) throws EPrepaidPrinterException {
		try {
			String str = "[PRINT PREPAID] " +
			    		 "PID: " + data.getPID()+ ", " +
			    		 "UID: " + data.getUID() + ", " +
			    		 "PosNo: " + data.getPOSNumber() + ", " +
			    		 "Cashier: " + data.getCashierName() + ", " +
			    		 "Code: " + data.getCode() + ", " +
			    		 "Instructions: " + data.getInstructions() + ", " +
			    		 "PacketNo: " + data.getPacketNo() + ", " +
			    		 "PhoneNo: " + data.getPhoneNo() + ", " +
			    		 "SerialNo: " + data.getSerialNo() + ", " +
			    		 "Value: " + data.getValue();
			writeLine(str);
		}
		catch (IOException e) {
			throw new EPrepaidPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * getHeaderType() is the only field converted with an explicit toString(), so a null header
	 * type throws NullPointerException instead of printing "null". The line ends with a trailing
	 * ", ".
	 */
	@Override
	public void printBill(IBillPrintableData data, boolean printLineSeparatorAfter) throws EPrepaidPrinterException {
		try {
			String str = "[PRINT BILL (prepaid)] " +
			    		 "HeaderType: " + data.getHeaderType().toString() + ", " +
			    		 "CashierName: " + data.getCashierName() + ", " +
			    		 "POSNumber: " + data.getPOSNumber() + ", " +
			    		 "ProductName: " + data.getProductName() + ", " +
			    		 "TransactionId: " + data.getTransactionNo() + ", " +
			    		 "ValOriginalAmount: " + data.getValOriginalAmount() + ", " +
			    		 "ValAmount: " + data.getValTotal() + ", " +
			    		 "ValComission: " + data.getValCommission() + ", " +
			    		 "ValInterest: " + data.getValInterest() + ", ";
			writeLine(str);
		}
		catch (IOException e) {
			throw new EPrepaidPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Only the success flag appears in the output. The exception-logging flag and additional
	 * message do not affect it.
	 */
	@Override
	public void freePrinter(boolean printingSuccessfull, boolean withExceptionInLog, String additionalMsg) throws ECardPaymentPrinterException {
		try {
			String str = "[freePrinter(" + printingSuccessfull + ")]";
			writeLine(str);
		}
		catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Shares printShiftReportDef with printCustomReport, so both report calls print the same
	 * block.
	 */
	@Override
	public void printCashStatusReport( IFPCustomShiftReportDef reportDef ) throws EFiscalPrinterException {
		printShiftReportDef( reportDef );
	}

	/**
	 * Prints fixed-text labels padded to one column for the counters, then localized labels from
	 * Messages for the totals, then one block per payment entry. getShiftBeginTime and
	 * getShiftEndTime must be non-null because toString is called on them. IOException is wrapped
	 * with its cause.
	 */
	private void printShiftReportDef( IFPCustomShiftReportDef reportDef ) throws EFiscalPrinterException {
		try {
			writeLine("[CASH STATUS REPORT]"); //$NON-NLS-1$
			writeLine("getECRNumber()                                     " + reportDef.getECRNumber()); //$NON-NLS-1$
			writeLine("getOperator().getName()                            " + reportDef.getOperator().getName()); //$NON-NLS-1$
			writeLine("getShiftBeginTime()                                " + reportDef.getShiftBeginTime().toString()); //$NON-NLS-1$
			writeLine("getShiftEndTime()                                  " + reportDef.getShiftEndTime().toString()); //$NON-NLS-1$
			// licznosci
			writeLine("getTotalReceiptCount()                             " + reportDef.getTotalReceiptCount()); //$NON-NLS-1$
			writeLine("getTotalCanceledReceiptCount()                     " + reportDef.getTotalCanceledReceiptCount()); //$NON-NLS-1$
			writeLine("getTotalStornoCount()                              " + reportDef.getTotalStornoCount()); //$NON-NLS-1$
			writeLine("getTotalReceiptItemsCount()                        " + reportDef.getTotalReceiptItemsCount()); //$NON-NLS-1$
			writeLine("getReceiptWithDiscountCount()                      " + reportDef.getReceiptWithDiscountCount()); //$NON-NLS-1$
			// totalizery
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalCash()_(stan_gotowki_w_kasie)_") + reportDef.getTotalCash()); //$NON-NLS-1$
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalChange()_(suma_wydanych_reszt)_") + reportDef.getTotalChange()); //$NON-NLS-1$
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalCashIn()_(wplaty)_") + reportDef.getTotalCashIn()); //$NON-NLS-1$
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalCashOut()_(wyplaty)_") + reportDef.getTotalCashOut()); //$NON-NLS-1$
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalDeposit()_(suma_kaucji_sprzedanych)_") + reportDef.getTotalDeposit()); //$NON-NLS-1$
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalDepositReturned()_(suma_kaucji_zwroconych)_") + reportDef.getTotalDepositReturned()); //$NON-NLS-1$
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalIncome()_(laczny_przychod_gotowki)_") + reportDef.getTotalIncome()); //$NON-NLS-1$
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalOutcome()_(laczny_rozchod_gotowki)_") + reportDef.getTotalOutcome()); //$NON-NLS-1$
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalCashInForBill()_(gotowka_za_rachunki)_") + reportDef.getTotalCashInForBill()); //$NON-NLS-1$
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalPrepaid()_(sprzedaz_prepaidow)_") + reportDef.getTotalPrepaid()); //$NON-NLS-1$
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalBill()_(przychod_za_rachunki)_") + reportDef.getTotalBill()); //$NON-NLS-1$
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalCashSale()_(przychod_gotowka_ze_sprzedazy)_") + reportDef.getTotalCashSale()); //$NON-NLS-1$
			writeLine(Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalSale()_(przychod_ze_sprzedazy)_") + reportDef.getTotalSale()); //$NON-NLS-1$
			writeLine(""); //$NON-NLS-1$
			// inne info
			writeLine("getPaymentInfo()[i]:"); //$NON-NLS-1$
			// The platform line separator lets each payment entry be assembled as one multi-line
			// string and written with a single writeLine call.
			String ls = System.getProperty("line.separator"); //$NON-NLS-1$
			// Entries are numbered by array index, starting with "   [0]". getPaymentInfo() is
			// called again for each field, so it should return the same array on every call.
			for (int i=0; i < reportDef.getPaymentInfo().length; i++) {
				String str = "   [" + i + "]" + ls; //$NON-NLS-1$ //$NON-NLS-2$
				str += Messages.getInstance().getString("TSpoofFiscalPrinter.getCurrencyCode()_(kod_waluty)_") + reportDef.getPaymentInfo()[i].getCurrencyCode() + ls; //$NON-NLS-1$
				str += Messages.getInstance().getString("TSpoofFiscalPrinter.getTotalInCurrency()_(stan_kasy_w_walucie)_") + reportDef.getPaymentInfo()[i].getTotalInCurrency() + ls; //$NON-NLS-1$
				str += Messages.getInstance().getString("TSpoofFiscalPrinter.getChangeInCurrency()_(wartosc_reszt_w_walucie)_") + reportDef.getPaymentInfo()[i].getChangeInCurrency() + ls; //$NON-NLS-1$
				str += Messages.getInstance().getString("TSpoofFiscalPrinter.getCashInCurrency()_(stan_gotowki_w_walucie)_") + reportDef.getPaymentInfo()[i].getCashInCurrency() + ls; //$NON-NLS-1$
				str += Messages.getInstance().getString("TSpoofFiscalPrinter.getMoneyTransferInCurrency()_(stan_przelewow_w_walucie)_") + reportDef.getPaymentInfo()[i].getMoneyTransferInCurrency() + ls; //$NON-NLS-1$
				str += Messages.getInstance().getString("TSpoofFiscalPrinter.getCardInCurrency()_(stan_kart_w_walucie)_") + reportDef.getPaymentInfo()[i].getCardInCurrency() + ls; //$NON-NLS-1$
				str += Messages.getInstance().getString("TSpoofFiscalPrinter.getCouponInCurrency()_(stan_bonow_w_walucie)_") + reportDef.getPaymentInfo()[i].getCouponInCurrency() + ls; //$NON-NLS-1$
				str += Messages.getInstance().getString("TSpoofFiscalPrinter.getCheckInCurrency()_(stan_czekow_w_walucie)_") + reportDef.getPaymentInfo()[i].getCheckInCurrency() + ls; //$NON-NLS-1$
				str += Messages.getInstance().getString("TSpoofFiscalPrinter.getCreditInCurrency()_(stan_kart_2_w_walucie)_") + reportDef.getPaymentInfo()[i].getCreditInCurrency() + ls; //$NON-NLS-1$
				writeLine(str);
			}
		} 
		catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);
		} 
	}

	/**
	 * Logs only a marker; none of the invoice header arguments are written. The new id is assigned
	 * after the write, so a failed write leaves any previous id in place. A successful call
	 * replaces an open receipt's id.
	 */
	@Override
	public IFPTransactionId vatInvoiceBegin( IFPOperator xOperator, String xEcrNumber, String xSystemNumber, 
			IShopInfo xShopInfo, String xInvoiceNumber, String xTradeReceiptNumber, IDateTime xInvoiceDateTime, 
			String xCustomerName, String xCustomerAddress, String xCustomerNIP, String xTaxPayerName, String xTaxPayerAddress, String xTaxPayerNIP ) throws EFiscalPrinterException {
		try {
			writeLine("[VAT INVOICE BEGIN]");
		}
		catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);
		}
		currentTransId = new IFPTransactionId() {};
		return currentTransId;
	}
	
	/**
	 * Unlike printRecItem, no transaction check is made. The call is logged whether or not an
	 * invoice is open and whatever id is passed.
	 */
	@Override
	public void vatInvoicePrintItem(  IFPTransactionId xTransId, String xProductName, String xUnitName, 
			IFPVatRate xVatRate, INumber xQuantity, INumber xPrice, IFPDiscount xDiscount, 
			String[] xExtraLines,  String xPLU ) throws EFiscalPrinterException {
		try {
			writeLine("[VAT INVOICE PRINT ITEM]");
		}
		catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);
		}
	}
	
	@Override
	public void vatInvoiceEnd( IFPTransactionId xTransId,  INumber xTotal, IFPDiscount xDiscount, 
			IFPPayment[] xPayments, IFPTransactionExtInfo[] xExtInfo ) throws EFiscalPrinterException {
	    // Clears the transaction before writing and without checking xTransId. The invoice
	    // therefore counts as closed even when the marker write then fails.
	    currentTransId = null;
		try {
			writeLine("[VAT INVOICE END]");
		}
		catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Intentionally empty: no setup is needed.
	 */
	@Override
	public void initialize() throws EFiscalPrinterException {
	}

	/**
	 * Always true for this class.
	 */
	@Override
	public boolean isSpoofFiscalPrinter() {
		return true;
	}

	/**
	 * Fixed limit of 100, independent of configuration.
	 */
	@Override
	public int getMaxLinesCount() {
		return 100;
	}
	
	/**
	 * Writes a header, then for each item a rule of 50 '-' characters, the name, the barcode and
	 * the description wrapped at 50 columns. An empty array prints only the header.
	 */
	@Override
	public void infoPrintItems(IShopInfo xPrinterInfo, IItemInfoPrinter.IItemPrintInfo[] xItems) throws EFiscalPrinterException {
		try {
			writeLine("[PRINT ITEM INFO]");
			for (IItemInfoPrinter.IItemPrintInfo item: xItems) {
				writeLine(TTools.strMinMax("", 50, 50, '-'));
				writeLine(item.getName());
				writeLine(item.getBarcode());
				for (String s: TTools.wrapWordsToStrings(item.getDescription(), 50)) {
					writeLine(s);
				}
			}
		}
		catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Writes a four-line block per discount, repeating the header each time, so an empty array
	 * prints nothing at all. The two boolean flags do not change the output.
	 */
	@Override
	public void printAddItemDiscount(IFPTransactionId xTransId, IFPItemDiscount[] xDiscounts, 
			boolean accumulateDiscounts, boolean printNetValue)
					throws EFiscalPrinterException {
		try {
			for (int i = 0; i<xDiscounts.length; i++){
				writeLine("[PRINT ADDITIONAL ITEM DISCOUNT]");
				writeLine(String.format("- itemName:    %s", xDiscounts[i].getName()));
				writeLine(String.format("- value:       %s", xDiscounts[i].getValue().toString()));
				writeLine(String.format("- description: %s", xDiscounts[i].getDescription()));
			}
		}
		catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);
		}
	}

	@Override
	public boolean isDepositAsOnlyItemAllowed() {
		return true;
	}

	/**
	 * Null validity dates print as empty text instead of failing. The amount is appended by plain
	 * concatenation without formatting. IOException becomes ECouponsException with the cause and a
	 * false flag.
	 */
	@Override
	public void printCoupon(ICouponsPmtCoupon xCoupon, String xInfo) throws ECouponsException {
		try {
			String validFrom = xCoupon.getValidFrom()!=null ? xCoupon.getValidFrom().toStringFormatted("dd.MM.yyyy") : "";
			String validTo   = xCoupon.getValidTo()!=null   ? xCoupon.getValidTo().toStringFormatted("dd.MM.yyyy") : "";
			writeLine("[PRINT COUPON] -> " + xCoupon.getBarcode() +
					  Messages.getInstance().getString("TSpoofFiscalPrinter._kwota_") + xCoupon.getAmount() +
					  Messages.getInstance().getString("TSpoofFiscalPrinter._data_od_") + validFrom +
					  Messages.getInstance().getString("TSpoofFiscalPrinter._data_do_") + validTo);
		}
		catch (IOException e) {
			throw new ECouponsException(e.getMessage(), e, false);
		}
	}

	/**
	 * Marker only; neither the report data nor the mode appears in the output.
	 */
	@Override
	public void printCardPaymentDailyReport(ICardPaymentPrinter.IEFTDailyReportPrintableData reportDef, ICardPaymentPrinter.REPORT_MODE reportMode) throws ECardPaymentPrinterException {
		try {
			String str = "[printCardPaymentDailyReport() - Card Payment Daily Report]";
			writeLine(str);
		}
		catch (IOException e) {
			throw new ECardPaymentPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Accepts every product code and VAT rate.
	 */
	@Override
	public boolean checkRecItem(String xProductCode, IFPVatRate xVatRate)
	throws EFiscalPrinterException {
		return true;
	}

	/**
	 * Marker only; the bill data is not printed.
	 */
	@Override
	public void printPreliminaryBill(IFPPreliminaryBill xBillData) throws EFiscalPrinterException {
		try {
			writeLine("[PRELIMINARY BILL]");
		}
		catch (IOException e) {
			throw new EFiscalPrinterException(e.getMessage(), e);
		}
	}

	/**
	 * Renders the invoice as 38-column text in this order: title, document data, copy/original
	 * mark, seller, buyer, optional tax payer, items, VAT summary, total, optional returnable
	 * packages, amount due, payment details, optional signatures. Each section is separated by a
	 * dashed line of the same width. Any IOException aborts the rest and is rethrown with a fixed
	 * message.
	 */
	@Override
	public void vatInvoice(IInvoiceData xData, IFPPayment[] xPayments, boolean xIsCopy) throws EFiscalPrinterException {
		try {
			// naglowek
			writeLine(TTools.strCenter(convertPl("FAKTURA VAT"), 38, ' '));
			// The duplicate line carries a freshly created date from TDateTimeFactory, not the
			// document date.
			if (xData.isDuplicate()) {
				writeLine(TTools.strCenter(convertPl("DUPLIKAT Z DNIA " 
						+ TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy")), 38, ' '));
			}
			writeLine("");
			writeLine(convertPl("Numer dokumentu: ") + xData.getDocumentNumber());
			// Issue and sale dates are each optional; a null date skips its line or lines
			// entirely.
			if (xData.getDocumentDate() != null) {
				writeLine(convertPl("Data wystawienia: ") + xData.getDocumentDate().toStringFormatted("dd-MM-yyyy"));
			}
			if (xData.getDocumentDateOfSale() != null) {
				writeLine(convertPl("Data dokonania dostawy"));
				writeLine(convertPl("lub wykonania us\u0142ugi: ") 
						+ xData.getDocumentDateOfSale().toStringFormatted("dd-MM-yyyy"));
			}
			writeLine(convertPl("Numer kasy: ") + xData.getPosName());
			// The system number line appears only when the value is both non-null and non-empty.
			if (xData.getBaseReceiptDocumentNumber() != null && !xData.getBaseReceiptDocumentNumber().isEmpty()) {
				writeLine(convertPl("Numer systemowy: ") + xData.getBaseReceiptDocumentNumber());
			}
			writeLine("");
			// xIsCopy alone picks the centred copy or original mark; it is independent of the
			// duplicate flag above.
			if (xIsCopy) {
				writeLine(TTools.strCenter(convertPl("KOPIA"), 38, ' '));
			}
			else {
				writeLine(TTools.strCenter(convertPl("ORYGINA\u0141"), 38, ' '));
			}
			writeLine("");
			// sprzedawca
			writeLine(convertPl("--------------------------------------"));
			writeLine(convertPl("Sprzedawca:"));
			writeLine(convertPl(xData.getShopInfo().getName()));
			writeLine(convertPl(xData.getShopInfo().getUlicaDomLokal()));
			writeLine(convertPl(xData.getShopInfo().getMiastoPoczta()));
			writeLine(convertPl("NIP: " + xData.getShopInfo().getNip()));
			writeLine(convertPl("Nr konta:" + xData.getShopInfo().getBankAccount()));
			// nabywca
			writeLine(convertPl("--------------------------------------"));
			writeLine(convertPl("Nabywca:"));
			// The buyer name is word-wrapped at 38 columns, while the address lines that follow
			// are written unwrapped and can exceed the width.
			String[] customerName = TTools.wrapWordsToStrings(xData.getCustomerInfo().getName(), 38);
			for (int i = 0; i < customerName.length; i++) {
				writeLine(convertPl(customerName[i]));
			}
			writeLine(convertPl(xData.getCustomerInfo().getStreetBuildingApartment()));
			writeLine(convertPl(xData.getCustomerInfo().getMiastoPoczta()));
			// Each optional buyer field is printed only when non-null and non-empty, so an empty
			// string is treated like a missing value.
			if (xData.getCustomerInfo().getDriveName() != null && !xData.getCustomerInfo().getDriveName().isEmpty()) {
				writeLine(convertPl("Kierowca: " + xData.getCustomerInfo().getDriveName()));
			}
			if (xData.getCustomerInfo().getRegistrationNumber() != null 
					&& !xData.getCustomerInfo().getRegistrationNumber().isEmpty()) {
				writeLine(convertPl("Numer rejestracyjny: " + xData.getCustomerInfo().getRegistrationNumber()));
			}
			if (xData.getCustomerInfo().getMeterInfo() != null && !xData.getCustomerInfo().getMeterInfo().isEmpty()) {
				writeLine(convertPl("Stan licznika: " + xData.getCustomerInfo().getMeterInfo()));
			}
			if (xData.getCustomerInfo().getCarType() != null && !xData.getCustomerInfo().getCarType().isEmpty()) {
				writeLine(convertPl("Typ samochodu: " + xData.getCustomerInfo().getCarType()));
			}
			if (xData.getCustomerInfo().getComment() != null && !xData.getCustomerInfo().getComment().isEmpty()) {
				writeLine(convertPl("Uwagi: " + xData.getCustomerInfo().getComment()));
			}
			writeLine(convertPl("NIP: " + xData.getCustomerInfo().getNip()));
			// platnik
			if (xData.getTaxPayerInfo() != null) {
				writeLine(convertPl("--------------------------------------"));
				writeLine(convertPl("P\u0142atnik:"));
				String[] taxPayerName = TTools.wrapWordsToStrings(xData.getTaxPayerInfo().getName(), 38);
				for (int i = 0; i < taxPayerName.length; i++) {
					writeLine(convertPl(taxPayerName[i]));
				}
				writeLine(convertPl(xData.getTaxPayerInfo().getStreetBuildingApartment()));
				writeLine(convertPl(xData.getTaxPayerInfo().getMiastoPoczta()));
				writeLine(convertPl("NIP: " + xData.getTaxPayerInfo().getNip()));
			}
			// pozycje
			writeLine(convertPl("--------------------------------------"));
			writeLine(convertPl("Nazwa        Ilo\u015b\u0107*Cena Jedn. Brutto  "));
			writeLine(convertPl(" Wart.Netto Stawka Podatek Wart.Brutto"));
			writeLine(convertPl("--------------------------------------"));
			// Each item produces a first row with name, quantity and price, an optional discount
			// row, and a second row with net value, rate, VAT and gross value.
			for (IInvoiceData.IInvoiceVATItem item : xData.getItems()) {
				// The discount form is used only when the item discount is non-zero and
				// cfgPrintLineDiscount is set. It shows the base gross price at width 12;
				// otherwise the else branch shows the final gross price at width 8.
				if (!item.getDiscountValue().isZero() && cfgPrintLineDiscount) {
					String str = TTools.strMinMax(item.getProductName(), 18, 18, ' ')
							+ TTools.strPadRight(item.getQuantity().toStringFormatted("0.000"), 7, ' ') + "*";
					writeLine(convertPl(str 
							+ TTools.strMinMax(item.getPriceBaseBrutto().toStringFormatted("0.00"), 12, 12, ' ')));
					// A positive discount prints as "Rabat" with its sign flipped, so 2.50 shows
					// -2.50. A negative discount prints as "Narzut" only when cfgPrintNarzut is
					// set, so -1.00 shows 1.00. Otherwise no discount row is printed.
					if (item.getDiscountValue().isPositive()) {
						writeLine(convertPl(TTools.strMinMax("Rabat:", 24, 24, ' ')
								+ TTools.strMinMax(item.getDiscountValue().negate().toStringFormatted("0.00"), 12, 12, ' ')));
					}
					else if (cfgPrintNarzut) {
						writeLine(convertPl(TTools.strMinMax("Narzut:", 24, 24, ' ')
								+ TTools.strMinMax(item.getDiscountValue().negate().toStringFormatted("0.00"), 12, 12, ' ')));
					}
				}
				else {
					// Also taken when a non-zero discount exists but cfgPrintLineDiscount is off.
					// The discount is then not shown separately and only the final gross price
					// appears.
					String str = TTools.strMinMax(item.getProductName(), 18, 18, ' ')
							+ TTools.strPadRight(item.getQuantity().toStringFormatted("0.000"), 7, ' ') + "*";
					writeLine(convertPl(str + TTools.strMinMax(item.getPriceBrutto().toStringFormatted("0.00"), 8, 8, ' ')));
				}
				// The second item row starts with two spaces, then net value at width 9, the rate
				// text padded to 3 followed by "%", VAT at 8 and gross at 15.
				String str = "  " + TTools.strMinMax(item.getAmountNetto().toStringFormatted("0.00"), 9, 9, ' ');
				str += TTools.strPadRight(item.getVatRate(), 3, ' ') + "%";
				str += TTools.strPadRight(item.getVatAmount().toStringFormatted("0.00"), 8, ' ');
				str += TTools.strPadRight(item.getAmountBrutto().toStringFormatted("0.00"), 15, ' ');
				writeLine(convertPl(str));
			}
			// podsumowanie VAT
			writeLine(convertPl("--------------------------------------"));
			writeLine(convertPl("St.VAT Wart.Netto Wart.VAT Wart.Brutto"));
			writeLine(convertPl("--------------------------------------"));
			// One summary row per VAT rate. The rate name plus "%" is forced to exactly 3
			// characters, followed by net, VAT and gross at widths 12, 11 and 12.
			for (int i = 0; i < xData.getVatInfo().length; i++) {
				ISingleVatRateInfo vatInfo = xData.getVatInfo()[i];
				String str = TTools.strMinMax(vatInfo.getVatRate().getName() + "%", 3, 3, ' ')
						+ TTools.strPadRight(vatInfo.getNetto().toStringFormatted("0.00"), 12, ' ');
				str += TTools.strPadRight(vatInfo.getVat().toStringFormatted("0.00"), 11, ' ');
				str += TTools.strPadRight(vatInfo.getBrutto().toStringFormatted("0.00"), 12, ' ');
				writeLine(convertPl(str));
			}
			// The totals row starts with three spaces in place of the 3-character rate column, so
			// its values line up under the per-rate rows.
			String str = "   " + TTools.strPadRight(xData.getVatTotalNetto().toStringFormatted("0.00"), 12, ' ');
			str += TTools.strPadRight(xData.getVatTotalVat().toStringFormatted("0.00"), 11, ' ');
			str += TTools.strPadRight(xData.getVatTotalBrutto().toStringFormatted("0.00"), 12, ' ');
			writeLine(convertPl(str));
			writeLine(convertPl("--------------------------------------"));
			String total = xData.getTotal().toStringFormatted("0.00");
			// Right-aligns the total in 38 columns: the label gets min and max width 38 minus the
			// value length. For "123.45" (6 characters) "Razem: " is padded to 32, giving a
			// 38-character line.
			writeLine(TTools.strMinMax("Razem: ", 38 - total.length(), 38 - total.length(), ' ') + total);
			// opakowania zwrotne
			if (!xData.getPackagesReturnedAmount().isZero() || !xData.getPackagesSoldAmount().isZero()) {
				writeLine("");
				writeLine(convertPl("        Opakowania zwrotne            "));
				writeLine(convertPl("--------------------------------------"));
				if (!xData.getPackagesReturnedAmount().isZero()) {
					for (IInvoiceData.IVatInvoicePackageItem item : xData.getPackagesReturned()) {
						String line = "Zwrot " + TTools.strMinMax(item.getProductName(), 12, 12, ' ');
						// For returned packages, quantity and amount are printed negated. Quantity
						// uses format "0", so it shows no decimals.
						line += TTools.strPadRight(item.getQuantity().negate().toStringFormatted("0"), 4, ' ') + "*";
						line += TTools.strMinMax(item.getPrice().toStringFormatted("0.00"), 7, 7, ' ');
						line += TTools.strPadRight(item.getAmount().negate().toStringFormatted("0.00"), 8, ' ');
						writeLine(convertPl(line));
					}
				}
				if (!xData.getPackagesSoldAmount().isZero()) {
					for (IInvoiceData.IVatInvoicePackageItem item : xData.getPackagesSold()) {
						String line = "Sprz. " + TTools.strMinMax(item.getProductName(), 12, 12, ' ');
						line += TTools.strPadRight(item.getQuantity().toStringFormatted("0"), 4, ' ') + "*";
						line += TTools.strMinMax(item.getPrice().toStringFormatted("0.00"), 7, 7, ' ');
						line += TTools.strPadRight(item.getAmount().toStringFormatted("0.00"), 8, ' ');
						writeLine(convertPl(line));
					}
				}
				// The packages total is right-aligned with the same 38-minus-length rule as the
				// invoice total.
				String totalPackages = xData.getTotalPackages().toStringFormatted("0.00");
				writeLine(convertPl(TTools.strMinMax("Razem: ", 38 - totalPackages.length(), 38 - totalPackages.length(), ' ') + totalPackages));
				writeLine(convertPl("--------------------------------------"));
			}
			// do zaplaty
			writeLine("");
			// The amount due is right-aligned, then repeated in words by
			// TNumbersFactory.numberToText and cut to at most 38 characters with strMax.
			String valueToPay = xData.getValueToPay().toStringFormatted("0.00");
			writeLine(convertPl(TTools.strMinMax("Do zap\u0142aty: ", 38 - valueToPay.length(), 38 - valueToPay.length(), ' ') + valueToPay));
			writeLine(convertPl("S\u0142ownie:"));
			writeLine(convertPl(TTools.strMax(TNumbersFactory.numberToText(xData.getValueToPay()), 38)));
			writeLine("");
			// The overall discount line appears only when non-zero. A positive value is labelled
			// "Rabat" and anything else "Narzut". The value is printed with its own sign, unlike
			// item discounts, which are negated.
			if (!xData.getTotalDiscount().isZero()) {
				String discount = xData.getTotalDiscount().toStringFormatted("0.00");
				writeLine(xData.getTotalDiscount().isPositive()
						? TTools.strMinMax("Rabat: ", 38 - discount.length(), 38 - discount.length(), ' ') + discount
						: TTools.strMinMax("Narzut: ", 38 - discount.length(), 38 - discount.length(), ' ') + discount);
			}
			// With a payment date present, getPaymentType() must be non-null because equals is
			// called on it. DAY selects one label and any other type the second label.
			if (xData.getPaymentDate() != null) {
				String paymentDate = xData.getPaymentDate().toStringFormatted("dd.MM.yyyy");
				if (xData.getPaymentType().equals(IInvoiceData.PAYMENT_DATE_TYPE.DAY)) {
					writeLine(convertPl(TTools.strMinMax("P\u0142atne w dniu: ", 38 - paymentDate.length(), 38 - paymentDate.length(), ' ') + paymentDate));
				}
				else {
					writeLine(convertPl(TTools.strMinMax("P\u0142atne w terminie: ", 38 - paymentDate.length(), 38 - paymentDate.length(), ' ') + paymentDate));
				}
			}
			String valuePaid = xData.getValuePaid().toStringFormatted("0.00");
			writeLine(convertPl(TTools.strMinMax("Zap\u0142acono: ", 38 - valuePaid.length(), 38 - valuePaid.length(), ' ') + valuePaid));
			writeLine(convertPl("Forma p\u0142atno\u015bci:"));
			// The payment method text is word-wrapped at 38 columns, one line per fragment.
			for (String s : TTools.wrapWordsToStrings(xData.getPaymentMethod(), 38)) {
				writeLine(convertPl(s));
			}
			writeLine("");
			// podpisy
			if (cfgIsVatInvoiceSignature) {
				writeLine(convertPl(TTools.strCenter(xData.getCashierName(), 38, ' ')));
				writeLine("");
				writeLine("");
				writeLine(convertPl("  ..................................  "));
				writeLine(convertPl("     imi\u0119, nazwisko, podpis osoby     "));
				writeLine(convertPl(" upowa\u017cnionej do wystaw. faktury VAT  "));
				writeLine("");
				writeLine("");
				writeLine(convertPl("  ..................................  "));
				writeLine(convertPl("     imi\u0119, nazwisko, podpis osoby     "));
				writeLine(convertPl(" upowa\u017cnionej do odbioru faktury VAT  "));
			}
		}
		catch (IOException e) {
			// Keeps the IOException as the cause but replaces its message with a fixed
			// invoice-printing error text.
			throw new EFiscalPrinterException("B\u0142\u0105d podczas wydruku faktury", e);
		}
	}

	/**
	 * Prints a fixed title, the card number and the current date-time as dd.MM.yyyy HH:mm. Header,
	 * content and footer are then each wrapped at 38 columns.
	 */
	@Override
	public void printConfirmation(IConfirmationAddNewCardPrintData xData) throws EConfirmationException {
		try {
			writeLine("");
			writeLine("POTWIERDZENIE WYDANIA KARTY");
			writeLine("NR: " + xData.getCardNumber());
			writeLine(TDateTimeFactory.createDateTime().toStringFormatted("dd.MM.yyyy HH:mm"));
			writeLine("");
			String[] header = TTools.wrapWordsToStrings(xData.getHeader(), 38);
			// The blank separator follows a section only when wrapping produced at least one line,
			// so an empty section leaves no extra gap.
			if (header.length > 0) {
				for (String s : header) {
					writeLine(s);
				}
				writeLine("");
			}
			String[] content = TTools.wrapWordsToStrings(xData.getContent(), 38);
			if (content.length > 0) {
				for (String s : content) {
					writeLine(s);
				}
				writeLine("");
			}
			String[] footer = TTools.wrapWordsToStrings(xData.getFooter(), 38);
			if (footer.length > 0) {
				for (String s : footer) {
					writeLine(s);
				}
				writeLine("");
			}
		}
		catch (IOException e) {
			// Only the message is passed on; the original IOException is not attached as a cause.
			throw new EConfirmationException(e.getMessage());
		}
	}

    /**
     * Status returned by getPrinterStatus. It carries no state: every instance reports empty
     * totalizers, zero cash, empty strings, zero counts, false availability flags and TRAINING
     * mode.
     */
    private class TLocFPStatus implements IFPStatus {
		/**
		 * The receipt and report counts passed in are not stored, so getReceiptCount still returns
		 * 0.
		 */
		public TLocFPStatus( int xReceiptCount, int xReportCount ){
		}
		public TLocFPStatus(){
		}
		/**
		 * New empty arrays and TNumbersFactory.ZERO mean callers iterating totalizers or reading
		 * cash get no data rather than null.
		 */
		public IFPTotalizer[] getTotalizers() { return new IFPTotalizer[0]; }
		public INumber getCash() { return TNumbersFactory.ZERO; }
		
		public String getUniqueNumber() { return ""; }
		public String getDeviceType() { return ""; }
		public String getFirmwareVersion() { return ""; }
		
		/**
		 * Every is* flag is false, reporting that none of the accompanying values carry real data.
		 */
		public boolean isUniqueNumber() { return false; }
		public boolean isVersionInfo() { return false; }
		public boolean isTotalizers() { return false; }
		public boolean isCash() { return false; }
		public boolean isReceiptCount() { return false; }
		public boolean isRAMClearCount() { return false; }
		public boolean isReportCount() { return false; }
		public boolean isInvoiceCount() { return false; }
		public boolean isPrintstCount() { return false; }
		
		public int getReceiptCount() { return 0; }
		public int getRAMClearCount() { return 0; }
		public int getReportCount() { return 0; }
		public int getInvoiceCount() { return 0; }
		public int getPrintsCount() { return 0; }
		@Override
		public IFPTotalizer[] getTotalizersFV() { return new IFPTotalizer[0]; }
		@Override
		public boolean isTotalizersFV() { return false; }

		@Override
		public FPWorkMode getWorkMode() { return FPWorkMode.TRAINING; }
		@Override
		public boolean isWorkMode() { return false; }
    }
		
}
