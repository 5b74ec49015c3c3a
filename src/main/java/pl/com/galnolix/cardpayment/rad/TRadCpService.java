/*
 * Card-payment service that does no terminal work itself: each transaction it creates asks the
 * injected listener whether the external handler is active, then passes it the amount and the
 * timeout. Configuration is read once in the constructor, so a changed timeout needs a new
 * service.
 */
package pl.com.galnolix.cardpayment.rad;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;

class TRadCpService implements ICardPaymentService {

    final ISIngleSectionConfigParams configParams;
    final IRadCpCallbackListener radCallbacks;
    final int cfgTimeoutMs;

    /**
     * konstruktor
     */
    TRadCpService(ISIngleSectionConfigParams configParams, IRadCpCallbackListener radCallbacks) {
        this.configParams = configParams;
        this.radCallbacks = radCallbacks;

        // Seconds are turned into milliseconds, e.g. the default 60 gives 60000; a missing
        // parameter falls back to 60.
        cfgTimeoutMs = configParams.readParamAsIntWithDefault("SRad_WaitTimeoutSec", 60) * 1000;
    }

    @Override
    public ICardPaymentTransaction createTransaction(ICardPaymentVisualEditorListener visualEditor) {
        // The transaction reads radCallbacks and cfgTimeoutMs straight from this instance, which
        // is why those fields are package-visible.
        return new TRadTransaction(visualEditor, this);
    }

    @Override
    public void dispose() {
    }

    @Override
    public String getDescription() {
        return "M/platform";
    }

    @Override
    public String getName() {
        return "SRad";
    }

    @Override
    public boolean isActive() {
        // Always reports active; the listener's own active check happens per transaction, in
        // TRadTransaction.
        return true;
    }

    @Override
    public boolean isDailyReportAvailable() {
        return false;
    }

    @Override
    public boolean isFeatureWaitForCardSwipe() {
        return false;
    }

    @Override
    public boolean isLastTransactionAvailable() {
        return false;
    }
}
