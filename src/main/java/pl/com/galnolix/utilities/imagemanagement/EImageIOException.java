/*
 * Checked exception for image store errors, always built with a message and a cause.
 */
package pl.com.galnolix.utilities.imagemanagement;

/**
 * Błąd dostępu do magazynu obrazów.
 */
public class EImageIOException extends Exception {

	private static final long serialVersionUID = 1L;

	public EImageIOException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
