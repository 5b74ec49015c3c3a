/*
 * Wraps the reply listing rules: the result status and an array of rule entries parsed from
 * body/items when the status is OK.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyWSError.EWSError;
import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLRegulaAnswer {

	private TRPCLResult result = null;
	private TRPCLRegulaEntry[] regula = null;
	
	public TRPCLRegulaAnswer(TRPCLResult result, TRPCLRegulaEntry[] regula) {

		this.result = result;
		this.regula = regula;
	}

	public TRPCLResult getResult() {

		return result;
	}

	/**
	 * Does not check the index; values outside 0 to getRegulaCount()-1 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public TRPCLRegulaEntry getRegula(int index) {

		return regula[index];
	}

	public int getRegulaCount() {

		return regula.length;
	}

	static TRPCLRegulaAnswer createFromXML(IXMLElement response) throws NoSuchFieldException {

		// A zero-length array rather than null, so getRegulaCount returns 0 for non-OK replies.
		TRPCLRegulaEntry[] regula = new TRPCLRegulaEntry[0];

		TRPCLResult result = TRPCLResult.createFromXML(response.getSubelement("result"));
		
		if (result.getResultCode() == EWSError.OK) {

			IXMLElement body = response.getSubelement("body");
			IXMLElement items = body.getSubelement("items");
			IXMLElement[] subelements = items.getSubelements();
			// The array is sized to the number of item children, and each is parsed in order with
			// the flag argument true.
			regula = new TRPCLRegulaEntry[subelements.length];

			for(int i = 0; i < subelements.length; i++) {
				
				regula[i] = TRPCLRegulaEntry.createFromXML(subelements[i], true);
			}
		}

		return new TRPCLRegulaAnswer(result, regula);
	}
}
