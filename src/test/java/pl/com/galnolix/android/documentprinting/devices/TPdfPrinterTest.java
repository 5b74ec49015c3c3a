/*
 * Tests the PDF printer with ShadowPdfWriter standing in for native PDF output. FORMAT holds one
 * section with a static title, the dynamic document number field and the page number, and data()
 * supplies the document number and report name. Printing writes a file in TPdfPrinter's folder,
 * named from the document number or from the report name. The tests look for each text in the
 * bracketed strings the shadow writes.
 */
package pl.com.galnolix.android.documentprinting.devices;

import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase.EDocFieldAnchorType.atLeftTop;
import static pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldText.EDocFormatTextJustify.Left;

import android.graphics.Point;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.db.DbTestApp;
import pl.com.galnolix.android.documentprinting.formats.TDocumentFormatFactory;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormat;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatFieldBase;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormatSection;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;

@RunWith(RobolectricTestRunner.class)
@Config(application = DbTestApp.class, shadows = ShadowPdfWriter.class)
public class TPdfPrinterTest {

    /** A one-section document: a static title, the document number, the page number. */
    private static final IDocumentFormat FORMAT = new IDocumentFormat() {
        private final TFont font = new TFont("sans", 0, 10);
        private final IDocumentFormatSection general = TDocumentFormatFactory.createSection("ds_General",
                new IDocumentFormatFieldBase[] {
                        TDocumentFormatFactory.createTextStatic("FAKTURA", new Point(10, 10), atLeftTop, font, 200, Left),
                        TDocumentFormatFactory.createTextDynamic("uf_DocNumber", new Point(10, 30), atLeftTop, font, 200, Left),
                        TDocumentFormatFactory.createPageNo(new Point(10, 50), atLeftTop, font, 50, Left) },
                100, IDocumentFormatSection.ESectionType.Basic);
        @Override public int getWidth() { return 400; }
        @Override public boolean getFitToPageWidth() { return false; }
        @Override public String[] getCopiesNames() { return new String[] {"Oryginał"}; }
        @Override public IDocumentFormatSection[] getSections() { return new IDocumentFormatSection[] {general}; }
        @Override public int getFormatVersion() { return 3; }
    };

    private static IDocumentPrintData data(final String docNumber, final String reportName) {
        return new IDocumentPrintData() {
            @Override public boolean isSubsectionVisible(String name) { return true; }
            @Override public int getSectionRepetitionX(String name) { return 1; }
            // One repetition each way, so the section prints once.
            @Override public int getSectionRepetitionY(String name) { return 1; }
            @Override public String getField(String section, String field) {
                // Only the number and report name have values; every other field reads as empty.
                return field.equals("uf_DocNumber") ? docNumber : field.equals("uf_ReportName") ? reportName : "";
            }
            @Override public String getFieldRepeatable(String section, int x, int y, String field) { return ""; }
            @Override public Object getImage(String section, String field) { return null; }
        };
    }

    private static String pdf(String name) throws Exception {
        // the folder is fixed when TPdfPrinter loads: files/pdf of the app that first used it
        File file = new File(TPdfPrinter.getFilePath(), name);
        // The failure message is the path that was expected.
        assertTrue(file.getPath(), file.isFile());
        // Read as ISO-8859-1, the charset the shadow writes, so the text compares byte for byte.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void writesTheDocumentToAPdfFileNamedAfterItsNumber() throws Exception {
        // The space and slash in "FV 12/A" become underscores in the file name, FV_12_A.pdf.
        TDocumentPrinterFactory.createPdfPrinter().printDocument(FORMAT, data("FV 12/A", "Raport"), 1, false, false);

        String pdf = pdf("FV_12_A.pdf");
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("(FAKTURA)"));
        assertTrue(pdf.contains("(FV 12/A)"));
        // "(1)" is the page number field on the single page.
        assertTrue(pdf.contains("(1)"));
    }

    @Test
    public void aReportWithoutNumberIsNamedAfterTheReport() throws Exception {
        // With "%" as the number, the file is named after the report, "Raport dobowy" becoming
        // Raport_dobowy.pdf, while "%" is still printed as text.
        TDocumentPrinterFactory.createPdfPrinter().printDocument(FORMAT, data("%", "Raport dobowy"), 1, false, false);

        assertTrue(pdf("Raport_dobowy.pdf").contains("(%)"));
    }
}
