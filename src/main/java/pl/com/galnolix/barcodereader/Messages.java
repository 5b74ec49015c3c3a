/*
 * Lazily loads a locale-dependent resource bundle into shared static state and hands out one
 * shared accessor. Lookups fall back to the key wrapped in exclamation marks.
 */
package pl.com.galnolix.barcodereader;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Messages {
	private static final String BUNDLE_NAME_JAR =
		"pl.com.galnolix.barcodereader.messages";

	private static final String BUNDLE_NAME_FILE =
		"pl_com_galnolix_barcodereader_messages";

	private static ResourceBundle RESOURCE_BUNDLE;

	private static Locale locLastLocale;
	
	private static Messages locMsg;

	private Messages() {
	}
	
	static Messages getInstance() {
		final Locale locLoc = Locale.getDefault();
		// Reloads only when no bundle is loaded yet or the default locale's language has changed.
		// The null check comes first, so locLastLocale is never read before it is set.
		if (RESOURCE_BUNDLE == null
				|| !locLoc.getLanguage().equalsIgnoreCase(locLastLocale.getLanguage())) {
			locLastLocale = locLoc;
			try {
				// The file-style bundle name is tried first and the jar-style name second. If both
				// fail, the previous bundle, or null, stays in place and the next call retries.
				RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_FILE, locLastLocale);
			} catch (Throwable th) {
				try {
					RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_JAR, locLastLocale);
				} catch (Throwable th1) {}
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
				// A missing bundle or a missing key gives the key between exclamation marks, e.g.
				// "abc" gives "!abc!".
				return '!' + key + '!';
			}
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
