package pl.com.galnolix.utilities.xml;

/**
 * Fabryka obiektów obsługi XML (parser SAX i zapis dokumentu).
 */
public interface IXMLHandlerCreator {
	/**
	 * Each call gives a new handler.
	 */
	public AXMLHandler createHandler();
}
