package pl.com.galnolix.retail.paymentform;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Interfejs obiektu formy płatności.
 *
 */
public interface IPaymentForm {
	
	/**
	 * Typ formy płatności
	 */
	public enum PaymentType {
		/**
		 * Declaration order fixes ordinal() and compareTo(). Inserting a constant anywhere but the
		 * end, or reordering, shifts every later ordinal, so any value stored or compared by
		 * ordinal would change meaning.
		 */
		CASH,							// Gotówka
		CREDIT,
		/**
		 * This is the only type for which getPaymentServiceName is documented as holding a printer
		 * service name, used to print card payment forms.
		 */
		CARD,									// Karta
		CHECK,								// Czek/Bon
		/**
		 * This is the only type for which getCouponServiceName is documented as holding a printer
		 * service name, used to print coupon issue forms.
		 */
		COUPON,								// Kupon Promocyjny
		MONEY_TRANSFER,    		// Przelew bankowy
		OTHER									// Inny
	}
	/**
	 * Zwraca identyfikator typu obiektu.
	 * @return - identyfikator typu obiektu.
	 */
	public UdrIdentifier getId();
	/**
	 * Zwraca nazwę wyświetlaną obiektu.
	 * @return - nazwa wyświetlana obiektu.
	 */
	public String getName();
	/**
	 * Ustawia nazwę wyświetlaną obiektu.
	 * @param name - nowa nazwa wyświetlana obiektu.
	 */
	public void setName(String name);
	/**
	 * Zwraca typ formy płatności.
	 * @return - typ formy płatności.
	 */
	public PaymentType getType();
	/**
	 * Ustawia typ formy płatności.
	 * @param type - nowy typ formy płatności.
	 */
	public void setType(PaymentType type);
	/**
	 * Zwraca nazwę usługi drukarki, ustawiony tylko w przypadku kart płatniczych.
	 * @return - nazwa usługi drukarki do drukowania formularzy płatności kartą. 
	 */
	public String getPaymentServiceName();
	/**
	 * Ustawia nazwę usługi drukarki, ustawiony tylko w przypadku kart płatniczych.
	 * @param paymentServiceName -  nowa nazwa usługi drukarki do drukowania formularzy płatności kartą.
	 */
	public void setPaymentServiceName(String paymentServiceName);
	/**
	 * Zwraca nazwę usługi drukarki, ustawiony tylko w przypadku kuponów promocyjnych.
	 * @return - nazwa usługi drukarki do drukowania formularzy wydawania kuponów promocyjnych.
	 */
	public String getCouponServiceName();
	/**
	 * Ustawia nazwę usługi drukarki, ustawiony tylko w przypadku kuponów promocyjnych.
	 * @param couponServiceName - nowa nazwa usługi drukarki do drukowania formularzy wydawania kuponów promocyjnych.
	 */
	public void setCouponServiceName(String couponServiceName);
	/**
	 * Zwraca identyfikator obiektu w źródle zewnętrznym.
	 * @return - identyfikator obiektu w źródle zewnętrznym.
	 */
	public String getExternalId();
	/**
	 * Ustawia identyfikator obiektu w źródle zewnętrznym.
	 * @param externalInd - nowy identyfikator obiektu w źródle zewnętrznym.
	 */
	public void setExternalId(String externalInd);
	/**
	 * Zwraca informację, czy obowiązuje blokada wydawania reszty w tej formie płatności <br>
	 * - true nie wydawać reszty.
	 * @return - informację, czy obowiązuje blokada wydawania reszty w tej formie płatności.
	 */
	public boolean isChangeAllowed();
	/**
	 * Ustawia informację, czy obowiązuje blokada wydawania reszty w tej formie płatności <br>
	 * - true nie wydawać reszty.
	 * @param changeAllowed - nowa informacja, czy obowiązuje blokada wydawania reszty w tej formie płatności.
	 */
	public void setChangeAllowed(boolean changeAllowed);
	/**
	 * Zwraca informację, czy jest to obiekt tylko do odczytu.
	 * @return - informację, czy jest to obiekt tylko do odczytu.
	 */
	public boolean isReadOnly();
	/**
	 * Dodaje do struktury UDR parametry, które musi dostarczyć zapisywany obiekt.
	 * @param udr - struktura, w która wpisywane są parametry zapisywane.
	 * @throws UdrException - błąd wygenerowany w strukturze UDR.
	 */
	public void setWriteResult(UdrStruct udr) throws UdrException;
	/**
	 * Zwraca strukturę UDR z danymi obiektu.
	 * @return - struktura UDR z danymi obiektu.
	 */
	public UdrStruct asUdr();
	/**
	 * Tworzy i zwraca kopię tego obiektu.
	 * @param editable - If <b>true</b> duplikat będzie się charakteryzował możliwością edycji.
	 * @return - kopie tego obiektu.
	 */
	public IPaymentForm duplicate(boolean editable);
	/**
	 * Sprawdza, czy obiekt usunięty.
	 * @return - True, jeżeli obiekt jest oznaczony jako usunięty. Poza tym wartość jest zawsze ustawiona na False
	 */
	public boolean isDeleted();
}
