/*
 * Implements IEventJournal for tests by printing each event to standard output as a formatted
 * timestamp, the level and the text. Every overload ends in the two-argument logEvent, so flush
 * flags, throwables and byte arrays are dropped, and the listener and console-output methods do
 * nothing.
 */
package pl.com.galnolix.tango.test;

import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.eventlog.IExceptionListener;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TTestJournal implements IEventJournal{

    @Override
    public void logEvent(Level level, String text) {
        System.out.println(TDateTimeFactory.createDateTime().toStringFormatted("") + " " + level.toString() + " " + text);
    }

    @Override
    public void logEvent(Level level, String text, boolean flush) {
        logEvent(level, text);
    }

    @Override
    public void logEvent(Level level, String text, Throwable thrSource) {
        logEvent(level, text);
    }

    @Override
    public void logEvent(Level level, String text, Throwable thrSource, boolean flush) {
        // Goes through the three-argument overload, which in turn forwards to the two-argument
        // one, so the throwable is not printed either.
        logEvent(level, text, thrSource);
    }

    @Override
    public void addExceptionListener(IExceptionListener listener) {

    }

    @Override
    public void removeExceptionListener(IExceptionListener listener) {

    }

    @Override
    public void setAdditionalConsoleOutput(boolean additionalConsoleOutput) {

    }

    @Override
    public void logBytes(Level level, String text, byte[] data) {
        logEvent(level, text);
    }

    @Override
    public void logBytes(Level level, String text, byte[] data, boolean flush) {
        logBytes(level, text, data);
    }
}
