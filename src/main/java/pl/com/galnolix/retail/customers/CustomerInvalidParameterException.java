package pl.com.galnolix.retail.customers;

/**
 * Nieprawidłowy parametr danych klienta (np. kod karty niezgodny z formatem).
 */
public class CustomerInvalidParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public CustomerInvalidParameterException(String message) {
		super(message);
	}
}
