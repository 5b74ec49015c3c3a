/*
 * Checks the file event journal and the tagged journal wrapped around it. The tagged journal puts
 * its tag before each entry's text and passes the entry on to the file journal. The file journal
 * writes level, tag and text and drops entries below its minimum level. Exception listeners
 * receive the tagged text and the throwable.
 */
package pl.com.galnolix.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventJournalFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String read(File f) throws Exception {
        // ISO-8859-1 turns every byte into one char, so the log reads back whatever charset it was
        // written in.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void journalWritesEventsBytesAndExceptionsUnderItsTag() throws Exception {
        File f = new File(tmp.getRoot(), "events.log");
        // All three entries go through the PRN tag into a file journal that keeps INFO and above.
        IEventJournal printer = EventJournalFactory.createTypeDependentEventJournal("PRN",
                EventJournalFactory.createFileEventJournal(f.getPath(), Level.INFO));

        printer.logEvent(Level.INFO, "Drukarka gotowa");
        printer.logBytes(Level.WARNING, "Odebrano", new byte[]{0x02, 0x41, 0x03});
        printer.logEvent(Level.SEVERE, "Brak odpowiedzi", new IllegalStateException("timeout"));

        String log = read(f);
        assertTrue(log, log.contains("INFO PRN@Drukarka gotowa"));
        // Logged bytes show their count after the text, then each byte in hex followed by a bar.
        assertTrue(log, log.contains("WARNING PRN@Odebrano (3)"));
        assertTrue(log, log.contains("0x02  |0x41  |0x03  |"));
        // An exception is written after the text as its class name and message.
        assertTrue(log, log.contains("SEVERE PRN@Brak odpowiedzi java.lang.IllegalStateException: timeout"));
    }

    @Test
    public void entriesBelowMinimumLevelAreDroppedAndExceptionsReachListeners() throws Exception {
        File f = new File(tmp.getRoot(), "rules.log");
        // WARNING is the minimum here, so the FINE entry below must not reach the file.
        IEventJournal root = EventJournalFactory.createFileEventJournal(f.getPath(), Level.WARNING);
        IEventJournal card = EventJournalFactory.createTypeDependentEventJournal("P2", root);
        final List<String> seen = new ArrayList<String>();
        // The listener is added on the tagged journal and stores the text and exception message it
        // receives.
        card.addExceptionListener(new IExceptionListener() {
            @Override
            public void exceptionLogged(Level level, String text, Throwable thrSource) {
                seen.add(text + "|" + thrSource.getMessage());
            }
        });

        card.logEvent(Level.FINE, "szczegoly");
        card.logEvent(Level.WARNING, "odrzucono", new RuntimeException("kod 5"));

        String log = read(f);
        assertFalse(log, log.contains("szczegoly"));
        // a tag shorter than 3 characters is padded with spaces
        assertTrue(log, log.contains("WARNING P2 @odrzucono"));
        assertEquals(1, seen.size());
        // The listener text already carries the padded tag.
        assertEquals("P2 @odrzucono|kod 5", seen.get(0));
    }
}
