package pl.com.galnolix.monitoring;

import pl.com.galnolix.udr.UdrIdentifier;

/**
 * Obiekt odpowiedzialny za umieszczanie w monitoringu zapisów o operacjach.
 *
 */
public interface IMonitoring {
	/**
	 * Wysyła przekazane zdarzenie do monitoringu.
	 *
	 * @param aEvent zdarzenie
	 */
	public void putEvent(IMonEvent aEvent);

	/**
	 * Tworzy nowy zapis stworzony wg. przekazanych parametrów i wysyła go do monitoringu.
	 *
	 * @param aModule analizowany moduł aplikacji.
	 * @param aOperation analizowany typ operacji.
	 * @param aComment komentarz do zdarzenia.
	 */
	public void putEvent(IMonTypeDef aModule, IMonTypeDef aOperation, String aComment);

	/**
	 * Tworzy nowy zapis stworzony wg. przekazanych parametrów i wysyła go do monitoringu.
	 *
	 * @param aModule moduł aplikacji
	 * @param aOperation analizowany typ operacji
	 * @param aComment komentarz do zdarzenia
	 * @param aChangeSet modyfikacja wartości
	 */
	public void putEvent(IMonTypeDef aModule, IMonTypeDef aOperation, String aComment, TMonChangeSet aChangeSet);

	/**
	 * Tworzy nowy zapis stworzony wg. przekazanych parametrów i wysyła go do monitoringu.
	 *
	 * @param aModule analizowany moduł aplikacji
	 * @param aModifiedItemId identyfikator modyfikowanego elementu tablicy
	 * @param aModifiedTable nazwa modyfikowanej tabeli
	 * @param aOperation analizowany typ operacji
	 * @param aComment komentarz do zdarzenia
	 */
	public void putEvent(IMonTypeDef aModule, UdrIdentifier aModifiedItemId, IMonTypeDef aModifiedTable, IMonTypeDef aOperation,
			String aComment);

	/**
	 * Tworzy nowy zapis stworzony wg. przekazanych parametrów i wysyła go do monitoringu.
	 *
	 * @param aModule analizowany moduł aplikacji
	 * @param aModifiedItemId identyfikator modyfikowanego elementu tablicy
	 * @param aModifiedTable nazwa modyfikowanej tabeli
	 * @param aOperation analizowany typ operacji
	 * @param aComment komentarz do zdarzenia
	 * @param aChangeSet modyfikacja wartości
	 */
	public void putEvent(IMonTypeDef aModule, UdrIdentifier aModifiedItemId, IMonTypeDef aModifiedTable, IMonTypeDef aOperation,
			String aComment, TMonChangeSet aChangeSet);

	/**
	 * Zwraca identyfikator stanowiska.
	 *
	 * @return Zwraca identyfikator stanowiska.
	 */
	public UdrIdentifier getPosId();

	/**
	 * Ustawia nowy identyfikator stanowiska.
	 *
	 * @param posId identyfikator stanowiska
	 */
	public void setPosId(UdrIdentifier posId);

	/**
	 * Zwraca identyfikator bieżącego operatora.
	 *
	 * @return {@link UdrIdentifier}
	 */
	public UdrIdentifier getOperatorId();

	/**
	 * Ustawia nowy identyfikator operatora.
	 *
	 * @param operatorId identyfikator operatora
	 */
	public void setOperatorId(UdrIdentifier operatorId);

	/**
	 * Zwraca typ bieżącej aplikacji.
	 *
	 * @return Zwraca typ bieżącej aplikacji.
	 */
	public IMonTypeDef getApplicationType();
}
