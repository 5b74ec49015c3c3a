/*
 * Checked exception for database operations, with a message and an optional wrapped cause.
 */
package pl.com.galnolix.android.db;

public class EDatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public EDatabaseException(String msg) {
		super(msg);
	}

	public EDatabaseException(String msg, Exception cause) {
		super(msg, cause);
	}

}
