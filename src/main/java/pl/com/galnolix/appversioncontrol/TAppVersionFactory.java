package pl.com.galnolix.appversioncontrol;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Fabryka obiektow wersji aplikacji (wersja CERT)
 *  
 */
public final class TAppVersionFactory {
	/**
	 * Tworzy control wersji o wartosciach domylnych (wszystkie rowne zers - JAKO WARTOSC INNA NIE JEST WYMAGANA!!!) 
	 * 
	 * @return IAppVersion
	 */
	public static IAppVersion createNullAppVersion(){
		return  new TAppVersion();
	}
	
	/**
	 * Tworzy control wersji na bazie danych z UDR
	 * 
	 * @param struct UdrStruct zawierajaca danej wersji <br>
	 * @return IAppVersion
	 * @throws UdrException
	 */	
	public static IAppVersion createAppVersion( UdrStruct struct ) throws UdrException {
		return new TAppVersion( struct );
	}
	
	/**
	 * Tworz control wersji ze zadanych wartosci
	 * 
	 * @return IAppVersion
	 */
	public static IAppVersion createAppVersion( int baseAppVersion, int majorVersion, int minorVersion, int patchVersion ) {
		return new TAppVersion( baseAppVersion, majorVersion, minorVersion, patchVersion );
	}
	
	/**
	 * Tworzy control wersji ze ciagu postaci 4-cu kropkami, 
	 * WAZNE : Double wartosci XX.XX.XX.XX beda konwertowane do Integerow
	 * i tworzony jest obiekt o takich wartosciach
	 * 
	 * @param versionString Ciag znakow postaci 4-cia bloki liczb rozdzielone kropkami
	 * @return IAppVersion instancja wersji
	 * @throw Exceprion gdy ciag nie jest zgodengo z szablonem (blendny format, parsowanie czesci wystepuje bledy)
	 */
	public static IAppVersion createAppVersion( String versionString ) throws Exception {
		// zabezpieczenie - sprawdzenie formatu ciagu
		String[] strTab = versionString.split("\\.");
		// split drops trailing empty parts, so "1.2.3." gives 3 parts and is rejected here.
		if (strTab == null || strTab.length!=4 ) throw new Exception( "Źle sformatowany ciąg znaków wersji" );
		
		try{
			// Values that are not digits, or that overflow int, throw NumberFormatException, which
			// is rethrown below with the format message.
			int baseVer  = Integer.parseInt( strTab[0] );
			int majorVer = Integer.parseInt( strTab[1] );
			int minorVer = Integer.parseInt( strTab[2] );
			int patchVer = Integer.parseInt( strTab[3] );
			
			IAppVersion toRet = createAppVersion( baseVer, majorVer, minorVer, patchVer );
			// formatowana wersja musi byc identyczna z szablonem
			if (! toRet.toStringFormatted().equalsIgnoreCase(versionString) )
				throw new Exception( "Nie udało sie stworzyć poprawnego obiektu wersji!" );
			
			return toRet;
			
		} catch ( java.lang.NumberFormatException ne) {
			throw new Exception( "Źle sformatowany ciąg znaków wersji" );
		}
	}
}
