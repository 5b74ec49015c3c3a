package pl.com.galnolix.appconfig;

/**
 * Udostepnia interfejs dla pojedynczej sekcji parametrow
 * (wszskie metody dzialaja na parametrach pojedynczej tak zwanej
 * sekcji). Czyli dla wszystkiego co kiedys bylo ta "sekcja Domyslna" 
 */
public interface ISIngleSectionConfigParams {
	/**
	 * Odczyt parametru - jako string
	 * 
	 * @param key nazwa klucza
	 * @return String odczytanego parametru, jesli podana lista kluczy nie istnieje to zwrocony bedzie pusty obiekt
	 * @throws EAppConfigException jesli klucz nie istnieje lub jeslo jest pusty
	 */
	String readParamAsString( String key ) throws EAppConfigException; 
	
	/**
	 * Odczyt parametru - jako string, jesli parametr nie istnieje lub jesli bydzie pusty
	 * @param key nazwa klucza
	 * @param defaultValue wartosc defalutowa do zwrocenia jesli zadany parametr jest nie ustawiony lub jest pusty
	 */
	String readParamAsStringWithDefault( String key, String defaultValue );
	
	/**
	 * Odczyt parametru - jako integer
	 * 
	 * @param key nazwa klucza
	 * @return Integer odczytanego parametru, jesli podana lista kluczy nie istnieje to zwrocony bedzie defaultowy
	 * @throws EAppConfigException jesli klucz nie istnieje lub jest niepoprawny
	 */
	int readParamAsInt( final String key ) throws EAppConfigException;
	
	/**
	 * Odczyt parametru - jako integer z uzyciem wartosci domyslnej, jesli parametr nie istnieje
	 * 
	 * @param key nazwa klucza
	 * @param defaultValue wartosc defalutowa do zwrocenia jesli zadany parametr jest nie ustawiony lub jest pusty
	 */
	int readParamAsIntWithDefault( final String key, final int defaultValue );
	
	/**
	 * Odczyt parametru - jako boolean
	 * 
	 * @param key nazwa klucza
	 * @return TRUE jesli wartosc byla rowna "1" lub "TRUE" - CASE NON SENSITIVE 
	 * @throws EAppConfigException jesli klucz nie istnieje lub jest niepoprawny
	 */
	boolean readParamAsBoolean( final String key ) throws EAppConfigException;
	
	/**
	 * Odczyt parametru - jako boolean z uzyciem domyslnego parametru, jesli rzekazny parametr nie istnieje
	 * 
	 * @param key nazwa klucza
	 * @param defaultValue wartosc defalutowa do zwrocenia w razie gdy zadany parametr nie istnieje
	 */
	boolean readParamAsBooleanWithDefault ( final String key, boolean defaultValue );
	
	/**
	 * Odczyt parametru - jako tablica byte'ow, sekcja domyslna
	 * 
	 * @param key nazwa klucza
	 * @return tablica odczytanych wartosci 
	 * @throws EAppConfigException jesli klucz nie istnieje lub jest niepoprawny
	 */
	byte[] readParamAsByteTab ( final String key ) throws EAppConfigException;
	
	/**
	 * Odczyt parametru - jako tablica byte'ow, sekcja domyslna. Parametr opisany jako string Base64
	 * zostanie jednak zwrocony jako tablica byte'ow
	 * 
	 * @param key nazwa klucza
	 * @return tablica odczytanych wartosci 
	 */
	byte[] readParamAsByteTabWithDefault ( final String key, byte []defaultValue );
	
	/**
	 * Zapis parametru jako string
	 * 
	 * @param key nazwa klucza
	 * @param val wartosc parametru
	 * @throws EAppConfigException Gdy zapis nie powiodl sie
	 */
	void writeParamAsString( final String key, final String val ) throws EAppConfigException;
	
	/**
	 * Zapis parametru jako integer
	 * 
	 * @param key nazwa klucza
	 * @param val wartosc parametru
	 * @throws EAppConfigException Gdy zapis nie powiodl sie
	 */
	void writeParamAsInt( final String key, final int val ) throws EAppConfigException;
	
	/**
	 * Zapis parametru jako boolean
	 * 
	 * @param key nazwa klucza
	 * @param val wartosc parametru
	 * @throws EAppConfigException Gdy zapis nie powiodl sie
	 */
	void writeParamAsBoolean( final String key, final boolean val ) throws EAppConfigException;
	
	/**
	 * Usuniecie parametru ze zdanej sekcji
	 * 
	 * @param key nazwa parametru
	 */
	void removeParam( String key ) throws EAppConfigException;
	
	/**
	 * Zapis parametru jako tablica string
	 * 
	 * @param key nazwa klucza
	 * @param vals wartosci parametru
	 * @throws EAppConfigException Gdy zapis nie powiodl sie
	 */
	void writeParamAsStrings ( String key, String[] vals ) throws EAppConfigException;
	
	/**
	 * Odczyt parametru - jako string
	 * 
	 * @param key nazwa klucza
	 * @return String odczytanego parametru, jesli podana lista kluczy nie istnieje to zwrocony bedzie pusty obiekt
	 * @throws EAppConfigException jesli klucz nie istnieje lub jeslo jest pusty
	 */
	String[] readParamAsStrings ( String key ) throws EAppConfigException;
	
	/**
	 * Odczyt parametru - jako tablica String'ow, z uzyciem listy wartosci
	 * domyslnych, jesli parametr nie istnieje lub jest niepoprawny
	 * 
	 * @param key nazwa klucza
	 * @return tablica odczytanych wartosci 
	 */
	String[] readParamAsStringsWithDefault ( final String key, final String[] defaultValues );
	
	/**
	 * Zapis parametru jako tablica byte
	 * 
	 * @param key nazwa klucza
	 * @param vals wartosci parametru
	 * @throws EAppConfigException Gdy zapis nie powiodl sie
	 */
	void writeParamAsByteTab ( final String key, final byte[] vals ) throws EAppConfigException;
}
