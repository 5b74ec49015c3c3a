package pl.com.galnolix.retail.customers;

/**
 * Właściwość (ang. "property") reprezentująca wartość rabatu,
 * podczas definicji jego wartości.
 * 
 *
 */
public interface IPropertyDiscountLevelDef {
	/**
	 * Nie używać. 
	 */
	public boolean isNullValueAllowed();
	
	/**
	 * Pobiera prawdę tylko jeżeli wartość właściwości oznacza brak wyboru poziomu rabatowego.
	 */
	public boolean isNullValue();
	
	/**
	 * Pobiera numer przypisany do danego poziomu rabatowego.
	 */
	public int getDiscountLevel();
	
	/**
	 * Ustawia wartość właściwości zgodnie z wybranym numerem rabatu zdefiniowanym 
	 * dla danej bazy danych.
	 * @param discountLevel numer rabatu zdefiniowany dla danej bazy danych
	 */
	public void setValue(int discountLevel);

	/**
	 * Pobiera bieżący element listy poziomów rabatowych.
	 */
	public int getValueAsListIndex();

	/**
	 * Ustawia bieżący element listy poziomów rabatowych.
	 */
	public void setValueAsListIndex(int itemNumber) throws ECustomerEditingException;

	/**
	 * Dereferencja edytora rabatu klienta.
	 */
	public void dispose();
	
	/**
	 * Ustawia pustą wartość właściwości.
	 */
	public void setNullValue() throws ECustomerEditingException;

}
