/*
 * Static factories that return the package-private console and prefixing loggers through the
 * Logger interface.
 */
package pl.com.galnolix.logging;

public class LoggerFactory {
    public static Logger createConsoleLogger() {
        return new ConsoleLogger();
    }
    
    public static Logger createPrefixedLogger(String prefix, Logger delegate) {
        return new PrefixedLogger(prefix, delegate);
    }
}
