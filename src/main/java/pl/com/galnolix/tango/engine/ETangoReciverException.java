/*
 * Checked exception built from a message, optionally with a cause; each constructor has a variant
 * that also accepts a packet string.
 */
package pl.com.galnolix.tango.engine;

public class ETangoReciverException extends Exception {

    private static final long serialVersionUID = 1L;

    public ETangoReciverException(String message, String packet) {
	super(message);
    }

    public ETangoReciverException(String message) {
	super(message);
    }

    public ETangoReciverException(String message, String packet, Throwable cause) {
	super(message, cause);
    }

    public ETangoReciverException(String message, Throwable cause) {
	super(message, cause);
    }
}
