/*
 * Wraps the reply to a customer-information request: the result status plus at most one customer
 * built from the response body. createFromXML parses the result first and reads the body only when
 * the status is OK, so the customer is null for every other status.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyWSError.EWSError;
import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLCustInfoAnswer {

	private TRPCLResult result = null;
	private TRPCLCustomer customer = null;
	
	public TRPCLCustInfoAnswer(TRPCLResult result, TRPCLCustomer customer) {
		
		this.result = result;
		this.customer = customer;
	}
	
	//******************************************************************************************************************
	// accessors
	//******************************************************************************************************************

	public TRPCLResult getResult() {

		return result;
	}

	public TRPCLCustomer getCustomer() {
	
		return customer;
	}
	
	//******************************************************************************************************************
	// static
	//******************************************************************************************************************

	static TRPCLCustInfoAnswer createFromXML(IXMLElement response) throws NoSuchFieldException {

		TRPCLResult result = TRPCLResult.createFromXML(response.getSubelement("result"));

		TRPCLCustomer customer = null;
		
		EWSError resultCode = result.getResultCode();

		if (resultCode == EWSError.OK) {
		
			IXMLElement body = response.getSubelement("body");
			// Every child of body is fetched, but only the first is parsed as the customer and any
			// further children are ignored.
			IXMLElement[] accountItems = body.getSubelements();

			// An empty body leaves the customer null even on OK, and a NoSuchFieldException from
			// customer parsing propagates to the caller.
			if(accountItems.length > 0) {
				
				customer = TRPCLCustomer.createFromXmlCardInfo(accountItems[0]);
			}
		}

		return new TRPCLCustInfoAnswer(result, customer);
	}
}
