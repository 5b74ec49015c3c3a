package pl.com.galnolix.eventlog;

import java.util.logging.Level;

/**
 * Tworzy dzienniki zdarzeń.
 */
public class EventJournalFactory {

    private EventJournalFactory() {
    }

    /**
     * Tworzy dziennik zdarzeń danego typu: każdy wpis dostaje na początku znacznik
     * (3 znaki i '@') i trafia do dziennika nadrzędnego.
     *
     * @param tag znacznik typu, np. "PRN"; pusty nie dodaje nic
     * @param parent dziennik nadrzędny; gdy null, wpisy są pomijane
     * @return dziennik zdarzeń
     */
    public static IEventJournal createTypeDependentEventJournal(String tag, IEventJournal parent) {
        return new TTypeDependentEventJournal(tag, parent);
    }

    /**
     * Tworzy dziennik zdarzeń zapisujący do pliku tekstowego.
     *
     * @param fileName nazwa pliku dziennika
     * @param minLevel minimalny poziom zapisywanych wpisów
     * @return dziennik zdarzeń
     */
    public static IEventJournal createFileEventJournal(String fileName, Level minLevel) {
        return new TFileEventJournal(fileName, minLevel);
    }
}
