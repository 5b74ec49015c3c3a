/*
 * Plain settings for the serial engine: CLIENT mode selects the reconnecting thread, the
 * connection string is opened as given, and the timeout is text.
 */
package pl.com.galnolix.tango.engine.serialport;

public class TTangoSerialPortOptions {

    public enum CONNECTION_TYPE {
        RS232,
        ETHERNET,
        UNKNOWN
    }

    public enum CONNECTION_MODE {
        SERVER,
        CLIENT,
        UNKNOWN
    }

    public CONNECTION_MODE cfgConnectionMode;
    public CONNECTION_TYPE cfgConnectionType;
    public String cfgConnectionString;
    public String cfgConnectionTimeout;

}
