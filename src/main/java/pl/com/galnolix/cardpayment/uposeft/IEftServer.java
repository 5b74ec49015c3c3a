package pl.com.galnolix.cardpayment.uposeft;

import pl.com.galnolix.cardpayment.ECardPaymentException;

/**
 *
 * Interfejs serwera EFT
 *
 */
interface IEftServer {

    /**
     * Metoda udostępnia interfejs z funkcjami wywołania zwrotnego za
     * pośrednictwem którego eft-server może komunikować się z POS-client
     *
     * @param callbackListener interfejs wywołania zwrotnego
     */
    void setCallbackListener(IUposEftCallback callbackListener);

    /**
     * Metoda wykonania sprzedaży
     *
     * @param saleInput dane niezbędne do wykonania transakcji
     * @return output dane wyjściowe transakcji
     * @throws ECardPaymentException w przypadku błędów wykonania transakcji
     */
    ISaleOutput sale(ISaleInput saleInput) throws ECardPaymentException;

    /**
     * Metoda wykonania zwrotu
     *
     * @param saleInput dane niezbędne do wykonania transakcji
     * @return output dane wyjściowe transakcji
     * @throws ECardPaymentException w przypadku błędów wykonania transakcji
     */
    ISaleOutput refund(ISaleInput saleInput) throws ECardPaymentException;

}
