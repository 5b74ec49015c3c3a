/*
 * Hosts one Combo101 fiscal printer, connected to a ComboFiscalPrinterStandIn, as a resource in a
 * resource server. Two POS use it through printers made by TRemotePrinterFactory, each with its
 * own remote resource. The test checks that while one POS has a receipt open, the other cannot
 * begin one, and that after the first receipt ends the second POS can print. It also checks that
 * both the device and the printer status count the two receipts and their 15.50 total. stop tears
 * everything down in the reverse of the order it was built.
 */
package pl.com.galnolix.remoterprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.NONE;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.cash;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.config;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.n;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.printer;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.vat;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.appversioncontrol.TAppVersionFactory;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterException;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPOperator;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPPayment;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionExtInfo;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionId;
import pl.com.galnolix.fiscalprinter.TFiscalPrinterFactory;
import pl.com.galnolix.remoteresources.client.IRemoteResource;
import pl.com.galnolix.remoteresources.client.TRemoteClientFactory;
import pl.com.galnolix.remoteresources.server.IResourcesServerController;
import pl.com.galnolix.remoteresources.server.TResourcesServerFactory;
import pl.com.galnolix.standin.combo.ComboFiscalPrinterStandIn;
import pl.com.galnolix.udrchannel.UdrChannelFactory;

/**
 * One fiscal printer (the Combo101 driver on its stand-in) hosted in a resource server and used by
 * two POS through TRemoteFiscalPrinter. The resource channel is the XML one (android.util.Xml).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TRemotePrinterFactoryTest {

    /**
     * Both the server-side resource and each client use this name, so the clients reach the hosted
     * printer.
     */
    private static final String NAME = "DrukarkaSala";

    private final IEventJournal journal = EventJournalFactory.createTypeDependentEventJournal("", null);
    private final IAppVersion version = TAppVersionFactory.createAppVersion(1, 0, 0, 0);
    /**
     * These objects are created during the test and released by stop.
     */
    private ComboFiscalPrinterStandIn device;
    private IResourcesServerController server;
    private IFiscalPrinter hosted;
    /**
     * One remote resource per POS, kept so stop can close them.
     */
    private IRemoteResource[] resources = new IRemoteResource[2];

    @After
    public void stop() {
        // Client resources are closed first, then the server, then the hosted printer's
        // connection, and finally the device.
        for (IRemoteResource r : resources) {
            if (r != null) {
                r.close();
            }
        }
        if (server != null) {
            server.close();
        }
        if (hosted != null) {
            hosted.closeConnection();
        }
        device.stop();
    }

    private IFiscalPrinter pos(int i, int port) throws Exception {
        // Connects to the printer resource under FP_RESOURCE_TYPE and NAME, using "POS"+i as the
        // client name, and stores the resource for stop.
        resources[i] = TRemoteClientFactory.createRemoteResource("127.0.0.1", port, TRemotePrinterFactory.FP_RESOURCE_TYPE,
                NAME, UdrChannelFactory.createIdConverter(), version, journal, 30000, false, false, "POS" + i, false);
        // Wraps that resource in a remote connection and builds a printer named "POS"+i over it,
        // so calls on the returned printer go to the hosted one.
        return TRemotePrinterFactory.createServerPrinter("POS" + i, config(), null,
                TRemotePrinterFactory.createFPRemoteConnection(resources[i]), null);
    }

    private static void receipt(IFiscalPrinter pos, IFPTransactionId id, String price) throws Exception {
        // Prints one item with quantity 1 at the given price under the "23" VAT rate.
        pos.printRecItem(id, "Kawa", "szt", vat("23"), n("1"), n(price), NONE, new String[0], "", false);
        // Ends the receipt with a total equal to the price, paid in cash.
        pos.endFiscalReceipt(id, n(price), NONE, new IFPPayment[]{cash(price, "0")}, new IFPTransactionExtInfo[0]);
    }

    @Test
    public void twoPosPrintReceiptsOnOneSharedPrinter() throws Exception {
        device = ComboFiscalPrinterStandIn.start(0);
        // The hosted printer talks directly to the device; the POS printers reach it only through
        // the server.
        hosted = printer("Combo101", device.getAddress());
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = TResourcesServerFactory.createResourcesServerController(journal, port, version,
                UdrChannelFactory.createIdConverter(), false, 0, false, false, 0, false);
        server.addResourceServerSide(TRemotePrinterFactory.createFiscalPrinterResourceServerSide(NAME, hosted));

        IFiscalPrinter pos1 = pos(0, port);
        IFiscalPrinter pos2 = pos(1, port);
        IFPOperator cashier = TFiscalPrinterFactory.createFPOperator("Jan Kowalski", "Jan", "Kowalski", "1", "1");

        IFPTransactionId first = pos1.beginFiscalReceipt(cashier, "01", "3001", false, null, "7");
        try {
            // POS1 still has its receipt open, so POS2 must be refused with a busy message.
            pos2.beginFiscalReceipt(cashier, "02", "3002", false, null, "7");
            fail("the printer is held by the first POS for its receipt");
        } catch (EFiscalPrinterException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("zaj"));
        }
        // Finishing the first receipt frees the printer for the other POS.
        receipt(pos1, first, "6.50");

        // The same begin call that failed earlier now succeeds.
        receipt(pos2, pos2.beginFiscalReceipt(cashier, "02", "3002", false, null, "7"), "9.00");

        assertEquals(2, device.getReceiptCount());
        // 6.50 + 9.00 = 15.50, compared with compareTo so the scale of the decimal does not
        // matter.
        assertEquals(0, n("15.50").asBigDecimal().compareTo(device.getDailyTotal()));
        // Both receipts were printed by the one shared printer, so either POS reads a count of 2
        // in its status.
        assertEquals(2, pos2.getPrinterStatus(1).getReceiptCount());
    }
}
