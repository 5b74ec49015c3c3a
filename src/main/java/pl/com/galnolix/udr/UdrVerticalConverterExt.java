package pl.com.galnolix.udr;

/**
 * Konwerter grup wierszy korzystający z dodatkowych iteratorów, zamykanych razem z głównym
 * wynikiem.
 */
public interface UdrVerticalConverterExt extends UdrVerticalConverter {

    /**
     * Wywoływana po zamknięciu głównego wyniku zapytania.
     */
    public void notifyMainResultSetClosed();
}
