/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package pl.com.galnolix.retail.customers;

/**
 * Karta klienta jest nieważna.
 */
public class ECustomerCardException extends Exception {

	private static final long serialVersionUID = 1L;

	public ECustomerCardException(String message) {
		super(message);
	}
}
