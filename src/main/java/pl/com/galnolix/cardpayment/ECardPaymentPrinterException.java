/*
 * Checked exception declared by each method of ICardPaymentPrinter itself; the constructors hand
 * the message, and a cause when one is given, to Exception.
 */
package pl.com.galnolix.cardpayment;

public class ECardPaymentPrinterException extends Exception {
	private static final long serialVersionUID = 1L;

	public ECardPaymentPrinterException(String standardMessage, String answerMessage) {
		super(standardMessage);
	}

	public ECardPaymentPrinterException(String message) {
		super(message);
	}

	public ECardPaymentPrinterException(String message, String answerMessage, Throwable cause) {
		super(message, cause);
	}

	public ECardPaymentPrinterException(String message, Throwable cause) {
		super(message, cause);
	}
}
