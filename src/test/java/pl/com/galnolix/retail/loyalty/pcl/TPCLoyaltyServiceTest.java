/*
 * Runs the loyalty service against a local server that each test starts afresh with one known card
 * and a points rule, with the service built from a client, a controller and one shared POS data
 * object through PcLoyaltyKit. The tests cover a full card session from discount to points, the
 * refused and offline paths, the retry of a rule whose local write failed, and pausing the offline
 * thread in the middle of a pass. The server records each request it receives, so a test can check
 * the exact calls and their order.
 */
package pl.com.galnolix.retail.loyalty.pcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pl.com.galnolix.retail.loyalty.pcl.PcLoyaltyKit.n;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyInterfaceException;
import pl.com.galnolix.pcloyaltyinterface.IPCLoyaltyServiceListener;
import pl.com.galnolix.pcpos7dataexchange.base.IPosImportData;
import pl.com.galnolix.retail.loyalty.AWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.loyalty.ILoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsInfo;
import pl.com.galnolix.standin.pcloyalty.PcLoyaltyStandIn;
import pl.com.galnolix.udr.UdrStruct;

/**
 * PC-Loyalty online: a card session at the server stand-in, the sale sent to it, the discount and
 * points it answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TPCLoyaltyServiceTest {

    /**
     * The only card added to the server before each test; another number is unknown to it.
     */
    static final String CARD = "2000000000015";

    /**
     * Created in startServer and stopped in stopServer, so cards, rules, points and the record of
     * received requests start fresh in each test.
     */
    private PcLoyaltyStandIn server;

    @Before
    public void startServer() throws Exception {
        server = PcLoyaltyKit.startStandIn();
        // The first test reads this card back as a 5 RATE discount per line and a balance that
        // grows from 120 to 130.
        server.addCard(CARD, 3, "0.05", "120");
        server.setPointsRule("10", "1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private TPCLoyaltyService service() throws Exception {
        // The same TPosData instance goes to both the controller and the service, so both work on
        // one POS state.
        PcLoyaltyKit.TPosData data = new PcLoyaltyKit.TPosData();
        return PcLoyaltyKit.service(PcLoyaltyKit.controller(PcLoyaltyKit.client(server), data), data);
    }

    @Test
    public void cardSessionTakesTheServersDiscountAndPoints() throws Exception {
        ILoyaltyCustomerSession session = service().createCustomerSession(CARD, false);
        // The two lines add up to the 110.00 that the points comment below starts from.
        PcLoyaltyKit.PclSale sale = new PcLoyaltyKit.PclSale().add("5900000000011", 1, "2", "30.00").add("5900000000028", 2, "1", "50.00");
        sale.customerCard = CARD;

        session.calculateDiscount(sale.pcl);
        for (PcLoyaltyKit.PclSale.Item it : sale.items) {
            assertEquals(IDiscount.DiscountType.RATE, it.discount.getType());
            assertEquals(0, it.discount.getValue().compareTo(n("5")));
        }

        // Sends the sale; the points are booked on the server, as its own balance check below
        // confirms.
        session.transactionVerify(sale.pcl);
        // 110.00 less 5% = 104.50: ten full tens give 10 points on top of 120.
        ILoyaltyPointsInfo points = session.createPointsSession(null, sale.pcl).getPoints();
        assertEquals(0, points.getTransactionPoints().compareTo(n("10")));
        assertEquals(0, points.getAccountBalance().compareTo(n("130")));
        // Reads the balance stored on the server, not only what the session reports; BigDecimal
        // compareTo ignores scale, so 130 and 130.00 match.
        assertEquals(0, server.getPoints(CARD).compareTo(new BigDecimal("130")));
        // No request id means the points were settled online and nothing was handed to the offline
        // thread.
        assertNull(sale.serviceRequestId);
        // The whole session must cost exactly these three requests in this order, so an extra or
        // repeated call fails the test.
        assertEquals(Arrays.asList("GET ping", "cardinfo", "transinfo"), server.getReceived());
    }

    /** An unknown card, a server that refuses the packet, a server that is gone. */
    @Test
    public void refusedCardsAndPacketsAndNoServer() throws Exception {
        TPCLoyaltyService service = service();
        // While the server is up, a number it does not know yields a session that is not accepted.
        assertFalse(service.createCustomerSession("2000000000022", false).isAccepted());

        try {
            // A client built with an empty shop identifier throws EPCLoyaltyInterfaceException
            // here; reaching fail() means nothing was thrown.
            PcLoyaltyKit.client(server, "").cardInfoRequest(CARD, n("5"));
            fail();
        } catch (EPCLoyaltyInterfaceException e) {
            assertEquals("Identyfikator sklepu nie może być pusty", e.getMessage());
        }

        // The same service after the server has stopped: the card is still accepted, but no
        // discount is computed.
        server.stop();
        ILoyaltyCustomerSession offline = service.createCustomerSession(CARD, false);
        assertTrue(offline.isAccepted());
        PcLoyaltyKit.PclSale sale = new PcLoyaltyKit.PclSale().add("5900000000011", 1, "1", "30.00");
        sale.customerCard = CARD;
        offline.calculateDiscount(sale.pcl);
        assertEquals(IDiscount.DiscountType.NONE, sale.items.get(0).discount.getType());
        // Without the server the points are left to the offline thread under a request id.
        offline.transactionVerify(sale.pcl);
        assertTrue(sale.serviceRequestId != null);
    }

    /** A rule whose write fails, with a later rule of the batch written, is downloaded again on the next pass. */
    @Test
    public void ruleWhoseWriteFailedIsDownloadedAgain() throws Exception {
        server.addRule(21, 1500, "Pierwsza");
        server.addRule(22, 1500, "Druga");
        // A one-element array lets the anonymous subclass clear the flag, so only the first write
        // of rule 21 fails.
        final boolean[] failFirst = { true };
        PcLoyaltyKit.TPosData data = new PcLoyaltyKit.TPosData() {
            @Override
            public synchronized IPosImportData.IRuleImportStatus writeWebRule(UdrStruct pcl, AWebLoyaltyDiscountRule.ImportRuleType importRuleType)
                    throws Exception {
                // RuleExtId holds the rule id as text, so "21" matches the first rule added above.
                if (failFirst[0] && "21".equals(pcl.getFieldStringValue("RuleExtId"))) {
                    failFirst[0] = false;
                    throw new Exception("zapis reguły");
                }
                return super.writeWebRule(pcl, importRuleType);
            }
        };
        PcLoyaltyKit.importRules(PcLoyaltyKit.client(server), data);
        // After the first pass only rule 22 is stored, showing that the batch went on past the
        // failed rule.
        assertEquals(Arrays.asList(22), new ArrayList<Integer>(data.rules.keySet()));
        // A second pass with a new client over the same data downloads rule 21 again and writes
        // it, leaving nothing marked incomplete.
        PcLoyaltyKit.importRules(PcLoyaltyKit.client(server), data);
        assertTrue(data.rules.containsKey(21));
        assertTrue(data.inCompletedRules.isEmpty());
    }

    /** A pause asked during a single pass with no offline transactions returns when the pass ends. */
    @Test
    public void pauseDuringSinglePassReturnsWhenThePassEnds() throws Exception {
        // inPass tells the test that the worker is inside a pass; endPass holds the worker there
        // until the test lets it finish.
        final CountDownLatch inPass = new CountDownLatch(1);
        final CountDownLatch endPass = new CountDownLatch(1);
        final TPCLoyaltyOfflineThread offline = PcLoyaltyKit.offlineThread(PcLoyaltyKit.client(server),
                new PcLoyaltyKit.TPosData());
        offline.addListener(new IPCLoyaltyServiceListener() {
            @Override
            public String getPCLTag() {
                return "test";
            }

            @Override
            public void importInCompletedRules(ArrayList<IPosImportData.IRuleImportStatus> ruleImportStatuses) {
                // Runs on the worker during the pass and blocks for up to 30 s, so the pause is
                // asked while the pass is still running.
                inPass.countDown();
                try {
                    endPass.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again, because catching InterruptedException clears
                    // it.
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onConnectionStatusChanged(boolean isOnline) {
            }
        });
        offline.start(true);
        assertTrue(inPass.await(30, TimeUnit.SECONDS));
        // The pause runs on its own daemon thread because it blocks until the pass ends; if it
        // hangs, it cannot keep the JVM alive.
        Thread pausing = new Thread(() -> offline.pause(true));
        pausing.setDaemon(true);
        pausing.start();
        // the pause is waiting for the worker before the pass goes on
        for (int i = 0; i < 500 && pausing.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(10);
        }
        endPass.countDown();
        // If the thread is still alive after 5 s, the pause did not return when the pass ended.
        pausing.join(5000);
        assertFalse(pausing.isAlive());
        // Disposes of the offline thread before stopServer stops the server.
        offline.dispose();
    }
}
