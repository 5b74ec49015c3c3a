package pl.com.galnolix.android.retail.storechainclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.backup.BackupTestApp;
import pl.com.galnolix.android.retail.storechainworker.EStoreServerDsException;
import pl.com.galnolix.android.retail.storechainworker.TStoreChainCommWorker;
import pl.com.galnolix.appversioncontrol.TAppVersionFactory;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.remoteresources.client.TBaseClientService;
import pl.com.galnolix.remoteresources.server.IResourcesServerController;
import pl.com.galnolix.standin.storechain.StoreChainServerStandIn;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * The POS calling the store-chain server (the stand-in, hosted by a remote resources server on
 * 127.0.0.1) through TFactoryStoreChainClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackupTestApp.class)
public class TStoreChainClientServiceTest {

    /** The key the client checks the server's answer to its challenge with. */
    private static final String VERIFY_KEY = "<client-verify-key>";
    private static final String[][] RATES = {{"A", "23"}, {"B", "8"}};

    /**
     * Every server and client a test opens is kept here so that closeAll can release it, even when
     * an assertion fails partway through the test.
     */
    private final List<IResourcesServerController> servers = new ArrayList<IResourcesServerController>();
    private final List<IStoreChainClientService> clients = new ArrayList<IStoreChainClientService>();

    @After
    public void closeAll() throws InterruptedException {
        // Clients close before servers, so each connection is ended from the client side before
        // the server it talks to goes away.
        for (IStoreChainClientService c : clients) {
            c.closeConnection();
        }
        // a server takes up to 5 s to close, so they close side by side
        List<Thread> closing = new ArrayList<Thread>();
        for (IResourcesServerController s : servers) {
            Thread t = new Thread(s::close);
            t.start();
            closing.add(t);
        }
        // Waits for every close to finish, so the next test never starts while these ports are
        // still held.
        for (Thread t : closing) {
            t.join();
        }
    }

    /**
     * Binding to port 0 makes the OS pick a free port, which is released again at once; it is only
     * likely to stay free until a server binds it. A port taken this way with no server behind it
     * also serves as an unreachable address.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Returns the port so that the caller can pass it straight to connect.
     */
    private int start(StoreChainServerStandIn standIn) throws Exception {
        int port = freePort();
        servers.add(StoreChainServerStandIn.start(port, standIn));
        return port;
    }

    private IStoreChainClientService connect(final int port) {
        TBaseClientService.ISrvAdress address = new TBaseClientService.ISrvAdress() {
            @Override public String getIp() { return "127.0.0.1"; }
            @Override public int getPort() { return port; }
        };
        IStoreChainClientService client = TFactoryStoreChainClient.createStoreChainClientService(
                new TBaseClientService.ISrvAdress[] {address}, EventJournalFactory.createTypeDependentEventJournal("SCC", null),
                TStoreChainCommWorker.getStoreChainServerName(), 10, false, TAppVersionFactory.createAppVersion(1, 0, 0, 0),
                "kasa-2", false);
        // The client is recorded before connect, so closeAll still closes it if connect throws;
        // only the single local address is given, so there is no other server to fall back to.
        clients.add(client);
        client.connect();
        return client;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void sessionOpensAndTheServerAnswersTimeAndVatRates() throws Exception {
        StoreChainServerStandIn standIn = new StoreChainServerStandIn(VERIFY_KEY, RATES);
        IStoreChainClientService client = connect(start(standIn));

        // The session answer is expected to carry back the printer number passed as the first
        // argument, here 2.
        UdrStruct session = client.startSessionAsPrinter(2, "T", false, false, new int[] {72, 5}, "GastroPhone");
        assertEquals(Integer.valueOf(2), session.getFieldIntegerValue("PrinterNr"));

        SimpleDateFormat seconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The sent time is an hour in the past, so it is told apart from the server's own clock.
        // ClientTime is compared as yyyy-MM-dd HH:mm:ss text, which drops the milliseconds.
        Date sent = new Date(System.currentTimeMillis() - 3600000L);
        UdrStruct time = client.sendAndReadTime(TDateTimeFactory.createDateTime(sent));
        assertEquals(seconds.format(sent), seconds.format(time.getFieldDateValue("ClientTime")));
        assertTrue(Math.abs(time.getFieldDateValue("ServerTime").getTime() - System.currentTimeMillis()) < 60000);

        UdrClosableIterator rates = client.readVatRates();
        List<String> read = new ArrayList<String>();
        while (rates.next()) {
            UdrStruct row = rates.getCurrentValue();
            // Each row is flattened to "symbol=rate" with the rate cut to an integer; for example,
            // symbol A with rate 23 becomes "A=23".
            read.add(row.getFieldStringValue("Symbol") + "=" + row.getFieldBigDecimalValue("Stawka").intValue());
        }
        rates.close();
        assertEquals(Arrays.asList("A=23", "B=8"), read);

        client.stopSession();
        assertEquals(Arrays.asList("StartDbxSessionAsPrinter", "SendAndReadTime", "ReadVatRates", "StopDbxSession"),
                standIn.functions());
    }

    @Test
    public void refusalsReachTheCallerAsEStoreServerDsException() throws Exception {
        IStoreChainClientService client = connect(start(new StoreChainServerStandIn(VERIFY_KEY, RATES)));
        try {
            client.readProfiles();
            fail();
        } catch (EStoreServerDsException e) {
            assertEquals("Funkcja nieobsługiwana przez serwer: ReadProfiles", e.getMessage());
        }

        // a server that answers the challenge with another key is not the chain's server
        IStoreChainClientService other = connect(start(new StoreChainServerStandIn("inny klucz", RATES)));
        try {
            other.startSessionAsPrinter(2, "T", false, false, new int[0], "GastroPhone");
            fail();
        } catch (EStoreServerDsException e) {
            // Either of two localized messages is accepted. The actual message is passed as the
            // failure text, so a mismatch shows what came back.
            assertTrue(e.getMessage(), Arrays.asList(text(R.string.scs_authDecodeErr), text(R.string.scs_authBadResponse))
                    .contains(e.getMessage()));
        }

        // A fresh free port with no server behind it: connect still returns, and the failure only
        // shows on the first call, as the no-connection message.
        IStoreChainClientService none = connect(freePort());
        try {
            none.sendAndReadTime(TDateTimeFactory.createDateTime());
            fail();
        } catch (EStoreServerDsException e) {
            assertEquals(text(R.string.scs_NoConnection), e.getMessage());
        }
    }
}
