package pl.com.galnolix.stela.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Logger do pliku tekstowego. Wpisuje linie w postaci:
 * [DATA_I_CZAS] znacznik tekst
*/
public class TFileLogger {

    private RandomAccessFile debugRaf = null;
    private final java.io.File debugFile;
    private final IEventJournal eventJournal;
    private final Level minLevel;
    private final String lineSeparator;

    /**
     * Konstruktor.
     *
     * @param aDebugFileName nazwa pliku logowania
     * @param minLevel minimalny poziom zapisywanych wpisow
     * @param eventJournal dziennik zdarzen dla bledow pliku, moze byc null
     */
    public TFileLogger(String aDebugFileName, Level minLevel, IEventJournal eventJournal) {
        debugFile = new java.io.File(aDebugFileName);
        this.eventJournal = eventJournal;
        this.minLevel = minLevel;
        // CRLF is used only if the property is absent.
        lineSeparator = System.getProperty("line.separator", "\r\n");
    }

    /**
     * Zapisuje podany tekst do pliku log.
     *
     * @param aTag napis zapisywany na poczatku wiersza
     * @param aLogStr String zapisywany do pliku logowania
     * @param enterForwards ile linii enter przed zapisywanym tekstem
     * @param level poziom wpisu
     */
    public void logIt(String aTag, String aLogStr, int enterForwards, Level level) {
        String s = "";
        // Entries below minLevel are dropped before the file is touched.
        if (level.intValue() < minLevel.intValue()) {
            return;
        }
        // The file is opened on the first accepted entry. If opening fails, the entry is silently
        // lost and opening is retried on the next call.
        openLogFile();
        if (debugRaf == null) {
            return;
        }
        try {
            for (int i = 0; i < enterForwards; i++) {
                s = s + lineSeparator;
            }
            s = s + "[" + TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss.SSS") + "] "
                    + aTag + " " + aLogStr + lineSeparator;
            // writeBytes keeps only the low 8 bits of each char. Write errors are ignored.
            debugRaf.writeBytes(s);
        } catch (Exception e) {
        }
    }

    /**
     * Zapisuje tablice bajtow w postaci tabeli po 25 bajtow w wierszu.
     *
     * @param tag znacznik
     * @param data jakas tablica bajtow
     * @param enterForwards ile linii enter przed zapisywanym tekstem
     * @param level poziom wpisu
     */
    public void logIt(String tag, byte[] data, int enterForwards, Level level) {
        // 26 spaces match the header prefix "[yyyy-MM-dd HH:mm:ss.SSS] " (23-character date +
        // brackets + space), so table rows line up under the tag.
        String outS = String.format("%26s", "");
        if (level.intValue() < minLevel.intValue()) {
            return;
        }
        openLogFile();
        if (debugRaf == null) {
            return;
        }
        String s = "";
        for (int i = 0; i < enterForwards; i++) {
            s = s + lineSeparator;
        }
        s = s + "[" + TDateTimeFactory.createDateTime().toStringFormatted("yyyy-MM-dd HH:mm:ss.SSS") + "] "
                + tag + lineSeparator;
        try {
            debugRaf.writeBytes(s);
        } catch (IOException ex) {
        }
        String pre, lin1, lin2, lin3, lin4, lin5;
        String lin0;
        for (int i = 0; i < data.length;) {
            pre = "";
            lin1 = "";
            lin2 = "";
            lin3 = "";
            lin4 = "";
            lin5 = "";
            lin0 = "";
            // Each block covers at most 25 bytes, and i carries over to the next block, e.g. 60
            // bytes give blocks of 25, 25 and 10.
            for (int j = 0; j < 25 && i < data.length; j++, i++) {
                // Cells are 7 characters wide; indexes above 999 make them wider.
                lin0 = lin0 + String.format("[%-3d] |", i);
                pre = pre + "======|";

                lin1 = lin1 + String.format("0x%02X  |", data[i]);
                // The unsigned value, e.g. byte -1 shows as 255; lin3 shows the signed value -1.
                lin2 = lin2 + String.format("%-5d |", (int) data[i] & 0xFF);
                lin3 = lin3 + String.format("%-5d |", (int) data[i]);

                // Control characters and all negative bytes are below 32 and print as a space.
                lin4 = lin4 + String.format("'%1c'   |", (data[i] < 32) ? ' ' : (char) data[i]);
            }
            try {
                s = outS + lin0 + lineSeparator
                        + outS + pre + lineSeparator
                        + outS + lin1 + lineSeparator
                        + outS + lin2 + lineSeparator
                        + outS + lin3 + lineSeparator
                        + outS + lin4 + lineSeparator;
                debugRaf.writeBytes(s);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Zamykanie loggera.
     */
    public void dispose() {
        try {
            if (debugRaf != null) {
                debugRaf.close();
                debugRaf = null;
            }
        } catch (Exception ex) {
            if (eventJournal != null) {
                // A close failure is reported only if a journal was given; debugRaf then stays
                // set.
                eventJournal.logEvent(Level.SEVERE, "", ex);
            }
        }
    }

    /**
     * Zamykanie loggera.
     */
    @Override
    public void finalize() {
        // After dispose, a later logIt reopens the file.
        dispose();
    }

    /**
     * Otwiera plik logowania i ustawia sie na jego koncu.
     */
    private void openLogFile() {
        if (debugFile == null) {
            return;
        }
        if (debugRaf != null) {
            return;
        }
        try {
            // "rws" writes content and metadata synchronously on every write. Seeking to the end
            // makes writes append.
            debugRaf = new RandomAccessFile(debugFile, "rws");
            debugRaf.seek(debugRaf.length());
        } catch (Exception e) {
            if (eventJournal != null) {
                eventJournal.logEvent(Level.SEVERE, "", e);
            }
        }
    }

}
