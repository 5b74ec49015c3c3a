/*
 * Runs the Mera302 driver over TCP against a simulated Elzab device and checks the items, totals
 * and payments the device recorded. The @Before method gives each test a new device and driver,
 * and @After closes the driver before stopping the device. Two tests change conditions during a
 * receipt. One raises the device's paper-end flag and answers the driver's prompt through an
 * error-message listener. The other pays with a proxy payment in a foreign currency.
 */
package pl.com.galnolix.fiscalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.NONE;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.cash;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.discount;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.n;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.printer;
import static pl.com.galnolix.fiscalprinter.FiscalPrinterTestData.vat;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.com.galnolix.fiscalprinter.IFiscalPrinter.FPDiscountType;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPExtPaymentDescription;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPPayment;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionExtInfo;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionId;
import pl.com.galnolix.standin.elzab.ElzabFiscalPrinterStandIn;
import pl.com.galnolix.utilities.numbers.INumber;

/** Elzab Mera driver against the Elzab protocol stand-in. */
public class TFiscalPrinterElzabMeraTest {

    private ElzabFiscalPrinterStandIn device;
    private IFiscalPrinter printer;

    @Before
    public void start() throws Exception {
        // Port 0 is passed, and the driver is pointed at the address the device reports.
        device = ElzabFiscalPrinterStandIn.start(0);
        printer = printer("ElzabMera302", device.getAddress());
    }

    @After
    public void stop() {
        printer.closeConnection();
        device.stop();
    }

    @Test
    public void fiscalReceiptOnMera302() throws Exception {
        IFPTransactionId id = printer.beginFiscalReceipt(TFiscalPrinterFactory.createFPOperator("Anna Nowak", "Anna",
                "Nowak", "1", "1"), "01", "2001", false, null, "7");
        printer.printRecItem(id, "Chleb", "szt", vat("23"), n("2"), n("3.50"), NONE, new String[0], "", false);
        // 10% off 1 × 4.20 leaves 3.78; added to 2 × 3.50 = 7.00, the receipt comes to 10.78.
        printer.printRecItem(id, "Mleko", "l", vat("8"), n("1"), n("4.20"), discount(FPDiscountType.RATE, "10"),
                new String[0], "", false);
        // 20.00 cash less 9.22 change pays exactly 10.78, the figure the device must record as
        // payments.
        printer.endFiscalReceipt(id, n("20.00"), NONE, new IFPPayment[]{cash("20.00", "9.22")}, new IFPTransactionExtInfo[0]);

        assertFalse(device.isReceiptOpen());
        assertEquals(1, device.getReceiptCount());
        assertEquals(2, device.getItems().size());
        // The 8% item is expected to reach the device under VAT letter 'B'.
        assertEquals('B', device.getItems().get(1).vatLetter);
        assertEquals(new BigDecimal("3.78"), device.getItems().get(1).value);
        assertEquals(new BigDecimal("10.78"), device.getReceiptTotal());
        assertEquals(new BigDecimal("10.78"), device.getPayments());
    }

    /** Paper runs out during a receipt: the operator is asked to put paper in and the receipt goes on. */
    @Test
    public void paperEndAsksTheOperatorAndTheReceiptGoesOn() throws Exception {
        final List<String> shown = new ArrayList<String>();
        // The listener records each prompt and clears the paper-end flag, which lets the driver's
        // retry succeed. The two other callbacks funnel into it, and the question is answered true
        // so the driver carries on.
        printer.setFiscalPrinterErrorMessageListener(new IFiscalPrinterErrorMessageListener() {
            public void showErrorMessage(String aMessage) {
                shown.add(aMessage);
                device.setPaperEnd(false);
            }

            public void showErrorMessage(String aMessage, boolean aIgnorable) {
                showErrorMessage(aMessage);
            }

            public boolean showQuestionMessage(String aMessage) {
                showErrorMessage(aMessage);
                return true;
            }
        });
        IFPTransactionId id = printer.beginFiscalReceipt(TFiscalPrinterFactory.createFPOperator("Anna Nowak", "Anna",
                "Nowak", "1", "1"), "01", "2002", false, null, "7");
        // The flag is raised after the receipt is open, so the failure hits the item command.
        device.setPaperEnd(true);
        printer.printRecItem(id, "Chleb", "szt", vat("23"), n("1"), n("3.50"), NONE, new String[0], "", false);
        printer.endFiscalReceipt(id, n("3.50"), NONE, new IFPPayment[]{cash("3.50", "0")}, new IFPTransactionExtInfo[0]);

        // Exactly one prompt is expected: with the flag cleared, the retried command does not fail
        // again.
        assertEquals(1, shown.size());
        assertTrue(shown.get(0), shown.get(0).startsWith("SPRAWD"));
        assertEquals(1, device.getReceiptCount());
        assertEquals(new BigDecimal("3.50"), device.getReceiptTotal());
    }

    /** A euro payment that gives change: the change goes to the printer in zloty, like the payment. */
    @Test
    public void foreignCurrencyChangeIsSentInZloty() throws Exception {
        // Amounts without InCurrency are in zloty. At rate 4.00, 20.00 zloty is 5.00 euro, and
        // 16.50 zloty change is 4.125 euro, given as 4.13.
        final Map<String, String> amounts = new HashMap<String, String>();
        amounts.put("getTotal", "20.00");
        amounts.put("getTotalInCurrency", "5.00");
        amounts.put("getChange", "16.50");
        amounts.put("getChangeInCurrency", "4.13");
        amounts.put("getCurrencyRate", "4.00");
        // Each INumber getter returns its amount by method name, or 0 for names not in the map.
        // Arrays are empty, booleans are false, and every other method returns the string EUR.
        IFPPayment euro = (IFPPayment) Proxy.newProxyInstance(IFPPayment.class.getClassLoader(),
                new Class<?>[]{IFPPayment.class}, (proxy, method, args) -> {
                    if (method.getReturnType() == INumber.class) {
                        String v = amounts.get(method.getName());
                        return n(v == null ? "0" : v);
                    }
                    if (method.getReturnType() == IFPExtPaymentDescription[].class) {
                        return new IFPExtPaymentDescription[0];
                    }
                    if (method.getReturnType() == boolean.class) {
                        return Boolean.FALSE;
                    }
                    return "EUR";
                });
        IFPTransactionId id = printer.beginFiscalReceipt(TFiscalPrinterFactory.createFPOperator("Anna Nowak", "Anna",
                "Nowak", "1", "1"), "01", "2003", false, null, "7");
        printer.printRecItem(id, "Chleb", "szt", vat("23"), n("1"), n("3.50"), NONE, new String[0], "", false);
        printer.endFiscalReceipt(id, n("3.50"), NONE, new IFPPayment[]{euro}, new IFPTransactionExtInfo[0]);

        assertEquals(1, device.getReceiptCount());
        // 20.00 paid less 16.50 change is 3.50 zloty, which matches the receipt total; the device
        // must record that zloty figure.
        assertEquals(new BigDecimal("3.50"), device.getPayments());
    }
}
