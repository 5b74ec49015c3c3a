/*
 * Checked exception with a message and optional cause, raised when an SQLite operation fails.
 */
package pl.com.galnolix.sqlite;

/**
 * Wyjątek operacji na bazie SQLite.
 */

public class ESQLLException extends Exception {

	private static final long serialVersionUID = 1L;

	public ESQLLException(String message) {
		super(message);
	}

	public ESQLLException(String message, Exception exception) {
		super(message, exception);
	}
}
