/*
 * Checked exception thrown by IKitchenDocPrinter.printKitchenDoc; the two-argument constructor
 * also keeps the underlying failure as its cause.
 */
package pl.com.galnolix.kitchenserverdisplay;

/**
 * Wyjątek wydruku zamówienia kuchennego.
 */
public class EKitchenDocException extends Exception {

    private static final long serialVersionUID = 1L;

    public EKitchenDocException(String aMessage) {
        super(aMessage);
    }

    public EKitchenDocException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
