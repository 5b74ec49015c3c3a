package pl.com.galnolix.android.notfiscalsprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.db.product.TShopInfo;
import pl.com.galnolix.android.db.DbTestApp;
import pl.com.galnolix.android.documentprinting.matrixprinter.TMatrixPrinter;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormat;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterException;
import pl.com.galnolix.fiscalprinter.IFiscalPrinter;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * A non-fiscal printer standing in for the fiscal one. TMatrixPrinter's field and control markers
 * stand empty in the code (hidden strings), so a text receipt or report never finishes resolving
 * its fields: what is checked here is the path up to the printer, where a missing text format
 * comes back to the caller as a fiscal-printer error and the receipt stays open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DbTestApp.class)
public class TFactoryNotFiscalPrinterTest {

    @Test
    public void hexCodeInInstructionReachesThePrinterAsThatByte() {
        String line = TAdapterTools.convertPrepaidInstrLine("Dzi$xEAkujemy", 32);
        assertEquals((byte) 0xEA, TTools.strLSBBytes(line)[3]);
    }

    @Test(timeout = 20000)
    public void receiptAndDailyReportWithoutTextFormatsReportTheMissingFormat() throws Exception {
        ISIngleSectionConfigParams cfg = TApp.getInstance().getSingleSectionConfigParams("NotFiscalPrinter");
        TMatrixPrinter matrix = new TMatrixPrinter(cfg, TApp.getEventJournal(), SerialPortFactory.createSerialPortTCPIP());
        TShopInfo shop = new TShopInfo();
        shop.setName("Bar Mleczny");
        IFiscalPrinter printer = TFactoryNotFiscalPrinter.createPrinterFiscalMatrix(
                matrix, new HashMap<String, IMatrixFormat>(), cfg, shop);

        IFiscalPrinter.IFPTransactionId tid = printer.beginFiscalReceipt(null, "12", "", false, null, "");
        assertTrue(printer.isInTransaction());
        try {
            printer.endFiscalReceipt(tid, TNumbersFactory.ZERO, null,
                    new IFiscalPrinter.IFPPayment[0], new IFiscalPrinter.IFPTransactionExtInfo[0]);
            fail();
        } catch (EFiscalPrinterException e) {
            assertEquals("Błąd wydruku paragonu na drukarce niefiskalnej", e.getMessage());
            assertEquals("Brak formatu wydruku tekstowego o nazwie: TxtFiscalReceipt.xml", e.getCause().getMessage());
        }
        // The receipt is cleared only after a successful print.
        assertTrue(printer.isInTransaction());
        printer.cancelReceipt();
        assertFalse(printer.isInTransaction());

        try {
            printer.printDailyReport(new IFiscalPrinter.IFPTotalizer[0]);
            fail();
        } catch (EFiscalPrinterException e) {
            assertEquals("Błąd wydruku na drukarce niefiskalnej", e.getMessage());
            assertEquals("Brak formatu wydruku tekstowego o nazwie: TxtFiscalDailyReport.xml", e.getCause().getMessage());
        }
    }
}
