/*
 * Writes journal entries through a TFileLogger, optionally echoes them to standard output, and
 * passes logged exceptions to registered listeners. The flush variants delegate to their plain
 * forms, and the Throwable form with a null exception behaves like a plain message.
 */
package pl.com.galnolix.eventlog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import pl.com.galnolix.stela.tools.TFileLogger;

/**
 * Dziennik zdarzeń zapisujący wpisy do pliku tekstowego (przez {@link TFileLogger}),
 * na życzenie również na konsolę.
 */
class TFileEventJournal implements IEventJournal {

    private final TFileLogger fileLogger;
    /**
     * Level threshold, handed to the file logger and used here only to filter the console echo.
     */
    private final Level minLevel;
    /**
     * Copy-on-write list: iteration in logEvent works on a snapshot, so listeners may be added or
     * removed concurrently or from inside a callback.
     */
    private final List<IExceptionListener> exceptionListeners = new CopyOnWriteArrayList<IExceptionListener>();
    /**
     * volatile so that a change made from another thread is seen by the next write.
     */
    private volatile boolean additionalConsoleOutput = false;

    TFileEventJournal(String fileName, Level minLevel) {
        this.minLevel = minLevel;
        this.fileLogger = new TFileLogger(fileName, minLevel, null);
    }

    private boolean accepted(Level level) {
        return level.intValue() >= minLevel.intValue();
    }

    /**
     * The file logger is called for every entry; the console echo shows only levels at or above
     * minLevel.
     */
    private void write(Level level, String text) {
        fileLogger.logIt(level.getName(), text, 0, level);
        if (additionalConsoleOutput && accepted(level)) {
            System.out.println(level.getName() + " " + text);
        }
    }

    @Override
    public void logEvent(Level level, String text) {
        write(level, text);
    }

    @Override
    public void logEvent(Level level, String text, boolean flush) {
        // The file is opened in "rws" mode, every entry is already on disk.
        write(level, text);
    }

    @Override
    public void logEvent(Level level, String text, Throwable thrSource) {
        if (thrSource == null) {
            write(level, text);
            return;
        }
        // The stack trace is appended to the text, trimmed of its trailing line break.
        StringWriter sw = new StringWriter();
        thrSource.printStackTrace(new PrintWriter(sw));
        write(level, text + " " + sw.toString().trim());
        // Listeners get the original text without the stack trace, and only after the entry has
        // been written.
        for (IExceptionListener listener : exceptionListeners) {
            listener.exceptionLogged(level, text, thrSource);
        }
    }

    @Override
    public void logEvent(Level level, String text, Throwable thrSource, boolean flush) {
        logEvent(level, text, thrSource);
    }

    @Override
    public void addExceptionListener(IExceptionListener listener) {
        // Null and already registered listeners are ignored, so each listener is notified once per
        // exception.
        if (listener != null && !exceptionListeners.contains(listener)) {
            exceptionListeners.add(listener);
        }
    }

    @Override
    public void removeExceptionListener(IExceptionListener listener) {
        exceptionListeners.remove(listener);
    }

    @Override
    public void setAdditionalConsoleOutput(boolean additionalConsoleOutput) {
        this.additionalConsoleOutput = additionalConsoleOutput;
    }

    @Override
    public void logBytes(Level level, String text, byte[] data) {
        // A null array is logged as empty, with length 0.
        byte[] bytes = data == null ? new byte[0] : data;
        fileLogger.logIt(level.getName() + " " + text + " (" + bytes.length + ")", bytes, 0, level);
        if (additionalConsoleOutput && accepted(level)) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // %02X on a byte prints it unsigned, e.g. -1 as FF, so a 3-byte array echoes as "
                // 1B 50 0A".
                sb.append(String.format(" %02X", b));
            }
            System.out.println(level.getName() + " " + text + " (" + bytes.length + ")" + sb);
        }
    }

    @Override
    public void logBytes(Level level, String text, byte[] data, boolean flush) {
        logBytes(level, text, data);
    }

    /**
     * Zamyka plik dziennika.
     */
    void dispose() {
        // Not part of IEventJournal, so only code holding the concrete type can close the file.
        fileLogger.dispose();
    }
}
