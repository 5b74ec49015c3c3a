package pl.com.galnolix.cardpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.utilities.xml.TXMLHandlerCreator;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.CardPaymentTerminalsTest.TEditor;
import pl.com.galnolix.cardpayment.CardPaymentTerminalsTest.TPrinter;
import pl.com.galnolix.cardpayment.CardPaymentTerminalsTest.TScreen;
import pl.com.galnolix.cardpayment.eservice.TEserviceFactory;
import pl.com.galnolix.cardpayment.eservice2.TESV2Factory;
import pl.com.galnolix.cardpayment.paytel2.TPT2Factory;
import pl.com.galnolix.cardpayment.pep.TPePFactory;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.pinpad.IPinpad;
import pl.com.galnolix.pinpad.IPinpadVisualEditorListener;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.standin.eservice.EserviceStandIn;
import pl.com.galnolix.standin.ipp3xx.Ipp3xxStandIn;
import pl.com.galnolix.standin.pep.PePStandIn;

/**
 * Sales, refunds, declines (amounts ending in .13) and day reports on the eService, PeP and PayTel
 * terminals, and the UTA pinpad's card check, through the factories and the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CardPaymentTerminals2Test {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * One journal shared by every service in the class; factories that take two journals get it
     * twice.
     */
    private static final IEventJournal LOG = EventJournalFactory.createTypeDependentEventJournal("TST", null);
    private static final ICardPaymentEditor.CP_Direction SALE = ICardPaymentEditor.CP_Direction.CPD_Sale;
    private static final ICardPaymentEditor.CP_Direction REFUND = ICardPaymentEditor.CP_Direction.CPD_Refund;
    private static final ICardPaymentEditor.CP_Direction DAY_REPORT = ICardPaymentEditor.CP_Direction.CPD_DayReport;

    /**
     * Arguments pair up as key, value, key, value, and an odd count throws at the last key. The
     * proxy treats args[0] as the key and args[1] as the default. A missing key returns the
     * caller's default, so only the keys a driver must be pointed at are listed. When the default
     * is an Integer the stored text is parsed, so "10" becomes 10; any other value comes back as
     * the string itself.
     */
    private static ISIngleSectionConfigParams cfg(String... keyValues) {
        final Map<String, String> m = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put(keyValues[i], keyValues[i + 1]);
        }
        return (ISIngleSectionConfigParams) Proxy.newProxyInstance(ISIngleSectionConfigParams.class.getClassLoader(),
                new Class<?>[]{ISIngleSectionConfigParams.class}, (proxy, method, args) -> {
                    String v = m.get((String) args[0]);
                    if (v == null) {
                        return args[1];
                    }
                    return args[1] instanceof Integer ? (Object) Integer.valueOf(v) : v;
                });
    }

    /**
     * Runs one operation with a fresh editor and the yes-answering screen. It requires the driver
     * to have marked the session finished whatever the outcome, then returns the editor for the
     * caller's accepted or declined checks.
     */
    private static TEditor pay(ICardPaymentService service, ICardPaymentEditor.CP_Direction direction, String amount) {
        TEditor editor = new TEditor(direction, amount);
        service.createTransaction(new TScreen()).executePayment(editor);
        assertTrue(editor.finished);
        return editor;
    }

    @Test
    public void eserviceAndPeP1OnTheVx510() throws Exception {
        EserviceStandIn terminal = EserviceStandIn.start(0);
        try {
            ICardPaymentService eservice = TEserviceFactory.createServiceEservice(SerialPortFactory.createSerialPortTCPIP(),
                    cfg("ESV_RS232ConnectString", "Port:" + terminal.getAddress(), "ESV_TimeoutSec", "10"), LOG, false);
            assertTrue(pay(eservice, SALE, "12.50").accepted);
            // no refunds and no day report on eService: refused before the terminal is asked
            assertEquals("Zwrot na kartę nie jest osługiwany przez terminal eService!", pay(eservice, REFUND, "4.00").declined);
            assertFalse(eservice.isDailyReportAvailable());
            assertEquals("Transakcja odrzucona przez host autoryzacyjny.", pay(eservice, SALE, "12.13").declined);

            ICardPaymentService pep = TEserviceFactory.createServicePeP(SerialPortFactory.createSerialPortTCPIP(),
                    cfg("PEP_TypeConnection", "Ethernet", "PEP_TID", "00000042",
                            "PEP_RS232ConnectString", "Port:" + terminal.getAddress(), "PEP_TimeoutSec", "10"), LOG, false);
            // Unlike the first driver, this one carries a refund through to the terminal.
            assertTrue(pay(pep, REFUND, "4.00").accepted);
            // over Ethernet every frame goes behind the terminal id
            assertEquals("00000042", terminal.getLastPrefix());
            assertEquals(Arrays.asList("0001:1250", "0003:400"), terminal.getApproved());
            // The declined 12.13 is logged as 1213.
            assertEquals(Arrays.asList("0001:1213"), terminal.getDeclined());
        } finally {
            terminal.stop();
        }
    }

    @Test
    public void utaPinpadChecksTheFleetCard() throws Exception {
        EserviceStandIn terminal = EserviceStandIn.start(0);
        try {
            IPinpad pinpad = TEserviceFactory.createUTAPinpad(SerialPortFactory.createSerialPortTCPIP(),
                    cfg("ESV_RS232ConnectString", "Port:" + terminal.getAddress(), "ESV_TimeoutSec", "10"), LOG);
            // A screen proxy that returns null from every call.
            IPinpadVisualEditorListener screen = (IPinpadVisualEditorListener) Proxy.newProxyInstance(
                    IPinpadVisualEditorListener.class.getClassLoader(), new Class<?>[]{IPinpadVisualEditorListener.class},
                    (proxy, method, args) -> null);
            // With no card inserted yet, the first verify reports a card-reading error rather than
            // throwing.
            assertEquals(IPinpad.IPinpadVerifyInfo.EPinpadResult.pr01_ErrorReadingCard, pinpad.verify(screen).getResultCode());

            // The track-two digits before '=' become the card number. The next four, 2712, give
            // year 2027 and month 12, and the expiry is reported as that month's last day,
            // 2027-12-31.
            terminal.insertCard("BJAN KOWALSKI^WARSZAWA^WX12345", "7010000000000012=2712101", "123456");
            IPinpad.IPinpadVerifyInfo card = pinpad.verify(screen);
            assertEquals(IPinpad.IPinpadVerifyInfo.EPinpadResult.pr00_Ok, card.getResultCode());
            assertEquals("7010000000000012", card.getCardPAN());
            // Name and plate come from the caret-separated fields of the first track, and the
            // counter from the third argument.
            assertEquals("JAN KOWALSKI/WX12345/123456", card.getCustomerName() + "/" + card.getCarLicensePlateNo()
                    + "/" + card.getCarCounterValue());
            assertEquals("2027-12-31", card.getCardExpiry().toStringFormatted("yyyy-MM-dd"));
        } finally {
            terminal.stop();
        }
    }

    @Test
    public void pep2SaleRefundDeclineAndDayReport() throws Exception {
        PePStandIn terminal = PePStandIn.start(0);
        try {
            TPrinter printer = new TPrinter();
            // The driver writes its day-report XML here; assertReport then expects exactly one
            // file.
            File reports = dir.newFolder("pep");
            ICardPaymentService service = TPePFactory.createServicePeP(SerialPortFactory.createSerialPortTCPIP(),
                    cfg("SPeP_RS232ConnectString", "Port:" + terminal.getAddress(), "SPeP_WaitTimeoutSec", "10"),
                    printer, new TCardPaymentPrintContainerSpoof(), LOG, LOG, false, reports.getPath(),
                    new TXMLHandlerCreator());
            assertTrue(pay(service, SALE, "12.50").accepted);
            assertTrue(pay(service, REFUND, "4.00").accepted);
            assertEquals("Transakcja odrzucona. Przez centrum autoryzacyjne.", pay(service, SALE, "7.13").declined);
            assertEquals(Arrays.asList("RTAP 1250", "RTAP 1250", "RTAP 400", "RTAP 400"), printer.printed);
            assertEquals(Arrays.asList(713L), terminal.getDeclined());

            // A day report goes through pay with amount 0; the printer keeps it in report instead
            // of adding it to printed.
            assertTrue(pay(service, DAY_REPORT, "0").accepted);
            assertReport(printer, PePStandIn.MID, reports);
        } finally {
            terminal.stop();
        }
    }

    @Test
    public void eservice2OverEthernet() throws Exception {
        Ipp3xxStandIn terminal = Ipp3xxStandIn.start(0, "eService");
        try {
            TPrinter printer = new TPrinter();
            File reports = dir.newFolder("esv2");
            // A null serial port: this factory connects to the host IP and port from the config.
            // The port is passed as text because the proxy parses it back when the driver's
            // default is an Integer.
            ICardPaymentService service = TESV2Factory.createService(null,
                    cfg("ESV2_HostIP", "127.0.0.1", "ESV2_PortIP", Integer.toString(terminal.getPort())), printer,
                    new TCardPaymentPrintContainerSpoof(), LOG, LOG, false, reports.getPath(),
                    new TXMLHandlerCreator());
            saleRefundDeclineAndDayReport(service, printer, reports);
        } finally {
            terminal.stop();
        }
    }

    @Test
    public void payTel2OverSerialLine() throws Exception {
        Ipp3xxStandIn terminal = Ipp3xxStandIn.start(0, "PayTel");
        try {
            TPrinter printer = new TPrinter();
            File reports = dir.newFolder("pt2");
            ICardPaymentService service = TPT2Factory.createService(SerialPortFactory.createSerialPortTCPIP(),
                    cfg("PayTel2_TypeConnection", "RS232", "PayTel2_RS232ConnectString", "Port:" + terminal.getAddress()),
                    printer, new TCardPaymentPrintContainerSpoof(), LOG, LOG, false, reports.getPath(),
                    new TXMLHandlerCreator());
            saleRefundDeclineAndDayReport(service, printer, reports);
            assertEquals(Arrays.asList("trBeginPurchase 1250", "trEnd", "trBeginRefund 400", "trEnd", "trBeginPurchase 1213",
                    "trEnd", "trBeginDailyReport", "trEnd", "trReconData 1", "trReconData 2", "trReconData 3", "trReconInfo"),
                    terminal.getRequests());
        } finally {
            terminal.stop();
        }
    }

    @Test
    public void payTel2SaleStaysAcceptedWhenThePrinterCannotBeClaimed() throws Exception {
        Ipp3xxStandIn terminal = Ipp3xxStandIn.start(0, "PayTel");
        try {
            // A printer whose freePrinter always throws while every other method does nothing.
            ICardPaymentPrinter printer = (ICardPaymentPrinter) Proxy.newProxyInstance(
                    ICardPaymentPrinter.class.getClassLoader(), new Class<?>[]{ICardPaymentPrinter.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("freePrinter")) {
                            throw new ECardPaymentPrinterException("Brak papieru");
                        }
                        return null;
                    });
            ICardPaymentService service = TPT2Factory.createService(SerialPortFactory.createSerialPortTCPIP(),
                    cfg("PayTel2_TypeConnection", "RS232", "PayTel2_RS232ConnectString", "Port:" + terminal.getAddress()),
                    printer, new TCardPaymentPrintContainerSpoof(), LOG, LOG, false, dir.newFolder("pt2").getPath(),
                    new TXMLHandlerCreator());
            // the terminal took the money: only the receipt is missing
            TEditor sale = pay(service, SALE, "12.50");
            // The declined text is the assertion message, shown if the sale was not accepted.
            assertTrue(sale.declined, sale.accepted);
            // A card number was written back to the editor, so the payment details reached the POS
            // despite the printer error.
            assertFalse(sale.account.isEmpty());
        } finally {
            terminal.stop();
        }
    }

    /** The iPP3XX family: approvals print two PIN receipts, a decline two denial receipts. */
    private void saleRefundDeclineAndDayReport(ICardPaymentService service, TPrinter printer, File reports) {
        assertTrue(pay(service, SALE, "12.50").accepted);
        assertTrue(pay(service, REFUND, "4.00").accepted);
        assertEquals("Odrzucono", pay(service, SALE, "12.13").declined);
        assertEquals(Arrays.asList("RTAP 1250", "RTAP 1250", "RTAP 400", "RTAP 400", "RTD 1213", "RTD 1213"), printer.printed);

        assertTrue(pay(service, DAY_REPORT, "0").accepted);
        assertReport(printer, Ipp3xxStandIn.MID, reports);
    }

    /** The day report lists what the terminal approved and is saved as one XML file. */
    private static void assertReport(TPrinter printer, String mid, File reports) {
        // One sale of 12.50 and one refund of 4.00 give a total of 12.50 - 4.00 = 8.50; the
        // declined sale counts in neither number.
        ICardPaymentPrinter.IEFTDailyReportPrintableData report = printer.report;
        assertEquals(1, report.getSaleNumber());
        assertEquals("12.50", report.getSaleAmount().toStringFormatted("0.00"));
        assertEquals(1, report.getRefundNumber());
        assertEquals("8.50", report.getTotalAmount().toStringFormatted("0.00"));
        assertEquals(mid, report.getMID());
        // The folder comes fresh from the temporary-folder rule, so one file means one report was
        // saved.
        assertEquals(1, reports.list().length);
    }
}
