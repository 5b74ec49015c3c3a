/*
 * Configuration entry for the points payment service. It declares no parameters and ignores
 * updates. Its unique key is the service's name, and it gives a fixed display name, description
 * and class name.
 */
package pl.com.galnolix.coupons.pcl.payments;

import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;

public class TPCLPaymentsPointsCpConfigurableDevice implements IConfigurableDevice
{

  TPCLPaymentsPointsCpConfigurableDevice()
  {
  }

  @Override
  public void updateParam(ISingleParamDef param)
  {
  }


  @Override
  public ISingleParamDef[] getCfgParams()
  {
    // An empty array means there is nothing to configure for this device.
    return new ISingleParamDef[] {           
        };
  }

  @Override
  public String getCfgDeviceUniqueName()
  {
    return TPCLPaymentService.serviceName;
  }

  @Override
  public String getCfgDeviceName()
  {
    return "PC-Loyalty Punkty";
  }

  @Override
  public String getCfgDeviceDescription()
  {
    return "" + "Serwis akceptacji płatności punktami PC-Loyalty.\nKonfiguracja serwisu w zakładce 'Systemy lojalnościowe'";
  }

  @Override
  public String getCfgClassName()
  {
    return "pl.com.galnolix.coupons.pcl.payments";
  }

}
