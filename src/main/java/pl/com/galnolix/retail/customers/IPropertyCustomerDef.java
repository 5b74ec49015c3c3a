package pl.com.galnolix.retail.customers;

import pl.com.galnolix.pinpad.IPinpad;
import pl.com.galnolix.retail.loyalty.ILoyaltyAccountInfo;
import pl.com.galnolix.retail.loyalty.ILoyaltyMessage;
import pl.com.galnolix.retail.loyalty.ILoyaltyService;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Właściwość (ang. "property") reprezentująca identyfikator, kod i nazwę klienta,
 * podczas definicji jego wartości.
 * 
 *
 */
public interface IPropertyCustomerDef extends IPropertyCustomerDefForList {
	
	/**
	 * Pobiera obiekt klienta.
	 */
	public ICustomer getCustomer();

	
	/**
	 * Pobiera identyfikator wskazanego klienta.
	 */
	public UdrIdentifier getCustomerId();
	
	/**
	 * Pobiera nazwę wskazanego klienta.
	 */
	public String getCustomerName();
	
	/**
	 * Pobiera kod pocztowy.
	 */
	public String getPostalCode();
	
	/**
	 * Ustawic kod pocztowy podany przez uzytkownika.
	 * Wylacznie dla wystawiania faktury.
	 */
	public void setPostalCode(String postalCode) ;
	
	
	/**
	 * Zwróci numer Nip dla podstawionego klienta
	 * 
	 */
	public String getCustomerNip();
	
	/**
	 * Ustawic Nip podany przez uzytkownika
	 * Wylacznie dla wystawiania faktury.
	 * 
	 */
	public void setCustomerNip(String nip);
	
	/**
	 * Pobiera kod karty klienta.
	 */
	public String getCustomerCardCode();

	/**
	 * Przypisuje karte o wskazanym kodzie.
	 */
	public void setCustomerCardCode(final String customerCardCode, final ILoyaltyService loyaltyService) throws Exception;

	/**
	 * Zwraca tablice komunikatów przypisanych do karty.
	 */
	public ILoyaltyMessage[] getLoyaltyMessage();
	/**
	 * Wyszuka oraz ustawia klienta na podstawie wskazanej karty PINpada.
	 */
	public void setCustomerByPinpadInfo(IPinpad.IPinpadVerifyInfo pinpadevent,final ILoyaltyService loyaltyService) throws Exception;

	/**
	 * Pobiera domyslna stawke rabatu dla aktualnego klienta.
	 */
	public INumber getCustomerDefaultDiscountRate();

	/**
	 * Pobiera domyslny termin platnosci.
	 */
	public int getDefaultPaymentTerm();

	/**
	 * Pobiera obiekt aktualnego naliczeni oraz wykorzystania punktow lojalnościowych.
	 */
	public ILoyaltyAccountInfo getLoyaltyAccountInfo();
	
	/**
	 * Pobierz liczbę punktów lojalnościowych dla aktualnego klienta.
	 */
	INumber getLoyaltyPoints();
	
	/**
	 * Ustawia zabronienie zmiany klienta. Wykorzystywane w przypadku klienta należącego 
	 * do danych dokumentu zamówienia.
	 */
	void setAllowChangeCustomer(boolean isAvailableSelectCustomer);

	/**
	 * Zwraca informację czy dopuszczalna jest zmiana klienta.
	 */
	boolean isAllowChangeCustomer();

	/**
	 * Ustawia zabronienie zmiany klienta. Wykorzystywane w przypadku klienta należącego 
	 * do danych dokumentu retail.
	 */
	void setAllowChangeCustomerRetail(boolean isAvailableSelectCustomerRetail);

	/**
	 * Zwraca informację czy dopuszczalna jest zmiana klienta dokumentu retail.
	 */
	boolean isAllowChangeCustomerRetail();

	/**
	 * Nie używane
	 */
	public boolean isNullValueAllowed();

	/**
	 * Pobiera prawdę tylko jeżeli wartość właściwości oznacza brak wpisanego klienta.
	 */
	public boolean isNullValue();
	
	/**
	 * Ustawia pustą wartość właściwości.
	 */
	public void setNullValue(boolean value,boolean nullValue ) throws Exception ;

	/**
	 * Zeruje numer rejestracyjny samochodu.
	 */
	public void setPropertyCarLicensePlateNull();

	/**
	 * Dodac wynik podpowiedzi odpowiedzi.
	 */
	public void setAnswers(String answers);
	
	/**
	 * Pobiera drukowalne dane klienta.
	 */
	ICustomerPrintData getPrintData();

	/**
	 * Pobrac historie punktow lojalnosciowych.
	 */
	public UdrClosableIterator readLoyaltyHistory() throws Exception ;
	

}
