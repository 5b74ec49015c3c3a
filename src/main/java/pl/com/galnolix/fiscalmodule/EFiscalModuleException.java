/*
 * Checked exception with a message and optional cause, which the fiscal module methods throw when
 * an operation fails.
 */
package pl.com.galnolix.fiscalmodule;

public class EFiscalModuleException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public EFiscalModuleException(String aMessage) {
		super(aMessage);
	}

	public EFiscalModuleException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
