/*
 * Sends cashier event text to a TCP server without blocking the caller: sendText puts each string
 * on the mthrd queue, and deliveryMessage, registered on that queue in the constructor, opens the
 * socket on demand, encodes the text and writes it. The socket and its stream are shared state
 * that is null whenever no connection is held. Connect attempts are throttled by lastTry and
 * cfgConnectionRetryTimeout, and a failed write closes both, so a later message reconnects.
 * dispose stops the queue and then closes the connection.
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
import pl.com.galnolix.stela.tools.TTools;

/**
 * Implementacja interfejsu raportowania zdarzeń
 * kasowych. Realizuje raportowanie przez połączenie TCP/IP.
 */
class TCashierEventListenerTCPIP extends ACashierEventListener
        implements ICashierEventListener, TMessageThread.IMessageThreadListener<String> {

    /**
     * timeout´ operacji sieciowych
     */
    private final static int TIMEOUT = 1000;

    /**
     * Obiekt socket wykorzystywany do połączenia TCP/IP
     */
    private Socket socket = null;

    /**
     * Strumień wychodzący dla połączenia TCP/IP
     */
    private OutputStream oStream = null;

    /**
     * Czas ostatniej próby połączenia.
     */
    private long lastTry = 0;

    /**
     * Wątek kolejkujący wiadomości do wysłania.
     */
    private final TMessageThread<String> mthrd = new TMessageThread<>(300);

    /**
     * Adres serwera, do którego kierowane są żądania (bez określenia
     * protokołu)
     */
    private final String cfgHostIp;

    /**
     * Port serwera, do którego kierowane są żądania.
     */
    private final int cfgPortIp;
    /**
     * Minimalny odstęp czasu między kolejnymi próbami połączenia z serwerem
     * (milisekundy)
     */
    private final int cfgConnectionRetryTimeout;

    /**
     * Tworzy obiekt listenera
     *
     * @param config obiekt dostępu do parametrów konfiguracyjnych
     * @param eventLog dziennik zdarzeń
     */
    TCashierEventListenerTCPIP(ISIngleSectionConfigParams config, IEventJournal eventLog) throws ECashierEventsException {
        super(config, eventLog);

        String addr = config.readParamAsStringWithDefault("HttpHost", "192.168.0.39:1002");
        if (addr.startsWith("http://")) {
            addr = addr.replace("http://", "");
        }

        // Exactly one colon is accepted: "host:1002" gives a host and a port, while a value with
        // no port or with several colons is rejected; a non-numeric port fails in parseInt
        // instead.
        String[] a = addr.split(":");
        if (a == null || a.length != 2) {
            throw new ECashierEventsException("Niepoprawny adres serwera: " + addr);
        }

        cfgHostIp = a[0];
        cfgPortIp = Integer.parseInt(a[1]);
        cfgConnectionRetryTimeout = config.readParamAsIntWithDefault("TCPIPRetryTimeoutMs", 60000);

        mthrd.addListener(this);
    }

    /**
     * Returns at once while a socket is held. Otherwise it tries only when more than
     * cfgConnectionRetryTimeout ms have passed since lastTry, which starts at 0 and is stamped
     * before connecting, so the first call always tries; with the default 60000, an attempt at
     * time T blocks new attempts until after T+60000.
     */
    private void openTCPIPConnection() {
        if (socket != null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now > lastTry + cfgConnectionRetryTimeout) {
            lastTry = now;
            try {
                socket = new Socket();
                // TIMEOUT bounds both the connect and later reads to 1000 ms each.
                socket.connect(new InetSocketAddress(cfgHostIp, cfgPortIp), TIMEOUT);
                socket.setSoTimeout(TIMEOUT);
                oStream = socket.getOutputStream();
            } catch (Exception ex) {
                eventLog.logEvent(Level.SEVERE, "Nie można nawiązać połączenia z serwerem " + cfgHostIp + ":" + cfgPortIp, ex);
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Throwable t) {
                    }
                    socket = null;
                    oStream = null;
                }
            }
        }
    }

    @Override
    public void dispose() {
        // The queue is disposed first, then the stream and the socket; the finally block clears
        // both fields even if a close throws.
        mthrd.dispose();

        if (socket == null) {
            return;
        }
        try {
            if (oStream != null) {
                try {
                    oStream.close();
                } catch (IOException ex) {
                    eventLog.logEvent(Level.SEVERE, "Błąd podczas zamykania strumienia TCP/IP", ex);
                }
            }
            try {
                socket.close();
            } catch (IOException ex) {
                eventLog.logEvent(Level.SEVERE, "Błąd podczas zamykania socketu TCP/IP", ex);
            }
        } finally {
            oStream = null;
            socket = null;
        }
    }

    @Override
    protected void sendText(String s) {
        try {
            // Only enqueues; errors are logged rather than thrown to the caller.
            mthrd.addMessage(s);
        } catch (Exception ex) {
            eventLog.logEvent(Level.SEVERE, ex.getMessage());
        }
    }

    @Override
    public void deliveryMessage(String msg) {
        // Without a connection the message is dropped here and not requeued.
        openTCPIPConnection();
        if (socket == null || oStream == null) {
            return;
        }

        // cfgCharSet comes from the base class; the text is converted from UTF8 to it before being
        // turned into bytes.
        byte[] bmessage = TTools.strLSBBytes(TTools.convertPl(msg, TTools.PlCharSet.UTF8, cfgCharSet));
        try {
            oStream.write(bmessage);
        } catch (IOException ex) {
            eventLog.logEvent(Level.SEVERE, "Błąd wysłania danych", ex);
            // Both are closed and nulled so the next message reconnects; if this connection was
            // opened less than the retry interval ago, that reconnect waits for the interval to
            // pass.
            try {
                try {
                    oStream.close();
                } catch (IOException ex1) {
                    eventLog.logEvent(Level.SEVERE, "Błąd podczas zamykania strumienia TCP/IP", ex1);
                }
                try {
                    socket.close();
                } catch (IOException ex1) {
                    eventLog.logEvent(Level.SEVERE, "Błąd podczas zamykania socketu TCP/IP", ex1);
                }
            } finally {
                oStream = null;
                socket = null;
            }
        }
    }

}
