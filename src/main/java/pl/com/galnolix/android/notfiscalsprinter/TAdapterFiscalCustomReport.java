/*
 * Supplies a print template with the data for a shift report, either a custom report or a cash
 * status report, read from one report definition. The constructor wraps the shop name into
 * 32-character lines. It also splits the report's payments into one default-currency payment and a
 * list of other currencies. getField serves single values: shop data, cashier, shift times and
 * totals formatted to two decimals, and the default currency's amounts. getSectionRepetitionY
 * sizes the repeated sections. getFieldRepeatable reads rows from the wrapped name and the
 * other-currency array by row index. Shift length and receipts per hour are computed from the
 * shift's begin and end times in milliseconds.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPCustomShiftReportDef;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPExtPaymentDescription;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPPayment;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TAdapterFiscalCustomReport implements IDocumentPrintData {
	/**
	 * Exactly one of ds_HeaderCustomReport or ds_HeaderCashStatusReport gets a row, depending on
	 * this value.
	 */
	enum EHeaderType {
		htCustomReport,
		htCashStatusReport
	};

	private static final int PRINTER_LINE_LEN = 32;
	private final IShopInfo shopInfo;
	private final IFPCustomShiftReportDef reportDef;
	private final EHeaderType headerType;
	private final String[] stringsShopName;
	private final IFPPayment paymentDef;
	private final IFPPayment[] paymentOth;

	TAdapterFiscalCustomReport(IShopInfo shopInfo, IFPCustomShiftReportDef reportDef, EHeaderType headerType) {
		this.shopInfo	= shopInfo;
		this.reportDef	= reportDef;
		this.headerType	= headerType;
		
		// getSectionRepetitionY and getFieldRepeatable both read this one array, so row counts and
		// indexes agree.
		this.stringsShopName = TTools.wrapWordsToStrings(shopInfo.getName(), PRINTER_LINE_LEN);
		
		// Rozdzielić wpłaty w różnych walutach na domyślną i niedomyślne
		IFPPayment paymentDef = new TEmptyPaymentDef();
		List<IFPPayment> paymentOth = new ArrayList<IFPPayment>();
		// If several payments are flagged default, the last one wins. The others keep their order.
		// If none is flagged, the TEmptyPaymentDef placeholder stays, so the uf_Def fields print
		// zeros and PLN instead of failing on null.
		for(IFPPayment payment: reportDef.getPaymentInfo())
			if (payment.isDefaultCurrency())
				paymentDef = payment;
			else
				paymentOth.add(payment);
		
		this.paymentDef = paymentDef;
		// This array fixes the row count of ds_Currency. Row i of that section is element i.
		this.paymentOth = paymentOth.toArray(new IFPPayment[paymentOth.size()]);
	}
	
	@Override
	public int getSectionRepetitionX(String sectionName) {
		return 1;
	}

	@Override
	public int getSectionRepetitionY(String sectionName) {
		// The template must ask getFieldRepeatable only for rows 0 to count-1. Sections not named
		// here get one row.
		if (sectionName.equals("ds_ShopName")) {
			return this.stringsShopName.length;
		} 
		else if (sectionName.equals("ds_HeaderCustomReport")) {
			return headerType == EHeaderType.htCustomReport ? 1 : 0;
		} 
		else if (sectionName.equals("ds_HeaderCashStatusReport")) {
			return headerType == EHeaderType.htCashStatusReport ? 1 : 0;
		} 
		else if (sectionName.equals("ds_Currency")) {
			return this.paymentOth.length;
		} 
		return 1;
	}

	@Override
	public String getField(String sectionName, String fieldName) {
		if (fieldName.equals("uf_ShopAddress")) {
			return this.shopInfo.getUlicaDomLokal();
		} 
		else if (fieldName.equals("uf_ShopPostalCode")) {
			return this.shopInfo.getZIPCode();
		} 
		else if (fieldName.equals("uf_ShopCity")) {
			return this.shopInfo.getCity();
		} 
		else if (fieldName.equals("uf_ShopNip")) {
			return this.shopInfo.getNip();
		} 
		else if (fieldName.equals("uf_CashierName")) {
			// Joins the first name and family name with one space. uf_CashierId below uses the
			// operator's name field instead.
			return this.reportDef.getOperator().getFirstName() + " " + this.reportDef.getOperator().getFamilyName();
		} 
		else if (fieldName.equals("uf_CashierId")) {
			return this.reportDef.getOperator().getName();
		} 
		else if (fieldName.equals("uf_DocDateTime")) {
			// Uses the moment of the call, not a time stored in the report.
			return TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss");
		} 
		else if (fieldName.equals("uf_DocPosName")) {
			return reportDef.getECRNumber();
		} 
		else if (fieldName.equals("uf_ShiftBeginTime")) {
			return reportDef.getShiftBeginTime().toStringFormatted("yyyy-MM-dd HH:mm:ss");
		} 
		else if (fieldName.equals("uf_ShiftEndTime")) {
			return reportDef.getShiftEndTime().toStringFormatted("yyyy-MM-dd HH:mm:ss");
		} 
		else if (fieldName.equals("uf_ShiftLengthTime")) {	
			// Both computed fields use the same begin and end times, so the shift length and the
			// receipt rate describe the same interval.
			return calculateShiftLengthTime(reportDef.getShiftBeginTime(), reportDef.getShiftEndTime());
		} 
		else if (fieldName.equals("uf_ReceiptPerHour")) {
			return calculateReceiptPerHour(reportDef.getTotalReceiptCount(), reportDef.getShiftBeginTime(), reportDef.getShiftEndTime());
		} 
		else if (fieldName.equals("uf_TotalReceiptCount")) {
			return String.valueOf(reportDef.getTotalReceiptCount());
		} 
		else if (fieldName.equals("uf_TotalCanceledReceiptCount")) {
			return String.valueOf(reportDef.getTotalCanceledReceiptCount());
		} 
		else if (fieldName.equals("uf_TotalStornoCount")) {
			return String.valueOf(reportDef.getTotalStornoCount());
		} 
		else if (fieldName.equals("uf_TotalCashIn")) {
			return reportDef.getTotalCashIn().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalCashOut")) {
			return reportDef.getTotalCashOut().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalCashSale")) {
			return reportDef.getTotalCashSale().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalChange")) {
			return reportDef.getTotalChange().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalPrepaid")) {
			return reportDef.getTotalPrepaid().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalPrepaidCount")) {
			return String.valueOf(reportDef.getTotalPrepaidCount());
		} 
		else if (fieldName.equals("uf_TotalBillCount")) {
			return String.valueOf(reportDef.getTotalBillCount());
		} 
		else if (fieldName.equals("uf_TotalBill")) {
			return reportDef.getTotalBill().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalCashInForBill")) {
			return reportDef.getTotalCashInForBill().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalDeposit")) {
			return reportDef.getTotalDeposit().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalDepositReturned")) {
			return reportDef.getTotalDepositReturned().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalSale")) {
			return reportDef.getTotalSale().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalSaleWithoutReturns")) {
			// Subtracts cash paid out for returns from total sale. For example, sale 1000.00 minus
			// return payouts 150.00 prints 850.00.
			return reportDef.getTotalSale().subtract(reportDef.getTotalCashOutConnectedWithReturns()).toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalDiscount")) {
			return reportDef.getTotalDiscount().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalValueDiscount")) {
			return reportDef.getTotalValueDiscount().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_TotalPercentDiscount")) {
			return reportDef.getTotalPercentDiscount().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_DefCurrencyCode")) {
			// paymentDef is never null thanks to the constructor's placeholder, so these uf_Def
			// fields always print something.
			return paymentDef.getCurrencyCode();
		} 
		else if (fieldName.equals("uf_DefCashInCurrency")) {
			return paymentDef.getCashInCurrency().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_DefCardInCurrency")) {
			return paymentDef.getCardInCurrency().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_DefCheckInCurrency")) {
			return paymentDef.getCheckInCurrency().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_DefCouponInCurrency")) {
			return paymentDef.getCouponInCurrency().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_DefCreditInCurrency")) {
			return paymentDef.getCreditInCurrency().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_DefMoneyTransferInCurrency")) {
			return paymentDef.getMoneyTransferInCurrency().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_DefResidualInCurrency")) {
			return paymentDef.getResidualInCurrency().toStringFormatted("0.00");
		} 
		else if (fieldName.equals("uf_DefChangeInCurrency")) {
			return paymentDef.getChangeInCurrency().toStringFormatted("0.00");
		} 
		// An unknown field prints as "@name?", so a template typo shows on paper. The repeatable
		// fields use "%" instead.
		return "@" + fieldName + "?";
	}

	@Override
	public String getFieldRepeatable(String sectionName, int repetitionY, int repetitionX, String fieldName) {
		// repetitionY is not checked. An index at or beyond the section's row count throws out of
		// this method.
		if (sectionName.equals("ds_ShopName")) {
			return this.stringsShopName[repetitionY];
		}
		else if (sectionName.equals("ds_Currency")) {
			if (fieldName.equals("uf_CurrCurrencyCode")) {
				return this.paymentOth[repetitionY].getCurrencyCode();
			} 
			else if (fieldName.equals("uf_CurrCurrencyRate")) {
				// Rates print with a fixed four decimals, while amounts use two.
				return this.paymentOth[repetitionY].getCurrencyRate().toStringFormatted("0.0000");
			} 
			else if (fieldName.equals("uf_CurrCashInCurrency")) {
				return this.paymentOth[repetitionY].getCashInCurrency().toStringFormatted("0.00");
			} 
			else if (fieldName.equals("uf_CurrChangeInCurrency")) {
				return this.paymentOth[repetitionY].getChangeInCurrency().toStringFormatted("0.00");
			} 
			else if (fieldName.equals("uf_CurrTotalInCurrency")) {
				return this.paymentOth[repetitionY].getTotalInCurrency().toStringFormatted("0.00");
			} 
			return "%" + fieldName + "?";
		} 
		return "%" + fieldName + "?";
	}

	@Override
	public Object getImage(String sectionName, String objectName) {
		return null;
	}

	@Override
	public boolean isSubsectionVisible(String sectionName) {
		// Every subsection is reported visible. Hiding is done only through row counts of zero.
		return true;
	}

	/**
	 * Computes receipts per hour as receiptCount times (one hour in ms / shift length in ms), with
	 * the ratio computed by divideStd with 4 as its second argument. For example, a 2-hour shift
	 * of 7,200,000 ms gives a ratio of 0.5, and 45 receipts print as 22.50.
	 */
	private String calculateReceiptPerHour(int receiptCount, IDateTime receiptBegin, IDateTime receiptEnd) {
		long b = receiptBegin.getCalendar().getTimeInMillis();
		long _e = receiptEnd.getCalendar().getTimeInMillis() - b;
		INumber e = TNumbersFactory.createNumber(_e);
		// 3,600,000 ms is one hour, which fits in an int.
		INumber l = TNumbersFactory.createNumber(1 * 60 * 60 * 1000);
		INumber v = l.divideStd(e, 4);
		INumber vpd = TNumbersFactory.createNumber(receiptCount).multiply(v);
		return vpd.toStringFormatted("0.00");
	}
	
	/**
	 * Splits the shift length in ms into whole hours, minutes and seconds, and drops the leftover
	 * milliseconds. For example, 9,045,000 ms gives 2 h with 1,845,000 left, then 30 m with 45,000
	 * left, then 45 s, printed as "2h 30m 45s".
	 */
	private String calculateShiftLengthTime(IDateTime receiptBegin,	IDateTime receiptEnd) {
		long b = receiptBegin.getCalendar().getTimeInMillis();
		long l = receiptEnd.getCalendar().getTimeInMillis() - b;
		long _h = l / (60 * 60 * 1000);
		l -= _h * (60 * 60 * 1000);
		long _m = l / (60 * 1000);
		l -= _m * (60 * 1000);
		long _s = l / 1000;
		// Hours do not wrap at 24, so a 26-hour shift prints as "26h 00m 00s". Minutes and seconds
		// are zero-padded to two digits.
		return String.format("%dh %02dm %02ds", _h, _m, _s);
	}

	/**
	 * Placeholder default payment used when the report has no default-currency payment. Every
	 * amount is zero, the rate is one, and descriptions and codes are empty. It reports itself as
	 * default in PLN, so the default-currency fields print zeros.
	 */
	private class TEmptyPaymentDef implements IFPPayment {
		@Override
		public INumber getCurrencyRate() {
			return TNumbersFactory.ONE;
		}

		@Override
		public INumber getCash() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCashInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getMoneyTransfer() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getMoneyTransferInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCard() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCardInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public IFPExtPaymentDescription[] getCardDescription() {
			return new IFPExtPaymentDescription[0];
		}

		@Override
		public INumber getCheck() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCheckInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCredit() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCreditInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCoupon() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCouponInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public IFPExtPaymentDescription[] getCouponDescription() {
			return new IFPExtPaymentDescription[0];
		}

		@Override
		public INumber getResidual() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getResidualInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getTotal() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getTotalInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getChange() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getChangeInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCardByCashierInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getMoneyTransferByCashierInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCashByCashierInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCreditByCashierInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCouponByCashierInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getCheckByCashierInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public INumber getResidualByCashierInCurrency() {
			return TNumbersFactory.ZERO;
		}

		@Override
		public String getCardCode() {
			return "";
		}

		@Override
		public String getCheckNumber() {
			return "";
		}

		@Override
		public String getCreditCardCode() {
			return "";
		}

		@Override
		public String getCurrencyCode() {
			// Gives uf_DefCurrencyCode a code to print even when the report has no default
			// payment.
			return "PLN";
		}

		@Override
		public boolean isDefaultCurrency() {
			return true;
		}
	}
	
}
