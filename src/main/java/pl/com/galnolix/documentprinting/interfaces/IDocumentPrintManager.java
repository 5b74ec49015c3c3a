/*
 * Loads, saves and prints document formats. Page formats are read from a path, from a path with a
 * fallback default, from a path with a matrix name, or by number; matrix formats are read from a
 * path or from a name and state. Each print call takes a format, the print data and a blocking
 * progress listener; the page overload also takes a flag for printing all copies. useMatrixPrinter
 * returns a boolean beside them.
 */
package pl.com.galnolix.documentprinting.interfaces;

import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormat;
import pl.com.galnolix.progress.BlockingProgressListener;

public interface IDocumentPrintManager {
    
    public IDocumentFormat readPrintFormat(String filePath, IDocumentFormat defaultFormat);
    
    public IDocumentFormat readPrintFormat(String filePath, String matrixName);

    public IDocumentFormat readPrintFormat(String filePath);

    public IDocumentFormat readPrintFormat(int fileNo) throws EDocumentPrintingException;

    public IMatrixFormat readMatrixPrintFormat(String filePath);

    public IMatrixFormat readMatrixPrintFormat(String matrixName, String matrixState);

    public void savePrintFormat(IDocumentFormat printFormat, String matrixName);

    public void printDocument(IDocumentFormat format, IDocumentPrintData printData,
            boolean printAllCopies, BlockingProgressListener progressJobListener) throws EDocumentPrintingException;

    public void printDocument(IMatrixFormat format, IDocumentPrintData printData,
            BlockingProgressListener progressJobListener) throws EDocumentPrintingException;

    public boolean useMatrixPrinter();
}
