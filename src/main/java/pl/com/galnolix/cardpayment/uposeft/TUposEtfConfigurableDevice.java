/*
 * Describes the demo card payment service to the configuration framework: it reports the
 * simulator's class name, a display name, a description and a unique name, and declares no
 * parameters of its own.
 */
package pl.com.galnolix.cardpayment.uposeft;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.AConfigurableDevice;
import pl.com.galnolix.configurable.IConfigurableDevice;

class TUposEtfConfigurableDevice extends AConfigurableDevice implements
		IConfigurableDevice {

	TUposEtfConfigurableDevice(IConfigParamController aController) {
		super(aController);
	}

	@Override
	public String getCfgClassName() {
		// Reports the simulator class by its fully qualified name rather than a fixed string, so
		// it stays correct if the class is renamed or moved.
		return TUposEftDemo.class.getName() ;
	}
	
	@Override
	public String getCfgDeviceName() {
		return "Demo";
	}

	@Override
	public String getCfgDeviceDescription() {
		return "Serwis kart płatniczych DEMO (służy do prezentowania zapłaty kartą płatniczą, nie wykonuje połączenia z urządzeniem).";
	}

	@Override
	protected void createParams() {
	}

	@Override
	public String getCfgDeviceUniqueName() {
		// A fixed identifier, so every instance reports the same unique name.
		return "CPDEMOService" ; 
	}

}
