package pl.com.galnolix.cardpayment;

import java.util.Currency;

/**
 * Informacje o walucie na podstawie numerycznego kodu ISO 4217, w jakim terminale podają walutę
 * transakcji (np. 978 - EUR).
 */
public class TCardPaymentCurrency {

    /**
     * Rodzaj zwracanej informacji: CODE - trzyliterowy kod waluty.
     */
    public enum CURRENCY_DATA {CODE};

    /**
     * @param data rodzaj informacji
     * @param numericCode numeryczny kod waluty ISO 4217
     * @return informacja o walucie albo "" gdy kod nie jest znany
     */
    public static String getCurrencyInformation(CURRENCY_DATA data, int numericCode) {
        for (Currency currency : Currency.getAvailableCurrencies()) {
            if (currency.getNumericCode() == numericCode) {
                switch (data) {
                    case CODE:
                        return currency.getCurrencyCode();
                }
            }
        }
        return "";
    }
}
