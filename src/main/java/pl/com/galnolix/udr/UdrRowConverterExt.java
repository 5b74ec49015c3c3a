package pl.com.galnolix.udr;

/**
 * Konwerter wiersza korzystający z dodatkowych iteratorów, zamykanych razem z głównym wynikiem.
 */
public interface UdrRowConverterExt extends UdrRowConverter {

    /**
     * Wywoływana po zamknięciu głównego wyniku zapytania.
     */
    public void notifyMainResultSetClosed();
}
