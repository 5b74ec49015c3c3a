/*
 * Read-only view of one loyalty rule applied to a sale. It exposes the ids, rule type, name,
 * percent and amounts, the coupon and how it was used, the hit count, the items used and the
 * account. It also has a setter taking a TPCLRuleUsedStatus, an integer status getter and a debug
 * hook.
 */
package pl.com.galnolix.retail.loyalty.pcl.rule;

import java.util.List;

import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;

public interface IPCLRuleUsed {

	public static enum CouponUseType {
		None, Emission, Consuption
	}

	public static enum TPCLRuleUsedStatus {
		OK, NOTIFY_READ
	}

	UdrIdentifier getRuleId();

	String getRuleExternalId();

	IWebLoyaltyDiscountRule.WebLoyaltyRuleType getRuleType();

	INumber getDiscountPercent();

	ISaleTransactionInfo.ILoyaltyDiscountCoupon getCoupon();

	String getRuleName();

	INumber getCouponValue();

	int getHitCount();

	INumber getDiscount();

	INumber getDiscountExpected();

	List<pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem> getUsedItemList();

	UdrIdentifier getAccountId();

	CouponUseType getCouponUse();

	String getCouponCode();

	void setOption(TPCLRuleUsedStatus rabatStatus);

	int getStatusAsInteger();

	void debug();

}
