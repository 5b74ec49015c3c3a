/*
 * Checked exception used by AUdrXmlStore to report failures, usually wrapping the underlying
 * exception as its cause.
 */
package pl.com.galnolix.udr;

public class EUdrXmlStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public EUdrXmlStoreException(String message) {
        super(message);
    }

    public EUdrXmlStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
