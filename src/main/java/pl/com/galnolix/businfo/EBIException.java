package pl.com.galnolix.businfo;

/**
 * Błąd usługi informacji o podmiotach gospodarczych (GUS, status podatnika VAT).
 */
public class EBIException extends Exception {

	private static final long serialVersionUID = 1L;

	public EBIException(String message) {
		super(message);
	}

	public EBIException(String message, Throwable cause) {
		super(message, cause);
	}
}
