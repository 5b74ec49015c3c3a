package pl.com.galnolix.utilities.xmlcomm;

/**
 * Błąd komunikacji XML przez HTTP: brak połączenia, kod odpowiedzi inny niż 200 albo
 * nieprawidłowy XML odpowiedzi. Przekroczenie czasu jest zgłaszane osobno jako
 * java.net.SocketTimeoutException.
 */
public class EXMLCommException extends Exception {

	private static final long serialVersionUID = 1L;

	public EXMLCommException(String aMessage) {
		super(aMessage);
	}

	public EXMLCommException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
