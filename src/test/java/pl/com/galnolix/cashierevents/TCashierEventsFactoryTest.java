/*
 * Drives the cashier-event dispatcher against listeners built by TCashierEventsFactory and checks
 * what each one produces. One test opens a shift, sells one product and closes the shift. It
 * expects the same text log to reach a TCP serial port, the project's TCP receiver and an HTTP
 * endpoint, all on loopback, with the serial and TCP copies reduced to ASCII. The other tests
 * check the refusal messages for a bad TCP address and a closed serial port, and that a product
 * change keeps the item's name and barcode.
 */
package pl.com.galnolix.cashierevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.retail.vatrate.IVatRate;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TCashierEventsFactoryTest {

    // Configuration section holding the given values; other parameters take their defaults.
    private static ISIngleSectionConfigParams config(String... keyValues) {
        final Map<String, Object> values = new HashMap<String, Object>();
        // Keys and values alternate, so config("HttpHost", "x") maps HttpHost to x; an odd count
        // of arguments throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        // Every proxied method is treated as a lookup with the key in args[0] and the default in
        // args[1], so only two-argument getters of that shape are answered.
        return (ISIngleSectionConfigParams) Proxy.newProxyInstance(ISIngleSectionConfigParams.class.getClassLoader(),
                new Class<?>[]{ISIngleSectionConfigParams.class},
                (proxy, method, args) -> values.containsKey(args[0]) ? values.get(args[0]) : args[1]);
    }

    /**
     * Lets the system pick a free port, then closes it. Nothing listens there afterwards, which
     * the closed-port test relies on.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Polls every 20 ms for up to 5 s and returns without failing on timeout, leaving the
     * assertions after it to report the failure.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Shift-close line, the last one logged; each sink is awaited until its text ends with it.
     */
    private static final String LAST = ">> Zamknięcie zmiany: [Jan Kowalski] jan <<\n";
    private static final String LAST_ASCII = LAST.replace('ę', 'e');
    private static final String TEXT = ">> Otwarcie zmiany: [Jan Kowalski] jan <<\n"
            + ">> Rozpoczęcie paragonu <<\n"
            + ">> UUID:  <<\n"
            + "Chleb                1.000 x 3.50zł.\n"
            + "------------------------------------\n"
            + "Razem:                       3.50zł.\n"
            + "Reszta:                      0.00zł.\n\n"
            + "\n>> Paragon nr 1 zamknięto << \n"
            + ">> UUID:  <<\n"
            + LAST;
    /**
     * Form expected on the serial and TCP sinks, where ę and ł become e and l.
     */
    private static final String TEXT_ASCII = TEXT.replace('ę', 'e').replace('ł', 'l');

    @Test
    public void receiptAndShiftReachSerialTcpAndHttpListeners() throws Exception {
        // serial line: the far end of the TCP serial port
        final ServerSocket serialEnd = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final ByteArrayOutputStream serialText = new ByteArrayOutputStream();
        // Copies bytes until the listener closes the connection. Writes are synchronized because
        // the test thread reads the buffer at the same time, and any error just ends the thread.
        Thread serialReader = new Thread(() -> {
            try (Socket s = serialEnd.accept(); InputStream in = s.getInputStream()) {
                int b;
                while ((b = in.read()) >= 0) {
                    synchronized (serialText) {
                        serialText.write(b);
                    }
                }
            } catch (Exception e) {
            }
        });
        serialReader.start();

        // TCP: the project's own receiver, printing what it gets
        final ByteArrayOutputStream tcpOut = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // TSimplestTCPServer prints what it receives to System.out, so its output is captured here
        // and restored in the finally block.
        System.setOut(new PrintStream(tcpOut, true, "UTF-8"));
        final int tcpPort = freePort();
        Thread tcpServer = new Thread(() -> TSimplestTCPServer.main(new String[]{String.valueOf(tcpPort)}));

        // HTTP: bodies of the POSTs, answered 200
        final StringBuffer httpText = new StringBuffer();
        // Port 0 picks a free port. The handler runs on the server's threads, hence the
        // StringBuffer, and -1 in sendResponseHeaders means an empty response body.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            httpText.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();

        ICashierEventDispatcher dispatcher = TCashierEventsFactory.createCashierEventLogDispatcher(null, "KASA1");
        try {
            tcpServer.start();
            // The server is started inside the try so its thread is joined in finally. Once its
            // waiting message appears, 200 ms more is left before any listener connects.
            waitUntil(() -> tcpOut.toString("UTF-8").contains("Waiting for TCP client"));
            Thread.sleep(200);

            ICashierEventListener receipt = TCashierEventsFactory.createCashierEventsReceipt();
            dispatcher.addListener(receipt);
            // The serial connect string has the form Port:host;port, and opened through the TCP
            // serial port it reaches the reader thread above; CharSet is set to ASCII.
            dispatcher.addListener(TCashierEventsFactory.createCashierEventListenerSerial(
                    config("SerialConnectString", "Port:127.0.0.1;" + serialEnd.getLocalPort(), "CharSet", "ASCII"),
                    SerialPortFactory.createSerialPortTCPIP(), null));
            // The TCP listener takes a plain host:port under the HttpHost key; a scheme prefix is
            // refused, as the next test shows.
            dispatcher.addListener(TCashierEventsFactory.createCashierEventListenerTCPIP(
                    config("HttpHost", "127.0.0.1:" + tcpPort), null));
            // The handler registered at / also receives the /zdarzenia path the listener posts to.
            dispatcher.addListener(TCashierEventsFactory.createCashierEventListenerHttp(
                    config("HttpHost", "http://127.0.0.1:" + http.getAddress().getPort() + "/zdarzenia"), null));

            IVatRate vatA = (IVatRate) Proxy.newProxyInstance(IVatRate.class.getClassLoader(),
                    new Class<?>[]{IVatRate.class}, (proxy, method, args) -> "getName".equals(method.getName()) ? "A" : null);
            // The receipt listener also serves as the receipt object passed with each receipt
            // event.
            ICashierEventsReceipt rec = (ICashierEventsReceipt) receipt;
            dispatcher.notifyShiftOpen("jan", "Jan Kowalski");
            // One product, 1 × 3.50, logged as the Chleb line with 1.000 x 3.50zł.
            dispatcher.notifyReceiptAddProduct(1, "jan", "5900000000001", "Chleb", TNumbersFactory.ONE,
                    TNumbersFactory.createNumber("3.50"), TNumbersFactory.createNumber("3.50"), TNumbersFactory.ZERO,
                    vatA, false, rec);
            dispatcher.notifyReceiptAccepted("jan", TNumbersFactory.createNumber("3.50"), TNumbersFactory.ZERO, 1,
                    "dtReceipt", rec);
            dispatcher.notifyShiftClose("jan", "Jan Kowalski");

            // The sinks may not have finished when the notify calls return, so each is polled
            // until its text ends with the shift-close line.
            waitUntil(() -> httpText.toString().endsWith(LAST));
            waitUntil(() -> {
                synchronized (serialText) {
                    return serialText.toString("UTF-8").endsWith(LAST_ASCII);
                }
            });
            waitUntil(() -> tcpOut.toString("UTF-8").endsWith(LAST_ASCII));
        } finally {
            // Disposing first lets the listeners disconnect. The TCP server reports this as
            // Disconnected. and the serial reader sees it as end of stream. The joins are bounded
            // so a stuck thread cannot hang the test.
            dispatcher.dispose();
            tcpServer.join(5000);
            System.setOut(stdout);
            http.stop(0);
            serialReader.join(5000);
            serialEnd.close();
        }
        // HTTP keeps the UTF-8 text intact, while the serial copy is compared in its ASCII form.
        assertEquals(TEXT, httpText.toString());
        assertEquals(TEXT_ASCII, serialText.toString("UTF-8"));
        // System.out is shared: drop lines other threads' loggers wrote meanwhile (e.g. an ANR report)
        String tcpText = tcpOut.toString("UTF-8").replaceAll("(?m)^ *(SEVERE|WARNING|INFO|FINE): .*\n", "");
        // The received log sits between a newline and the server's Disconnected. line.
        assertTrue(tcpText, tcpText.contains("\n" + TEXT_ASCII + "\nDisconnected."));
    }

    @Test
    public void badTcpAddressAndClosedSerialPortAreRefused() throws Exception {
        try {
            // A scheme-prefixed address is refused, and the message names the host without the
            // scheme.
            TCashierEventsFactory.createCashierEventListenerTCPIP(config("HttpHost", "http://127.0.0.1"), null);
            fail();
        } catch (ECashierEventsException e) {
            assertEquals("Niepoprawny adres serwera: 127.0.0.1", e.getMessage());
        }
        try {
            // Nothing listens on the fresh port, so opening the serial connection fails.
            TCashierEventsFactory.createCashierEventListenerSerial(
                    config("SerialConnectString", "Port:127.0.0.1;" + freePort()),
                    SerialPortFactory.createSerialPortTCPIP(), null);
            fail();
        } catch (ECashierEventsException e) {
            assertEquals("Błąd otwarcia portu zdarzeń kasjerskich", e.getMessage());
        }
    }

    @Test
    public void changedProductKeepsItsNameAndBarcode() throws Exception {
        ICashierEventDispatcher dispatcher = TCashierEventsFactory.createCashierEventLogDispatcher(null, "KASA1");
        ICashierEventListener receipt = TCashierEventsFactory.createCashierEventsReceipt();
        dispatcher.addListener(receipt);
        ICashierEventsReceipt rec = (ICashierEventsReceipt) receipt;
        IVatRate vatA = (IVatRate) Proxy.newProxyInstance(IVatRate.class.getClassLoader(),
                new Class<?>[]{IVatRate.class}, (proxy, method, args) -> "getName".equals(method.getName()) ? "A" : null);
        dispatcher.notifyReceiptAddProduct(1, "jan", "5900000000001", "Chleb", TNumbersFactory.ONE,
                TNumbersFactory.createNumber("3.50"), TNumbersFactory.createNumber("3.50"), TNumbersFactory.ZERO, vatA, false, rec);
        // a change comes as symbol, then gtin
        dispatcher.notifyReceiptChangeProduct(1, "jan", "Chleb", "5900000000001", TNumbersFactory.createNumber("2"),
                TNumbersFactory.createNumber("3.50"), TNumbersFactory.createNumber("7.00"), TNumbersFactory.ZERO, vatA, false, rec);
        dispatcher.dispose();

        // The receipt keeps one item whose quantity after the change is 2, compared by value with
        // compareTo.
        ICashierEventsReceiptItem item = rec.getItems(true)[0];
        assertEquals("Chleb", item.getName());
        assertEquals("5900000000001", item.getBarcode());
        assertEquals(0, item.getQuantity().compareTo(TNumbersFactory.createNumber("2")));
    }
}
