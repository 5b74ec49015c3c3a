/*
 * Wraps the reply to a ping call: the result status and, only when it is OK, the server details
 * parsed from the response body.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyWSError.EWSError;
import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLPingAnswer {

	private TRPCLResult result = null;
	private TRPCLPingEntry pingEntry = null;
	
	public TRPCLPingAnswer(TRPCLResult result, TRPCLPingEntry pingEntry) {

		this.result = result;
		this.pingEntry = pingEntry;
	}

	public TRPCLResult getResult() {
		
		return result;
	}

	public TRPCLPingEntry getPing() {
	
		return pingEntry;
	}

	static TRPCLPingAnswer createFromXML(IXMLElement response) throws NoSuchFieldException {
		
		TRPCLPingEntry pingEntry = null;

		TRPCLResult result = TRPCLResult.createFromXML(response.getSubelement("result"));

		// On any other status pingEntry stays null, so getPing must be checked against getResult.
		if (result.getResultCode() == EWSError.OK) {
			
			IXMLElement body = response.getSubelement("body");
			
			pingEntry = TRPCLPingEntry.createFromXML(body);
		}
		
		return new TRPCLPingAnswer(result, pingEntry);
	}	
}
