/*
 * Describes the card terminal as a configurable device. createParams registers one string-port
 * parameter under TPolcard26Service.CFG_P26_COMPORT, which TPolcard26Service later reads as its
 * serial connection string. The getters return the service class name, a fixed unique name, a
 * display name and a description.
 */
package pl.com.galnolix.cardpayment.polcard26;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.AConfigurableDevice;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;

/**
 * Implementacja parametrów konfiguracji terminala VeriFone Vx-510.
 */
class TPolcard26ConfigurableDevice extends AConfigurableDevice implements IConfigurableDevice {

	TPolcard26ConfigurableDevice(IConfigParamController paramController) {
		super(paramController);
	}

	@Override
	protected void createParams() {
		ISingleParamDef param;

		// The key must match the one TPolcard26Service reads, or the stored port setting never
		// reaches the service, which then falls back to its default connect string.
		param = SingleParamDefFactory.createSingleParamDef(
				TPolcard26Service.CFG_P26_COMPORT,
				ISingleParamDef.ParamValueType.vt_StringPort,
				"RS232 - port", "", 0, 0);
		params.add(param);

	}

	@Override
	public String getCfgClassName() {
		return TPolcard26Service.class.getName();
	}

	@Override
	public String getCfgDeviceUniqueName() {
		return "CPPolcard26Service";
	}

	@Override
	public String getCfgDeviceName() {
		return "FirstData/Polcard (terminal VeriFone Vx510)";
	}

	@Override
	public String getCfgDeviceDescription() {
		return "Serwis kart płatniczych FirstData/Polcard  (terminal płatniczy VeriFone Vx510).";
	}

}
