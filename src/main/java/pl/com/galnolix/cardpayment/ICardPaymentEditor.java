package pl.com.galnolix.cardpayment;

import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Holds the request and the outcome of one card operation. Getters supply amounts, direction and
 * cashier data, and setters record acceptance, declined message, account, cashback, service name
 * and session state.
 */
public interface ICardPaymentEditor {
	/**
	 * The direction tells the transaction which operation to run, including non-payment ones such
	 * as the day report and last transaction.
	 */
	public static enum CP_Direction {CPD_Sale, CPD_Refund, CPD_DayReport, CPD_LastTransaction, CPD_Reversal};
	
	public IDateTime getAppDate();
	public String getAppName();
	public String getAppVersion();
	public String getAccountNumber();
	public int getCashierNumber();
	public CP_Direction getDirection();
	public INumber getAmount();
	public INumber getAmountCashback();
	public boolean getManualSale();
	public boolean isSessionFinished();
	public String getCashierName();
	public IShopInfo getShopInfo();
	public void setServiceName(String aServiceName);
	public void setAmountCashback(INumber value);
	public int getPOSNumber();
	public int getPOSTransactionNumber();
	public void setAccountNumber(String accountNumber);
	
	/**
	 * Result of the operation: true - success.
	 * Success means: transaction executed and accepted, or transaction is declined,
	 *                or last operation is accepted, or no last operation
	 * @param value
	 */
	public void setAcceptance(boolean value);
	public boolean isAcceptance();
	
	/*
	 * Declined message is set if status of the
	 * operation is 'declined'
	 */
	public String getDeclinedMessage();
	public void setDeclinedMessage(String value);	
	/*
	 * Is a volatile name of the service.
	 */
	public String getServiceName();
	public void setSessionFinished(boolean value);
	
	/**
	 * @return sale transaction information or null if there is no sale assigned to payment
	 */
	public ISaleTransactionInfo getSaleTransactionInfo();
}
