package pl.com.galnolix.cashierevents;

import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Read-only view of a receipt passed with cashier events. AEventListenerFullData reads it at event
 * time to build the full snapshot.
 */
public interface ICashierEventsReceipt {

    /**
     * Id transakcji.
     *
     * @return String reprezentująca id trasakcji
     */
    public String getReceiptId();
    
    public String getUUID(); 

    /**
     * Tryb lojalnościowy
     *
     * @return True jeśli paragon jest w trybie lojalnościowym
     */
    public boolean isInLoyaltyMode();

    /**
     * Lista pozycji na paragonie
     *
     * @param forcePackage
     * @return Lista pozycji
     */
    public ICashierEventsReceiptItem[] getItems(final boolean forcePackage);

    /**
     * Nabywca paragonu
     *
     * @return Obiekt ICustomer
     */
    public ICustomer getCustomer();

    /**
     * Numer karty klienckiej
     *
     * @return Numer karty klienckiej
     */
    public String getCustomerCard();

    /**
     * Formy płatności użyte na paragonie
     *
     * @return Lista form płatności
     */
    public TCashierEventsReceiptPayment[] getPaymentForms();

    /**
     * Wartość rabatu na paragonie
     *
     * @return Wartość rabatu
     */
    public INumber getDiscountValuePerReceipt();
    
    /**
     * Wartość brutto
     */
    public INumber getTotalBrutto();

    /**
     * Wartość rabatów
     */
    public INumber getTotalValueDiscounted();
    
    /**
     * Immutable payment line holding the amount both in the currency actually paid and in the
     * default currency.
     */
    static public class TCashierEventsReceiptPayment {

        private final String paymentName;
        private final INumber defaultPaymentValue;
        private final INumber paymentValueInCurrency;       // Payment value in currency name
        
        private final String defaultCurrencyName;
        private final String paymentCurrencyName;

        
        /**
         * paymentValue is the amount in defaultCurrencyName; paymentValueInCurrency is in
         * paymentCurrencyName.
         */
        public TCashierEventsReceiptPayment(String paymentName, INumber paymentValue, INumber paymentValueInCurrency, String defaultCurrencyName, String paymentCurrencyName) {
            this.paymentName = paymentName;
            this.defaultPaymentValue = paymentValue;
            this.paymentValueInCurrency = paymentValueInCurrency;
            this.defaultCurrencyName = defaultCurrencyName;
            this.paymentCurrencyName = paymentCurrencyName;
        }

        public String getPaymentName() {
            return paymentName;
        }

        public INumber getPaymentValue() {
            return defaultPaymentValue;
        }
        
        public INumber getPaymentValueInCurrency() {
            return paymentValueInCurrency;
        }
        
        public String getDefaultCurrencyName() {
            return defaultCurrencyName;
        }
        
        public String getPaymentCurrencyName() {
            return paymentCurrencyName;
        }
        
        @Override
        public String toString() {
            // The bracketed default-currency amount appears only when a payment currency is set
            // and differs from the default, e.g. "Cash 10.00 EUR (43.00 PLN)". Otherwise a
            // trailing space is left.
            String paymentExtra = (paymentCurrencyName==null || paymentCurrencyName.equals(defaultCurrencyName)) ?
                    "" : "(" + defaultPaymentValue.toStringFormatted("0.00") + " " + defaultCurrencyName + ")";
            
            // paymentValueInCurrency must not be null here; a null currency name is printed as
            // "null".
            return String.format("%s %s %s %s", paymentName, paymentValueInCurrency.toStringFormatted("0.00"), paymentCurrencyName, paymentExtra);
        }        
    }
}
