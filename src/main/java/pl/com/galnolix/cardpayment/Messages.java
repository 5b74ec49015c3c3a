/*
 * Looks up localized message strings for the card payment package through one lazily created
 * instance. getInstance reloads the shared bundle whenever the default locale's language differs
 * from the last one loaded, and getString reads keys from it.
 */
package pl.com.galnolix.cardpayment;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Messages {
	/**
	 * Simple message manager factory class
	 */
	
	private static final String BUNDLE_NAME_JAR = "pl.com.galnolix.cardpayment.messages";
	private static final String BUNDLE_NAME_FILE = "pl_com_galnolix_cardpayment_messages";
	/**
	 * Assigned only in getInstance; while it is null, each getInstance call retries both lookups.
	 */
	private static ResourceBundle RESOURCE_BUNDLE;
	private static Locale locLastLocale = null;
	private static Messages locMsg = null;
	
	private Messages() {
	}			

	static Messages getInstance() {
		Locale lLocale = Locale.getDefault();
		// The null test comes first, so locLastLocale, still null before any load, is not
		// dereferenced; only the language is compared, so en_US to en_GB keeps the bundle.
		if ( RESOURCE_BUNDLE==null || !lLocale.getLanguage().equalsIgnoreCase( locLastLocale.getLanguage()) ) {
			locLastLocale = lLocale;
			// file bundle first, then the packaged one; on failure the previous bundle is kept
			try {
				RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_FILE, locLastLocale);
			} catch (Throwable te) {
				try {
					RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_JAR, locLastLocale);
				} catch (Throwable te2) {
				}
			}
		}
		
		if (locMsg==null) 
			locMsg = new Messages();
		
		return locMsg;
	}

	public String getString(String key) {
		try {
			if (RESOURCE_BUNDLE!=null)
				return RESOURCE_BUNDLE.getString(key);
			else
				return '!'+key+'!';
		} catch (MissingResourceException e) {
			// A missing key or bundle yields the key wrapped in exclamation marks, e.g. "Cancel"
			// gives "!Cancel!".
			return '!' + key + '!';
		}
	}
}
