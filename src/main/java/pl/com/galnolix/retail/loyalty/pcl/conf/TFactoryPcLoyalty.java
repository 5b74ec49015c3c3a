/*
 * Exposes the package-private configurable device through IConfigurableDevice; a null shop number
 * omits the shop number parameter.
 */
package pl.com.galnolix.retail.loyalty.pcl.conf;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.IConfigurableDevice;

public class TFactoryPcLoyalty {
    public static IConfigurableDevice createConfigurable(IConfigParamController configParamController, String numerSklepu){
        return new TPcLoyaltyConfigurableDevice(configParamController, numerSklepu);
    }
}
