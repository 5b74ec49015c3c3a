/*
 * Builds the list of text printers from numbered config sections and finds printers in it by
 * printer number. The constructor probes the sections sectionName+1 through sectionName+printerCnt
 * and keeps a TTextPrinter for each section that has a Port entry. Lookups scan that list in
 * order.
 */
package pl.com.galnolix.android.documentprinting.textprinter;

import java.util.LinkedList;
import java.util.List;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.application.TConfigParamController;

public class TTextPrinterContainer implements ITextPrinterContainer {
    List<ITextPrinter> printers = new LinkedList<ITextPrinter>();

    public TTextPrinterContainer(String sectionName, int printerCnt) {

        TConfigParamController configParamController = TApp.getInstance()
                .getConfigParamController();

        String tmpsectionName;

        for (int i = 1; i <= printerCnt; i++) {

            // tu zbiera tylko te drukarki, które mają wskazany port szeregowy
            tmpsectionName = sectionName + i;
            try {
                // Example: prefix "P" with count 3 and only P2 configured gives one printer. A
                // read that throws, or a failing printer constructor, skips that section without
                // notice, and a count of 0 or less leaves the list empty.
                configParamController.readParamAsString(tmpsectionName, "Port");
                printers.add(new TTextPrinter(tmpsectionName));
            } catch (Exception exc) {
            }
        }
    }

    @Override
    public List<ITextPrinter> getPrinterList() {
        // Returns the internal list itself, not a copy.
        return printers;
    }

    @Override
    public ITextPrinter getPrinter(int prNo) {
        for (ITextPrinter printer : printers) {
            // The first printer whose PrinterNo matches wins; if none matches, a TTextPrinterSpoof
            // with ID -1 that prints nothing is returned instead of null.
            if (printer.getPrinterID() == prNo) return printer;
        }
        return new TTextPrinterSpoof();
    }

    @Override
    public boolean isPrinterAvailable(int prNo) {
        for (ITextPrinter printer : printers) {
            if (printer.getPrinterID() == prNo) return true;
        }
        return false;
    }

    @Override
    public void dispose() {
        for (ITextPrinter printer : printers) {
            printer.dispose();
        }
    }
}
