/*
 * Defines the editable configuration parameters for the Elavon Hypercom card service and the
 * strings that identify the device to the configuration layer. createParams fills the inherited
 * params collection in a fixed order: connection type, RS232 port, terminal IP, IP port and
 * timeout. The keys are the ones TElavonService reads in its constructors, so a renamed key here
 * must also be renamed there.
 */
package pl.com.galnolix.cardpayment.elavon;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.AConfigurableDevice;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.ISingleParamDef.ParamValueType;
import pl.com.galnolix.configurable.SingleParamDefFactory;

class TElavonConfigurableDevice extends AConfigurableDevice implements IConfigurableDevice{

	TElavonConfigurableDevice( IConfigParamController controllableParam ) {
		super( controllableParam );
	}

	@Override
	protected void createParams() {
		// List parameter with index 0 ("RS232") as default. TElavonService maps exactly the text
		// "RS232" to serial mode and any other text to Ethernet, so the entry texts must not
		// change.
		ISingleParamDef prmYesNo = SingleParamDefFactory.createSingleParamDef(
        		"ELV_TypeConnection",  
        		ParamValueType.vt_StringList, 
        		"Rodzaj połączenia",
        		0, 
        		new String[]{"RS232", "Ethernet"}   
	        );
		params.add(prmYesNo);
		
		// Port parameter with an empty default; the service then uses its own built-in connect
		// string.
		ISingleParamDef prmILstValulues = SingleParamDefFactory.createSingleParamDef(
        		"ELV_RS232ConnectString",
        		ParamValueType.vt_StringPort, 
        		"RS232 - port",
        		"",
        		0,
        		0); 
		params.add(prmILstValulues);
		
		ISingleParamDef prmStr = SingleParamDefFactory.createSingleParamDef(
        		"ELV_HostIP", 
        		ParamValueType.vt_String, 
        		"Ethernet - IP terminala",
        		"192.168.0.100",   
            	0,  
            	0); 
		params.add(prmStr);
	
		// Accepted port range is 0 to 9999, with 4000 as the default.
		ISingleParamDef prmPort = SingleParamDefFactory.createSingleParamDef(
        		"ELV_PortIP",
        		ParamValueType.vt_Integer, 
        		"Ethernet - port terminala", 
        		"4000",            
            	0,  
            	9999);
		params.add(prmPort);
		
		// Entered in seconds within 1 to 180. The service multiplies the value by 1000, so 60
		// becomes 60000 ms.
		ISingleParamDef prmInt = SingleParamDefFactory.createSingleParamDef(
        		"ELV_WaitTimeoutSec", 
        		ParamValueType.vt_Integer, 
        		"Timeout komunikacji", 
        		"60",            
            	1,  
            	180); 
		params.add(prmInt);
	}

	@Override
	public String getCfgClassName() {
		// Plain string, so renaming or moving TElavonService does not update it.
		return "pl.com.galnolix.cardpayment.elavon.TElavonService";
	}

	@Override
	public String getCfgDeviceDescription() {
		return "Serwis kart płatniczych Elavon (terminal płatniczy Hypercom Optimum T4220).";
	}

	@Override
	public String getCfgDeviceName() {
		return "Elavon (terminal Hypercom Optimum T4220)";
	}

	@Override
    public String getCfgDeviceUniqueName(){
    	return "CPElavonService";
    }
}
