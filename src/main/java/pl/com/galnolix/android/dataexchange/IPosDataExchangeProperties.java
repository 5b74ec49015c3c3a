package pl.com.galnolix.android.dataexchange;

import pl.com.galnolix.utilities.datetime.IDateTime;

/**
 * Key-value settings kept in the POS database. TDataExchangeProperties stores them in the
 * DataExchangeProperties config section.
 */
public interface IPosDataExchangeProperties {

	/**
	 * Zwraca aktualny czas bazy danych
	 * 
	 * @return aktualny czas bazy danych
	 */
	IDateTime getDatabaseTime() throws EDataExchangeException;

	/**
	 * Odczytuje wartość zapisaną w bazie danych POS-a pod wybranym kluczem
	 * 
	 * @param key
	 *            nazwa klucza
	 * @return aktualna wartość
	 */
	String readProperty(String key) throws EDataExchangeException;

	/**
	 * Zapisuje wybraną wartość do bazy danych POS-a pod wybranym kluczem
	 * 
	 * @param key
	 * @param val
	 */
	void writeProperty(String key, String val) throws EDataExchangeException;
}
