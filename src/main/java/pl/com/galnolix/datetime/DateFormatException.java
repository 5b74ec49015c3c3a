/*
 * Checked exception for date fields or text that fail validation, optionally carrying the
 * underlying parse error.
 */
package pl.com.galnolix.datetime;

public class DateFormatException extends Exception {
	public DateFormatException(String message) {
		super(message);
	}

	public DateFormatException(String message, Throwable e) {
		super(message, e);
	}
}
