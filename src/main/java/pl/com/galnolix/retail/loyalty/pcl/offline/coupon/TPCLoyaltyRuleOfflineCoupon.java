/*
 * Static entry points for offline coupon rules. checkEmisjaKuponu tests a rule for a number1
 * value. calculateCouponDiscountInfo builds a display string for the discount from the digits of
 * the coupon codes. The emission and realization methods forward their arguments to
 * TRuleCouponValue or TRuleCouponPercent. The realization wrappers catch ELoyaltyException, print
 * its stack trace and return a new empty TLoyaltyRuleCalculated, so callers get an object instead
 * of that exception.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.coupon;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;

public class TPCLoyaltyRuleOfflineCoupon {

	/**
	 * Only the presence of number1 matters; its value is not examined.
	 */
	public static boolean checkEmisjaKuponu (IWebLoyaltyDiscountRule discountRule) {

		if (discountRule.getNumber1() != null) {
			return true;
		}

		return false;
	}

	// the discount amount is encoded in the five characters preceding the last one of the coupon code
	public static String calculateCouponDiscountInfo(ISaleTransactionInfo.ILoyaltyDiscountCoupon[] ruleCoupons) {
		// With several coupons the amounts are summed and always labelled " zł", whatever each
		// coupon's type. A single coupon is labelled by its type, and an empty array returns "".
		// Example: "AB001505X" and "CD000200Y" give 1505 + 200, so the result is "1705 zł".
		Integer totalRate = 0;

		try {
		if(ruleCoupons.length>1) {
			for (ISaleTransactionInfo.ILoyaltyDiscountCoupon tt : ruleCoupons ) {
				// Example: "AB001505X" has length 9, so substring(3, 8) gives "01505", which is
				// 1505. Codes shorter than six characters throw; non-digits in that range
				// return "".
				totalRate = totalRate + Integer.valueOf(tt.getCouponCode().substring(tt.getCouponCode().length()-6, tt.getCouponCode().length()-1));
			}

			return totalRate.toString() + " zł";

		} else if(ruleCoupons.length==1) {
			// Uses the same five-digit extraction as the loop; the suffix then depends on the
			// coupon type.
			totalRate = Integer.valueOf(ruleCoupons[0].getCouponCode().substring(ruleCoupons[0].getCouponCode().length()-6, ruleCoupons[0].getCouponCode().length()-1));
			switch (ruleCoupons[0].getCouponType()) {
			case RATE:
				return totalRate.toString() + " %";
			case VALUE:
				return totalRate.toString() + " zł";
			// Types other than RATE and VALUE return the empty string, and a null type throws
			// NullPointerException at the switch.
			default:
				return "";
			}
		}
		} catch (NumberFormatException e) {
			return "";
		}

		return "";
	}

	/**
	 * There is no exception handling here, unlike the realization wrappers, so anything thrown by
	 * emission reaches the caller.
	 */
	public static TPCLCouponEmissionCalculated emisjaKuponuKwotowegoOdParagonu(IWebLoyaltyDiscountRule discountRule, ILoyaltyDiscountSetter discountSetter,
			IWebLoyaltyDiscountRule[] allRules, IEventJournal journal, String ccType) {

		return TRuleCouponValue.emission(discountRule, discountSetter, allRules, journal, ccType);
	}

	public static TPCLCouponEmissionCalculated emisjaKuponuProcentowegoOdParagonu(IWebLoyaltyDiscountRule discountRule, ILoyaltyDiscountSetter discountSetter,
			IWebLoyaltyDiscountRule[] allRules, IEventJournal journal, String ccType) {

		return TRuleCouponPercent.emission(discountRule, discountSetter, allRules, journal, ccType);
	}

	
	
	public static TLoyaltyRuleCalculated obslugaKuponuKwotowegoOdParagonu(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter discountSetter,
			boolean couponRealization, TPCLPruductUsedController productUsedController,
			TPCLCouponCalculated[] responseCoupons, IEventJournal journal) {
		// Only ELoyaltyException is turned into an empty result; any other exception propagates.
		try {
			return TRuleCouponValue.realization(rule, discountSetter, couponRealization, productUsedController, responseCoupons, journal);
		} catch (ELoyaltyException e) {
			e.printStackTrace();
			return  new TLoyaltyRuleCalculated();
		}

	}


	/**
	 * Takes a single response coupon and no realization flag or journal, unlike the amount-based
	 * wrapper above.
	 */
	public static TLoyaltyRuleCalculated obslugaKuponuProcentowegoOdParagonu(IWebLoyaltyDiscountRule rule,
			ILoyaltyDiscountSetter discountSetter, 
			TPCLPruductUsedController productUsedController,
			TPCLCouponCalculated responseCoupons) {
		try {
			return TRuleCouponPercent.realization(rule, discountSetter, productUsedController, responseCoupons);
		} catch (ELoyaltyException e) {
			e.printStackTrace();
			return  new TLoyaltyRuleCalculated();
		}

	}

}
