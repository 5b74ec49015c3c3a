/*
 * Lazily created singleton for this package's message bundle; every getInstance call runs
 * createBundle again.
 */
package pl.com.galnolix.configurable;

import pl.com.galnolix.i18n.TJBundleMsgBase;

public class Messages extends TJBundleMsgBase{
	private static Messages locMsg = null;
	
	private Messages(){
		
	}
	
	public String getBundleNameJar(){ return "pl.com.galnolix.configurable.messages"; };

	public static Messages getInstance(){
		if(locMsg == null)
			locMsg = new Messages();
		
		locMsg.createBundle();
		
		return locMsg;
	}
}
