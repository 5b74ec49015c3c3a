package pl.com.galnolix.retail.customers;

import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Funkcje edytora rekordów typu "Poziom rabatowy".
 *
 */
public interface IDiscountLevelEditor {
	
	/**
	 * Pobiera numer przypisany do danego poziomu rabatowego.
	 */
	public int getLevelNumber();

	/**
	 * Przypisuje poziomowi rabatowemu dany numer.
	 * @param levelNumber nowy numer przypisywany poziomowi rabatowemu
	 */
	public void setLevelNumber(int levelNumber);

	/**
	 * Pobiera wartość rabatu przypisanego do danego poziomu rabatowego.
	 */
	public INumber getDiscountValue();

	/**
	 * Przypisuje poziomowi rabatowemu daną wartość rabatu.
	 * @param discountValue wartość rabatu przypisywana poziomowi rabatowemu
	 */
	public void setDiscountValue(INumber discountValue);

	/**
	 * Zwraca informację czy zawartość edytora zmodyfikowano.
	 */
	public boolean isModified();

	/**
	 * Zapisuje dane wyedytowane w edytorze do bazy danych.
	 */
	public void acceptChanges() throws ECustomerEditingException;

	/**
	 * Odrzuca zmiany wprowadzone w edytorze.
	 */
	public void cancelChanges();
	
}
