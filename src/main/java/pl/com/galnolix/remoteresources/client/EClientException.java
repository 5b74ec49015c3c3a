package pl.com.galnolix.remoteresources.client;

/**
 * Błąd komunikacji klienta z usługą zdalnych zasobów.
 */
public class EClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public EClientException(String message) {
		super(message);
	}

	public EClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
