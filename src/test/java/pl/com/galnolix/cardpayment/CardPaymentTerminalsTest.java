package pl.com.galnolix.cardpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import pl.com.galnolix.android.utilities.xml.TXMLHandlerCreator;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.elavon.TElavonFactory;
import pl.com.galnolix.cardpayment.elavon2.TElavon2Factory;
import pl.com.galnolix.cardpayment.firstdata.TFirstDataFactory;
import pl.com.galnolix.cardpayment.paytel.TPayTelFactory;
import pl.com.galnolix.cardpayment.polcard26.TPolcard26Factory;
import pl.com.galnolix.cardpayment.rad.IRadCpCallbackListener;
import pl.com.galnolix.cardpayment.rad.TRadCpFactory;
import pl.com.galnolix.cardpayment.uposeft.TUposEftFactory;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.standin.elavon.ElavonStandIn;
import pl.com.galnolix.standin.elavon2.Elavon2StandIn;
import pl.com.galnolix.standin.firstdata.FirstDataStandIn;
import pl.com.galnolix.standin.paytel.PayTelStandIn;
import pl.com.galnolix.standin.polcard26.Polcard26StandIn;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * A sale, a refund and a declined sale (amounts ending in .13) on each terminal family, through
 * the factories and the terminal stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
// the JDK's TLS: Conscrypt would keep its default trust manager for the tests after this one
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CardPaymentTerminalsTest {

    /**
     * A fresh folder tree for each test, so report folders start empty and the one-file checks are
     * exact.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static final IEventJournal LOG = EventJournalFactory.createTypeDependentEventJournal("TST", null);

    /**
     * Keys and values pair up as in its copy in CardPaymentTerminals2Test. A Boolean default also
     * gets the stored text through Boolean.valueOf, so "true" for EL2_SSLConnection turns the TLS
     * run on. Every method is answered the same way, with args[0] as the key and args[1] as the
     * default, so only (key, default) calls fit. cfg() with no pairs returns every default.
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
                    if (args[1] instanceof Integer) {
                        return Integer.valueOf(v);
                    }
                    return args[1] instanceof Boolean ? (Object) Boolean.valueOf(v) : v;
                });
    }

    /** The POS side of one card operation: request in, outcome recorded. */
    static final class TEditor implements ICardPaymentEditor {
        final CP_Direction direction;
        final INumber amount;
        /**
         * The driver writes the outcome back through the setters; declined and account start
         * empty, so assertions on them never meet null.
         */
        boolean accepted, finished;
        String declined = "", account = "";
        /**
         * The one request value a test changes before paying: the serial-line test sets it to 100.
         */
        int posNumber = 1;

        TEditor(CP_Direction direction, String amount) {
            this.direction = direction;
            this.amount = TNumbersFactory.createNumber(amount);
        }
        public IDateTime getAppDate() { return TDateTimeFactory.createDateTime(); }
        public String getAppName() { return "GastroPhone"; }
        public String getAppVersion() { return "1.0"; }
        public String getAccountNumber() { return account; }
        public int getCashierNumber() { return 3; }
        public CP_Direction getDirection() { return direction; }
        public INumber getAmount() { return amount; }
        /**
         * Cashback is always zero, and the driver's attempt to set it is ignored.
         */
        public INumber getAmountCashback() { return TNumbersFactory.ZERO; }
        public boolean getManualSale() { return false; }
        /**
         * Reads the flag the driver sets through setSessionFinished; pay requires it to be true
         * once executePayment returns.
         */
        public boolean isSessionFinished() { return finished; }
        public String getCashierName() { return "Kasjer"; }
        public IShopInfo getShopInfo() { return null; }
        public void setServiceName(String aServiceName) { }
        public void setAmountCashback(INumber value) { }
        public int getPOSNumber() { return posNumber; }
        /**
         * A fixed POS transaction number, like the fixed cashier 3, so every request carries the
         * same identifiers.
         */
        public int getPOSTransactionNumber() { return 17; }
        public void setAccountNumber(String accountNumber) { account = accountNumber; }
        public void setAcceptance(boolean value) { accepted = value; }
        public boolean isAcceptance() { return accepted; }
        public String getDeclinedMessage() { return declined; }
        public void setDeclinedMessage(String value) { declined = value; }
        public String getServiceName() { return ""; }
        public void setSessionFinished(boolean value) { finished = value; }
        public ISaleTransactionInfo getSaleTransactionInfo() { return null; }
    }

    /** The cashier's screen: answers "yes", confirms dialogs, swipes a card. */
    static final class TScreen implements ICardPaymentVisualEditorListener {
        public void setMessage(String message) { }
        public void showErrorMessage(String message) { }
        public void showErrorMessage(String message, Exception e) { }
        /**
         * Every yes/no question is answered yes, so drivers that ask for confirmation go on.
         */
        public boolean getYesNo(String message) { return true; }
        public IVEExtInfo getExtInfo(EVEDialogType t, String title, String message, EVEInputMode m, int max, int min,
                EVEAuthorityLevel a, IVEShouldBreakListener l) {
            // No extended dialog gets an answer: null comes back for every dialog type and input
            // mode.
            return null;
        }
        /**
         * Any info prompt gets "123456", marked as accepted.
         */
        public IVEAdvInfo getInfo(String title) {
            return new IVEAdvInfo() {
                public String getInfo() { return "123456"; }
                public boolean isAccepted() { return true; }
            };
        }
        public void closeEditor() { }
        /**
         * The swiped track two; the digits before '=' are the card number, which the demo driver
         * stores as the editor's account, 4000000000000002.
         */
        public String getMSRTrack2(String aMessage) { return "4000000000000002=25121010000012300000"; }
        public boolean getYesNo(String m, IVEShouldBreakListener l, ACTION_DESTINATION d) { return true; }
        public void unlockEditor() { }
        public void lockEditor() { }
    }

    /** Records what the terminals print, e.g. "RTAP 1250", and the last day report. */
    static final class TPrinter implements ICardPaymentPrinter {
        /**
         * Synchronized so adds from a driver thread and the test's reads do not interleave.
         */
        final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
        IEFTDailyReportPrintableData report;
        IEFTPrintableData lastRTAP;

        public void freePrinter(boolean e, boolean c, String p) { }
        /**
         * Each receipt is recorded as its kind and the amount as the printable data renders it, so
         * 12.50 appears as 1250.
         */
        public void printRTD(IEFTPrintableData d, boolean m) { printed.add("RTD " + d.getAmountTransaction()); }
        public void printRTC(IEFTPrintableData d, boolean m) { printed.add("RTC " + d.getAmountTransaction()); }
        public void printRTE(IEFTPrintableData d, boolean m) { printed.add("RTE " + d.getAmountTransaction()); }
        public void printRTAS(IEFTPrintableData d, boolean m) { printed.add("RTAS " + d.getAmountTransaction()); }
        public void printRTAP(IEFTPrintableData d, boolean m) { lastRTAP = d; printed.add("RTAP " + d.getAmountTransaction()); }
        public void printRTAN(IEFTPrintableData d, boolean m) { printed.add("RTAN " + d.getAmountTransaction()); }
        /**
         * The day report is kept, not added to printed, so the receipt lists never include it.
         */
        public void printCardPaymentDailyReport(IEFTDailyReportPrintableData d, REPORT_MODE mode) { report = d; }
    }

    /**
     * Same flow as in CardPaymentTerminals2Test: a fresh editor and screen, then a finished
     * session is required whatever the outcome.
     */
    private static TEditor pay(ICardPaymentService service, ICardPaymentEditor.CP_Direction direction, String amount) {
        TEditor editor = new TEditor(direction, amount);
        service.createTransaction(new TScreen()).executePayment(editor);
        assertTrue(editor.finished);
        return editor;
    }

    /** Connections counted by the stand-in's accept thread, once it has caught up. */
    private static int connections(Elavon2StandIn terminal, int expected) throws InterruptedException {
        // At most 100 rounds of 20 ms, about two seconds. The count is returned even if it never
        // reached expected, so the caller's assertEquals shows the real number.
        for (int i = 0; i < 100 && terminal.getConnections() < expected; i++) {
            Thread.sleep(20);
        }
        return terminal.getConnections();
    }

    private static final ICardPaymentEditor.CP_Direction SALE = ICardPaymentEditor.CP_Direction.CPD_Sale;
    private static final ICardPaymentEditor.CP_Direction REFUND = ICardPaymentEditor.CP_Direction.CPD_Refund;

    @Test
    public void elavonSaleOverSerialLineAndDeclineOverEthernet() throws Exception {
        ElavonStandIn terminal = ElavonStandIn.start(0);
        try {
            ICardPaymentService serial = TElavonFactory.createServiceElavon(SerialPortFactory.createSerialPortTCPIP(),
                    cfg("ELV_RS232ConnectString", "Port:" + terminal.getAddress(), "ELV_WaitTimeoutSec", "10"), LOG);
            assertTrue(pay(serial, SALE, "12.50").accepted);
            // the driver offers no refund: declined before the terminal is asked
            assertFalse(pay(serial, REFUND, "4.00").accepted);
            // till 100: the echoed till tag's length byte equals ETX and comes escaped by DLE
            TEditor till100 = new TEditor(SALE, "3.00");
            till100.posNumber = 100;
            serial.createTransaction(new TScreen()).executePayment(till100);
            // The declined message is the assertion message, shown if the till-100 sale was
            // refused.
            assertTrue(till100.declined, till100.accepted);
            // Approvals in hundredths: 12.50 and the till-100 sale of 3.00. The refused refund
            // never reached the terminal.
            assertEquals(Arrays.asList(1250L, 300L), terminal.getApproved());

            // This overload takes no serial port object; it connects to the IP and port given in
            // the config.
            ICardPaymentService ethernet = TElavonFactory.createServiceElavon(cfg("ELV_HostIP", "127.0.0.1",
                    "ELV_PortIP", Integer.toString(terminal.getPort()), "ELV_WaitTimeoutSec", "10"), LOG);
            TEditor declined = pay(ethernet, SALE, "12.13");
            assertFalse(declined.accepted);
            // Only the prefix is checked, so whatever the driver appends after it does not matter.
            assertTrue(declined.declined, declined.declined.startsWith("Transakcja nieudana!"));
            assertEquals(Arrays.asList(1213L), terminal.getDeclined());
        } finally {
            terminal.stop();
        }
    }

    @Test
    public void elavon2SaleEndsBeforeTheFirstFrameInPlainAndTlsMode() throws Exception {
        // The driver's status request and tag identifiers stand empty in its source, so a sale
        // reaches the terminal's sockets but is declined before any frame is sent.
        ServerSocket ped = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        File work = dir.newFolder("elavon2");
        Elavon2StandIn terminal = Elavon2StandIn.start(null);
        try {
            ICardPaymentService plain = TElavon2Factory.createServiceElavon(cfg("EL2_IP", "127.0.0.1", "EL2_TimeoutSec", "5"),
                    new TPrinter(), LOG, LOG, work.getPath(), ped, work.getPath(), false, null);
            assertFalse(pay(plain, SALE, "12.50").accepted);
            assertEquals(2, connections(terminal, 2));
            assertEquals(0, terminal.getFrames());
        } finally {
            terminal.stop();
        }

        // TLS: the terminal's certificate, and the POS keystore trusting it as "terminalroot"
        File serverKs = new File(work, "terminal.p12");
        // keytool makes a self-signed RSA key pair whose CN is the loopback address the driver
        // connects to; the store and the key share the password "terminal".
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", serverKs.getPath(), "-storetype", "PKCS12", "-storepass", "terminal", "-alias", "terminal",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore server = KeyStore.getInstance("PKCS12");
        server.load(new FileInputStream(serverKs), "terminal".toCharArray());
        KeyStore pos = KeyStore.getInstance("PKCS12");
        pos.load(null, null);
        pos.setCertificateEntry("terminalroot", server.getCertificate("terminal"));
        // Written into the work folder, which is also given to the factory, as a PKCS12 store with
        // an empty password.
        try (FileOutputStream out = new FileOutputStream(new File(work, "elavonClient.jks"))) {
            pos.store(out, new char[0]);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(server, "terminal".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        terminal = Elavon2StandIn.start(tls);
        try {
            ICardPaymentService secure = TElavon2Factory.createServiceElavon(cfg("EL2_IP", "127.0.0.1",
                    "EL2_TimeoutSec", "5", "EL2_SSLConnection", "true"), new TPrinter(), LOG, LOG, work.getPath(), ped,
                    work.getPath(), false, null);
            // The same sale as in plain mode, with EL2_SSLConnection set to "true".
            TEditor editor = pay(secure, SALE, "12.50");
            assertFalse(editor.accepted);
            assertEquals("Błąd podczas nazwiązania połączenia", editor.declined);
            // the keystore was read and the TLS socket opened before the protocol names (empty) were set
            assertEquals(1, connections(terminal, 1));
        } finally {
            terminal.stop();
            ped.close();
        }
    }

    @Test
    public void firstDataSaleRefundDeclineAndDayReport() throws Exception {
        FirstDataStandIn terminal = FirstDataStandIn.start(0, false);
        try {
            TPrinter printer = new TPrinter();
            File reports = dir.newFolder("fd");
            ICardPaymentService service = TFirstDataFactory.createServiceFirstData(null,
                    cfg("FData_IP", "127.0.0.1", "FData_Port", Integer.toString(terminal.getPort()),
                            "FData_ReceiptPrint", "T", "FData_WaitTimeoutSec", "10"),
                    printer, new TCardPaymentPrintContainerSpoof(), LOG, LOG, false, reports.getPath(),
                    new TXMLHandlerCreator());
            assertTrue(pay(service, SALE, "12.50").accepted);
            assertTrue(pay(service, REFUND, "4.00").accepted);
            TEditor declined = pay(service, SALE, "7.13");
            assertFalse(declined.accepted);
            assertEquals("Odmowa.", declined.declined);
            // Each approval prints two RTAP receipts and the decline one RTD, all with amounts in
            // hundredths.
            assertEquals(Arrays.asList("RTAP 1250", "RTAP 1250", "RTAP 400", "RTAP 400", "RTD 713"), printer.printed);

            // the day report lists what the terminal approved
            assertTrue(pay(service, ICardPaymentEditor.CP_Direction.CPD_DayReport, "0").accepted);
            ICardPaymentPrinter.IEFTDailyReportPrintableData report = printer.report;
            assertEquals(1, report.getSaleNumber());
            assertEquals("12.50", report.getSaleAmount().toStringFormatted("0.00"));
            assertEquals(1, report.getRefundNumber());
            assertEquals("8.50", report.getTotalAmount().toStringFormatted("0.00"));
            assertEquals(FirstDataStandIn.MID, report.getMID());
            // The report's receipt range runs from 1 to 2, one for each of the two approved
            // operations.
            assertEquals("1", report.getReceiptBegin());
            assertEquals("2", report.getReceiptEnd());
            assertEquals(1, reports.list().length);
        } finally {
            terminal.stop();
        }
    }

    @Test
    public void payTelSaleRefundAndDecline() throws Exception {
        PayTelStandIn terminal = PayTelStandIn.start(0);
        try {
            ICardPaymentService service = TPayTelFactory.createServicePayTel(SerialPortFactory.createSerialPortTCPIP(),
                    cfg("PT_RS232ConnectString", "Port:" + terminal.getAddress(), "PT_TimeoutSec", "10"), LOG);
            assertTrue(pay(service, SALE, "12.50").accepted);
            assertTrue(pay(service, REFUND, "4.00").accepted);
            TEditor declined = pay(service, SALE, "12.13");
            assertFalse(declined.accepted);
            // The driver's text and the terminal's reason are joined by a newline.
            assertEquals("Transakcja zakończona niepowodzeniem: \nOdmowa - kod 05", declined.declined);
            // Each approval is logged as a letter and a twelve-digit amount in hundredths,
            // zero-padded: 12.50 as 000000001250 and 4.00 as 000000000400.
            assertEquals(Arrays.asList("P000000001250", "Z000000000400"), terminal.getApproved());
        } finally {
            terminal.stop();
        }
    }

    @Test
    public void polcard26SaleAndDecline() throws Exception {
        Polcard26StandIn terminal = Polcard26StandIn.start(0);
        try {
            ICardPaymentService service = TPolcard26Factory.createServicePolcard26(SerialPortFactory.createSerialPortTCPIP(),
                    cfg("P26_RS232ConnectString", "Port:" + terminal.getAddress()), LOG);
            assertTrue(pay(service, SALE, "12.50").accepted);
            // refunds are not offered by this terminal: declined before it is asked
            assertFalse(pay(service, REFUND, "4.00").accepted);
            TEditor declined = pay(service, SALE, "12.13");
            assertFalse(declined.accepted);
            assertEquals("Transakcja odrzucona lub anulowana.", declined.declined);
            // Only the sale appears: the refund never reached the terminal, and the decline is not
            // counted as an approval.
            assertEquals(Arrays.asList(1250L), terminal.getApproved());
        } finally {
            terminal.stop();
        }
    }

    @Test
    public void radHandsTheSaleToTheHostCallback() {
        // Each callback is recorded as amount/timeout, in call order.
        final List<String> calls = new ArrayList<String>();
        ICardPaymentService service = TRadCpFactory.createServiceRad(cfg("SRad_WaitTimeoutSec", "30"),
                new IRadCpCallbackListener() {
                    public boolean doTransaction(INumber amount, int cfgTimeoutMs) {
                        calls.add(amount.toStringFormatted("0.00") + "/" + cfgTimeoutMs);
                        // The callback decides the outcome: an amount ending in .13 returns false,
                        // which the driver turns into its failure message.
                        return !amount.toStringFormatted("0.00").endsWith(".13");
                    }
                    public boolean isRadActive() {
                        return true;
                    }
                });
        assertTrue(pay(service, SALE, "12.50").accepted);
        TEditor declined = pay(service, SALE, "12.13");
        assertEquals("Operacja nieudana!", declined.declined);
        // The configured 30 seconds arrive as 30000 ms, and the declined sale reached the callback
        // too.
        assertEquals(Arrays.asList("12.50/30000", "12.13/30000"), calls);
    }

    @Test
    public void uposEftSaleOnTheDemoAndOnTheLibraryStandIn() throws Exception {
        TPrinter printer = new TPrinter();
        // No config pairs, so every setting the demo driver reads falls back to its default.
        ICardPaymentService demo = TUposEftFactory.createServiceUposEftDemo(cfg(), printer, new TCardPaymentPrintContainerSpoof());
        TEditor sale = pay(demo, SALE, "12.50");
        assertTrue(sale.accepted);
        assertEquals("4000000000000002", sale.account);
        // the demo verifies by signature: the approval and the confirmed copy
        assertEquals(Arrays.asList("RTAS 1250", "RTAS 1250"), printer.printed);

        // Cleared so the second service's receipts are checked on their own.
        printer.printed.clear();
        // The library name comes from the DllPath key.
        ICardPaymentService upos = TUposEftFactory.createServiceUposEft(cfg("DllPath", "EFTClientAPI.dll"), printer,
                new TCardPaymentPrintContainerSpoof(), LOG);
        assertEquals("UposEft", upos.getName());
        assertTrue(pay(upos, SALE, "12.50").accepted);
        TEditor declined = pay(upos, SALE, "12.13");
        assertFalse(declined.accepted);
        assertEquals("Odmowa: nie honorować", declined.declined);
        // The approval prints two RTAP receipts and the decline one RTD, in hundredths.
        assertEquals(Arrays.asList("RTAP 1250", "RTAP 1250", "RTD 1213"), printer.printed);
    }

    @Test
    public void uposEftDemoEntryNamesTheDemoServer() {
        // A null argument is enough for the two name getters checked here.
        IConfigurableDevice demo = TUposEftFactory.createConfigurable(null);
        assertEquals("CPDEMOService", demo.getCfgDeviceUniqueName());
        assertEquals("pl.com.galnolix.cardpayment.uposeft.TUposEftDemo", demo.getCfgClassName());
    }
}
