/*
 * Describes the configuration of the card-payment service that hands each payment to an external
 * callback, declaring its one tunable parameter and the identifying strings a configuration
 * framework shows. createParams registers the wait timeout in seconds, which TRadCpService later
 * reads under the same key and converts to milliseconds.
 */
package pl.com.galnolix.cardpayment.rad;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.AConfigurableDevice;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;

class TRadCpConfigurableDevice extends AConfigurableDevice implements IConfigurableDevice {

    TRadCpConfigurableDevice(IConfigParamController controller) {
        super(controller);

    }

    @Override
    protected void createParams() {
        ISingleParamDef spd;

        // The key must match the one TRadCpService reads; the default is 60 seconds and the
        // allowed range is 1 to 180.
        spd = SingleParamDefFactory.createSingleParamDef("SRad_WaitTimeoutSec", ISingleParamDef.ParamValueType.vt_Integer, "Max. czas na operację (sek.)", "60", 1, 180);
        params.add(spd);
    }

    @Override
    public String getCfgClassName() {
        // Fully qualified name of the service class this configuration belongs to, so it must
        // follow any rename or move of TRadCpService.
        return "pl.com.galnolix.cardpayment.rad.TRadCpService";
    }

    @Override
    public String getCfgDeviceDescription() {
        return "Serwis kart płatniczych obsługiwany przez M/platform.";
    }

    @Override
    public String getCfgDeviceName() {
        return "M/platform";
    }

    @Override
    public String getCfgDeviceUniqueName() {
        return "CPRadService";
    }

}
