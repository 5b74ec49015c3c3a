package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Akcja dla nowego kontrahenta
 *
 */
public interface ILoyaltyNewCustomerAction {

    /**
     * Zwraca informację czy system oczekuje nowego kontrahenta
     *
     * @return true czekamy na rejestrację
     */
    public boolean requestNewCustomer();

    /**
     * Poziom rabatowy
     *
     * @return poziom rabatowy
     */
    public int getDiscountLevel();

    /**
     * Stawka rabatu
     *
     * @return stawka rabatu
     */
    public INumber getDiscountRate();

    /**
     * Tablica komunikatów kasjera
     *
     * @return komunikaty kasjera
     */
    public ILoyaltyMessage[] getMessage();
}
