package pl.com.galnolix.retail.customers;

/**
 * Funkcja edytujaca liste tablic rejestracyjnych nalezacych do klienta.
 */
public interface ICustomerLicensePlateListEditor {
	
	/**
	 * Usunac wskazana tablice z listy.
	 */
	void licensePlateRemove(int index) throws ECustomerException ;
	/**
	 * Oznacz tablice wskazana do usuniecia przy najblizszym zapisie obiektu.
	 * Operacja czysto logiczna.
	 */
	void licensePlateToRemove(int index) throws ECustomerException ;

	/**
	 * Metoda zwraca czy istnieja nie zapisane tablice do listy.
	 */
	boolean isExistsLicensePlateNotSaved();

	/**
	 * Dodac tablice o podanym numerze do listy.
	 */
	void licensePlateAdd(String number) ;
	/**
	 * Dodac tablice o podanym numerze do listy.
	 */
	void licensePlateAdd(String number,String customerCardCode);
	/**
	 * Dodac tablice o podanym numerze i parametrami do listy.
	 * @param number - numer tablicy
	 * @param numberOrg - tablica orginalna ( co ja wybralismy )
	 */
	void licensePlateAdd(String number, String numberOrg,int index,String customerCardCode,Integer customerCardId);
	
	/**
	 * Ustawic dla danej tablicy numer rejestracyjny.
	 */
	void licensePlateSet(int index, String number)  throws ECustomerException;
		/**
	 * Ustawic dla danej tablicy numer rejestracyjny.
	 */
	void licensePlateSet(String number, String numberOrg,int index,String customerCardCode,Integer customerCardId, int licencIndex);

	/**
	 * Zwraca czy dana tablica jest juz zapisana do bazy danych.
	 */
	boolean licensePlateGetIsSaved(int index) throws ECustomerException;
	/**
	 * Zwraca kod karty klienta przypisanej do tablicy.
	 */
	String licensePlateGetCustomerCardCode(int index) throws ECustomerException;
	/**
	 * Zwraca id karty klienta przypisanej do tablicy.
	 */
	Integer licensePlateGetCustomerCardId(int index) throws ECustomerException;
	/**
	 * Formatuj poprawnie numer rejestracyjny.
	 */
	String formatLicensePlate( String number );
	/**
	 * Zwrocic numer rejestracyjny tablicy o podanym indeksie.
	 */
	String licensePlateGetNumberOrg(int index) throws ECustomerException;
	
	/**
	 * Zwrocic ilosc przechowywanych tablic.
	 */
	int licensePlatesCount();
	
	/**
	 * Whether the plate list was changed in this editor. isExistsLicensePlateNotSaved is the
	 * narrower check for unsaved plates only. A plate marked with licensePlateToRemove stays in
	 * the list until the owning object is next saved, while licensePlateRemove takes it out of the
	 * list directly.
	 */
	boolean isModified();

	/**
	 * True jesli tablica o podanym numerze juz istnieje.
	 */
	 boolean isExistNumber( String number, int noClientPart );

	/**
	 * Dereferencja edytora tablic.
	 */
	void dispose();
	
}
