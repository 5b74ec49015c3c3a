package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.retail.loyalty.pcl.TPCLoyaltyService;

/**
 * Pula dostępnych systemów
 *
 */
public interface ILoyaltyServicePool {

    /**
     * Rejestracja systemu obsługi programu lojalnościowego
     *
     * @param service definicja obsługi programu lojalnościowego
     */
    public void addService(pl.com.galnolix.retail.loyalty.ILoyaltyService service);

    /**
     * Powiadomienie wszystkich systemów, że trzeba zwolnić przypisane zasoby
     */
    public void dispose();

    /**
     * Pierwsza domyślna sesja klienta
     *
     * @return sesja klienta
     */
    public ILoyaltyCustomerSession getFirstDefaultSession() throws ELoyaltyException;

    /**
     * Serwis obsługujący kartę o podanym kodzie
     *
     * @param cardCode numer karty
     * @return serwis
     */
    public ILoyaltyService getServiceByCardCode(String cardCode, boolean checkRfidOnly);

    /**
     * Serwis o podanej nazwie
     *
     * @param name nazwa serwisu
     * @return serwis
     */
    public ILoyaltyService getServiceByName(String name);

    /**
     * Czy zarejestrowano serwis PC Loyalty
     *
     * @return true gdy jest
     */
    public boolean isPCLoyaltyServiceAvailable();

    /**
     * Dostępny serwis PC Loyalty
     *
     * @return serwis PC Loyalty
     */
    public TPCLoyaltyService getPCLoyaltyServiceAvailable();

    /**
     * Zwraca nazwy zarejestrowanych serwisów
     *
     * @return nazwy serwisów
     */
    public String[] getRegisteredServicesNames();

    /**
     * Zarejestrowane serwisy
     *
     * @return serwisy
     */
    public ILoyaltyService[] getRegisteredServices();
}
