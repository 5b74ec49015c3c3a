/*
 * Runs the Spoof fiscal printer through a receipt and a daily report and checks the text it prints
 * to standard output. It then checks that an item for a transaction that was never begun is
 * refused. Standard output is swapped for an in-memory stream before each test and put back after
 * it, so the printed lines can be read back. Discounts, the VAT rate and the cash payment are
 * small hand-made implementations of the printer interfaces.
 */
package pl.com.galnolix.fiscalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.com.galnolix.fiscalprinter.IFiscalPrinter.FPDiscountType;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPDiscount;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPExtPaymentDescription;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPPayment;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionExtInfo;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPTransactionId;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter.IFPVatRate;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TSpoofFiscalPrinterTest {

    /**
     * JUnit 4 makes a new instance of the class for each test method, so each test starts with an
     * empty buffer.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;

    @Before
    public void captureOutput() {
        systemOut = System.out;
        // Autoflush is on, so each printed line reaches the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOutput() {
        // Runs even when a test fails, so later tests print to the real console again.
        System.setOut(systemOut);
    }

    private static IFPDiscount discount(final FPDiscountType type, final String value) {
        return new IFPDiscount() {
            public String getName() {
                return "";
            }

            public INumber getValue() {
                return TNumbersFactory.createNumber(value);
            }

            public FPDiscountType getType() {
                return type;
            }
        };
    }

    /**
     * Rate letter A at 23 percent, not tax-free, used for every item in these tests.
     */
    private static final IFPVatRate VAT_23 = new IFPVatRate() {
        public char getLetter() {
            return 'A';
        }

        public INumber getValue() {
            return TNumbersFactory.createNumber(23);
        }

        public boolean isTaxFree() {
            return false;
        }
    };

    // A cash payment in PLN: the amounts given by name, every other amount zero, no descriptions.
    private static IFPPayment cashPayment(final String total, final String change) {
        return (IFPPayment) Proxy.newProxyInstance(IFPPayment.class.getClassLoader(), new Class<?>[]{IFPPayment.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (method.getReturnType() == INumber.class) {
                        // Getters whose names start with getTotal or getCash return the total, and
                        // those starting with getChange return the change, so cashPayment("20",
                        // "0") gives total 20, cash 20 and change 0.
                        return TNumbersFactory.createNumber(name.startsWith("getTotal") || name.startsWith("getCash")
                                ? total : name.startsWith("getChange") ? change : "0");
                    }
                    if (method.getReturnType() == IFPExtPaymentDescription[].class) {
                        return new IFPExtPaymentDescription[0];
                    }
                    if (method.getReturnType() == boolean.class) {
                        // Every boolean query on the payment answers true.
                        return Boolean.TRUE;
                    }
                    // Any remaining getter, such as the currency code, answers "PLN".
                    return "PLN";
                });
    }

    @Test
    public void printsReceiptWithTwoItemsDiscountPaymentAndDailyReport() throws Exception {
        IFiscalPrinter printer = TFiscalPrinterFactoryTest.create("Spoof", null);
        IFiscalPrinter.IFPOperator cashier = TFiscalPrinterFactory.createFPOperator("Jan Kowalski", "Jan", "Kowalski", "1", "1");
        IFPDiscount none = discount(FPDiscountType.NONE, "0");

        IFPTransactionId id = printer.beginFiscalReceipt(cashier, "01", "1001", false, null, "7");
        printer.printRecItem(id, "Kawa", "szt", VAT_23, TNumbersFactory.createNumber(2), TNumbersFactory.createNumber("6.50"), none, new String[0], "", false);
        printer.printRecItem(id, "Sernik", "szt", VAT_23, TNumbersFactory.createNumber(1), TNumbersFactory.createNumber("9.00"), none, new String[0], "", false);
        // The two items come to 2 × 6.50 + 9.00 = 22.00, and the value discount of 2 brings that
        // to the 20.00 passed as the receipt total. The cash payment of 20 with no change covers
        // it.
        printer.endFiscalReceipt(id, TNumbersFactory.createNumber("20.00"), discount(FPDiscountType.VALUE, "2"),
                new IFPPayment[]{cashPayment("20", "0")}, new IFPTransactionExtInfo[0]);
        printer.printDailyReport(new IFiscalPrinter.IFPTotalizer[0]);

        // \R matches any line break, so the split does not depend on the platform's line
        // separator.
        String[] lines = out.toString(StandardCharsets.UTF_8.name()).split("\\R");
        // The six lines are receipt begin, one line per item, receipt end, extended info and the
        // daily report.
        assertEquals(6, lines.length);
        assertTrue(lines[0], lines[0].startsWith("[RECEIPT BEGIN] Operator.FirstName: Jan, Operator.FamilyName: Kowalski"));
        // The price 6.50 is printed as 6.5, and the quantity 2 has no decimals.
        assertEquals("[RECEIPT ITEM] ProductName: Kawa, UnitName: szt, VatRate: 23, Quantity: 2, Price: 6.5, Discount {type: none, value: 0}", lines[1]);
        assertTrue(lines[2], lines[2].startsWith("[RECEIPT ITEM] ProductName: Sernik"));
        assertTrue(lines[3], lines[3].startsWith("[RECEIPT END] Discount type: value, value: 2 Payment:  Currency: PLN, Total: 20, Change: 0, Cash: 20"));
        // An empty extended-info array still yields its header line, which ends in a space.
        assertEquals("[RECEIPT EXT INFO] ", lines[4]);
        assertEquals("[PRINT DAILY REPORT]", lines[5]);
    }

    @Test
    public void itemOutsideReceiptIsRejected() throws Exception {
        IFiscalPrinter printer = TFiscalPrinterFactoryTest.create("Spoof", null);
        try {
            // The transaction id is a fresh anonymous object that beginFiscalReceipt never
            // returned, because no receipt was begun on this printer.
            printer.printRecItem(new IFPTransactionId() {}, "Kawa", "szt", VAT_23, TNumbersFactory.ONE, TNumbersFactory.ONE,
                    discount(FPDiscountType.NONE, "0"), new String[0], "", false);
            fail();
        } catch (EFiscalPrinterException e) {
            assertEquals("Transakcja nie została zainicjowana", e.getMessage());
            // The error is checked by its type, OPERATION_NOT_POSSIBLE, as well as by its message.
            assertEquals(EFiscalPrinterException.FPErrorType.OPERATION_NOT_POSSIBLE, e.getErrorDescription().getType());
        }
    }
}
