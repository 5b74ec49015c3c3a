/*
 * Checked exception for failures printing a transport order; the two-argument constructor also
 * keeps the underlying failure as its cause.
 */
package pl.com.galnolix.kitchenserverdisplay;

/**
 * Wyjątek wydruku zlecenia transportu.
 */
public class ETransportOrderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ETransportOrderException(String aMessage) {
        super(aMessage);
    }

    public ETransportOrderException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
