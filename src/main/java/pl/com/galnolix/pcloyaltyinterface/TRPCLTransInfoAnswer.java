/*
 * Parses the answer to a transaction-info query. The result element is always read. The body is
 * read only when the result code is OK, yielding card data, the applied-rule summary, an optional
 * coupon, and lists of emitted vouchers and coupons. Parts that are missing leave their entry
 * fields null but their lists empty, never null.
 */
package pl.com.galnolix.pcloyaltyinterface;

import java.util.ArrayList;

import pl.com.galnolix.utilities.xml.IXMLElement;

public class TRPCLTransInfoAnswer {

	// Wynik zapytania
	private TRPCLResult result = null;
	
	// Rekord z danymi karty
	private TRPCLCardEntry cardEntry = null;
	
	// Rekord informacji o zastosowanych regułach
	private TRPCLTransInfoEntry transInfoEntry = null;
	
	// Rekord informacji o kuponie
	private TRPCLCouponEntry couponEntry = null;
	
	// Lista informacji o wyemitowanych bonach
	private ArrayList<TRPCLTransactionVoucher> voucherEmissionList = new ArrayList<TRPCLTransactionVoucher>();
	
	// Lista informacji o wyemitowanych kuponach
	private ArrayList<TRPCLTransactionCoupon> couponEmissionList = new ArrayList<TRPCLTransactionCoupon>();
	
	/**
	 * The lists are stored as passed, replacing the empty defaults; createFromXML always passes
	 * non-null lists.
	 */
	TRPCLTransInfoAnswer(
			TRPCLResult result, 
			TRPCLCardEntry cardEntry, 
			TRPCLTransInfoEntry transInfoEntry, 
			TRPCLCouponEntry couponEntry,
			ArrayList<TRPCLTransactionVoucher> voucherEmissionList,
			ArrayList<TRPCLTransactionCoupon> couponEmissionList) {
 
		this.result = result;
		this.cardEntry = cardEntry;
		this.transInfoEntry = transInfoEntry;
		this.couponEntry = couponEntry;
		this.voucherEmissionList = voucherEmissionList;
		this.couponEmissionList = couponEmissionList;
	}

	static TRPCLTransInfoAnswer createFromXML( IXMLElement xml ) throws NoSuchFieldException {
		ArrayList<TRPCLTransactionVoucher> voucherEmissionList = new ArrayList<TRPCLTransactionVoucher>();
		ArrayList<TRPCLTransactionCoupon> couponEmissionList = new ArrayList<TRPCLTransactionCoupon>();
		// The result element is required: a NoSuchFieldException from it propagates to the caller,
		// as the method declares.
		TRPCLResult result = TRPCLResult.createFromXML( xml.getSubelement("result") );
		TRPCLCardEntry cardEntry = null;
		TRPCLTransInfoEntry transInfoEntry = null;
		TRPCLCouponEntry couponEntry = null;
		// For any non-OK code, cardEntry, transInfoEntry and couponEntry stay null and both lists
		// stay empty.
		if( result.getResultCode() == EPCLoyaltyWSError.EWSError.OK ) {
			IXMLElement body = xml.getSubelement("body");
			cardEntry = TRPCLCardEntry.createFromXML(body);
			IXMLElement ruleApplItems = body.getSubelement("ruleApplItems");
			// The summary is built only if at least one ruleAppl child exists. All children of
			// ruleApplItems are then passed on, not only those named ruleAppl.
			transInfoEntry = ruleApplItems.hasSubelement("ruleAppl") ? 	TRPCLTransInfoEntry.createFromXML(body,ruleApplItems.getSubelements()) : null;
			if( body.hasSubelement("coupon") )
			{
				IXMLElement couponEl = body.getSubelement("coupon");
				couponEntry = TRPCLCouponEntry.createFromXML( couponEl );
				// The coupon's id attribute sets its rule id. A non-numeric value makes
				// Integer.valueOf throw NumberFormatException out of this method.
				String ruleId = couponEl.getAttributes().getValue("id");
				if( ruleId != null )
					couponEntry.setRuleId(Integer.valueOf(ruleId));
			}
			// Both emission sections are optional and are appended in document order.
			if( body.hasSubelement("voucherEmItems")) 				{
				IXMLElement[] voucherEmissionEl = body.getSubelement("voucherEmItems").getSubelements();
				for( IXMLElement voucherEl : voucherEmissionEl ) {
					voucherEmissionList.add( TRPCLTransactionVoucher.createFromXML(voucherEl) );
				}
			}
			if( body.hasSubelement("couponEmItems")) 				{
				IXMLElement[] couponEmissionEl = body.getSubelement("couponEmItems").getSubelements();
				for( IXMLElement couponEl : couponEmissionEl ) {
					couponEmissionList.add( TRPCLTransactionCoupon.createFromXML(couponEl) );
				}
			}
		}
		return new TRPCLTransInfoAnswer( result, cardEntry, transInfoEntry, couponEntry, voucherEmissionList, couponEmissionList );
	}

	public TRPCLResult getResult() {
		return result;
	}

	public TRPCLCardEntry getCardEntry() {
		return cardEntry;
	}

	public TRPCLTransInfoEntry getTransInfoEntry() {
		return transInfoEntry;
	}
	
	public TRPCLCouponEntry getCouponEntry() {
		return couponEntry;
	}

	public ArrayList<TRPCLTransactionVoucher> getVoucherEmissionList() {
		return voucherEmissionList;
	}

	public ArrayList<TRPCLTransactionCoupon> getCouponEmissionList() {
		return couponEmissionList;
	}



}
