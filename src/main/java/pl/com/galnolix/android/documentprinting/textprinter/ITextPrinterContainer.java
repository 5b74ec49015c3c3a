/*
 * Contract for a set of text printers looked up by printer number and disposed together.
 */
package pl.com.galnolix.android.documentprinting.textprinter;

import java.util.List;

public interface ITextPrinterContainer {
    List<ITextPrinter> getPrinterList();

    ITextPrinter getPrinter(int prNo);

    boolean isPrinterAvailable(int prNo);

    void dispose();
}
