package pl.com.galnolix.retail.loyalty;

/**
 * Błąd obsługi programu lojalnościowego (serwisu, sesji klienta lub danych sprzedaży).
 */
public class ELoyaltyException extends Exception {

    private static final long serialVersionUID = 1L;

    public ELoyaltyException() {
        super();
    }

    public ELoyaltyException(String message) {
        super(message);
    }

    public ELoyaltyException(String message, Throwable cause) {
        super(message, cause);
    }
}
