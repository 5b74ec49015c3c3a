package pl.com.galnolix.retail.product;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Interfejs obiektu grupy produktowej.
 * Rodzina towarów (grupa towarów).
 *
 */
public interface IProductGroup {
	/**
	 * Zwraca identyfikator
	 * @return identyfikator obiektu
	 */
	public UdrIdentifier getId();
	/**
	 * Ustawia nazwę grupy produktowej
	 * @param name nowa nazwa wyświetlana obiektu
	 */
	public void setName(String name);
	/**
	 * Zwraca nazwę grupy produktowej
	 * @return nazwę wyświetlaną obiektu.
	 */
	public String getName();
	/**
	 * Ustawia Id z innego źródła
	 * @param externalId identyfikator z innego źródła
	 */
	void setExternalId(String externalId);
	/**
	 * Zwraca Id z innego źródła
 	 * @return identyfikator z innego źródła
	 */
	public String getExternalId();
	/**
	 * Zwraca wiek oznaczający możliwość sprzedaży towaru
	 * @return - max wiek klienta lub 0
	 */
	public int getCustomerAge();
	/**
	 * Zapamiętuje max wiek oznaczający możliwość sprzedaży towaru
	 * @param customerAge - max wiek klienta lub 0
	 */	
	public void setCustomerAge(int customerAge);
	/**
	 * Metoda powoduje dodanie do struktury UDR parametrów, które musi dostarczyć zapisywany obiekt.
	 * @param udr - struktura do zapisania
	 */	
	public void setWriteResult(UdrStruct udr) throws UdrException;
	/**
	 * Zwraca obiekt UDR, zawierający strukturę danych
	 */
	public UdrStruct asUdr();
	/**
	 * Zwraca kopię obiektu
	 * @param editable - If <b>true</b> duplikat będzie się charakteryzował możliwością edycji.
 	 */
	public IProductGroup duplicate(boolean editable);
	/**
	 * Zwraca czy grupa jest ukryta na panelach
	 * @return <b>true</b> grupa nie jest wyświetlana na panelach
	 */
	public boolean isHiddenOnPanels();
	
	/**
	 * Zwraca czy towar ma być w formie wagi. Nie mozę być sprzedany jak nie ma wagi
	 * @return - <b>true</b> waga wymagana, <b>false</b> - bez wagi
	 */
	public boolean isWeightRequired();	
	/**
	 * Zapamiętanie czy towar ma być w formie wagi. Nie mozę być sprzedany jak nie ma wagi
	 * @param weightRequired - <b>true</b> waga wymagana, <b>false</b> - bez wagi
	 */	
	public void setWeightRequired(boolean weightRequired);	
	/**
	 * Zwraca czy towar ma być w formie sztuki. Nie mozę być sprzedany jak nie ma sztuki
	 * @return - <b>true</b> ilość wymagana, <b>false</b> - bez ilości
	 */
	public boolean isQuantityRequired();
	/**
	 * Zapamiętanie czy towar ma być w formie sztuki. Nie mozę być sprzedany jak nie ma sztuki
	 * @param quantityRequired - <b>true</b> ilość wymagana, <b>false</b> - bez ilości
	 */	
	public void setQuantityRequired(boolean quantityRequired);
	/**
	 * Zwraca czy obiekt grupa towarów jest tylko do odczytu
	 * @return <b>true</b> tylko do odczytu, <b>false</b> - można edytować
	 */
	public boolean isReadOnly();
	/**
	 * Zwraca informacje, czy serial number ma być wprowadzony sprzedaży towaru
	 * @return - <b>true</b> serial number wymagany, <b>false</b> serial number niewymagany
	 */
	public boolean isSerialNumberRequired();
	/**
	 * Zwraca czy obiekt grupa towarów jest usunięty
	 * @return <b>true</b> obiekt oznaczony jako usunięty
	 */
	public boolean isDeleted();
}
