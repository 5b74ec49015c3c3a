package pl.com.galnolix.fiscalprinter;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Wykorzystanie standardowych mechanizmów obsługi internacjonalizacji do
 * dostarczania stringów komunikatów. Jeśli zbiór zasobów nie został wczytany,
 * zwracany jest klucz komunikatu ujęty w "!-!".
*/
class Messages {

	/**
	 * Bundle base name tried first, looked up as a standalone resource on the classpath.
	 */
	private static final String BUNDLE_NAME_FILE = "pl_com_galnolix_fiscalprinter_messages";

	/**
	 * Fallback base name, used only when the first lookup throws; it points at messages packaged
	 * inside the jar.
	 */
	private static final String BUNDLE_NAME_JAR = "pl.com.galnolix.fiscalprinter.messages";

    //Utworzenie globalnych instancji
	private static ResourceBundle RESOURCE_BUNDLE;
	private static Locale locLastLocale;
	private static Messages locMsg;
    	
	//	Konstruktor prywatny
	private Messages() { } 
	
	//	----------------------------------------------------------------
	//	Singleton
	//	----------------------------------------------------------------
	
	/**
	 * Wykorzystanie standardowych mechanizmów obsugi internacjonalizacji.
	 */
	static Messages getInstance() {
		// Only the language is compared below, so a change of country alone does not reload the
		// bundle.
		Locale locCurrentLocale = Locale.getDefault();
		
		//	Jeszcze nie zainicjalizowane lub zmiana języka (locale) - wczytujemy
		//	zbiór zasobów ponownie.
		if ( RESOURCE_BUNDLE == null || 
			 !locCurrentLocale.getLanguage()
        	    			   .equalsIgnoreCase(locLastLocale.getLanguage())) { 
            // Stored before loading. If both lookups fail after a language change, the old bundle
            // stays in use and is not reloaded until the language changes again.
            locLastLocale = locCurrentLocale;                 
			try {
                RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME_FILE, locLastLocale );
			} catch (Throwable ig) {
				try {
                    // Komunikaty dołączone do biblioteki 'jar'.
                    RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME_JAR, locLastLocale );
				} catch (Throwable ig2) {
				}
			}
		} 
		
		if ( locMsg == null )
			locMsg = new Messages();
        
        return locMsg;
	}

	//	Wyciągnięcie komunikatu ze zbioru zasobów.
	public String getString(String sKeyIn) {
        
		try {
			if ( RESOURCE_BUNDLE != null )
				return RESOURCE_BUNDLE.getString(sKeyIn);
			else 
				return '!' + sKeyIn + '!';
		} catch (MissingResourceException e) {
			// A missing key gives the key between '!' marks instead of an exception, so
			// untranslated text shows up on screen.
			return '!' + sKeyIn + '!';
		}
	}

}
