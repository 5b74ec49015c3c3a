package pl.com.galnolix.udridfactory;

/**
 * Fabryka fabryk identyfikatorów.
 */
public class TUdrIdFactory {
	/**
	 * Every call returns a new factory; the factory keeps no state beyond its constant class names.
	 */
	public static IUdrIdFactory createIdFactory() {
		return new TSpecificIdFactory();
	}
}
