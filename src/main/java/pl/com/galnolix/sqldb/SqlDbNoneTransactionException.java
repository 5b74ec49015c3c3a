/*
 * Checked exception that optionally keeps the underlying failure.
 */
package pl.com.galnolix.sqldb;

/**
 * Zgłaszany, gdy nie można rozpocząć transakcji bazodanowej.
 */
public class SqlDbNoneTransactionException extends Exception {
	private static final long serialVersionUID = 1L;

	public SqlDbNoneTransactionException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is preserved.
	 */
	public SqlDbNoneTransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
