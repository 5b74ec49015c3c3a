/*
 * Checked exception for barcode reader failures, with a message and optionally the underlying
 * cause.
 */
package pl.com.galnolix.barcodereader;

/**
 * Wyjątek czytnika kodów kreskowych.
 */
public class EBarcodeReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public EBarcodeReaderException(String aMessage) {
		super(aMessage);
	}

	public EBarcodeReaderException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
