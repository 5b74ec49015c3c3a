/*
 * Checked exception that holds a message and, through the second constructor, the exception that
 * caused it.
 */
package pl.com.galnolix.fiscalprinter;

public class EFiscalPrinterConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public EFiscalPrinterConfigException(String message) {
		super(message);
	}

	public EFiscalPrinterConfigException(String message, Exception cause) {
		super(message, cause);
	}

}
