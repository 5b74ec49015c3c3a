/*
 * Declares the editable settings for the FirstData card payment service and the names under which
 * the configuration shows it. createParams fills the inherited params list with seven definitions
 * whose keys match those TFirstDataService reads in its constructor, and getCfgClassName points
 * the configuration at that service class.
 */
package pl.com.galnolix.cardpayment.firstdata;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.AConfigurableDevice;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;

class TFirstDataConfigurableDevice extends AConfigurableDevice implements IConfigurableDevice {

	
	TFirstDataConfigurableDevice( IConfigParamController configParamController ) {
		super(configParamController);	
	}

	@Override
	protected void createParams() {
		
		ISingleParamDef paramDef;
		
		// The service compares the chosen text with RS232 and treats every other value as
		// Ethernet, so the option strings must stay spelled exactly as here.
		paramDef = SingleParamDefFactory.createSingleParamDef("FData_TypeConnection", ISingleParamDef.ParamValueType.vt_StringList, "Rodzaj połączenia", 0, new String[]{"RS232","Ethernet"});
		params.add(paramDef);
	
		paramDef = SingleParamDefFactory.createSingleParamDef("FData_RS232ConnectString", ISingleParamDef.ParamValueType.vt_StringPort, "RS232 - port", "", 0, 0);
		params.add(paramDef);
		
		// Address and port are read by the service regardless of the chosen connection type, so
		// these defaults are always loaded.
		paramDef = SingleParamDefFactory.createSingleParamDef("FData_IP", ISingleParamDef.ParamValueType.vt_String, "Ethernet - IP terminala", "192.168.0.100", 0, 0);
		params.add(paramDef);
		
		paramDef = SingleParamDefFactory.createSingleParamDef("FData_Port", ISingleParamDef.ParamValueType.vt_Integer, "Ethernet - port terminala", "5050", 0, 9999);
		params.add(paramDef);
		
		paramDef = SingleParamDefFactory.createSingleParamDef("FData_ReceiptPrint", ISingleParamDef.ParamValueType.vt_StringList, "Wydruk potwierdzenia płatności", 0, new String[]{"Nie","Tak"});
		params.add(paramDef);
		
		paramDef = SingleParamDefFactory.createSingleParamDef("FData_ReceiptPrintPause", ISingleParamDef.ParamValueType.vt_StringList, "Oczekiwanie na oderwanie wydruku", 0, new String[]{"Nie","Tak"});
		params.add(paramDef);			
		
		// Entered in seconds; the service multiplies it by 1000, so the default 60 becomes 60000
		// ms.
		paramDef = SingleParamDefFactory.createSingleParamDef("FData_WaitTimeoutSec", ISingleParamDef.ParamValueType.vt_Integer, "Timeout komunikacji", "60", 1, 180);
		params.add(paramDef);		
	}

	@Override
	public String getCfgClassName() {
		// Returns the implementation class name, which ties this settings definition to
		// TFirstDataService.
		return TFirstDataService.class.getName();
	}

	@Override
	public String getCfgDeviceDescription() {
		return "Serwis kart płatniczych FirstData/Polcard (terminale płatnicze VeriFone Vx520/Vx820).";
	}

	@Override
	public String getCfgDeviceName() {
		return "FirstData/Polcard (terminale VeriFone Vx520/Vx820)";
	}

	@Override
	public String getCfgDeviceUniqueName() {
		return "CPFirstDataService";
	}
}
