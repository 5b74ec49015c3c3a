/*
 * Card-payment service that wraps an EFT server together with a receipt printer and a print
 * container, and passes them plus the config section unchanged to each transaction it creates. It
 * keeps no per-transaction state, so one instance can create many transactions. The name and
 * description tell a TUposEft server apart from any other implementation, which is reported as a
 * demo.
 */
package pl.com.galnolix.cardpayment.uposeft;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentPrintContainer;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;

class TCardPaymentServiceUpos implements ICardPaymentService {

    private final ICardPaymentPrinter eftPrinter;
    private final ICardPaymentPrintContainer eftPrintContainer;
    private final IEftServer eftServer;
    private final ISIngleSectionConfigParams cfgParams;

    /**
     * Konstruktor
     */
    TCardPaymentServiceUpos(IEftServer eftServer, ICardPaymentPrinter eftPrinter, ICardPaymentPrintContainer eftPrintContainer, ISIngleSectionConfigParams cfgParams) {
        this.eftPrinter = eftPrinter;
        this.eftPrintContainer = eftPrintContainer;
        this.eftServer = eftServer;
        this.cfgParams = cfgParams;

    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isFeatureWaitForCardSwipe() {
        // Unlike the callback-based service, this one reports that it waits for a card swipe.
        return true;
    }

    @Override
    public boolean isDailyReportAvailable() {
        return false;
    }

    @Override
    public boolean isLastTransactionAvailable() {
        return false;
    }

    @Override
    public ICardPaymentTransaction createTransaction(ICardPaymentVisualEditorListener visualEditor) {
        // Each call builds a fresh transaction that shares the same server, printer and container.
        return new TCardPaymentTransactionUpos(eftServer, eftPrinter, eftPrintContainer, visualEditor, cfgParams);
    }

    @Override
    public void dispose() {
    }

    @Override
    public String getName() {
        // Any IEftServer that is not a TUposEft, including null, gets the demo name.
        if (eftServer instanceof TUposEft) {
            return "UposEft";
        }
        else {
            return "UposDemo";
        }
    }

    @Override
    public String getDescription() {
        if (eftServer instanceof TUposEft) {
            return "UPOS, EuroKARTA";
        }
        else {
            return "UPOS, EuroKARTA (demo)";
        }
    }

}
