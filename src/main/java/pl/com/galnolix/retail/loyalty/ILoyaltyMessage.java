package pl.com.galnolix.retail.loyalty;

/**
 * Komunikat programu lojalnościowego
 *
 */
public interface ILoyaltyMessage {

    /**
     * Tablica komunikatów
     *
     * @return linie komunikatu
     */
    public String[] getMessage();

    /**
     * Czy komunikat jest dla drukarki
     *
     * @return czy drukować
     */
    public boolean isForPrinter();

    /**
     * Czy wypisywać komunikaty dla POS-owych wyświetlaczy lcd
     *
     * @return wypisywać je czy nie
     */
    public boolean isForPosDisplay();

    /**
     * Czy komunikat jest dla wyświetlacza klienta
     *
     * @return czy wyświetlać klientowi
     */
    public boolean isForCustomerDisplay();
}
