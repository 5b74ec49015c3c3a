/*
 * Prints one copy per call, given its index and first/last-copy flags; dispose ends use.
 */
package pl.com.galnolix.documentprinting.interfaces;

public interface IDocumentPrinter {

    public void printDocument(IDocumentFormat printFormat, IDocumentPrintData printData,
            int curCopyIndex, boolean isFirstCopy, boolean isLastCopy) throws EDocumentPrintingException;

    public void dispose();
}
