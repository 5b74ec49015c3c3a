package pl.com.galnolix.monitoring;

/**
 * Wyjątek monitoringu (błędne argumenty, błąd źródła danych zdarzeń).
 */
public class EMonitoringException extends Exception {

	private static final long serialVersionUID = 1L;

	public EMonitoringException(String aMessage) {
		super(aMessage);
	}

	/**
	 * Keeps the given exception as the cause.
	 */
	public EMonitoringException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
