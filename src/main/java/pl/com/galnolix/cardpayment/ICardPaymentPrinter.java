/*
 * Contract for printing card payment receipts and daily reports. Each receipt method takes one
 * IEFTPrintableData view of a transaction plus a merchant-copy flag. The daily report takes an
 * IEFTDailyReportPrintableData summary and a REPORT_MODE. Every printer operation reports failure
 * through ECardPaymentPrinterException.
 */
package pl.com.galnolix.cardpayment;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

public interface ICardPaymentPrinter {
	/**
	 * Passed to printCardPaymentDailyReport to choose how much of the report data is printed.
	 */
	public enum REPORT_MODE {SIMPLIFIED, NORMAL, EXTENDED, UNKNOWN};
	
	/**
	 * Read-only totals for one daily report: a count and amount pair per category (sale, sale
	 * cancel, refund, refund cancel, cashback, total), plus the date, MID, TID, the transaction
	 * rows and the receipt begin and end texts.
	 */
	public interface IEFTDailyReportPrintableData {
		public int getSaleNumber();
		public INumber getSaleAmount();
		public int getSaleCancelNumber();
		public INumber getSaleCancelAmount();
		public int getRefundNumber();
		public INumber getRefundAmount();
		public int getRefundCancelNumber();
		public INumber getRefundCancelAmount();
		public int getCashBackNumber();
		public INumber getCashBackAmount();
		public int getTotalNumber();
		public INumber getTotalAmount();
		public IDateTime getDate();
		public String getMID();
		public String getTID();
		public ArrayList<TCardPaymentDailyReportData.TDailyReportTransaction> getTransactions();
		public String getReceiptBegin();
		public String getReceiptEnd();
	}
	
	/**
	 * Everything one transaction receipt can show: terminal and merchant identifiers, card data,
	 * EMV values, authorization details, POS context and DCC figures.
	 */
	public interface IEFTPrintableData {
		String getDCC_ConversionMarkUp();

		public enum AUTORIZATION_METHOD {SIGNATURE, PIN, BLIK, MOBILE, UNKNOWN};
		public String getTransactionType();
		/**
		 * Unlike the INumber amounts elsewhere, this amount is a plain int.
		 */
		public int getAmountTransaction();
		public String getAuthorizationSourceCode();
		public String getAuthorizationText();
		public String getPrimaryAccountNumber_Receipt();
		public int getSTAN();
		/**
		 * Dates here are GregorianCalendar, whereas the daily report uses IDateTime.
		 */
		public GregorianCalendar getDateExpiration();
		public String getCardName();
		public String getCardAcceptorTerminalIdentification();
		public String getCardAcceptorIdentificationCodeMID();
		public GregorianCalendar getDateTimeTransaction();
		public String getEMV_AID();
		public String getEMV_ATC();
		public String getEMV_TC();
		public String getEMV_ARQC();
		public String getEMV_AAC();
		public int getTransactionNumber();
		public String getResponseCode();
		public String getApprovalCode();
		public int getBatchNumber();
		public INumber getCashbackAmountAuthorized();
		public String getCommercialCode();
		public AUTORIZATION_METHOD getAuthorizationMethod();
		public String getCardDataInputModeIndicator();
		public String getCardHolderVerificationIndicator();
		public String getMessageReceipt();
		public String getPOSCashierName();
		public IShopInfo getPOSShopInfo();
		public int getPOSNumber();
		public int getPOSTransactionNumber();
		public INumber getDCC_ConversionRate();
		public INumber getDCC_CurrencyAmount();
		public String getDCC_CurrencyShortcut();
		public INumber getDCC_ConversionCommision();
		public String getDCC_Service();
		public String getDCC_Statement();
	}

	/**
	 * Takes flags for ejecting and cutting paper and a prompt text.
	 */
	public void freePrinter(boolean ejectPaper, boolean useCutter, String promptText) throws ECardPaymentPrinterException;
	
	/**
	 * The six receipt methods share one signature: transaction data plus isMerchantCopy, which
	 * says whether the merchant copy is printed.
	 */
	public void printRTD(IEFTPrintableData data, boolean isMerchantCopy)
			throws ECardPaymentPrinterException;
			
	public void printRTC(IEFTPrintableData data, boolean isMerchantCopy)
			throws ECardPaymentPrinterException;
			
	public void printRTE(IEFTPrintableData data, boolean isMerchantCopy)
			throws ECardPaymentPrinterException;
			
	public void printRTAS(IEFTPrintableData data, boolean isMerchantCopy)
			throws ECardPaymentPrinterException;
	
	public void printRTAP(IEFTPrintableData data, boolean isMerchantCopy)
			throws ECardPaymentPrinterException;
	
	public void printRTAN(IEFTPrintableData data, boolean isMerchantCopy)
			throws ECardPaymentPrinterException;
	
	
    /**
     * Prints the report from data at the level of detail set by mode.
     */
    public void printCardPaymentDailyReport(IEFTDailyReportPrintableData data, REPORT_MODE mode) throws ECardPaymentPrinterException;
}
