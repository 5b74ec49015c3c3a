/*
 * Prints card-payment terminal receipts on a non-fiscal printer. Each of the six print methods
 * wraps the payment data and its copy flag in a TAdapterCardPayment tagged with its own print
 * type. It then hands that adapter to the private printDocument. printDocument sends it either to
 * the matrix printer with the matrix format or to the document printer with the document format,
 * as fixed by the flag given at construction. Printing failures surface as
 * ECardPaymentPrinterException. freePrinter and the daily-report method do nothing.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;
import pl.com.galnolix.documentprinting.interfaces.IDocumentFormat;
import pl.com.galnolix.documentprinting.interfaces.IDocumentPrinter;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixFormat;
import pl.com.galnolix.documentprinting.matrixprinter.IMatrixPrinter;

final class TNotFiscalCardPaymentPrinter implements ICardPaymentPrinter {
    private final IDocumentFormat format;
    private final IDocumentPrinter printer;
    private final IMatrixFormat matrixFormat;
    private final IMatrixPrinter matrixPrinter;
    /**
     * Read only on the document-printer path; the matrix path ignores it.
     */
    private final boolean fitToPageWidth;
    /**
     * Fixed for the instance's lifetime, so every receipt printed by one instance goes to the same
     * kind of printer.
     */
    private final boolean useMatrixPrinter;

    TNotFiscalCardPaymentPrinter(IDocumentPrinter printer, IMatrixPrinter matrixPrinter,
            IDocumentFormat format, IMatrixFormat matrixFormat, boolean fitToPageWidth,
            boolean useMatrixPrinter) {
        this.printer = printer;
        this.format = format;
        this.matrixPrinter = matrixPrinter;
        this.matrixFormat = matrixFormat;
        this.fitToPageWidth = fitToPageWidth;
        this.useMatrixPrinter = useMatrixPrinter;
    }

    /**
     * Empty body: the arguments are ignored and nothing is released or printed.
     */
    @Override
    public void freePrinter(boolean aIsDrukKopiaRaportuDnia, boolean aIsPytaoDrukKopiiRaportu,
                            String aNumerStacji) {
    }

    @Override
    public void printRTAP(IEFTPrintableData aData, boolean aIsKopia)
            throws ECardPaymentPrinterException {
        // The copy flag is not acted on here; it travels inside the adapter, as in the other five
        // print methods, which differ only in the print type constant.
        printDocument( new TAdapterCardPayment(aData, TAdapterCardPayment.ECardPaymentPrintType.pt_RTAP, aIsKopia) );

    }

    @Override
    public void printRTAS(IEFTPrintableData aData, boolean aIsKopia)
            throws ECardPaymentPrinterException {
        printDocument( new TAdapterCardPayment(aData, TAdapterCardPayment.ECardPaymentPrintType.pt_RTAS, aIsKopia) );
    }

    @Override
    public void printRTAN(IEFTPrintableData aData, boolean aIsKopia)
            throws ECardPaymentPrinterException {
        printDocument( new TAdapterCardPayment(aData, TAdapterCardPayment.ECardPaymentPrintType.pt_RTAN, aIsKopia) );
    }

    @Override
    public void printRTC(IEFTPrintableData aData, boolean aIsKopia)
            throws ECardPaymentPrinterException {
        printDocument( new TAdapterCardPayment(aData, TAdapterCardPayment.ECardPaymentPrintType.pt_RTC, aIsKopia) );
    }

    @Override
    public void printRTD(IEFTPrintableData aData, boolean aIsKopia)
            throws ECardPaymentPrinterException {
        printDocument( new TAdapterCardPayment(aData, TAdapterCardPayment.ECardPaymentPrintType.pt_RTD, aIsKopia) );
    }

    @Override
    public void printRTE(IEFTPrintableData aData, boolean aIsKopia)
            throws ECardPaymentPrinterException {
        printDocument( new TAdapterCardPayment(aData, TAdapterCardPayment.ECardPaymentPrintType.pt_RTE, aIsKopia) );
    }

    /**
     * Empty body: the report data and mode are accepted, but nothing is printed and no exception
     * is thrown.
     */
    @Override
    public void printCardPaymentDailyReport(IEFTDailyReportPrintableData aData, REPORT_MODE aMode)
            throws ECardPaymentPrinterException {
    }

    private void printDocument(TAdapterCardPayment adapterCardPayment)
            throws ECardPaymentPrinterException {
        try {
            // Only one printer/format pair is used per call; the other pair's fields are not
            // touched on that path.
            if( useMatrixPrinter )
                matrixPrinter.printDocument(matrixFormat, adapterCardPayment);
            else
                printer.printDocument(format, adapterCardPayment, 1, false, fitToPageWidth);
        } catch (EDocumentPrintingException e) {
            // Callers only ever see the card-payment exception type; the original message is
            // copied and the printing exception is kept as the cause.
            throw new ECardPaymentPrinterException(e.getMessage(), e);
        }
    }
}
