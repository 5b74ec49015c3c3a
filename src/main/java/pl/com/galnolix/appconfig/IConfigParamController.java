package pl.com.galnolix.appconfig;

/**
 * Kontroler ogolnego kontenera na parametry dla aplikacji, wersja certa
 *
 */
public interface IConfigParamController {
	/**
	 * Odczyt parametru - jako string
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @return String odczytanego parametru, jesli podana lista kluczy nie istnieje to zwrocony bedzie pusty obiekt
	 * @throws EAppConfigException jesli klucz nie istnieje lub jeslo jest pusty
	 */
	String readParamAsString( String section, String key ) throws EAppConfigException;
	
	/**
	 * Odczyt parametru - jako string, jesli parametr nie istnieje lub jesli bydzie pusty
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @param defaultValue wartosc defalutowa do zwrocenia jesli zadany parametr jest nie ustawiony lub jest pusty
	 */
	String readParamAsStringWithDefault( String section, String key, String defaultValue );
	
	/**
	 * Odczyt parametru - user
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @param sKey Nazwa podklucza
	 * @return String odczytanego parametru, jesli podana lista kluczy nie istnieje to zwrocony bedzie pusty obiekt
	 * @throws EAppConfigException jesli klucz nie istnieje lub jeslo jest pusty
	 */
	@Deprecated
	String readUserParamAsString( String section, String key, String sKey ) throws EAppConfigException;
	
	/**
	 * Odczyt parametru - jako integer
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @return Integer odczytanego parametru, jesli podana lista kluczy nie istnieje to zwrocony bedzie defaultowy
	 * @throws EAppConfigException jesli klucz nie istnieje lub jest niepoprawny
	 */
	int readParamAsInt( final String section, final String key ) throws EAppConfigException;
	
	/**
	 * Odczyt parametru - jako integer z uzyciem wartosci domyslnej, jesli parametr nie istnieje
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @param defaultValue wartosc defalutowa do zwrocenia jesli zadany parametr jest nie ustawiony lub jest pusty
	 */
	int readParamAsIntWithDefault( final String section, final String key, final int defaultValue );
	
	/**
	 * Odczyt parametru - jako boolean
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @return TRUE jesli wartosc byla rowna "1" lub "TRUE" - CASE NON SENSITIVE 
	 * @throws EAppConfigException jesli klucz nie istnieje lub jest niepoprawny
	 */
	boolean readParamAsBoolean( final String section, final String key ) throws EAppConfigException;
	
	/**
	 * Odczyt parametru - jako boolean z uzyciem domyslnego parametru, jesli rzekazny parametr nie istnieje
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @param defaultValue wartosc defalutowa do zwrocenia w razie gdy zadany parametr nie istnieje
	 */
	boolean readParamAsBooleanWithDefault ( final String section, final String key, boolean defaultValue );
	
	/**
	 * Odczyt parametru - jako tablica byte'ow, sekcja domyslna
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @return tablica odczytanych wartosci 
	 * @throws EAppConfigException jesli klucz nie istnieje lub jest niepoprawny
	 */
	byte[] readParamAsByteTab ( final String section, final String key ) throws EAppConfigException;
	
	/**
	 * Odczyt parametru - jako tablica byte'ow, sekcja domyslna. Parametr opisany jako string Base64
	 * zostanie jednak zwrocony jako tablica byte'ow
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @return tablica odczytanych wartosci 
	 */
	byte[] readParamAsByteTabWithDefault ( final String section, final String key, byte []defaultValue );
	
	/**
	 * Zapis parametru jako string
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @param val wartosc parametru
	 * @throws EAppConfigException Gdy zapis nie powiodl sie
	 */
	void writeParamAsString( final String section, final String key, final String val ) throws EAppConfigException;
	
	/**
	 * Zapis parametru jako integer
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @param val wartosc parametru
	 * @throws EAppConfigException Gdy zapis nie powiodl sie
	 */
	void writeParamAsInt( final String section, final String key, final int val ) throws EAppConfigException;
	
	/**
	 * Zapis parametru jako boolean
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @param val wartosc parametru
	 * @throws EAppConfigException Gdy zapis nie powiodl sie
	 */
	void writeParamAsBoolean( final String section, final String key, final boolean val ) throws EAppConfigException;
	
	/**
	 * Usuniecie parametru ze zdanej sekcji
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa parametru
	 */
	void removeParam( String section, String key ) throws EAppConfigException;
	
	/**
	 * Usuniecie grupy paramatrow ze stosie pasujacej do maski
	 * 
	 * @param section sekcja parametrow
	 * @param keysub jednolity ciag znakow bedacy podstawa do usuniecia
	 */
	void removeParamGroupByMask( String section, String keysub ) throws EAppConfigException;
	
	/**
	 * Zapis parametru jako tablica string
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @param vals wartosci parametru
	 * @throws EAppConfigException Gdy zapis nie powiodl sie
	 */
	void writeParamAsStrings ( String section, String key, String[] vals ) throws EAppConfigException;
		
	/**
	 * Odczyt parametru - jako string
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @return String odczytanego parametru, jesli podana lista kluczy nie istnieje to zwrocony bedzie pusty obiekt
	 * @throws EAppConfigException jesli klucz nie istnieje lub jeslo jest pusty
	 */
	String[] readParamAsStrings ( String section, String key ) throws EAppConfigException;
	
	/**
	 * Odczyt parametru - jako tablica String'ow, z uzyciem listy wartosci
	 * domyslnych, jesli parametr nie istnieje lub jest niepoprawny
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @return tablica odczytanych wartosci 
	 */
	String[] readParamAsStringsWithDefault ( final String section, final String key, final String[] defaultValues );
	
	/**
	 * Zapis parametru jako tablica byte
	 * 
	 * @param section sekcja parametrow
	 * @param key nazwa klucza
	 * @param vals wartosci parametru
	 * @throws EAppConfigException Gdy zapis nie powiodl sie
	 */
	void writeParamAsByteTab ( final String section, final String key, final byte[] vals ) throws EAppConfigException;
	
	/**
	 * @param Ustawia tryb autokomitowania zmian w parametrach 
	 */
	void setAutoCommit( boolean autoCommit );
	
	/**
	 * Zapis bufora na dysku
	 */
	void commit() throws EAppConfigException;
	
	/**
	 * Backup ustawien do zadanej sciezki
	 * 
	 * @param backupFilePath sciezka do pliku kopii bezpieczentwstwa
	 * @throws EAppConfigException
	 */
	void backupToFile( String backupFilePath ) throws EAppConfigException;
}
