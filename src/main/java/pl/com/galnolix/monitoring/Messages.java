/*
 * Loads the monitoring message bundle for the default locale and hands out one shared instance.
 * Loading tries the underscore-style name first and then the dotted package name. A lookup returns
 * the key wrapped in exclamation marks when no bundle is loaded or the key is missing, so callers
 * always get a string.
 */
package pl.com.galnolix.monitoring;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Messages {
	private static final String BUNDLE_NAME_JAR = "pl.com.galnolix.monitoring.messages"; //$NON-NLS-1$
	private static final String BUNDLE_NAME_FILE = "pl_com_galnolix_monitoring_messages"; //$NON-NLS-1$

	private static ResourceBundle RESOURCE_BUNDLE;
	private static Messages locMsg;
	private static Locale locLastLocale;

	private Messages() {
	}

	static Messages getInstance() {
		Locale lNowLocale = Locale.getDefault();

		// The bundle is reloaded only when none is loaded yet or the default locale's language has
		// changed. The null check comes first, so locLastLocale is never read before it is set.
		if (RESOURCE_BUNDLE == null || !lNowLocale.getLanguage().equalsIgnoreCase(locLastLocale.getLanguage())) {
			locLastLocale = lNowLocale;
			try {
				RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_FILE, locLastLocale);
			} catch (Throwable t) {
				try {
					RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_JAR, locLastLocale);
				} catch (Throwable t2) {
				}
			}
		}

		if (locMsg == null) {
			locMsg = new Messages();
		}

		return locMsg;
	}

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
