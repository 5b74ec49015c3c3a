/*
 * Checked exception for a bad date, time or interval; the second constructor also keeps the
 * underlying cause.
 */
package pl.com.galnolix.utilities.datetime;

/**
 * Wyjątek nieprawidłowej daty, czasu lub przedziału czasu.
 */
public class EInvalidDateTimeException extends Exception {

	private static final long serialVersionUID = 1L;

	public EInvalidDateTimeException(String aMessage) {
		super(aMessage);
	}

	public EInvalidDateTimeException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
