/*
 * Pairs one VAT rate with its net, VAT and gross amounts.
 */
package pl.com.galnolix.retail.vatrate;

import pl.com.galnolix.utilities.numbers.INumber;

public interface ISingleVatRateInfo {
    IVatRate getVatRate();

    INumber getNetto();

    INumber getVat();

    INumber getBrutto();
}
