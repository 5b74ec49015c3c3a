/*
 * Loads a localized resource bundle lazily and returns message text from it. getInstance reloads
 * the shared static bundle when none is held or the default locale's language has changed. It
 * tries the file-style base name first and the dotted package name second. getString reads from
 * whatever bundle is held and returns the key wrapped in exclamation marks when no bundle loaded
 * or the key is missing.
 */
package pl.com.galnolix.retail.customers;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Klasa do wyciągania stringów z Resource Bundle.
 * 
 *
 */
class Messages {
	private static final String BUNDLE_NAME_FILE = "pl_com_galnolix_retail_customers_messages"; //$NON-NLS-1$
	private static final String BUNDLE_NAME_JAR  = "pl.com.galnolix.retail.customers.messages"; //$NON-NLS-1$

	private static ResourceBundle RESOURCE_BUNDLE;
	private static Locale locLastLocale;
	private static Messages locMsg;
	
	private Messages () {
	}

	/**
	 * Pobiera instancję komunikatów.
	 */
	static Messages getInstance () {
		Locale locale = Locale.getDefault();
		// The null check comes first, so locLastLocale is never dereferenced on the first call. If
		// both loads failed, the bundle stays null and the next call tries again.
		if (RESOURCE_BUNDLE == null || !locale.getLanguage().equalsIgnoreCase(locLastLocale.getLanguage())) {
			locLastLocale = locale;	
			try { 
				RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_FILE, locLastLocale);
			} catch (Throwable t) {
				try {
					RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_JAR, locLastLocale);
				} catch (Throwable e) {
					// nie wiadomo co robic
				}
			}
		}
		if (locMsg == null) locMsg = new Messages();
		return locMsg;
	}

	/**
	 * Pobiera treść komunikatu o podanym id.
	 */
	public String getString(String key) {
		try {
			if (RESOURCE_BUNDLE != null) {
				return RESOURCE_BUNDLE.getString(key);
			} else {
				return '!' + key + '!';
			}
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
