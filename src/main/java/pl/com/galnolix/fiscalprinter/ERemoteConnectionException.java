package pl.com.galnolix.fiscalprinter;

/**
 * Bazowa klasa wyjątków obsługi zdalnego połączenia z drukarką fiskalną.
 */
public class ERemoteConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Not a subclass of EFiscalPrinterException, so callers must catch it separately.
	 */
	public ERemoteConnectionException(String message) {
		super(message);
	}

	public ERemoteConnectionException(String message, Exception aCause) {
		super(message, aCause);
	}

}
