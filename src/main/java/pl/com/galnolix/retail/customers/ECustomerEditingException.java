package pl.com.galnolix.retail.customers;

/**
 * Błąd zatwierdzania zmian w danych klienta.
 */
public class ECustomerEditingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ECustomerEditingException(String message) {
		super(message);
	}
}
