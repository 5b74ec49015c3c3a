/*
 * Checked exception for failed prepaid or bill-payment-confirmation printouts, optionally wrapping
 * the lower-level cause.
 */
package pl.com.galnolix.prepaid;

/**
 * Wyjątek wydruku prepaidu lub potwierdzenia zapłaty rachunku.
 */
public class EPrepaidPrinterException extends Exception {

    private static final long serialVersionUID = 1L;

    public EPrepaidPrinterException(String aMessage) {
        super(aMessage);
    }

    /**
     * Keeps the underlying error reachable through getCause() for callers and logs.
     */
    public EPrepaidPrinterException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
