package pl.com.galnolix.serialport;

/**
 * Wyjątek portu szeregowego (i transportów, które go emulują).
 */
public class ESerialPortException extends Exception {

    private static final long serialVersionUID = 1L;

    public ESerialPortException(String aMessage) {
        super(aMessage);
    }

    /**
     * Keeps the given exception as the cause.
     */
    public ESerialPortException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
