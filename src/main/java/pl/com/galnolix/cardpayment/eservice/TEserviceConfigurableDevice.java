/*
 * Describes the eService card terminal to the configuration framework: its unique name, display
 * name and description, the two parameters it exposes and the class name of the service it
 * configures. The parameter keys use the ESV prefix that TEserviceService reads for this subtype.
 */
package pl.com.galnolix.cardpayment.eservice;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.AConfigurableDevice;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;

class TEserviceConfigurableDevice extends AConfigurableDevice implements IConfigurableDevice {
	
	TEserviceConfigurableDevice(IConfigParamController cfg) {
		super( cfg );
	}

	@Override
	public String getCfgDeviceUniqueName() {
		return "CPeServiceService";
	}

	@Override
	public String getCfgDeviceName() {
		return "eService (terminal VeriFone Vx510)";
	}

	@Override
	public String getCfgDeviceDescription() {
		return "Serwis kart płatniczych eService (terminal płatniczy VeriFone Vx510).";
	}

	@Override
	protected void createParams() {
		// TEserviceService reads this key with a COM4, 9600 baud connect string as its own
		// default.
		ISingleParamDef param = SingleParamDefFactory.createSingleParamDef( "ESV_RS232ConnectString", ISingleParamDef.ParamValueType.vt_StringPort, "RS232 - port", "", 0, 0);	
		this.params.add( param );
		// Defaults to 60 seconds within 1 to 180, matching the default TEserviceService uses.
		param = SingleParamDefFactory.createSingleParamDef( "ESV_TimeoutSec", ISingleParamDef.ParamValueType.vt_Integer, "Timeout komunikacji", "60", 1, 180);	
		this.params.add( param );
	}

	@Override
	public String getCfgClassName() {
		// Given as a string, so it must match the service class name exactly.
		return "pl.com.galnolix.cardpayment.eservice.TEserviceService";
	}
}
