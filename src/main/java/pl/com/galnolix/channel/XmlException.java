/*
 * Checked exception for channel conversion failures; its errorCode stays -1 unless a constructor
 * taking a code sets it.
 */
package pl.com.galnolix.channel;

public class XmlException extends Exception {

	private int errorCode = -1;
	
	
	XmlException(String message) {
		super(message);
	}

	XmlException(String message, int code) {
		super(message);
		errorCode = code;
	}

	XmlException(String message, Throwable cause) {
		super(message, cause);
	}

	XmlException(String message, Throwable cause, int code) {
		super(message, cause);
		errorCode = code;
	}
}
