/*
 * Checked exception carrying only a message; it has no constructor that keeps a cause.
 */
package pl.com.galnolix.retail.product;

/**
 * Żądanie nieprawidłowego parametru słownika produktów.
 */
public class ProductInvalidParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProductInvalidParameterException(String message) {
		super(message);
	}
}
