/*
 * Singleton message bundle for the coupons package, backed by the bundle named in
 * getBundleNameJar.
 */
package pl.com.galnolix.coupons;

import pl.com.galnolix.i18n.TJBundleMsgBase;

public class Messages extends TJBundleMsgBase {
  private Messages(){}
  private static Messages locMsg = null;
  
  public static Messages getInstance(){
    if (locMsg == null)
       locMsg = new Messages();
    
    // createBundle runs on every getInstance call, not only when the instance is first created.
    locMsg.createBundle();  
    return locMsg;
  }
  
  @Override
  public String getBundleNameJar() {
    return "pl.com.galnolix.coupons.messages"; //NON-NLS
  }  
}
