/*
 * Describes the PayTel card-payment service to the configuration framework: createParams defines
 * the two settings TPayTelService reads when it is built, and the getters supply its class name,
 * description and names.
 */
package pl.com.galnolix.cardpayment.paytel;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.AConfigurableDevice;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;

class TPayTelConfigurableDevice extends AConfigurableDevice implements IConfigurableDevice{

    TPayTelConfigurableDevice(IConfigParamController configParamController) {
        super(configParamController);
    }

    @Override
    protected void createParams() {
        // Both keys must match the names TPayTelService reads in its constructor, or the service
        // quietly uses its own defaults: a COM4, 9600 baud, 8N1 connect string and 60 seconds.
        ISingleParamDef singleParam;
        
        // RS232 connection string
        singleParam = SingleParamDefFactory.createSingleParamDef(
                "PT_RS232ConnectString"
                , ISingleParamDef.ParamValueType.vt_StringPort
                , "RS232 - port"
                , ""
                , 0
                , 0
        );
        params.add( singleParam );
        
        // timeout
        singleParam = SingleParamDefFactory.createSingleParamDef(
                "PT_TimeoutSec"
                , ISingleParamDef.ParamValueType.vt_Integer
                , "Timeout komunikacji"
                , "60"
                , 1
                , 180
        );
        // The timeout is kept in seconds; TPayTelService multiplies it by 1000, so the default
        // "60" becomes 60000 ms on the serial port.
        params.add( singleParam );
    }
    
    @Override
    public String getCfgClassName() {
        // Full path of TPayTelService, so a move or rename of that class must be mirrored here.
        return "pl.com.galnolix.cardpayment.paytel.TPayTelService";
    }
    
    @Override
    public String getCfgDeviceDescription() {
        return "Serwis kart płatniczych PayTel (terminal płatniczy Verifone Vx510 lub Ingenico iCT220).";
    }
    
    @Override
    public String getCfgDeviceName() {
        return "PayTel (terminal Vx510 lub iCT220)";
    }
    
    @Override
    public String getCfgDeviceUniqueName() {
        return "CPPayTelService";
    }
}
