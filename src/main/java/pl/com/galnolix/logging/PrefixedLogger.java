/*
 * Logger decorator that forwards each entry to a delegate, with a fixed three-character prefix and
 * '@' in front of the message. Entries are dropped when the delegate is null.
 */
package pl.com.galnolix.logging;

import java.util.logging.Level;

final class PrefixedLogger implements Logger {

    private final Logger delegate;  
    private final String prefix;

    PrefixedLogger(String prefix, Logger delegate) {
        this.delegate = delegate;
        // prefiks ma zawsze dokładnie 3 znaki
        String  p = prefix;
        while (p.length() < 3) {
             p += " ";
        }
        // For example, "AB" becomes "AB " and "ABCD" becomes "ABC", so the message "x" is logged
        // as "AB @x".
        this.prefix = p.length()>3? p.substring(0, 3): p;
    }

    @Override
    public void log(Level level, String message) {
        Logger d = delegate;
        if (d != null) {
            d.log(level, prefix + "@" + message);
        }
    }

    @Override
    public void log(Level level, String message, Throwable e) {
        Logger d = delegate;
        if (d != null) {
            d.log(level, prefix + "@" + message, e);
        }
    }

}
