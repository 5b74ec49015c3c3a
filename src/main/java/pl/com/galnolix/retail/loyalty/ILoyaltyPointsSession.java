package pl.com.galnolix.retail.loyalty;

/**
 * Sesja naliczania punktów
 *
 */
public interface ILoyaltyPointsSession {

    /**
     * Informacje o ilości punktów uzyskanych w transakcji
     *
     * @return informacje o punktach za transakcję
     */
    public ILoyaltyPointsInfo getPoints() throws ELoyaltyException;

    /**
     * Czy punkty zapisywane są lokalnie
     *
     * @return true gdy punkty zapisywane są lokalnie
     */
    public boolean isSavePointsLocal();

    public void completed();

    /**
     * Unlike completed(), this declares ELoyaltyException. This interface does not fix the unit of
     * time.
     */
    public void waitForAnswer(long time) throws ELoyaltyException;
}
