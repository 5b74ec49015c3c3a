package pl.com.galnolix.sqldb;

/**
 * Wyjątek operacji na bazie danych.
 */
public class ESqlDbException extends Exception {
	private static final long serialVersionUID = 1L;

	public ESqlDbException(String message) {
		super(message);
	}

	/**
	 * Keeps the original exception as the cause.
	 */
	public ESqlDbException(String message, Throwable cause) {
		super(message, cause);
	}
}
