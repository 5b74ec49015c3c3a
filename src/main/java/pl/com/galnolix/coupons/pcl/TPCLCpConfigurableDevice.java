/*
 * Describes the PC-Loyalty coupon payment service to the configuration layer through fixed
 * strings, and offers no parameters, so updateParam has nothing to apply.
 */
package pl.com.galnolix.coupons.pcl;

import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;

/**
 * Opis konfigurowalnego urządzenia.
 *
 *
 */
public class TPCLCpConfigurableDevice implements IConfigurableDevice {

    /**
     * Package-private, so only classes in this package can create the descriptor.
     */
    TPCLCpConfigurableDevice() {

    }

    @Override
    public ISingleParamDef[] getCfgParams() {
	return new ISingleParamDef[0];
    }

    @Override
    public String getCfgClassName() {
	return "pl.com.galnolix.coupons.pcl"; //$NON-NLS-1$
    }

    @Override
    public String getCfgDeviceDescription() {
	return "Serwis akceptacji płatności bonami przez system lojalnościowy PC-Loyalty.\nKonfiguracja serwisu w zakładce 'Systemy lojalnościowe'"; //$NON-NLS-1$
    }

    @Override
    public String getCfgDeviceName() {
	return "PC-Loyalty"; //$NON-NLS-1$
    }

    @Override
    public String getCfgDeviceUniqueName() {
	// Same literal as TPCLService.serviceName, so the configuration entry and the service match by
	// name.
	return "PCLCouponsPmtService"; //$NON-NLS-1$
    }

    @Override
    public void updateParam(ISingleParamDef param) {
    }

}
