/*
 * Holds a named payment breakdown with an amount and an in-currency amount, converting both
 * BigDecimal inputs to INumber on construction.
 */
package pl.com.galnolix.fiscalprinter;

import java.math.BigDecimal;

import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPExtPaymentDescription;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TFPExtPaymentDescription implements IFPExtPaymentDescription {

    private String  locName            = "";
    private INumber locValue           = TNumbersFactory.ZERO;
    private INumber locValueInCurrency = TNumbersFactory.ZERO;

    /**
     * Takes value before valueInCurrency, the reverse of TExtPaymentDesc's order. A null name
     * throws NullPointerException.
     */
    public TFPExtPaymentDescription(String name, BigDecimal value, BigDecimal valueInCurrency) {
        locName = new String(name);
        locValue = TNumbersFactory.createNumber(value);
        locValueInCurrency = TNumbersFactory.createNumber(valueInCurrency);
    }

    /**
     * Returns a new String. The INumber getters pass the stored values through
     * TNumbersFactory.createNumber on every call.
     */
    public String getName() {
        return new String(locName);
    }

    public INumber getValue() {
        return TNumbersFactory.createNumber(locValue);
    }

    public INumber getValueInCurrency() {
        return TNumbersFactory.createNumber(locValueInCurrency);
    }

    public String getDescription() {
        return "";
    }

}
