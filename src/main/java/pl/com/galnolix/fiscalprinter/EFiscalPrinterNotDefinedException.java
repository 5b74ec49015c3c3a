package pl.com.galnolix.fiscalprinter;

/**
 * Wyj±tek sterownika drukarki fiskalnej, u¿ywany w przypadku braku
 * zdefiniowanej drukarki fiskalnej.
 */
public class EFiscalPrinterNotDefinedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends Exception directly, so catching EFiscalPrinterException does not handle it.
	 */
	public EFiscalPrinterNotDefinedException(String message) {
		super(message);
	}

	public EFiscalPrinterNotDefinedException(String message, Exception aCause) {
		super(message, aCause);
	}

}
