package pl.com.galnolix.cardpayment.rad;

import pl.com.galnolix.utilities.numbers.INumber;

/**
 * do callback za serwisu TRadCpService
 *
 */
public interface IRadCpCallbackListener {

    /**
     * wykonaj transakcje na rad'zie
     *
     * @param amount kwota
     * @param cfgTimeoutMs limit czasu w ms
     * @return bTrue gdy powodzenie
     */
    public boolean doTransaction(INumber amount, int cfgTimeoutMs);

    /**
     * czy Rad aktywny
     */
    public boolean isRadActive();
}
