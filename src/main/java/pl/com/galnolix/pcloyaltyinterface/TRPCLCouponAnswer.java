/*
 * Wraps the reply to a coupon request: the parsed result status and, only when that status is OK,
 * the coupon read from body/coupon.
 */
package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.pcloyaltyinterface.EPCLoyaltyWSError.EWSError;
import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLCouponAnswer {

	private TRPCLResult result = null;
	private TRPCLCouponEntry couponEntry = null;
	
	private TRPCLCouponAnswer(TRPCLResult result, TRPCLCouponEntry couponEntry) {

		this.result = result;
		this.couponEntry = couponEntry;
	}

	public TRPCLResult getResult() {

		return result;
	}

	public TRPCLCouponEntry getCouponEntry() {
	
		return couponEntry;
	}

	static TRPCLCouponAnswer createFromXML(IXMLElement response) throws NoSuchFieldException {

		TRPCLResult result = TRPCLResult.createFromXML(response.getSubelement("result"));
		
		TRPCLCouponEntry couponEntry = null;
		
		EWSError resultCode = result.getResultCode();

		// On any other result code the body is never read and couponEntry stays null, so callers
		// must check getResult first.
		if (resultCode == EWSError.OK) {
			
			IXMLElement body = response.getSubelement("body");
			IXMLElement xmlCoupon = body.getSubelement("coupon");
			
			couponEntry = TRPCLCouponEntry.createFromXML(xmlCoupon);
			
			// Priority is read from the body, as a sibling of coupon; when it is absent the coupon
			// keeps its default priority of 0.
			Integer priority = TPCLoyaltyXMLParser.getIntegerValue(body, "priority");
			
			if (priority != null) {
				
				couponEntry.setPriority(priority);
			}
		}		
		
		return new TRPCLCouponAnswer(result, couponEntry);
	}
}
