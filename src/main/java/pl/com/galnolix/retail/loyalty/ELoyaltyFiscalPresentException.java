package pl.com.galnolix.retail.loyalty;

/**
 * Błąd fiskalnego wydania prezentu. Jest rodzajem ELoyaltyException, więc przechodzi przez
 * metody deklarujące tylko ELoyaltyException.
 */
public class ELoyaltyFiscalPresentException extends ELoyaltyException {

    private static final long serialVersionUID = 1L;

    public ELoyaltyFiscalPresentException(String message) {
        super(message);
    }
}
