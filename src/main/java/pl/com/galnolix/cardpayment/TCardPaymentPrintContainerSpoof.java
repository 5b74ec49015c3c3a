/*
 * Implements the copy-container interface with methods that keep and print nothing, so it can
 * stand wherever a container is expected without touching disk or printer. Print calls return at
 * once, and printing collected receipts reports zero.
 */
package pl.com.galnolix.cardpayment;

import pl.com.galnolix.progress.ProgressListener;

/**
 * Zastępcza instancja zasobnika kopii, która niczego nie zapisuje
 * ani nie drukuje
 */
class TCardPaymentPrintContainerSpoof implements ICardPaymentPrintContainer
{

    /**
     * Accepts and drops the receipt with no exception, no file and no printout, so
     * printAllCollectedReceipts later has nothing to print.
     */
    @Override
    public void printRTAP(
        IEFTPrintableData printableData,
        boolean copy
    ) throws ECardPaymentPrinterException
    {
    }

    @Override
    public void printRTAS(
        IEFTPrintableData printableData,
        boolean copy
    ) throws ECardPaymentPrinterException
    {
    }

    @Override
    public void printRTAN(
        IEFTPrintableData printableData,
        boolean copy
    ) throws ECardPaymentPrinterException
    {
    }

    @Override
    public void printRTC(
        IEFTPrintableData printableData,
        boolean copy
    ) throws ECardPaymentPrinterException
    {
    }

    @Override
    public void printRTD(
        IEFTPrintableData printableData,
        boolean copy
    ) throws ECardPaymentPrinterException
    {
    }

    @Override
    public void printRTE(
        IEFTPrintableData printableData,
        boolean copy
    ) throws ECardPaymentPrinterException
    {
    }

    /**
     * Does nothing
     * @param killCurrentReceipt should close current receipt
     * @param killCurrentService should quit current service
     * @param description description of operation progress
     * @throws ECardPaymentPrinterException
     */
    @Override
    public void freePrinter(boolean killCurrentReceipt,
                            boolean killCurrentService,
                            String description)
            throws ECardPaymentPrinterException
    {
    }




    /**
     * Releases the listener as the file-based container does in its finally block, so callers get
     * the same listener handling whichever container they hold; returns 0 because nothing is ever
     * stored.
     */
    @Override
	public int printAllCollectedReceipts(final boolean moveToArchive,
                                         final ProgressListener progresslistener)
            throws ECardPaymentPrinterException {
    	if (progresslistener != null)
    		progresslistener.release();
		
		return 0;
	}

    @Override
    public void printCardPaymentDailyReport(IEFTDailyReportPrintableData printableData, REPORT_MODE report_mode)
            throws ECardPaymentPrinterException {
    }

}
