/*
 * Decorates a parent journal: every message or byte dump gets a fixed tag prefix before being
 * forwarded, and listener and console settings are forwarded unchanged. With a null parent every
 * call does nothing.
 */
package pl.com.galnolix.eventlog;

import java.util.logging.Level;

/**
 * Dziennik zdarzeń danego typu urządzenia/modułu: poprzedza każdy wpis znacznikiem
 * i przekazuje go do dziennika nadrzędnego.
 */
class TTypeDependentEventJournal implements IEventJournal {

    private final IEventJournal parent;
    /**
     * Either empty or exactly four characters: three from the tag plus '@'.
     */
    private final String prefix;

    TTypeDependentEventJournal(String tag, IEventJournal parent) {
        this.parent = parent;
        // Like logging.PrefixedLogger: the tag is exactly 3 characters followed by '@'. An empty
        // tag adds nothing.
        if (tag == null || tag.isEmpty()) {
            prefix = "";
        } else {
            // Short tags are padded with spaces and long ones cut: "PR" becomes "PR @", "PRINT"
            // becomes "PRI@".
            String p = tag;
            while (p.length() < 3) {
                p += " ";
            }
            prefix = (p.length() > 3 ? p.substring(0, 3) : p) + "@";
        }
    }

    /**
     * String concatenation turns a null text into "null" after the prefix.
     */
    private String tagged(String text) {
        return prefix + text;
    }

    @Override
    public void logEvent(Level level, String text) {
        if (parent != null) {
            parent.logEvent(level, tagged(text));
        }
    }

    @Override
    public void logEvent(Level level, String text, boolean flush) {
        if (parent != null) {
            parent.logEvent(level, tagged(text), flush);
        }
    }

    @Override
    public void logEvent(Level level, String text, Throwable thrSource) {
        if (parent != null) {
            parent.logEvent(level, tagged(text), thrSource);
        }
    }

    @Override
    public void logEvent(Level level, String text, Throwable thrSource, boolean flush) {
        if (parent != null) {
            parent.logEvent(level, tagged(text), thrSource, flush);
        }
    }

    @Override
    public void addExceptionListener(IExceptionListener listener) {
        // Listeners and the console flag live on the parent, so this changes them for every
        // journal sharing that parent.
        if (parent != null) {
            parent.addExceptionListener(listener);
        }
    }

    @Override
    public void removeExceptionListener(IExceptionListener listener) {
        if (parent != null) {
            parent.removeExceptionListener(listener);
        }
    }

    @Override
    public void setAdditionalConsoleOutput(boolean additionalConsoleOutput) {
        if (parent != null) {
            parent.setAdditionalConsoleOutput(additionalConsoleOutput);
        }
    }

    @Override
    public void logBytes(Level level, String text, byte[] data) {
        if (parent != null) {
            // The byte array is forwarded as is; only the text is tagged.
            parent.logBytes(level, tagged(text), data);
        }
    }

    @Override
    public void logBytes(Level level, String text, byte[] data, boolean flush) {
        if (parent != null) {
            parent.logBytes(level, tagged(text), data, flush);
        }
    }
}
