/*
 * Single payment operation driven by a card payment editor.
 */
package pl.com.galnolix.cardpayment;

public interface ICardPaymentTransaction {
	public void executePayment(ICardPaymentEditor anCardPaymentEditor);
}
