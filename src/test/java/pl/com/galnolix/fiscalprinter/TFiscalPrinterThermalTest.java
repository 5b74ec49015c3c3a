/*
 * Exercises the Thermal family drivers in two ways. The first test writes a bad frame by hand to a
 * simulated printer over TCP, then runs the factory-built InnovaProfitEJ driver against it and
 * expects the printer's stored error to come back as an exception. The other tests subclass each
 * driver anonymously and override its low-level send and receive methods. Canned reply lines then
 * feed the status parser, and sent commands, ended transactions or ticket data are collected in
 * lists. The status lines are shared constants, served in order from a deque by withReplies.
 */
package pl.com.galnolix.fiscalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.standin.fiscalprinter.ThermalFiscalPrinterStandIn;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Drivers of the Thermal family (TFiscalPrinterThermal102 and the drivers built on it) against the
 * ESC P printer stand-in, reached through the factory and the TCP serial port. The family's frame
 * builder (calculateChecksum) holds an empty format literal, so only the exchanges that don't go
 * through it reach the printer: the ENQ/DLE status bytes and InnovaProfitEJ's status request.
 * The drivers whose status request or printout goes through such a literal are given their replies
 * and keep what they send.
 */
public class TFiscalPrinterThermalTest {

    private ThermalFiscalPrinterStandIn standIn;

    @After
    public void stopStandIn() {
        // Only the first test starts standIn; in the others it stays null.
        if (standIn != null) {
            standIn.stop();
        }
    }

    private IFiscalPrinter create(String type) throws Exception {
        // Reuses the proxy configuration from the factory test and points Port at the running
        // printer.
        ISIngleSectionConfigParams cfg = TFiscalPrinterFactoryTest.config("PrinterType", type, "Port", standIn.getAddress());
        return TFiscalPrinterFactory.createPrinter("test", cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP(),
                false, null, false, null);
    }

    @Test
    public void printerErrorIsRaisedWithItsTextFromTheBundle() throws Exception {
        standIn = ThermalFiscalPrinterStandIn.start(0);
        // A frame spoilt on the line (checksum "XX") leaves the printer with error 2 and its
        // last-command flag down.
        try (Socket line = new Socket("127.0.0.1", standIn.getPort())) {
            // A raw socket is used instead of a driver, so the frame goes out byte for byte as
            // written.
            OutputStream out = line.getOutputStream();
            out.write("\u001bP0#iXX\u001b\\".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // Polls at most 100 times, 20 ms apart (about 2 s in all), and stops early once
            // getLastError is non-zero.
            for (int i = 0; i < 100 && standIn.getLastError() == 0; i++) {
                Thread.sleep(20);
            }
        }
        assertEquals(ThermalFiscalPrinterStandIn.ERR_CHECKSUM, standIn.getLastError());

        // A fresh driver is built after the socket is closed; its first command is expected to
        // fail with the error the spoilt frame left behind.
        IFiscalPrinter printer = create("InnovaProfitEJ");
        try {
            printer.cashIn(null, "1", TNumbersFactory.createNumber("50.00"), "", "");
            fail();
        } catch (EFiscalPrinterException e) {
            // The message is the driver's generic communication text; code 2 and its text from the
            // bundle arrive in the error description.
            assertEquals("Błąd komunikacji z drukarką", e.getMessage());
            assertEquals(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, e.getErrorDescription().getType());
            assertEquals(2, e.getErrorDescription().getNativeErrorCode());
            assertEquals("Błąd CRC", e.getErrorDescription().getMessage());
        }
    }

    // Status lines as the drivers parse them: nine fields, the rates, the receipt number, one gross
    // per rate (and the tax-free gross when fewer than seven rates), cash and the unique number.
    private static final String STATUS_4_RATES =
            "0;1;0;0;0;0;24;05;17/23/8/5/0/12/123.00/10.80/5.25/0.00/7.00/250.00/ABC12345678";
    private static final String STATUS_7_RATES =
            "0;1;0;0;0;0;24;05;17/23/8/5/0/101/101/100/12/123.00/10.80/5.25/0.00/0.00/0.00/7.00/250.00/ABC12345678";
    /**
     * Given as the second reply to every driver but Thermal102; NovitusQuarto gets the longer
     * Quarto form instead.
     */
    private static final String INVOICE_STATUS = "1#5/0.00/0.00/0.00/0.00/0.00/0.00/0.00";
    private static final String QUARTO_INVOICE_STATUS = "0/0/0/0/0/0/0/0/0/0.00/0.00/0.00/0.00/0.00/0.00/0.00";

    /** The driver of the given type, reading the given replies in turn and writing nothing. */
    private static IFiscalPrinter withReplies(String type, String... lines) throws Exception {
        // poll returns null once the deque is empty, so a driver reading more lines than it was
        // given receives null.
        final Deque<String> replies = new ArrayDeque<String>(Arrays.asList(lines));
        ISIngleSectionConfigParams cfg = FiscalPrinterTestData.config("Port", "127.0.0.1;1");
        // Each case overrides the same two methods: sendOnly drops the command and receivePacket
        // hands out the next reply. Any type not named, NovitusQuarto included, falls to the
        // default branch.
        switch (type) {
            case "Thermal102":
                return new TFiscalPrinterThermal102(cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP()) {
                    @Override protected void sendOnly(String cmd) { }
                    @Override protected String receivePacket() { return replies.poll(); }
                };
            case "ElzabMeraTE":
                return new TFiscalPrinterElzabMeraTE(cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP()) {
                    @Override protected void sendOnly(String cmd) { }
                    @Override protected String receivePacket() { return replies.poll(); }
                };
            case "EmarTempo3":
                return new TFiscalPrinterEmarTempo3(cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP()) {
                    @Override protected void sendOnly(String cmd) { }
                    @Override protected String receivePacket() { return replies.poll(); }
                };
            case "Epson810":
                return new TFiscalPrinterEpson810(cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP()) {
                    @Override protected void sendOnly(String cmd) { }
                    @Override protected String receivePacket() { return replies.poll(); }
                };
            default:
                return new TFiscalPrinterNovitusQuarto(cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP()) {
                    @Override protected void sendOnly(String cmd) { }
                    @Override protected String receivePacket() { return replies.poll(); }
                };
        }
    }

    /** Reads the status; cash is 250.00 and the last totalizer (tax-free, G) has the given gross. */
    private static void assertStatus(IFiscalPrinter printer, String taxFreeGross) throws Exception {
        // The two request flags are OR-ed so that cash and totalizers come from a single status
        // read.
        IFiscalPrinter.IFPStatus status = printer.getPrinterStatus(IFiscalPrinter.STATUS_RQ_CASH | IFiscalPrinter.STATUS_RQ_TOTALIZERS);
        assertEquals("250.00", status.getCash().toStringFormatted("0.00"));
        IFiscalPrinter.IFPTotalizer[] totalizers = status.getTotalizers();
        // The first totalizer is the first gross in the line. The last is 7.00 in both constants:
        // the separate tax-free gross with four rates, and the seventh rate's gross with seven.
        assertEquals("123.00", totalizers[0].getTotalBrutto().toStringFormatted("0.00"));
        assertEquals(taxFreeGross, totalizers[totalizers.length - 1].getTotalBrutto().toStringFormatted("0.00"));
    }

    @Test
    public void eachDriverReadsAStatusLineWithFourRates() throws Exception {
        assertStatus(withReplies("Thermal102", STATUS_4_RATES), "7.00");
        // Thermal102 gets only the status line; each other driver also consumes an invoice-status
        // line after it.
        assertStatus(withReplies("ElzabMeraTE", STATUS_4_RATES, INVOICE_STATUS), "7.00");
        assertStatus(withReplies("EmarTempo3", STATUS_4_RATES, INVOICE_STATUS), "7.00");
        assertStatus(withReplies("Epson810", STATUS_4_RATES, INVOICE_STATUS), "7.00");
        assertStatus(withReplies("NovitusQuarto", STATUS_4_RATES, QUARTO_INVOICE_STATUS), "7.00");
    }

    @Test
    public void statusLineWithSevenRatesKeepsTheLastGrossApartFromCash() throws Exception {
        // With seven rates there is no separate tax-free field, so cash 250.00 follows straight
        // after the seventh gross; these assertions fail if either value is read from the wrong
        // position.
        assertStatus(withReplies("ElzabMeraTE", STATUS_7_RATES, INVOICE_STATUS), "7.00");
        assertStatus(withReplies("EmarTempo3", STATUS_7_RATES, INVOICE_STATUS), "7.00");
        assertStatus(withReplies("Epson810", STATUS_7_RATES, INVOICE_STATUS), "7.00");
        assertStatus(withReplies("NovitusQuarto", STATUS_7_RATES, QUARTO_INVOICE_STATUS), "7.00");
    }

    @Test
    public void innovaDF1PrintsABillWhoseProductNameFillsOneLine() throws Exception {
        final List<String> sent = new ArrayList<String>();
        ISIngleSectionConfigParams cfg = FiscalPrinterTestData.config("Port", "127.0.0.1;1");
        TFiscalPrinterInnovaDF1 printer = new TFiscalPrinterInnovaDF1(cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP()) {
            // Both send paths record the command and write nothing, so the count covers every
            // command the bill produces.
            @Override protected void sendOnly(String cmd) { sent.add(cmd); }
            @Override protected void sendAndCheckOnlyOnce(String cmd) { sent.add(cmd); }
        };
        IBillPrintableData bill = (IBillPrintableData) Proxy.newProxyInstance(IBillPrintableData.class.getClassLoader(),
                new Class<?>[]{IBillPrintableData.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    // The 37-character product name is the only value that matters. Every number
                    // is 12.50, and the other getters return now, 1, an empty string or null by
                    // type.
                    if (method.getName().equals("getProductName")) {
                        return "Rachunek za energie elektryczna 05/24";
                    }
                    return type == INumber.class ? TNumbersFactory.createNumber("12.50")
                            : type == GregorianCalendar.class ? new GregorianCalendar()
                            : type == int.class ? 1 : type == String.class ? "" : null;
                });
        printer.printBill(bill, false);
        // start, 12 lines (the name on one) and stop
        assertEquals(14, sent.size());
    }

    @Test
    public void receiptEndedWithoutItsIdEndsTheOpenReceipt() throws Exception {
        final Deque<String> replies = new ArrayDeque<String>();
        final List<String> ended = new ArrayList<String>();
        ISIngleSectionConfigParams cfg = FiscalPrinterTestData.config("Port", "127.0.0.1;1");
        // Both drivers get the same overrides: nothing is sent, replies come from the shared
        // deque, isInTransaction answers false, and sendEndTransaction records the command instead
        // of sending it.
        IFiscalPrinter[] printers = {
            new TFiscalPrinterEpson810(cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP()) {
                @Override protected void sendOnly(String cmd) { }
                @Override protected void sendAndCheck(String cmd) { }
                @Override protected String receivePacket() { return replies.poll(); }
                @Override public boolean isInTransaction() { return false; }
                @Override protected void sendEndTransaction(String cmd) { ended.add(cmd); }
            },
            new TFiscalPrinterThermal102(cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP()) {
                @Override protected void sendOnly(String cmd) { }
                @Override protected void sendAndCheck(String cmd) { }
                @Override protected String receivePacket() { return replies.poll(); }
                @Override public boolean isInTransaction() { return false; }
                @Override protected void sendEndTransaction(String cmd) { ended.add(cmd); }
            }};
        for (IFiscalPrinter printer : printers) {
            // The deque is refilled for each driver, so both start with the same status and
            // invoice-status replies.
            replies.clear();
            replies.addAll(Arrays.asList(STATUS_4_RATES, INVOICE_STATUS));
            printer.beginFiscalReceipt(TFiscalPrinterFactory.createFPOperator("Anna Nowak", "Anna", "Nowak", "1", "1"),
                    "01", "3001", false, null, "7");
            // the id may be left out: the receipt that is open is ended
            printer.endFiscalReceipt(null, FiscalPrinterTestData.n("0.00"), FiscalPrinterTestData.NONE,
                    new IFiscalPrinter.IFPPayment[]{FiscalPrinterTestData.cash("0.00", "0")}, new IFiscalPrinter.IFPTransactionExtInfo[0]);
        }
        // One end-transaction command per driver shows that neither skipped the ending when the id
        // was null.
        assertEquals(2, ended.size());
    }

    @Test
    public void novitusDelio110PrintsTheAirTicketInfoOfTheReceipt() throws Exception {
        // The status line is followed by the Quarto invoice-status line, the same pair the
        // NovitusQuarto driver reads.
        final Deque<String> replies = new ArrayDeque<String>(Arrays.asList(STATUS_4_RATES, QUARTO_INVOICE_STATUS));
        final List<IFiscalPrinter.IFPAirlineTicketInfo> printed = new ArrayList<IFiscalPrinter.IFPAirlineTicketInfo>();
        ISIngleSectionConfigParams cfg = FiscalPrinterTestData.config("Port", "127.0.0.1;1");
        TFiscalPrinterNovitusDelio110 printer = new TFiscalPrinterNovitusDelio110(cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP()) {
            @Override protected void sendOnly(String cmd) { }
            @Override protected void sendAndCheck(String cmd) { }
            @Override protected String receivePacket() { return replies.poll(); }
            @Override public boolean isInTransaction() { return false; }
            @Override protected void sendEndTransaction(String cmd) { }
            // Ticket data is captured here instead of being sent, so the test sees whether the
            // driver passes it on and what it passes.
            @Override protected void sendAirTicketInfo(IFiscalPrinter.IFPAirlineTicketInfo info) { printed.add(info); }
        };
        IFiscalPrinter.IFPAirlineTicketInfo ticket = (IFiscalPrinter.IFPAirlineTicketInfo) Proxy.newProxyInstance(
                IFiscalPrinter.IFPAirlineTicketInfo.class.getClassLoader(),
                new Class<?>[]{IFiscalPrinter.IFPAirlineTicketInfo.class}, (proxy, method, args) -> null);
        IFiscalPrinter.IFPTransactionId id = printer.beginFiscalReceipt(TFiscalPrinterFactory.createFPOperator("Anna Nowak",
                "Anna", "Nowak", "1", "1"), "01", "3001", false, ticket, "7");
        printer.endFiscalReceipt(id, FiscalPrinterTestData.n("0.00"), FiscalPrinterTestData.NONE,
                new IFiscalPrinter.IFPPayment[]{FiscalPrinterTestData.cash("0.00", "0")}, new IFiscalPrinter.IFPTransactionExtInfo[0]);
        assertEquals(1, printed.size());
        // Size 1 and assertSame together show the driver forwards, once, the very object given to
        // beginFiscalReceipt.
        assertSame(ticket, printed.get(0));
    }
}
