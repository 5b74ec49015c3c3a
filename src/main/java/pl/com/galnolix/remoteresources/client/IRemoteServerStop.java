package pl.com.galnolix.remoteresources.client;

/**
 * Żądanie zakończenia działania serwera zdalnych zasobów; tworzone przez TRemoteClientFactory.
 */
public interface IRemoteServerStop {
	/**
	 * Wysyła do serwera żądanie zakończenia działania.
	 * @throws EClientException błąd połączenia z serwerem
	 */
	void stopServer() throws EClientException;
}
