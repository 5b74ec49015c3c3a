/*
 * Checked exception for store server configuration errors. Each constructor passes the message,
 * and the cause where one is given, to Exception; the value argument is not stored.
 */
package pl.com.galnolix.android.retail.storechainworker;

public class EStoreServerConfigException extends Exception {
	private static final long serialVersionUID = 1L;
	public EStoreServerConfigException(String message, String value) {
		super(message);
	}
	public EStoreServerConfigException(String message) {
		super(message);
	}
	public EStoreServerConfigException(String message, String value, Throwable cause) {
		super(message, cause);
	}
	public EStoreServerConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
