/*
 * Matrix printer contract: prints a matrix format filled from the same print-data interface used
 * for page printers, opens a drawer, and is disposed after use.
 */
package pl.com.galnolix.documentprinting.matrixprinter;

import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;

public interface IMatrixPrinter {

    public void printDocument(IMatrixFormat checkFormat, IDocumentPrintData printData) throws EDocumentPrintingException;

    public void openDrawer();

    public void dispose();
}
