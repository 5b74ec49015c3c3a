/*
 * Prints prepaid bills and prepaid documents on a non-fiscal printer. Each of the two public
 * methods wraps its data and the paperSave flag in its own adapter. It then sends the adapter
 * either to the matrix printer with the matching text format or to the document printer with the
 * matching document format and fit-to-width flag. The useMatrixPrinter flag set at construction
 * decides which. A printing failure is rethrown as EPrepaidPrinterException.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormat;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrinter;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormat;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixPrinter;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrinter;

final class TNotFiscalPrepaidPrinter implements IPrepaidPrinter {
    private final IDocumentFormat formatBill;
    private final IDocumentPrinter printer;
    private final IDocumentFormat formatPrepaid;
    /**
     * The two text formats are used only when useMatrixPrinter is true.
     */
    private final IMatrixFormat txtFormatBill;
    private final IMatrixPrinter matrixPrinter;
    private final IMatrixFormat txtFormatPrepaid;
    /**
     * Width fitting is set separately for bills and prepaid documents and applies only on the
     * document-printer path.
     */
    private final boolean fitBillToPageWidth;
    private final boolean fitPrepaidToPageWidth;
    private final boolean useMatrixPrinter;

    TNotFiscalPrepaidPrinter(IDocumentPrinter printer, IMatrixPrinter matrixPrinter,
                             IDocumentFormat formatBill, IDocumentFormat formatPrepaid,
                             IMatrixFormat txtFormatBill, IMatrixFormat txtFormatPrepaid,
                             boolean fitBillToPageWidth, boolean fitPrepaidToPageWidth,
                             boolean useMatrixPrinter) {
        this.printer = printer;
        this.matrixPrinter = matrixPrinter;
        this.formatBill = formatBill;
        this.formatPrepaid = formatPrepaid;
        this.txtFormatBill = txtFormatBill;
        this.txtFormatPrepaid = txtFormatPrepaid;
        this.fitBillToPageWidth = fitBillToPageWidth;
        this.fitPrepaidToPageWidth = fitPrepaidToPageWidth;
        this.useMatrixPrinter = useMatrixPrinter;
    }

    @Override
    public void printBill(IBillPrintableData data, boolean paperSave) throws EPrepaidPrinterException {
        try {
            // paperSave is not interpreted here; it is handed to the adapter together with the
            // data.
            TAdapterBill adapter = new TAdapterBill(data, paperSave);
            if( useMatrixPrinter )
                matrixPrinter.printDocument(txtFormatBill, adapter);
            else
                printer.printDocument(formatBill, adapter, 1, false, fitBillToPageWidth);
        } catch (EDocumentPrintingException e) {
            // Converts the printing exception into the prepaid interface's exception, keeping the
            // message and the cause.
            throw new EPrepaidPrinterException(e.getMessage(), e);
        }
    }

    @Override
    public void printPrepaid(IPrepaidPrintableData data, boolean paperSave) throws EPrepaidPrinterException {
        try {
            TAdapterPrepaid adapter = new TAdapterPrepaid(data, paperSave);
            if( useMatrixPrinter )
                matrixPrinter.printDocument(txtFormatPrepaid, adapter);
            else
                printer.printDocument(formatPrepaid, adapter, 1, false, fitPrepaidToPageWidth);
        } catch (EDocumentPrintingException e) {
            throw new EPrepaidPrinterException(e.getMessage(), e);
        }
    }

}
