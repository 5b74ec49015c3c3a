/*
 * Checked exception thrown by IOrderNumberPrinter.printOrderNumber; the two-argument constructor
 * also keeps the underlying failure as its cause.
 */
package pl.com.galnolix.kitchenserverdisplay;

/**
 * Wyjątek wydruku numeru zamówienia.
 */
public class EOrderNumberException extends Exception {

    private static final long serialVersionUID = 1L;

    public EOrderNumberException(String aMessage) {
        super(aMessage);
    }

    public EOrderNumberException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
