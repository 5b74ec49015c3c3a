package pl.com.galnolix.android.kitchenprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.application.TConfigParamController;
import pl.com.galnolix.android.db.DbTestApp;
import pl.com.galnolix.android.db.IDatabase.DocType;
import pl.com.galnolix.android.db.PosDbFixture;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TBillerReceiptItem;
import pl.com.galnolix.android.documentprinting.textprinter.ITextPrinter;
import pl.com.galnolix.android.documentprinting.textprinter.ITextPrinterContainer;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.retail.roundup.TDiscountRoundup.DiscountRoundupMethod;

/**
 * A gastro bill sent to the kitchen through a text printer. The real text printer (TTextPrinter)
 * prints through TMatrixPrinter, whose field markers stand empty in the code (hidden strings): its
 * field loop never ends on a printed row, so the kitchen document is taken here at the text
 * printer's door, by a container that keeps what it is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DbTestApp.class)
public class TFactoryKitchenPrinterTest {

    private PosDbFixture fx;
    private IKitchenPrinterManager manager;

    /** Text printer number 2, keeping the documents it is asked to print. */
    private static class KeepingContainer implements ITextPrinterContainer {
        final List<Integer> asked = Collections.synchronizedList(new ArrayList<Integer>());
        final List<IDocumentPrintData> printed = Collections.synchronizedList(new ArrayList<IDocumentPrintData>());
        final ITextPrinter printer = new ITextPrinter() {
            @Override public void printTest(IDocumentPrintData data) { }
            @Override public void printKitchenDoc(IDocumentPrintData data) { printed.add(data); }
            @Override public void dispose() { }
            @Override public int getPrinterID() { return 2; }
        };
        @Override public List<ITextPrinter> getPrinterList() { return Arrays.asList(printer); }
        @Override public ITextPrinter getPrinter(int prNo) { asked.add(prNo); return printer; }
        @Override public boolean isPrinterAvailable(int prNo) { return prNo == 2; }
        @Override public void dispose() { }
    }

    @After
    public void tearDown() {
        if (manager != null) manager.setStop(true);
        if (fx != null) fx.db.dispose();
    }

    @Test(timeout = 30000)
    public void theBillsKitchenItemsGoToTheirTextPrinter() throws Exception {
        fx = new PosDbFixture().withDictionaries();
        fx.coffee.setKitchenPrinterNo(Arrays.asList(2));
        TConfigParamController cfg = TApp.getInstance().getConfigParamController();
        cfg.writeParamAsString("OrderPrinters", "PrintMethod", "ReceiptFreeze");
        cfg.writeParamAsString("OrderPrinters", "DeviceType", "TextPrinter");
        cfg.writeParamAsString("OrderPrinters", "PrintProducts", "PrintConfigured");
        cfg.commit();
        KeepingContainer printers = new KeepingContainer();
        manager = TFactoryKitchenPrinter.createKitchenPrinterManager(
                fx.db, new TKitchenPrinterConfig(cfg, 3), null, printers, TApp.getEventJournal());

        TBillerReceipt bill = new TBillerReceipt(5, fx.pos.getId(), 3, fx.operator.getId(), 1,
                DiscountRoundupMethod.DISCOUNT_IN_VALUE_1, DocType.dtFrozenReceipt);
        bill.itemAdd(new TBillerReceiptItem(bill, fx.coffee, "5901234123457"));
        bill.itemAdd(new TBillerReceiptItem(bill, fx.bread, "5900000000017"));
        manager.sendToKitchen(bill);

        long deadline = System.currentTimeMillis() + 10000;
        while (printers.printed.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        Thread.sleep(300);

        // Only the coffee has a kitchen printer: one document, for printer 2, with the coffee alone.
        assertEquals(Arrays.asList(2), printers.asked);
        assertEquals(1, printers.printed.size());
        IDocumentPrintData doc = printers.printed.get(0);
        assertEquals(1, doc.getSectionRepetitionY("ds_Items"));
        assertTrue(doc.getFieldRepeatable("ds_Items", 0, 0, "if_product_Name"),
                doc.getFieldRepeatable("ds_Items", 0, 0, "if_product_Name").contains("Kawa"));
    }
}
