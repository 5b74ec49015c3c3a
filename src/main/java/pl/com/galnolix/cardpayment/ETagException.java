/*
 * Checked exception for the card payment package; its constructors pass the message and any given
 * cause to Exception.
 */
package pl.com.galnolix.cardpayment;

public class ETagException extends Exception {
	private static final long serialVersionUID = 1L;

	public ETagException(String standardMessage, String answerMessage) {
		super(standardMessage);
	}

	public ETagException(String message) {
		super(message);
	}
	
	public ETagException(String message, String answerMessage, Throwable cause) {
		super(message, cause);
	}

	public ETagException(String message, Throwable cause) {
        super(message, cause);
    }
}
