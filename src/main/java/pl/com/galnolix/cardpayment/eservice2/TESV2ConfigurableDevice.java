/*
 * Describes this card payment service's settings to the configuration framework. createParams
 * appends four parameter definitions to the inherited params list: connection type, RS232 port,
 * terminal IP and terminal TCP port. The getters give the framework the implementing class name
 * and display names. The parameter keys must match the keys that TESV2Service reads in its
 * constructor, or saved settings will be ignored.
 */
package pl.com.galnolix.cardpayment.eservice2;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.AConfigurableDevice;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;

class TESV2ConfigurableDevice
	extends	AConfigurableDevice
	implements IConfigurableDevice {

	TESV2ConfigurableDevice(IConfigParamController configParamController) {
		super(configParamController);
	}

	@Override
	protected void createParams() {
		// The list values must stay exactly "RS232" and "Ethernet": TESV2Service treats only the
		// exact string "RS232" as serial and every other value as TCP.
		ISingleParamDef paramDef = SingleParamDefFactory.createSingleParamDef("ESV2_TypeConnection", ISingleParamDef.ParamValueType.vt_StringList,
				"Rodzaj połączenia", 0, new String[] { "RS232", "Ethernet" } );
		params.add(paramDef);
		paramDef = SingleParamDefFactory.createSingleParamDef("ESV2_RS232ConnectString",ISingleParamDef.ParamValueType.vt_StringPort, 
				"RS232 - port", "", 0, 0 );
		params.add(paramDef);
		paramDef = SingleParamDefFactory.createSingleParamDef("ESV2_HostIP",ISingleParamDef.ParamValueType.vt_String, 
				"Ethernet - IP terminala", "192.168.0.100", 0, 0 );
		params.add(paramDef);
		// Stored as an integer because TESV2Service reads this key with readParamAsIntWithDefault.
		paramDef = SingleParamDefFactory.createSingleParamDef("ESV2_PortIP",ISingleParamDef.ParamValueType.vt_Integer, 
				"Ethernet - port terminala", "3000", 0, 9999 );
		params.add(paramDef);

	}

	@Override
	public String getCfgClassName() {
		// The fully qualified name must match the real location of TESV2Service, so renaming or
		// moving that class requires changing this string.
		return "pl.com.galnolix.cardpayment.eservice2.TESV2Service";
	}

	@Override
	public String getCfgDeviceDescription() {
		return "Serwis kart płatniczych eService (terminal płatniczy Ingenico iPP3XX).";
	}

	@Override
	public String getCfgDeviceName() {
		return "eService (terminal Ingenico iPP3XX)";
	}

	@Override
	public String getCfgDeviceUniqueName() {
		return "CPeService2Service";
	}

}
