/*
 * Static entry points for this package, which lets the service and configurable device classes
 * stay package-private; callers only ever see them through their interfaces.
 */
package pl.com.galnolix.cardpayment.rad;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.configurable.IConfigurableDevice;

/**
 * fabryka uslug kart platnicznych dla rad'za
 *
 */
public class TRadCpFactory {

    public TRadCpFactory() {

    }

    /**
     * stworz obiekt ICardPaymentService dla rada
     */
    public static ICardPaymentService createServiceRad(ISIngleSectionConfigParams params, IRadCpCallbackListener listener) {
        // The service keeps the listener and calls it on every transaction.
        return new TRadCpService(params, listener);
    }

    public static IConfigurableDevice createConfigurable(IConfigParamController controller) {
        return new TRadCpConfigurableDevice(controller);
    }

}
