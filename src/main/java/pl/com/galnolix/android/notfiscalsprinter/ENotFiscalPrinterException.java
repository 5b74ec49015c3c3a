/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package pl.com.galnolix.android.notfiscalsprinter;

public class ENotFiscalPrinterException extends Exception {

	private static final long serialVersionUID = 1L;


	public ENotFiscalPrinterException(final String _msg) {
		super(_msg);
	}
	
	public ENotFiscalPrinterException(final String _msg, final Throwable _cause) {
		super(_msg, _cause);
	}
	
}
