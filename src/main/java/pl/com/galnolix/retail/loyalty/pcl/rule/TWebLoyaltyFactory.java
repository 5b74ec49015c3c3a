/*
 * Builds descriptions of loyalty rules used on a receipt: plain discounts, fiscal gift releases,
 * coupon emissions and coupon consumptions. It also converts those descriptions to and from UDR
 * structures and Pos72ReceiptPoints records. Each factory method calls the TPCLRuleUsed
 * constructor and then sets the coupon use, coupon code, coupon value or account fields that its
 * kind needs. webRuleDesc2Udr writes a full description, including a table of used receipt items.
 * webRuleDescfromUdr and webRuleDescfromRp rebuild only the rule id, discount, coupon code and
 * coupon use or account, with an empty item list. Coupon use maps to the Pos72ReceiptPoints type
 * codes in both directions.
 */
package pl.com.galnolix.retail.loyalty.pcl.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.com.galnolix.pos72db.Pos72ReceiptPoints;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.IUsedNotifyRuleDesc;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udridfactory.IUdrIdFactory;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TWebLoyaltyFactory {

	static public IUsedNotifyRuleDesc createNotifyRule(UdrIdentifier ruleId, String ruleName,
			IUsedNotifyRuleDesc.NotifyRuleShowMode showMode,
			String textBefore, String textAfter) {
		return new TUsedNotifyRuleDesc(ruleId, ruleName, 
				showMode, textBefore, textAfter);
	}
	
	/**
	 * Name and external id come from the rule itself, and the caller's primitive is passed through
	 * unchanged; every other factory here passes 1.
	 */
	static public IPCLRuleUsed createRuleDescDiscount(IWebLoyaltyDiscountRule rule, INumber discount, INumber discountExpected,
			INumber discountPercent, INumber discountExpectedPercent,
			IWebLoyaltyDiscountRule.WebLoyaltyRuleType ruleType, List<TPCLRuleUsedItem> usedItemList, int primitive) {
		return new TPCLRuleUsed(rule.getRuleId(), rule.getName(), rule.getExternalId(), 
				ruleType, discount, discountExpected, discountPercent, usedItemList, primitive);
	}
	
	/**
	 * Metoda tworzy opis u¿ytej reguly, która jest prymitywem Oddania i Pobrania
	 * mówi¹c inaczej jest to reguła fiskalnego wydania, nic nie wydaje i nic nie zabiera
	 * 
	 * @param ruleId
	 * @param number
	 * @param ruleType
	 * @param rp72cAccount 
	 * @return
	 */
	static public IPCLRuleUsed createRuleDescFiscalPresent(UdrIdentifier ruleId, INumber number, 
			IWebLoyaltyDiscountRule.WebLoyaltyRuleType ruleType, UdrIdentifier rp72cAccount) {
		// A fiscal gift has no name, external id, expected value, percent or items, so number
		// becomes the discount. The account set below is serialized by webRuleDesc2Udr only when
		// ruleType is Regula_FiskalneWydaniePrezentu.
		TPCLRuleUsed ruleDesc = new TPCLRuleUsed(ruleId, null, null, 
				ruleType, number, null, null, new ArrayList<TPCLRuleUsedItem>(), 1);
		ruleDesc.setAccountId(rp72cAccount);
		return ruleDesc;
	}
   
	/**
	 * Metoda tworzy opis u¿ytej reguly, która jest prymitywem Pobrania
	 * mówi¹c inaczej jest to reguła emituj¹ca coupon
	 * 
	 * kupon i to wysokoœæ wyemitowanego kuponu w PCL czêsto wystêpuje pod nazw¹ punkty - rp - receipt points
	 * 
	 * @param ruleId
	 * @param couponCode
	 * @param number
	 * @param ruleType 
	 * @return
	 */	
	static public IPCLRuleUsed createRuleDescCouponEmission(UdrIdentifier ruleId, String couponCode, INumber number, 
			IWebLoyaltyDiscountRule.WebLoyaltyRuleType ruleType) {
		TPCLRuleUsed ruleDesc = new TPCLRuleUsed(ruleId, null, null, 
				ruleType, number, null, null, new ArrayList<TPCLRuleUsedItem>(), 1);
		// Emission makes webRuleDesc2Udr write ReceiptPointsType as TYPE_KUPON_EMISJA, but only
		// when couponCode is non-empty.
		ruleDesc.setCouponUse(IPCLRuleUsed.CouponUseType.Emission);
		ruleDesc.setCouponCode(couponCode);
		return ruleDesc;
	}	

	/**
	 * Metoda tworzy opis u¿ytej reguly, która jest prymitywem Oddania
	 * i discount to wysokoœæ wykorzystanego kuponu w PCL czêsto wystêpuje pod nazw¹ punkty - rp - receipt points
	 * 
	 * @param ruleId
	 * @param ruleName
	 * @param ruleExtId
	 * @param couponCode
	 * @param couponData
	 * @param ruleType 
	 * @param discount
	 * @param couponValue
	 * @param usedItemList
	 * 
	 * @return
	 */	
	static public IPCLRuleUsed createRuleDescCouponRealization(UdrIdentifier ruleId, String ruleName, String ruleExtId,
			String couponCode, ISaleTransactionInfo.ILoyaltyDiscountCoupon couponData, IWebLoyaltyDiscountRule.WebLoyaltyRuleType ruleType,
			INumber discount, INumber couponValue, List<TPCLRuleUsedItem> usedItemList) {
		TPCLRuleUsed ruleDesc = new TPCLRuleUsed(ruleId, ruleName, ruleExtId, 
				ruleType, discount, null, null, usedItemList, 1);
		// Consuption serializes as TYPE_KUPON_KONSUMPCJA; couponValue and couponData are kept on
		// the description alongside the discount actually granted.
		ruleDesc.setCouponUse(IPCLRuleUsed.CouponUseType.Consuption);
		ruleDesc.setCouponCode(couponCode);
		ruleDesc.setCouponValue(couponValue);
		ruleDesc.setCoupon(couponData);
		return ruleDesc;
	}

	/**
	 * Metoda tworzy opis u¿ytej reguly, która jest prymitywem Oddania
	 * 
	 * @param rule
	 * @param couponCode
	 * @param couponData
	 * @param ruleType 
	 * @param discount
	 * @param discountExpected
	 * @param discountPercent
	 * @param couponValue
	 * @param usedItemList
	 * 
	 * @return
	 */	
	static public IPCLRuleUsed createRuleDescCouponRealization(IWebLoyaltyDiscountRule rule,
			String couponCode, ISaleTransactionInfo.ILoyaltyDiscountCoupon couponData, IWebLoyaltyDiscountRule.WebLoyaltyRuleType ruleType,
			INumber discount, INumber discountExpected, INumber discountPercent, INumber couponValue,
			List<TPCLRuleUsedItem> usedItemList) {
		
		// Unlike the overload above, this one takes the id, name and external id from the rule and
		// also carries discountExpected and discountPercent, which are serialized as Number_2 and
		// Number_3.
		TPCLRuleUsed ruleDesc = new TPCLRuleUsed(rule.getRuleId(), rule.getName(), rule.getExternalId(), 
				ruleType, discount, discountExpected, discountPercent, usedItemList, 1);
		ruleDesc.setCouponUse(IPCLRuleUsed.CouponUseType.Consuption);
		ruleDesc.setCouponCode(couponCode);
		ruleDesc.setCouponValue(couponValue);
		ruleDesc.setCoupon(couponData);
		return ruleDesc;
	}	
	
	/**
	 * Metoda transformuj¹ca z tej klasy w udr
	 * 
	 * @param ruleDesc
	 * @return
	 * @throws UdrException 
	 */
	static public TBasicUdrStruct webRuleDesc2Udr(IPCLRuleUsed ruleDesc) throws UdrException {
		TBasicUdrStruct udrstruct;
		// A description whose rule id is a null identifier yields null rather than a struct, so
		// callers must handle a null result.
		if( ruleDesc.getRuleId().isNull() ) { 
			udrstruct = null;
		} else {
		    udrstruct = new TBasicUdrStruct();
		    udrstruct.addIdentifierValue("RuleId", ruleDesc.getRuleId());
		    // The discount is read without a null check, so the description must have one before
		    // it is serialized.
		    udrstruct.addBigDecimalValue("DiscountedValue", ruleDesc.getDiscount().asBigDecimal());
		    if (ruleDesc.getRuleType() != null) {
		    	if (ruleDesc.getRuleType() == IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_FiskalneWydaniePrezentu) {
		    		if (ruleDesc.getAccountId() != null) {
		    			if (! ruleDesc.getAccountId().isNull()) {
				    		// The account is written as its integer id in string form; if
				    		// conversion fails, getStringFromId gives "", which webRuleDescfromUdr
				    		// then ignores.
				    		udrstruct.addStringValue("ReceiptPointsAccountId", String.valueOf(getStringFromId(ruleDesc.getAccountId())));
		    			}
		    		}
		    	}
		    }
		    // Coupon fields are written only for a non-empty code; for example, a plain discount
		    // rule with code "" gets neither CouponCode nor ReceiptPointsType. getCouponCode must
		    // not return null here.
		    if (ruleDesc.getCouponCode().length() >    0) {
			    udrstruct.addStringValue("CouponCode", ruleDesc.getCouponCode());
			    // Starts at the web-rule type, so CouponUseType.None and any unmatched value both
			    // serialize as TYPE_REGULA_WEB.
			    int couponType = Pos72ReceiptPoints.TYPE_REGULA_WEB;
			    switch (ruleDesc.getCouponUse()) {
			    case None: couponType = Pos72ReceiptPoints.TYPE_REGULA_WEB; 
			    	break;
			    case Emission: couponType = Pos72ReceiptPoints.TYPE_KUPON_EMISJA;
			    	break;
			    case Consuption: couponType = Pos72ReceiptPoints.TYPE_KUPON_KONSUMPCJA;
			    	break;
			    }
			    udrstruct.addIntegerValue("ReceiptPointsType", couponType);			    
		    }
		    
		    // Expected value and percent are optional and are simply omitted when null.
		    if ( ruleDesc.getDiscountExpected() != null ) {
		    	udrstruct.addBigDecimalValue("Number_2", ruleDesc.getDiscountExpected().asBigDecimal());	
		    }
		    
		    if ( ruleDesc.getDiscountPercent() != null ) {
		    	udrstruct.addBigDecimalValue("Number_3", ruleDesc.getDiscountPercent().asBigDecimal());	
		    }
		    
		    // The hit count and status are always written, whatever the rule kind.
		    udrstruct.addIntegerValue("Int_1", ruleDesc.getHitCount());
		    udrstruct.addIntegerValue("Int_2", ruleDesc.getStatusAsInteger());		    			
		    
		    // Each used item becomes one struct in the table, in list order; the table is added
		    // even when the list is empty.
		    TBaseUdrTable udrtable = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
		    for (TPCLRuleUsedItem usedItem : ruleDesc.getUsedItemList() ) {
		    	TBasicUdrStruct usedItemStruct = new TBasicUdrStruct(); 
		    	usedItemStruct.addIntegerValue("KolejnoscNaParagonie", usedItem.getKolejnosc());
		    	usedItemStruct.addStringValue("UUIDReceiptItem", usedItem.getUUID().toString());
		    	// Only the item's discount value is required; expected value, quantity and points
		    	// are omitted when null.
		    	usedItemStruct.addBigDecimalValue("Number1", usedItem.getDiscountValue().asBigDecimal());
		    	if (usedItem.getDiscountExpected() != null) {
		    		usedItemStruct.addBigDecimalValue("Number2", usedItem.getDiscountExpected().asBigDecimal());
		    	}
		    	if (usedItem.getQuantity() != null) {
		    		usedItemStruct.addBigDecimalValue("Number3", usedItem.getQuantity().asBigDecimal());
		    	}
		    	if (usedItem.getPointsValue() != null) {
		    		usedItemStruct.addBigDecimalValue("Number4", usedItem.getPointsValue().asBigDecimal());
		    	}
		    	usedItemStruct.addIntegerValue("Int1", usedItem.getModeAsInteger());
		    	usedItemStruct.addIntegerValue("Int2", usedItem.getDiscountTypeAsInt());
		        udrtable.addElement(usedItemStruct);
		    } 
		    
		    udrstruct.addTableValue("ReceiptItemRuleTbl", udrtable);
		}

		return udrstruct;
	}

	/**
	 * Rebuilds a partial description holding only the rule id, discount, coupon code and account.
	 * Name, type, expected values and items are not restored, and coupon use stays at whatever the
	 * constructor sets.
	 */
	static public IPCLRuleUsed webRuleDescfromUdr(UdrStruct udrstruct) throws UdrException {
		TPCLRuleUsed ruleDesc;
	    UdrIdentifier ruleId = udrstruct.getFieldIdentifierValue("RuleId");

		ruleDesc = new TPCLRuleUsed(ruleId, 
				null, 
				null, 
				null, 
				null, 
				null, 
				null, 
				new ArrayList<TPCLRuleUsedItem>(), 
				1);	
		// DiscountedValue, which webRuleDesc2Udr writes, takes precedence over Discount; if
		// neither field is present, the discount is left unset.
		if (udrstruct.hasField("DiscountedValue")) {
			ruleDesc.setDiscount(TNumbersFactory.createNumber(udrstruct.getFieldBigDecimalValue("DiscountedValue")));
		} else if (udrstruct.hasField("Discount")) {
			ruleDesc.setDiscount(TNumbersFactory.createNumber(udrstruct.getFieldBigDecimalValue("Discount")));
		}
		if (udrstruct.hasField("CouponCode")) {
			ruleDesc.setCouponCode(udrstruct.getFieldStringValue("CouponCode"));
		}
		if (udrstruct.hasField("ReceiptPointsAccountId")) {
			String accountStr = udrstruct.getFieldStringValue("ReceiptPointsAccountId");
			if ((accountStr != null) && (accountStr.length() > 0)) {
				// Integer.valueOf throws NumberFormatException on a non-numeric string, and that
				// exception propagates to the caller.
				ruleDesc.setAccountId(TUdrIdFactory.createIdFactory().createFromInt(Integer.valueOf(accountStr)));
			}
		}
		// This check runs after ReceiptPointsAccountId is read, so a non-empty Str1 on a struct
		// with RuleType 10 overrides that account.
		if (udrstruct.hasField("RuleType")) {
			if (udrstruct.getFieldIntegerValue("RuleType").intValue() == 10) {
				if ((udrstruct.getFieldStringValue("Str1") != null) && ((udrstruct.getFieldStringValue("Str1").length() > 0))) {
					ruleDesc.setAccountId(TUdrIdFactory.createIdFactory().createFromInt(Integer.valueOf(udrstruct.getFieldStringValue("Str1"))));
				}
			}
		}

		return ruleDesc;
	}

	/**
	 * Metoda tworzy opis u¿ytej reguly, na podstawie wskazanej Receipt i IdFactory
	 * 
	 * @param receiptPoints
	 * @param idFactory
	 * @return
	 */
	static public IPCLRuleUsed webRuleDescfromRp(Pos72ReceiptPoints receiptPoints, IUdrIdFactory idFactory) {
		TPCLRuleUsed ruleDesc;
		try {

			// The record's Number_1 becomes the discount and Str1 below becomes the coupon code.
			ruleDesc = new TPCLRuleUsed(idFactory.createFromInt(receiptPoints.getRuleId()), 
					null, 
					null, 
					null, 
					receiptPoints.getNumber_1(), 
					null, 
					null, 
					new ArrayList<TPCLRuleUsedItem>(), 
					1);			ruleDesc.setCouponCode(receiptPoints.getStr1());
			// None is preset so that a type code matching no case below leaves the description as
			// a plain web rule.
			ruleDesc.setCouponUse(IPCLRuleUsed.CouponUseType.None);
			switch (receiptPoints.getType()) {
			case Pos72ReceiptPoints.TYPE_REGULA_WEB: 
				ruleDesc.setCouponUse(IPCLRuleUsed.CouponUseType.None);
				break;
			case Pos72ReceiptPoints.TYPE_KUPON_EMISJA: 
				ruleDesc.setCouponUse(IPCLRuleUsed.CouponUseType.Emission);
				break;
			case Pos72ReceiptPoints.TYPE_KUPON_KONSUMPCJA: 
				ruleDesc.setCouponUse(IPCLRuleUsed.CouponUseType.Consuption);
				break;
			}
			
		} catch (Throwable e) {
			ruleDesc = null;
		}
		
		return ruleDesc;
	}

	/**
	 * Thin wrapper over the item constructor; kol is the item's position on the receipt and itid
	 * is its UUID.
	 */
	static public TPCLRuleUsedItem createPCLRuleUsedItem(int kol, UUID itid, TPCLRuleUsedItem.TPCLRuleUsedItemMode mode, IDiscount.DiscountType type, 
    		INumber discount, INumber discountExpected, INumber qty, INumber value) {
		return new TPCLRuleUsedItem(kol, itid, mode, type, discount, discountExpected, qty, value);
	}

	/**
	 * Converts through a fresh id factory; on UdrException it prints the stack trace and returns
	 * "".
	 */
	private static String getStringFromId(UdrIdentifier udrId) {

		String strId;
		try {
			strId = String.valueOf(TUdrIdFactory.createIdFactory().getIntFromId(udrId));
		} catch (UdrException e) {
			strId = "";
			e.printStackTrace();
		}
		
		return strId;
	}


}
