package pl.com.galnolix.remoteresources.transmtypes;

/**
 * Odbiera informacje o zmianie stanu połączenia z drugą stroną (klient - serwer zasobów).
 */
public interface IConnectionStateListener {
	/**
	 * Połączenie zostało utracone.
	 */
	void connectionLost();

	/**
	 * Połączenie zostało przywrócone.
	 */
	void connectionRestored();
}
