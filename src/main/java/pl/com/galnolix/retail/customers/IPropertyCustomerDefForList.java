package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;

/**
 * Właściwość (ang. "property") reprezentująca identyfikator listy klientów,
 * podczas definicji wartości spośród tej listy.
 * 
 *
 */
public interface IPropertyCustomerDefForList {
	/**
	 * Pobiera bieżący element listy klientów.
	 */
	public int getValueAsListIndex();

	/**
	 * Ustawia bieżący element listy klientów.
	 */
	public void setValueAsListIndex(int itemNumber) throws Exception;
	
	/** 
	 * Ustawić wskazanego klienta.
	 *
	 */
	public void setValueFromCustomerId(UdrIdentifier customerId,UdrIdentifier customerCardId,boolean blockingAnswer) throws ECustomerException,Exception;

	/**
	 * Zwraca informację czy ostatnia aktualna karta klienta, wybrana została z listy kart.
	 */
	public boolean isAvailableSelectCustomerCard();
	
	/**
	 * Wybiera karte odowiadajaca numerowi rejestracyjnemu i klientowi.
	 * 
	 */
	public void setValueByCarLicensePlate(String carLicensePlate,ISelectCustomerForLicencePlate selectCustomerForLicencePlate,boolean showDialog) throws Exception ;
}
