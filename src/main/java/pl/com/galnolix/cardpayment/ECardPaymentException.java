/*
 * Checked exception for card payment failures; every constructor passes the message, and the cause
 * where one is given, to Exception.
 */
package pl.com.galnolix.cardpayment;

public class ECardPaymentException extends Exception {
	private static final long serialVersionUID = 1L;

	public ECardPaymentException(String standardMessage, String answerMessage) {
		super(standardMessage);
	}

	public ECardPaymentException(String message) {
		super(message);
	}

	public ECardPaymentException(String message, String answerMessage, Throwable cause) {
		super(message, cause);
	}

	public ECardPaymentException(String message, Throwable cause) {
		super(message, cause);
	}
}
