/*
 * Lazily created singleton that resolves localized message strings from the bundle named by
 * getBundleNameJar.
 */
package pl.com.galnolix.retail.loyalty.def;

import pl.com.galnolix.i18n.TJBundleMsgBase;

public class Messages extends TJBundleMsgBase
{
    private static Messages locMsg = null;
    
    private Messages( )
    {
    
    }
    
    public static Messages getInstance( )
    {
        if ( locMsg == null ) {
            locMsg = new Messages( );
        }
        // This runs on every getInstance call, not only when the instance is first created.
        locMsg.createBundle( );
        return locMsg;
    }
    
    @Override
    public String getBundleNameJar( )
    {
        return "pl.com.galnolix.retail.loyalty.def.messages";
    }
    
}
