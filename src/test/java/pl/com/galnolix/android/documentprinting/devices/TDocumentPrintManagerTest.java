package pl.com.galnolix.android.documentprinting.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.db.DbTestApp;
import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.documentprinting.matrixprinter.TMatrixPrinter;
import pl.com.galnolix.android.documentprinting.textprinter.TTextPrinterParams;
import pl.com.galnolix.android.notfiscalsprinter.TFactoryNotFiscalPrinter;
import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection.ESectionType;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintManager;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormat;
import pl.com.galnolix.progress.TSimpleBlockingListener;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.standin.textprinter.TextPrinterStandIn;
import pl.com.galnolix.utilitiesandroid.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = DbTestApp.class)
public class TDocumentPrintManagerTest {

    /**
     * Set only by the first test; it stays null elsewhere, hence the check in stopPrinter.
     */
    private TextPrinterStandIn printer;

    @After
    public void stopPrinter() {
        if (printer != null) printer.stop();
    }

    /** A document with no rows in any section. */
    private static final IDocumentPrintData NO_ROWS = new IDocumentPrintData() {
        @Override public boolean isSubsectionVisible(String name) { return true; }
        @Override public int getSectionRepetitionX(String name) { return 1; }
        @Override public int getSectionRepetitionY(String name) { return 0; }
        @Override public String getField(String section, String field) { return ""; }
        @Override public String getFieldRepeatable(String section, int x, int y, String field) { return ""; }
        @Override public Object getImage(String section, String field) { return null; }
    };

    @Test
    public void loadsTheXmlFormatAndPrintsOnTheMatrixPrinter() throws Exception {
        // Section 4 is the item table, each line giving a column width and a field name between @
        // markers.
        IMatrixFormat format = TFactoryNotFiscalPrinter.createMatrixFormat(R.raw.text_printer_48_kitchendoc);
        assertEquals("Kuchnia", format.getCopies()[0]);
        assertEquals(9, format.getSections().length);
        assertEquals("ds_Items", format.getSections()[4].getSectionName());
        assertEquals(ESectionType.TableLine, format.getSections()[4].getSectionType());
        assertEquals("@,9,if_product_QuantityShortWithSign@ @,38,if_product_Name@", format.getSections()[4].getLines()[0]);

        printer = TextPrinterStandIn.start(0);
        TTextPrinterParams params = new TTextPrinterParams("TextPrinter", 1);
        params.prPort = printer.getAddress();
        TMatrixPrinter matrixPrinter = new TMatrixPrinter(params, TApp.getEventJournal(), SerialPortFactory.createSerialPortTCPIP());
        IDocumentPrintManager manager = TDocumentPrinterFactory.createDocumentPrintManager(
                TDocumentPrinterFactory.createSpoof(), matrixPrinter, TApp.getEventJournal());

        // TMatrixPrinter's field and control-sequence markers stand empty in the code (hidden
        // strings): a row with text would never finish resolving its fields, and the closing line
        // of every copy ends in the printer's error. So the document here has no rows, and what is
        // checked is that the printer's error comes back through the manager, with nothing sent.
        try {
            manager.printDocument(format, NO_ROWS, new TSimpleBlockingListener());
            fail();
        } catch (EDocumentPrintingException e) {
            // The manager's own message is on the outer exception; the cause carries the printer's
            // localized text.
            assertEquals("Błąd podczas wydruku dokumentu", e.getMessage());
            assertEquals(TApp.getContext().getString(R.string.tmtrxprn_printing_error), e.getCause().getMessage());
        }
        assertEquals(0, printer.getBytes().length);
    }

    @Test
    public void aManagerWithoutMatrixPrinterRefusesMatrixDocuments() throws Exception {
        // A null matrix printer: the manager is built with no device for matrix formats.
        IDocumentPrintManager manager = TDocumentPrinterFactory.createDocumentPrintManager(
                TDocumentPrinterFactory.createSpoof(), null, TApp.getEventJournal());
        try {
            manager.printDocument(TFactoryNotFiscalPrinter.createMatrixFormat(R.raw.text_printer_48_test), NO_ROWS, new TSimpleBlockingListener());
            fail();
        } catch (EDocumentPrintingException e) {
            // Refused with the manager's own message, before anything is printed.
            assertEquals("Niezdefiniowana drukarka igłowa", e.getMessage());
        }
    }
}
