/*
 * Checked exception built from a message, optionally with a cause; each constructor has a variant
 * that also accepts a packet string.
 */
package pl.com.galnolix.tango.engine;

public class ETangoPacketException extends Exception {
    private static final long serialVersionUID = 1L;

    public ETangoPacketException(String message, String packet) {
	super(message);
    }

    public ETangoPacketException(String message) {
	super(message);
    }

    public ETangoPacketException(String message, String packet, Throwable cause) {
	super(message, cause);
    }

    public ETangoPacketException(String message, Throwable cause) {
	super(message, cause);
    }
}
