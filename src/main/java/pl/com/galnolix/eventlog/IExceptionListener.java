package pl.com.galnolix.eventlog;

import java.util.logging.Level;

/**
 * Słuchacz wyjątków zapisywanych w dzienniku zdarzeń.
 */
public interface IExceptionListener {

    /**
     * Wywoływana, gdy do dziennika trafił wpis z wyjątkiem.
     *
     * @param level poziom wpisu
     * @param text komunikat wpisu
     * @param thrSource wyjątek
     */
    void exceptionLogged(Level level, String text, Throwable thrSource);
}
