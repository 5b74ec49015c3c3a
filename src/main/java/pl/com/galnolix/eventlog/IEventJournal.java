package pl.com.galnolix.eventlog;

import java.util.logging.Level;

/**
 * Dziennik zdarzeń. Zapisuje komunikaty, tablice bajtów i wyjątki.
 */
public interface IEventJournal {

    /**
     * Zapisuje komunikat.
     *
     * @param level poziom komunikatu
     * @param text komunikat
     */
    void logEvent(Level level, String text);

    /**
     * Zapisuje komunikat.
     *
     * @param level poziom komunikatu
     * @param text komunikat
     * @param flush czy od razu zapisać dziennik
     */
    void logEvent(Level level, String text, boolean flush);

    /**
     * Zapisuje komunikat z wyjątkiem.
     *
     * @param level poziom komunikatu
     * @param text komunikat
     * @param thrSource wyjątek
     */
    void logEvent(Level level, String text, Throwable thrSource);

    /**
     * Zapisuje komunikat z wyjątkiem.
     *
     * @param level poziom komunikatu
     * @param text komunikat
     * @param thrSource wyjątek
     * @param flush czy od razu zapisać dziennik
     */
    void logEvent(Level level, String text, Throwable thrSource, boolean flush);

    /**
     * Dodaje słuchacza powiadamianego o zapisanych wyjątkach.
     *
     * @param listener słuchacz
     */
    void addExceptionListener(IExceptionListener listener);

    /**
     * Usuwa słuchacza wyjątków.
     *
     * @param listener słuchacz
     */
    void removeExceptionListener(IExceptionListener listener);

    /**
     * Włącza lub wyłącza dodatkowe wypisywanie wpisów na konsolę.
     *
     * @param additionalConsoleOutput czy wypisywać na konsolę
     */
    void setAdditionalConsoleOutput(boolean additionalConsoleOutput);

    /**
     * Zapisuje komunikat z tablicą bajtów.
     *
     * @param level poziom komunikatu
     * @param text komunikat
     * @param data bajty
     */
    void logBytes(Level level, String text, byte[] data);

    /**
     * Zapisuje komunikat z tablicą bajtów.
     *
     * @param level poziom komunikatu
     * @param text komunikat
     * @param data bajty
     * @param flush czy od razu zapisać dziennik
     */
    void logBytes(Level level, String text, byte[] data, boolean flush);
}
