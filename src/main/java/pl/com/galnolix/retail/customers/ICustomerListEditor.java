package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.IDateTime;

/**
 * Interfejs do edytora zbioru rekordów "Klienci".
 */
public interface ICustomerListEditor {
	
	/**
	 * Niskopoziomowy interfejs do komponentu typu UDS realizującego dostęp
	 * do rekordów typu "Klient" w bazie danych.
	 */
	public static interface ICustomerDataSource extends ICustomerBaseDataSource {
		/**
		 * Zwraca listę rodzajów klientów.
		 */
		public ICustomerPersonType[] readCustomerPersonType();

		/**
		 * Zwraca listę dostępnych zgód o podanych identyfikatorach.
		 */
		public IConsent[] readAvailableConsents(int[] consentIds);
		
		/**
		 * Sprawdza czy w bazie występuje karta o podanym kodzie w danym okresie.
		 * @param cardCode kod karty klienta
		 * @param validFrom początek okresu ważności
		 * @param validUntil koniec okresu ważności
		 */
		public boolean checkCardCodeIsExists(String cardCode, IDateTime validFrom, IDateTime validUntil);
	
		/**
		 * Pobiera obiekt z edytowalnymi danymi rabatu dla klienta.
		 * @param discountLevelId indentyfikator rabatu dla klienta
		 * @return dane rabatu dla klienta
		 */
		public ICustomerDiscountLevel readDiscountLevelById(UdrIdentifier discountLevelId) throws ECustomerException;
		
		/**
		 * Zapisuje w bazie danych rekord zawierający wartość rabatu dla klienta.
		 * @param discountLevel dane o rabacie klienta
		 */
		public void writeDiscountLevel(ICustomerDiscountLevel discountLevel) throws ECustomerException;
		
		/**
		 * Usuwa w bazie danych rekord zawierający wartość rabatu dla klienta.
		 * @param discountLevelId identyfikator rekordu o rabacie klienta.
		 */
		public void deleteDiscountLevel(UdrIdentifier discountLevelId) throws ECustomerException;

		/**
		 * Pobiera obiekt z danymi klienta o wskazanym ID.
		 * @param customerId identyfikator klienta
		 */
		@Override
		public ICustomer readCustomerById(UdrIdentifier customerId) throws ECustomerException;

		/**
		 * Zapisuje dane klienta w bazie danych.
		 */
		public void writeCustomer(ICustomer customer) throws ECustomerException;

		/**
		 * Usuwa klienta o wskazanym identyfikatorze.
		 */
		public void deleteCustomer(UdrIdentifier customerId) throws ECustomerException;
		
		/**
		 * Zwraca true jeżeli implementacja źródła danych dopuszcza nadawanie 
		 * kart klienta o tym samym kodzie kilku klientom.
		 */
		boolean isMultipleCustomerCardSupported();
		
		/**
		 * Zwraca true jesli UDS wspiera rabaty klientow.
		 */
		public boolean isSupportDiscountRule();
		
		/**
		 * Zwraca true jesli zbior Klienci nie moze byc edytowany.
		 */
		boolean isCustomerListReadOnly();

		/**
		 * Zwraca true jesli zbior DiscountLevel nie moze byc edytowany.
		 */
		boolean isDiscountLevelListReadOnly();

		/**
		 * Zwraca true jesli procent rabatu klienta moze byc edytowany.
		 */
		boolean isEditableCustomerPercentDiscount();

		/**
		 * Zwraca true jeśli dozwolona jest edycja kart klienta.
		 */
		boolean isCardEditAllowed() ;
		
		/**
		 * Odczytać z bazy listę krajów.
		 */
		public UdrTable readKraje() throws Exception ;
		/**
		 * Odczytac liste wojewodztw.
		 */
		public String[] readListaWojewodztw() throws Exception;
		/**
		 * Czy wspierane sa konta klientow.
		 */
		boolean isSupportCustomerAccounts();
		/**
		 * Odczytac konto rodzica dla klienta.
		 */
		UdrIdentifier getAccountMother(UdrIdentifier accountId, String customerCardCode);
		/**
		 * Zwrocic id konta klienta na podstwie podanego kodu karty klienta.
		 */
		UdrIdentifier getAccountId(String cardCode);
		/**
		 * Czy mozna wybrac kilka kont klienta.
		 */
		boolean isSupportMultipleCustomerAccounts();
		/**
		 * Czy karta jest zablokowana.
		 */
		boolean isCardDisabled(String customerCardCode);
		/**
		 * Odczytac klienta na podstawie Id konta.
		 */
		ICustomer readCustomerByAccountId(UdrIdentifier customerId) throws ECustomerException ;
		/**
		 * Zwrocic rodzaj karty klienta.
		 */
		int getCardType(String customerCardCode);

		/**
		 * Looks up the owner by a card object rather than by a card code string, unlike the other
		 * card methods here.
		 */
		ICustomer readCustomerByCard(final ICustomerCard card) throws ECustomerException;
		
		/**
		 * Sprawdza czy karta klienta jest uniewazniona.
		 * Metoda zwraca date uniewaznienia.
		 */
		IDateTime isCardInvalidated(String cardCode);

		/**
		 * Looks up a customer by fleet identifier. It returns a single customer, unlike the NIP
		 * and plate lookups, which return arrays.
		 */
		ICustomer readCustomerByFleetId(String fleetId) throws ECustomerException ;

	}

	/**
	 * Podstawowy interfejs do komponentu typu UDS realizującego dostęp
	 * do rekordów typu "Klient" w bazie danych.
	 */
	public static interface ICustomerBaseDataSource {
		ICustomer readCustomerById(UdrIdentifier customerId) throws ECustomerException;
		
		/**
		 * Returns an array, so one NIP may match more than one customer.
		 */
		ICustomer[] readCustomerByNip(String customerNip) throws ECustomerException;
		
		/**
		 * Also returns an array, because a plate may match several customers.
		 * ISelectCustomerForLicencePlate.selectCustomer takes this kind of array and picks one
		 * customer and card from it.
		 */
		ICustomer[] readCustomerByCarLicensePlate(String carLicensePlate) throws ECustomerException;
	}
	
}
