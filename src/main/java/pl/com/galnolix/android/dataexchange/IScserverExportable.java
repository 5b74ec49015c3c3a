package pl.com.galnolix.android.dataexchange;

import pl.com.galnolix.android.db.EDatabaseException;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Objects that convert themselves to a UdrStruct for the server, using the given database during
 * the conversion.
 */
public interface IScserverExportable {
		
	/** Konwersja do klasy UDR z grupy scserverdata
	 * 
	 * @param db baza danych
	 * @return konwertowany obiekt
	 * @throws UdrException 
	 */
	UdrStruct toUdrScserver(IDatabase db)throws UdrException, EDatabaseException;
	
}
