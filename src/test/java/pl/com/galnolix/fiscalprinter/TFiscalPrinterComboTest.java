/*
 * Drives the Combo101 and ComboHD drivers over TCP against a simulated Combo device and checks
 * what the drivers made it record, through the device's getters. Each test calls start, which
 * shuts any earlier device and driver and brings up a fresh pair, so counters such as
 * getReceiptCount begin anew for each printer type. The @After method closes the driver and then
 * stops the device. Drivers come from FiscalPrinterTestData.printer, except in the prepaid test,
 * which builds Combo101 itself so it can capture the bytes of each outgoing packet.
 */
package pl.com.galnolix.fiscalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.NONE;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.cash;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.discount;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.n;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.printer;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.vat;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.FPDiscountType;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPOperator;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPPayment;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionExtInfo;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionId;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.standin.combo.ComboFiscalPrinterStandIn;
import pl.com.galnolix.utilities.numbers.INumber;

/** Posnet Combo drivers against the Combo protocol stand-in. */
public class TFiscalPrinterComboTest {

    /**
     * One operator is shared by all tests; its full-name argument is what getCashier is expected
     * to return in the first test.
     */
    private static final IFPOperator CASHIER = TFiscalPrinterFactory.createFPOperator("Anna Nowak", "Anna", "Nowak", "1", "1");

    private ComboFiscalPrinterStandIn device;
    private IFiscalPrinter printer;

    @After
    public void stop() {
        // printer is still null when a test fails before building one, because the prepaid test
        // sets device first and printer second.
        if (printer != null) {
            printer.closeConnection();
        }
        device.stop();
    }

    /**
     * When a device is already running, both it and its driver are shut down first, so each
     * printer type in the first test's loop starts from zero.
     */
    private void start(String type) throws Exception {
        if (device != null) {
            stop();
        }
        // Port 0 is passed, and the driver is then pointed at whatever address the device reports.
        device = ComboFiscalPrinterStandIn.start(0);
        printer = printer(type, device.getAddress());
    }

    @Test
    public void receiptAndDailyReportOnCombo101AndComboHD() throws Exception {
        for (String type : new String[]{"Combo101", "ComboHD"}) {
            start(type);
            // The returned id has to be handed to every item and to endFiscalReceipt of this same
            // receipt.
            IFPTransactionId id = printer.beginFiscalReceipt(CASHIER, "01", "1001", false, null, "7");
            printer.printRecItem(id, "Chleb", "szt", vat("23"), n("2"), n("3.50"), NONE, new String[0], "", false);
            // A 10% rate discount on 1 × 4.20 gives 4.20 − 0.42 = 3.78, the value expected on the
            // device's second line.
            printer.printRecItem(id, "Mleko", "l", vat("8"), n("1"), n("4.20"), discount(FPDiscountType.RATE, "10"),
                    new String[0], "", false);
            // The subtotal is 2 × 3.50 + 3.78 = 10.78; the 0.78 value discount leaves 10.00, paid
            // with 20.00 cash and 10.00 change.
            printer.endFiscalReceipt(id, n("20.00"), discount(FPDiscountType.VALUE, "0.78"),
                    new IFPPayment[]{cash("20.00", "10.00")}, new IFPTransactionExtInfo[0]);

            // The printer type is the assertion message, so a failure names which driver broke.
            assertEquals(type, 1, device.getReceiptCount());
            assertEquals(2, device.getLines().size());
            // BigDecimal.equals also compares scale, so the line value must come back as 3.78 with
            // exactly two decimals.
            assertEquals(new BigDecimal("3.78"), device.getLines().get(1).value);
            // compareTo ignores scale, so any representation of ten passes here.
            assertEquals(0, new BigDecimal("10.00").compareTo(device.getReceiptTotal()));
            assertEquals("Anna Nowak", device.getCashier());

            printer.printDailyReport(new IFiscalPrinter.IFPTotalizer[0]);
            assertEquals(1, device.getDailyReportCount());
            // After the report, the device's daily total is expected to be zero again.
            assertEquals(0, device.getDailyTotal().signum());
        }
    }

    /** The printer refuses a daily report while a receipt is open: its code and text reach the caller. */
    @Test
    public void dailyReportDuringReceiptIsRefusedWithThePrintersError() throws Exception {
        start("Combo101");
        IFPTransactionId id = printer.beginFiscalReceipt(CASHIER, "01", "1002", false, null, "7");
        printer.printRecItem(id, "Chleb", "szt", vat("23"), n("1"), n("3.50"), NONE, new String[0], "", false);
        try {
            printer.printDailyReport(new IFiscalPrinter.IFPTotalizer[0]);
            fail();
        } catch (EFiscalPrinterException e) {
            // The exception's own message is the driver's generic text, while the device's error
            // code and text travel in getErrorDescription.
            assertEquals("Błąd wykonania rozkazu na drukarce", e.getMessage());
            assertEquals(ComboFiscalPrinterStandIn.ERR_IN_TRANSACTION, e.getErrorDescription().getNativeErrorCode());
            assertEquals("Urządzenie w trybie transakcji.", e.getErrorDescription().getMessage());
        }
        // The refused report leaves the receipt open, so it must be cancelled; the device then
        // counts one cancellation and still no daily report.
        printer.cancelReceipt();
        assertEquals(1, device.getCancelledCount());
        assertEquals(0, device.getDailyReportCount());
    }

    /** A zero item discount in the list does not stop the discounts after it. */
    @Test
    public void itemDiscountsAfterAZeroOneAreGiven() throws Exception {
        start("Combo101");
        IFPTransactionId id = printer.beginFiscalReceipt(CASHIER, "01", "1003", false, null, "7");
        printer.printRecItem(id, "Chleb", "szt", vat("23"), n("2"), n("3.50"), NONE, new String[0], "", false);
        printer.printAddItemDiscount(id, new IFiscalPrinter.IFPItemDiscount[]{
                new TFPItemDiscount("", "", n("0"), vat("23")), new TFPItemDiscount("", "", n("1.00"), vat("23"))},
                false, false);
        // 2 × 3.50 = 7.00 less the 1.00 discount gives 6.00, a total reached only if the discount
        // after the zero one was sent.
        printer.endFiscalReceipt(id, n("6.00"), NONE, new IFPPayment[]{cash("6.00", "0")}, new IFPTransactionExtInfo[0]);

        assertEquals(1, device.getReceiptCount());
        assertEquals(0, new BigDecimal("6.00").compareTo(device.getReceiptTotal()));
    }

    /** A "$xEA" code in the prepaid instructions reaches the printer as the byte 0xEA. */
    @Test
    public void hexCodeInPrepaidInstructionsReachesThePrinterAsThatByte() throws Exception {
        device = ComboFiscalPrinterStandIn.start(0);
        final List<String> sent = new ArrayList<String>();
        ISIngleSectionConfigParams cfg = FiscalPrinterTestData.config("Port", device.getAddress());
        // The driver is built directly so sendAndReceive can be overridden: each packet is
        // recorded and then passed to super, so the device still answers.
        printer = new TFiscalPrinterCombo101(cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP()) {
            @Override
            protected TPacketIn sendAndReceive(TPacketOut pout, int timeout) throws EFiscalPrinterException {
                // ISO-8859-1 maps each byte to the char of the same value, so the byte 0xEA
                // appears in the string as the char U+00EA.
                sent.add(new String(pout.toBytes(), StandardCharsets.ISO_8859_1));
                return super.sendAndReceive(pout, timeout);
            }
        };
        // A dynamic proxy answers each getter by return type: the instructions carry the code
        // under test, numbers are 25.00, dates are now, ints are 1, strings are empty and anything
        // else is null.
        IPrepaidPrintableData prepaid = (IPrepaidPrintableData) Proxy.newProxyInstance(
                IPrepaidPrintableData.class.getClassLoader(), new Class<?>[]{IPrepaidPrintableData.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("getInstructions") ? "Dzi$xEAkujemy"
                            : type == INumber.class ? n("25.00")
                            : type == GregorianCalendar.class ? new GregorianCalendar()
                            : type == int.class ? 1 : type == String.class ? "" : null;
                });
        printer.printPrepaid(prepaid, true);

        // List.toString joins every captured packet, so the check does not depend on which packet
        // carries the instructions; the joined text is also the failure message.
        assertTrue(sent.toString(), sent.toString().contains("Dzi\u00EAkujemy"));
    }
}
