/*
 * Registry of card payment services, listed as name and description info and fetched by name.
 */
package pl.com.galnolix.cardpayment;

public interface ICardPaymentServicePool {
	void addService(ICardPaymentService aService) throws ECardPaymentException;
	ICardPaymentServiceInfo[] getRegisteredServices();
	ICardPaymentService getServiceByName(String aServiceName) throws ECardPaymentException;
	public void disposeAll();
}
