/*
 * Defines a configurable card-payment device. The constructor passes the config controller to the
 * base class, and createParams fills the inherited params list with five parameter definitions.
 * The getters return the device's display name, its description, its unique name and the class
 * name of the service that uses it.
 */
package pl.com.galnolix.cardpayment.eservice;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.AConfigurableDevice;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;

class TPePConfigurableDevice extends AConfigurableDevice implements IConfigurableDevice {

  TPePConfigurableDevice(IConfigParamController configParamController) {
    super(configParamController);
  }

  //----------------------------------------------------------------------------
  @Override
  protected void createParams() {
    // The connection type is a string list whose default index 0 selects "RS232"; the only other
    // option is "Ethernet".
    ISingleParamDef rs232TypeConnection = SingleParamDefFactory.createSingleParamDef("PEP_TypeConnection",
        ISingleParamDef.ParamValueType.vt_StringList, "Rodzaj po\u0142\u0105czenia", 0, new String[]{"RS232", "Ethernet"});
    params.add(rs232TypeConnection);

    ISingleParamDef rs232ConnectString = SingleParamDefFactory.createSingleParamDef("PEP_RS232ConnectString",
        ISingleParamDef.ParamValueType.vt_StringPort, "RS232 - port", "0", 0, 0);
    params.add(rs232ConnectString);

    ISingleParamDef eternetTID = SingleParamDefFactory.createSingleParamDef("PEP_TID",
        ISingleParamDef.ParamValueType.vt_String, "Ethernet - TID/POS ID terminala", "00000001", 0, 0);
    params.add(eternetTID);

    // This is also a string list with default index 0, so the first of its two options is
    // preselected.
    ISingleParamDef useContactless = SingleParamDefFactory.createSingleParamDef("PEP_UseContactless",
        ISingleParamDef.ParamValueType.vt_StringList, "U\u017cywa\u0107 kart bezstykowych?", 0, new String[]{"Nie", "Tak"});
    params.add(useContactless);

    // This is the one integer parameter, with default "60" and bounds 1 to 180 in the last two
    // arguments; the string-typed entries above pass 0, 0 in those places.
    ISingleParamDef timeoutSec = SingleParamDefFactory.createSingleParamDef("PEP_TimeoutSec",
        ISingleParamDef.ParamValueType.vt_Integer, "Czas oczekiwania na odpowied\u017a terminala", "60", 1, 180);
    params.add(timeoutSec);
  }

  //----------------------------------------------------------------------------
  @Override
  public String getCfgClassName() {
    // The fully qualified name is held as a plain string, so the compiler does not catch it if
    // TEserviceService is renamed or moved, and this literal must be updated by hand.
    return "pl.com.galnolix.cardpayment.eservice.TEserviceService";
  }

  @Override
  public String getCfgDeviceDescription() {
    return "Serwis kart p\u0142atniczych Polskie eP\u0142atno\u015bci (terminal p\u0142atniczy VeriFone Vx510).";
  }

  @Override
  public String getCfgDeviceName() {
    return "Polskie eP\u0142atno\u015bci (terminal VeriFone Vx510)";
  }

  @Override
  public String getCfgDeviceUniqueName() {
    return "CPPePService";
  }
}
