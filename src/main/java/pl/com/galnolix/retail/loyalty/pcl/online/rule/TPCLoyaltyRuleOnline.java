/*
 * Exposes the points-for-discount rule outside its package by delegating to
 * TRuleDiscountForPoints. The first method builds the offer a customer may accept, and the second
 * applies an agreed discount to the transaction. An ELoyaltyException from the calculation is
 * printed and turned into an empty result, while exceptions from building the offer reach the
 * caller.
 */
package pl.com.galnolix.retail.loyalty.pcl.online.rule;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyCheckerRule;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.utilities.numbers.INumber;

public class TPCLoyaltyRuleOnline {

	public static IWebLoyaltyCheckerRule.IWebLoyaltyCheckerRuleRabatZaPunkty createRuleDiscountForPoints(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter setter, INumber availablePoints, IWebLoyaltyDiscountRule.IPCLoyaltyDiscountForPoints discountForPoints, TDiscountRoundup.ValueDiscountPriceRoundup discountPriceRoundup) throws Exception {

		// A null return means the transaction value or the points balance is below the rule's
		// thresholds.
		return TRuleDiscountForPoints.createRule(rule, setter, availablePoints, discountForPoints, discountPriceRoundup);
	}

	public static TLoyaltyRuleCalculated discountForPoints(IWebLoyaltyDiscountRule rule, IWebLoyaltyDiscountRule.IPCLoyaltyDiscountForPoints discountForPoints, ILoyaltyDiscountSetter setter, TPCLPruductUsedController productUsedController, IEventJournal evl) {
		try {
			return TRuleDiscountForPoints.calculate(rule, discountForPoints, setter, productUsedController, evl);
		} catch (ELoyaltyException ex) {
			// The failure goes only to standard error, not to the event journal, so the caller
			// just sees a result with no rules.
			ex.printStackTrace();
			return new TLoyaltyRuleCalculated();
		}
	}
}
