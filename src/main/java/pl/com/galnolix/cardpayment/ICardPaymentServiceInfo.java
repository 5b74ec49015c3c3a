/*
 * Name and description of a registered card payment service.
 */
package pl.com.galnolix.cardpayment;

public interface ICardPaymentServiceInfo {
	public String getName();
	public String getDescription();
}
