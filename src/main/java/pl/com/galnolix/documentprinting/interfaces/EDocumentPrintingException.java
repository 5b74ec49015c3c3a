/*
 * Checked exception for document printing errors, with a message and optionally the underlying
 * cause.
 */
package pl.com.galnolix.documentprinting.interfaces;

/**
 * Wyjątek wydruku dokumentu (odczyt formatu, drukarka, dane wydruku).
 */
public class EDocumentPrintingException extends Exception {

    private static final long serialVersionUID = 1L;

    public EDocumentPrintingException(String aMessage) {
        super(aMessage);
    }

    public EDocumentPrintingException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
