package pl.com.galnolix.remoteresources.server;

/**
 * Blokada zasobu po stronie serwera, wydawana przez IResourceServerSide.lockResource.
 */
public interface IResourceToken {
	/**
	 * Zwalnia blokadę.
	 * @throws ETokenException gdy token nie jest bieżącą blokadą zasobu
	 */
	void releaseToken() throws ETokenException;
}
