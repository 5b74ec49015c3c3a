/*
 * Single, lazily created instance that serves localized strings from the payments messages bundle;
 * getInstance calls createBundle on every call, not just the first.
 */
package pl.com.galnolix.coupons.pcl.payments;

import pl.com.galnolix.i18n.TJBundleMsgBase;

public class Messages extends TJBundleMsgBase
{
  private static Messages locMsg;
  
  private Messages()
  {
    super();
  }
  
  
  public static Messages getInstance()
  {
    if (locMsg == null)
      locMsg = new Messages();
      
    locMsg.createBundle();
    
    return locMsg;
  }


  @Override
  public String getBundleNameJar()
  {
    return "pl.com.galnolix.coupons.pcl.payments.messages";
  }

}
