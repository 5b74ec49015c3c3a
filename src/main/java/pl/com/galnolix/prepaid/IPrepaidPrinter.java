package pl.com.galnolix.prepaid;

/**
 * Interfejs drukowania prepaidów i rachunków
 *
 */
public interface IPrepaidPrinter {

    /**
     * Wydruk rachunku
     *
     * @param printData
     * @param isCancel jeśli true to wydruk rachunku anulowanego
     * @throws EPrepaidPrinterException
     */
    public void printBill(IBillPrintableData printData, boolean isCancel) throws EPrepaidPrinterException;

    /**
     * Wydruk prepaidu
     *
     * @param printData
     * @param isCancel
     * @throws EPrepaidPrinterException
     */
    public void printPrepaid(IPrepaidPrintableData printData, boolean isCancel) throws EPrepaidPrinterException;
}
