/*
 * Defines the configuration parameters for the Elavon Ingenico service (terminal IP, PED serial
 * number, receipt printing, timeout) and the strings that identify the device. The parameters go
 * into the inherited params list in this order. TElavon2Service also reads EL2_SSLConnection,
 * which has no definition here, so it keeps its false default unless the section holds it some
 * other way.
 */
package pl.com.galnolix.cardpayment.elavon2;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.AConfigurableDevice;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.ISingleParamDef.ParamValueType;
import pl.com.galnolix.configurable.SingleParamDefFactory;

class TElavon2ConfigurableDevice extends AConfigurableDevice implements IConfigurableDevice{

	TElavon2ConfigurableDevice( IConfigParamController controllableParam ) {
		super( controllableParam );
	}

	@Override
	protected void createParams() {
		// Same default IP as TElavon2Service uses when EL2_IP is absent.
		ISingleParamDef prmStr = SingleParamDefFactory.createSingleParamDef(
        		"EL2_IP", 
        		ParamValueType.vt_String, 
        		"Ethernet - IP terminala",
        		"192.168.0.100",   
            	0,  
            	0); 
		params.add(prmStr);
		
		ISingleParamDef prmStrPed = SingleParamDefFactory.createSingleParamDef("EL2_PED",
				ParamValueType.vt_String, 
				"Numer seryjny PED terminala",
				"00000000",
				0,
				0);
		params.add(prmStrPed);
		
		// Two-entry list with index 1 ("Tak") as default. The service reads this value through
		// TTools.isTrueValue.
		ISingleParamDef prmYesNo = SingleParamDefFactory.createSingleParamDef(
        		"EL2_PrintReceipt",  
        		ParamValueType.vt_StringList, 
        		"Wydruk potwierdzenia na drukarce",
        		1, 
        		new String[]{"Nie", "Tak"}   
	        );
		params.add(prmYesNo);
		
		// Seconds, 1 to 180. The service multiplies by 1000, so 60 gives 60000.
		ISingleParamDef prmInt = SingleParamDefFactory.createSingleParamDef(
        		"EL2_TimeoutSec", 
        		ParamValueType.vt_Integer, 
        		"Timeout komunikacji", 
        		"60",            
            	1,  
            	180); 
		params.add(prmInt);
	}

	@Override
	public String getCfgClassName() {
		// Plain string that does not follow a rename of TElavon2Service.
		return "pl.com.galnolix.cardpayment.elavon2.TElavon2Service";
	}

	@Override
	public String getCfgDeviceDescription() {
		return "Serwis kart płatniczych Elavon (terminale Ingenico iCT2XX/iPP3XX).";
	}

	@Override
	public String getCfgDeviceName() {
		return "Elavon (terminale Ingenico iCT2XX/iPP3XX)";
	}

	@Override
    public String getCfgDeviceUniqueName(){
    	return "CPElavon2Service";
    }
}
