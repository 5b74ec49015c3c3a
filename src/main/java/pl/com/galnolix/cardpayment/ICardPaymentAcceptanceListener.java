/*
 * Callback pair: acceptance with an account number, which may throw, or cancellation.
 */
package pl.com.galnolix.cardpayment;

public interface ICardPaymentAcceptanceListener {
	void onAcceptance(String accountNumber, boolean isLastTransaction) throws ECardPaymentException;
	void onCancellance();
}
