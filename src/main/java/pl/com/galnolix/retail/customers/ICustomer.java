package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Role flags are independent booleans, so one record can be a customer, supplier, shop,
 * manufacturer and retail customer at the same time.
 */
public interface ICustomer {

	/**
	 * The callback takes no arguments, so listeners must re-read the customer themselves.
	 */
	public interface ICustomerChangedListener {
		public void customerChanged();
	}
	
	public boolean isCustomer();

	public void setCustomer(boolean customer);

	public boolean isSupplier();

	public void setSupplier(boolean supplier);

	public boolean isShop();

	public void setShop(boolean shop);

	/**
	 * The setter is named setIsCustomerIsTaxPayer, not setCustomerIsTaxPayer. JavaBeans
	 * introspection therefore does not pair it with this getter.
	 */
	public boolean isCustomerIsTaxPayer();

	public void setIsCustomerIsTaxPayer(boolean customerIsTaxPayer);

	public boolean isRetailCustomer();

	public void setRetailCustomer(boolean retailCustomer);

	public boolean isManufacturer();

	public void setManufacturer(boolean manufacturer);

	public UdrIdentifier getCountryId();

	public int getDefaultPriceLevel();

	public void setDefaultPriceLevel(int levelNumber);

	public int getDefaultPaymentTerm();
	
	public void setDefaultPaymentTerm(int defaultPaymentTerm);
	
	public String getZIPCode();

	public void setZIPCode(String ZIPcode);

	public String getCity();

	public void setCity(String city);

	public String getStreet();

	public void setStreet(String street);

	public String getHouse();

	public void setHouse(String house);

	public String getApartment();

	public void setApartment(String apartment);

	/**
	 * Composite getters (getUlicaDomLokal, getKrajKod, getKrajNazwa, getMiastoPoczta, getAdres)
	 * have no setters in this interface.
	 */
	public String getUlicaDomLokal();

	public String getKrajKod();

	public String getKrajNazwa();

	public String getWojewodztwo();

	public void setWojewodztwo(String wojewodztwo);

	public String getPowiat();

	public void setPowiat(String powiat);

	public String getGmina();

	public void setGmina(String gmina);

	public String getMiastoPoczta();

	public String getPoczta();

	public void setPoczta(String poczta);

	public String getName();

	public void setName(String name);

	public String getAbbrevName();

	public void setAbbrevName(String abbrevName);

	public String getNip();

	public void setNip(String nip);

	public String getBankName();

	public void setBankName(String bankName);

	public String getBankAccount();

	public void setBankAccount(String bankAccount);

	/**
	 * Discount rate is an INumber. The discount level further down is a separate int, and its
	 * getter can throw.
	 */
	public INumber getDiscountRate();

	public void setDiscountRate(INumber discountRate);

	public String getPhoneNumber();

	public void setPhoneNumber(String phoneNumber);

	public String getEmail();

	public void setEmail(String email);

	public String getAdres();

	public UdrIdentifier getId();

	public ICustomer duplicate(boolean deep);

	public void setCountryId(UdrIdentifier AId);

	public boolean isReadOnly();

	public boolean isDeleted();

	public UdrStruct asUdr();

	public void setWriteResult(UdrStruct udr) throws UdrException;

	/**
	 * Cards are addressed by index. getCard, setCard, addCard and both removeCard overloads
	 * declare ECustomerException; getCardCount throws nothing.
	 */
	public int getCardCount();

	public ICustomerCard getCard(int cardIndex) throws ECustomerException;

	public void setCard(int cardIndex, ICustomerCard card) throws ECustomerException;

	public void addCard(ICustomerCard card) throws ECustomerException;

	public void removeCard(ICustomerCard card) throws ECustomerException;

	public void removeCard(int cardIndex) throws ECustomerException;

	/**
	 * Accounts can only be counted and read here; this interface has no add or remove.
	 */
	public int getAccoountCount();

	public ICustomerAccount getAccount(int accountIndex) throws ECustomerException;

	/**
	 * Boxed Integer, so a null return is possible, and unboxing it into an int throws
	 * NullPointerException.
	 */
	public Integer getShopNumber();

	public void setShopNumber(Integer shopNumber);
	
	public boolean isCentralStore();
	
	public void setCentralStore(boolean centralStore);
	
	/**
	 * For supplier customer holds ext id for customer as retail customer, if present.
	 * @return
	 */
	public String getExternalId();
	
	public void setExternalId(String id);
	
	/**
	 * Only the getter declares ECustomerException; setDiscountLevel accepts any int without a
	 * checked error.
	 */
	public int getDiscountLevel() throws ECustomerException;
	
	public void setDiscountLevel(int level);
	
	/**
	 * Driver names are plain strings addressed by index. carDriverNameAdd declares no exception,
	 * while the indexed get, set and remove declare ECustomerException.
	 */
	public int carDriverNamesCount();

	public void carDriverNameAdd(String driverName);

	public String carDriverNameGet(int indexAt) throws ECustomerException;

	public void carDriverNameSet(int indexAt, String driverName) throws ECustomerException;

	public void carDriverNameRemove(int indexAt) throws ECustomerException;

	/**
	 * Returns customer connected taxable customer.
	 * If id is null, then no customer connected.
	 * @return
	 */
	public UdrIdentifier getCustomerConnectedTaxPayer();
	
	/**
	 * Liczba numerów rejestracyjnych przypisanych do klienta.
	 * @return
	 */
	public int licensePlatesCount();

	/**
	 * Dodaje numer rejestracyjny do listy numerów rejestracyjnych klienta.
	 */
	public void licensePlateAdd(ICustomerLicensePlate licensePlate);

	/**
	 * Dodaje numer rejestracyjny do listy numerów rejestracyjnych klienta.
	 * @param licensePlateNumber - numer rejestracyjny
	 */
	public void licensePlateAdd(String licensePlateNumber);

	/**
	 * Zwraca numer rejestracyjny z listy.
	 * @param indexAt - indeks numeru rejestracyjnego zaczynając od 0
	 */
	public ICustomerLicensePlate licensePlateGet(final int indexAt) throws ECustomerException;

	/**
	 * Usuwa numer rejestracyjny z listy.
	 * @param indexAt - indeks numeru rejestracyjnego zaczynając od 0
	 */
	public void licensePlateRemove(final int indexAt) throws ECustomerException;

	/**
	 * Zwraca wartość tekstową numer rejestracyjnego z listy.
	 * @param indexAt - indeks numeru rejestracyjnego zaczynając od 0
	 */
	public String licensePlateGetAsString(final int indexAt) throws ECustomerException;

	/**
	 * Ustawia wartość tekstową numer rejestracyjnego w liście.
	 * @param indexAt - indeks numeru rejestracyjnego zaczynając od 0
	 * @throws ECustomerException
	 */
	public void licensePlateSet(final int indexAt, final String licensePlateNumber) throws ECustomerException;

	/**
	 * Ustawia wartość numer rejestracyjnego w liście.
	 * @param indexAt - indeks numeru rejestracyjnego zaczynając od 0
	 * @throws ECustomerException
	 */
	public void licensePlateSet(final ICustomerLicensePlate licensePlate, final int indexAt) throws ECustomerException;

	/**
	 * Dodaje numer rejestracyjny do listy numerów do usunięcia jeżeli numer rejestracyjny był uprzednio zapisany.
	 * @param licensePlate
	 */
	public void licensePlateToRemoveAdd(ICustomerLicensePlate licensePlate);

	/**
	 * Zwraca identyfikator karty podrzędnej dla tablicy rejestracyjnej
	 * @param indexAt - indeks numeru rejestracyjnego zaczynając od 0
	 */
	public Integer licensePlateGetCustomerCardId(int indexAt) throws ECustomerException;

	/**
	 * Zwraca kod karty podrzędnej dla tablicy rejestracyjnej
	 * @param indexAt - indeks numeru rejestracyjnego zaczynając od 0
	 */
	public String licensePlateGetCustomerCardCode(int indexAt) throws ECustomerException;

	/**
	 * Sprawdza, czy tablica rejestracyjna z indeksu jest już zapamiętana
	 * @param indexAt - indeks numeru rejestracyjnego zaczynając od 0
	 */
	public boolean licensePlateIsSaved(int indexAt) throws ECustomerException;
}
