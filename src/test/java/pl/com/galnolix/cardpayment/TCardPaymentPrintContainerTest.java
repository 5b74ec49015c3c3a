/*
 * Fills the receipt container with receipts, then checks that printing them back from storage
 * sends each one to a recording printer. One test stores a hundred original-and-copy pairs and
 * expects all two hundred to be printed. The other checks that a six-decimal DCC conversion rate
 * survives storage.
 */
package pl.com.galnolix.cardpayment;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.utilities.xml.TXMLHandlerCreator;
import pl.com.galnolix.cardpayment.CardPaymentTerminalsTest.TPrinter;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * The receipt container: receipts stored as files, then printed from them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TCardPaymentPrintContainerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Recording printer shared with the terminal tests; the tests read its printed list and the
     * last receipt it got.
     */
    private final TPrinter printer = new TPrinter();

    private TCardPaymentPrintContainer container() throws ECardPaymentException {
        return new TCardPaymentPrintContainer(printer, dir.getRoot().getPath(), new TXMLHandlerCreator());
    }

    /**
     * Shop info is a proxy whose String getters return an empty string and whose other methods
     * return null. That is enough for the receipt to be stored and printed.
     */
    private static TEFTPrintableData receipt() {
        TEFTPrintableData receipt = new TEFTPrintableData();
        receipt.setPOSShopInfo((IShopInfo) Proxy.newProxyInstance(IShopInfo.class.getClassLoader(),
                new Class<?>[]{IShopInfo.class}, (proxy, method, args) -> method.getReturnType() == String.class ? "" : null));
        return receipt;
    }

    @Test
    public void everyStoredReceiptIsPrinted() throws Exception {
        TCardPaymentPrintContainer container = container();
        TEFTPrintableData receipt = receipt();
        receipt.setAmountTransaction(1250);
        // an original and its copy, stored one right after the other, for a hundred sales
        for (int i = 0; i < 100; i++) {
            container.printRTAP(receipt, false);
            container.printRTAP(receipt, true);
        }
        // The call returns how many receipts it printed: 100 × 2 = 200. The printer must see the
        // same count, so none of the quickly stored receipts may be lost or merged.
        assertEquals(200, container.printAllCollectedReceipts(true, null));
        assertEquals(200, printer.printed.size());
    }

    @Test
    public void storedReceiptKeepsTheWholeConversionRate() throws Exception {
        TCardPaymentPrintContainer container = container();
        TEFTPrintableData receipt = receipt();
        receipt.setDCC_ConversionRate(TNumbersFactory.createNumber("4.123456"));
        container.printRTAP(receipt, false);
        assertEquals(1, container.printAllCollectedReceipts(true, null));
        assertEquals("4.123456", printer.lastRTAP.getDCC_ConversionRate().toStringFormatted("0.000000"));
    }
}
