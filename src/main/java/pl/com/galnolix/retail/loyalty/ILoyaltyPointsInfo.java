package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Punktowanie transakcji
 *
 */
public interface ILoyaltyPointsInfo {

    /**
     * Czy naliczono zero punktów
     *
     * @return true gdy naliczono zero punktów
     */
    public boolean isCalculatedZeroPoints();

    /**
     * Punkty przyznane za transakcję
     *
     * @return liczba punktów
     */
    public INumber getTransactionIncomePoints();

    /**
     * Punkty transakcji
     *
     * @return liczba punktów
     */
    public INumber getTransactionPoints();

    /**
     * Szczegóły naliczenia punktów
     *
     * @return szczegóły przyznanych punktów
     */
    public UdrStruct getTransactionPointsDetails();

    /**
     * Punkty naliczone na konto matki
     *
     * @return punkty
     */
    public INumber getTransactionPointsOnAccountMother();

    /**
     * Punkty zużyte w transakcji
     *
     * @return liczba punktów
     */
    public INumber getTransactionOutcomePoints();

    /**
     * Saldo konta
     *
     * @return saldo
     */
    public INumber getAccountBalance();

    /**
     * Komunikaty
     *
     * @return tablica komunikatów informacyjnych
     */
    public ILoyaltyMessage[] getMessage();
}
