/*
 * Robolectric shadow of PdfDocument that replaces the native calls. nativeStartPage hands each
 * page a raster canvas from Robolectric's canvas registry. finishPage turns the text recorded on
 * that canvas into a page content stream, stores it with the page size, then lets the real
 * finishPage run. nativeWriteTo builds a complete PDF from the collected pages. contents and sizes
 * are parallel lists with one entry per finished page, so pages must be finished before the
 * document is written.
 */
package pl.com.galnolix.android.documentprinting.devices;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the platform's native PDF writer (Skia), which Robolectric doesn't have: the text
 * drawn on each page's canvas (Robolectric's legacy canvas records it) is written as a plain PDF.
 */
@Implements(PdfDocument.class)
public class ShadowPdfWriter {

    /**
     * The PdfDocument this shadow serves, needed to call through to its real finishPage.
     */
    @RealObject private PdfDocument real;
    /**
     * One content stream per finished page, in finishing order; sizes holds the matching width and
     * height at the same index.
     */
    private final List<String> contents = new ArrayList<String>();
    private final List<int[]> sizes = new ArrayList<int[]>();

    @Implementation
    protected long nativeCreateDocument() {
        // The handle is only passed back to the other native methods here, which ignore it.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) throws Exception {
        // a canvas handle from Robolectric's own canvas registry, so that the page's canvas can
        // draw and be released as any other
        java.lang.reflect.Method init = android.graphics.Canvas.class.getDeclaredMethod("nInitRaster", long.class);
        init.setAccessible(true);
        return (Long) init.invoke(null, 0L);
    }

    @Implementation
    protected void nativeFinishPage(long doc) {
    }

    @Implementation
    protected void nativeClose(long doc) {
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        ShadowCanvas canvas = Shadow.extract(page.getCanvas());
        // Used to flip the y axis: Android measures y downwards and PDF measures it upwards, so
        // text at y 30 on an 842-high page lands at 812.
        int h = page.getInfo().getPageHeight();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = canvas.getDrawnTextEvent(i);
            // Backslashes are escaped before parentheses; doing it the other way round would
            // double the backslashes added for "(" and ")". Each text run is set in F1 at size 10.
            sb.append("BT /F1 10 Tf ").append((int) e.x).append(' ').append(h - (int) e.y)
              .append(" Td (").append(e.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
              .append(") Tj ET\n");
        }
        contents.add(sb.toString());
        sizes.add(new int[] {page.getInfo().getPageWidth(), h});
        // The @Direct call runs the platform's own finishPage bookkeeping; calling it the ordinary
        // way would re-enter this shadow.
        reflector(PdfDocumentReflector.class, real).finishPage(page);
    }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<Integer>();
        int n = contents.size();
        StringBuilder kids = new StringBuilder();
        // Objects 1 to 3 are the catalog, the page tree and the font; page i is object 4 + 2i and
        // its contents are 5 + 2i, so two pages give page objects 4 and 6 with contents 5 and 7.
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        write(pdf, "%PDF-1.4\n");
        obj(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        obj(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        obj(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < n; i++) {
            obj(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + sizes.get(i)[0] + " " + sizes.get(i)[1]
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            // The length is measured in ISO-8859-1 bytes, the same charset write uses, so /Length
            // matches the bytes in the stream; characters outside Latin-1 become '?'.
            byte[] c = contents.get(i).getBytes(StandardCharsets.ISO_8859_1);
            obj(pdf, offsets, "<< /Length " + c.length + " >>\nstream\n" + contents.get(i) + "endstream");
        }
        // The cross-reference table starts right after the last object, and startxref points to
        // this byte offset.
        int xref = pdf.size();
        // Entry 0 is the head of the free list; each object then gets its byte offset in a
        // ten-digit field.
        StringBuilder sb = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(pdf, sb.toString());
        pdf.writeTo(out);
    }

    private static void obj(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        // The offset is taken before writing, and the object number is the list size after adding,
        // so objects are numbered from 1 in call order.
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String s) throws IOException {
        pdf.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Lets finishPage reach PdfDocument's real method, bypassing this shadow.
     */
    @ForType(PdfDocument.class)
    interface PdfDocumentReflector {
        @Direct
        void finishPage(PdfDocument.Page page);
    }
}
