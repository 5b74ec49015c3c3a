/*
 * Sends each XML message handed to this listener as raw UTF-8 bytes over one persistent TCP socket
 * to a host and port read from configuration. deliveryMessage opens the socket lazily through
 * openTCPIPConnection, writes the bytes, and after a write error closes the socket and clears
 * socket and oStream so the next message reconnects. Connection attempts are throttled by lastTry
 * and the retry interval, so messages that arrive while no attempt is allowed are dropped unsent.
 */
package pl.com.galnolix.cashierevents;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.stela.tools.TMessageThread;

/**
 * Obsługa listenera zawierającego pełne dane
 */
public class TEventListenerFullData
                extends AEventListenerFullData
                implements ICashierEventListener,
                           TMessageThread.IMessageThreadListener<String> {

    /**
     * Milliseconds used both as the connect timeout and as SO_TIMEOUT; static, so every instance
     * shares it.
     */
    private static int TIMEOUT = 1000;

    /**
     * socket and oStream are set and cleared together; deliveryMessage writes only when both are
     * non-null.
     */
    private Socket socket = null;
    private OutputStream oStream = null;

    /**
     * Epoch milliseconds of the last connection attempt; starting at 0 lets the first message
     * connect at once.
     */
    private long lastTry = 0;

    private String cfgHostIp; // adres siecioway
    private int cfgPortIp; // numer tcp/ip
    private int cfgConnectionRetryTimeout;

    /**
     *
     * @param configParams
     *                     parametry konfiguracji
     * @param groupName
     *                     grupa konfiguracji
     * @param location
     *                     dziennik zdarzeń
     * @throws ECashierEventsException
     */
    TEventListenerFullData(
                    final ISIngleSectionConfigParams configParams,
                    final String groupName,
                    final IEventJournal location)
                    throws ECashierEventsException {
        super(configParams, groupName, location);
        cfgHostIp = configParams.readParamAsStringWithDefault("TCPIPHost", "192.168.0.39");
        cfgPortIp = configParams.readParamAsIntWithDefault("TCPIPPort", 1002);
        // Defaults to 60000 ms, the minimum gap between two connection attempts.
        cfgConnectionRetryTimeout = configParams.readParamAsIntWithDefault("TCPIPRetryTimeoutMs", 1000 * 60);
    }

    private void openTCPIPConnection() {
        if (socket == null) {
            long now = System.currentTimeMillis();
            // Strict comparison: with the default interval, after a failed attempt at time t
            // nothing is tried until t+60001, and messages in between are not sent.
            if (now > lastTry + cfgConnectionRetryTimeout) {
                // Set before connecting, so a failed attempt also starts the waiting period.
                lastTry = now;
                try {
                    socket = new Socket();
                    InetSocketAddress addr = new InetSocketAddress(cfgHostIp, cfgPortIp);
                    socket.connect(addr, TIMEOUT);
                    socket.setSoTimeout(TIMEOUT);
                    oStream = socket.getOutputStream();
                } catch (Exception ex) {
                    locLog.logEvent(Level.SEVERE, "Nie można nawiązać połączenia z serwerem " + cfgHostIp + ":" + cfgPortIp, ex);
                    // Clearing both fields keeps a half-opened socket from being used by
                    // deliveryMessage; if new Socket() itself threw, socket is still null and
                    // nothing needs closing.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Throwable th) {
                        }
                        socket = null;
                        oStream = null;
                    }
                }
            }
        }
    }

    /**
     * Zamknij połączenie
     */
    @Override
    protected void closeConnection() {
        if (socket != null) {
            try {
                if (oStream != null) {
                    try {
                        oStream.close();
                    } catch (IOException ex) {
                        locLog.logEvent(Level.SEVERE, "Błąd podczas zamykania strumienia TCP/IP", ex);
                    }
                }
                try {
                    socket.close();
                } catch (IOException ex) {
                    locLog.logEvent(Level.SEVERE, "Błąd podczas zamykania socketu TCP/IP", ex);
                }
            } finally {
                // Reset in finally so the next deliveryMessage reconnects even if a close failed.
                oStream = null;
                socket = null;
            }
        }
    }

    /**
     * Metoda wywoływana na zakolejkowanie danych
     *
     * @param xml
     *            wiadomość
     */
    @Override
    public void deliveryMessage(String xml) {
        openTCPIPConnection();
        if (socket != null && oStream != null) {
            try {
                // No delimiter or length prefix is added, so the receiver sees successive messages
                // as one byte stream.
                byte[] data = xml.getBytes("UTF-8");
                oStream.write(data);
            } catch (IOException ex) {
                locLog.logEvent(Level.SEVERE, "Błąd wysłania danych", ex);
                // Each close has its own try so a failing stream close still lets the socket
                // close; the failed message is not resent.
                try {
                    try {
                        oStream.close();
                    } catch (IOException ex2) {
                        locLog.logEvent(Level.SEVERE, "Błąd podczas zamykania strumienia TCP/IP", ex2);
                    }
                    try {
                        socket.close();
                    } catch (IOException ex2) {
                        locLog.logEvent(Level.SEVERE, "Błąd podczas zamykania socketu TCP/IP", ex2);
                    }
                } finally {
                    oStream = null;
                    socket = null;
                }
            }
        }
    }
}
