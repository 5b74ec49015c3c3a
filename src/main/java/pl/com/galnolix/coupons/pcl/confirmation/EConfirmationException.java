/*
 * Checked exception for confirmation printing failures, carrying a message and optionally a cause.
 */
package pl.com.galnolix.coupons.pcl.confirmation;

/**
 * Błąd wydruku potwierdzenia (rejestracja karty PC-Loyalty).
 */
public class EConfirmationException extends Exception {

	private static final long serialVersionUID = 1L;

	public EConfirmationException(String message) {
		super(message);
	}

	public EConfirmationException(String message, Throwable cause) {
		super(message, cause);
	}
}
