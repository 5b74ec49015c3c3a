/*
 * Stands in for an absent printer: both print calls do nothing and dispose releases nothing.
 * TTextPrinterContainer.getPrinter returns it, with ID -1, when no printer number matches.
 */
package pl.com.galnolix.android.documentprinting.textprinter;

import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;

public class TTextPrinterSpoof implements ITextPrinter {
    @Override
    public void printTest(IDocumentPrintData data) throws EDocumentPrintingException {
    }

    @Override
    public void printKitchenDoc(IDocumentPrintData data) throws EDocumentPrintingException {
    }

    @Override
    public void dispose() {
    }

    @Override
    public int getPrinterID() {
        return -1;
    }
}
