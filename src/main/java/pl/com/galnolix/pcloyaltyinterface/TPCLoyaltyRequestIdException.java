package pl.com.galnolix.pcloyaltyinterface;

/**
 * Nie udało się wygenerować identyfikatora żądania do serwisu PC-Loyalty.
 */
public class TPCLoyaltyRequestIdException extends Exception {

	private static final long serialVersionUID = 1L;

	public TPCLoyaltyRequestIdException(String message, Throwable cause) {
		super(message, cause);
	}
}
