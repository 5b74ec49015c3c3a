package pl.com.galnolix.android.documentprinting.textprinter;

import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrintData;

/*
Interfejs drukarki tekstowej.
Oferuje wydrukowanie dowolnych wyprodukowanych dokumentów tekstowych. 
 */
public interface ITextPrinter {
    /*
    Wydruk testowy drukarki.
     */
    void printTest(IDocumentPrintData data) throws EDocumentPrintingException;

    /*
    Wydruk kuchennego zamówienia.
    */
    void printKitchenDoc(IDocumentPrintData data) throws EDocumentPrintingException;



    /**
     * Releases the resources held by the underlying printer.
     */
    void dispose();

    /**
     * Number that containers use to find the printer. The no-op TTextPrinterSpoof reports -1.
     */
    int getPrinterID();
}
