/*
 * Checked exception for customer display errors, with a message and an optional cause.
 */
package pl.com.galnolix.customerdisplay;

/**
 * Wyjątek wyświetlacza klienta.
 */
public class ECustomerDisplayException extends Exception {

    private static final long serialVersionUID = 1L;

    public ECustomerDisplayException(String aMessage) {
        super(aMessage);
    }

    public ECustomerDisplayException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
