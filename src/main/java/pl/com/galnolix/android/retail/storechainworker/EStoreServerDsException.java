/*
 * Checked exception for store server data source errors. The message and the optional cause go to
 * Exception, and the value argument of two constructors is not stored.
 */
package pl.com.galnolix.android.retail.storechainworker;

public class EStoreServerDsException extends Exception {
	private static final long serialVersionUID = 1L;
	public EStoreServerDsException(String message, String value) {
		super(message);
	}
	public EStoreServerDsException(String message) {
		super(message);
	}
	public EStoreServerDsException(String message, String value, Throwable cause) {
		super(message, cause);
	}
	public EStoreServerDsException(String message, Throwable cause) {
		super(message, cause);
	}
}
