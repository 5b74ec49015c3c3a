/*
 * Checked exception for cashier-event reporting; both constructors pass the message, and
 * optionally the underlying cause, straight to Exception.
 */
package pl.com.galnolix.cashierevents;

/**
 * Wyjątek raportowania zdarzeń kasjerskich.
 */
public class ECashierEventsException extends Exception {

    private static final long serialVersionUID = 1L;

    public ECashierEventsException(String aMessage) {
        super(aMessage);
    }

    public ECashierEventsException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
