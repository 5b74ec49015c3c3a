/*
 * Computes a percentage-type rule for one product code. It counts how many full sets of the rule's
 * quantity the product list holds and passes that many units to
 * TMPlaftormRuleProcentowa.calculateItem with the rule's price. The returned discount totals and
 * used items are then wrapped in a single rule description. A zero price or too few units gives an
 * empty TLoyaltyRuleCalculated.
 */
package pl.com.galnolix.retail.loyalty.mplatform.rule;

import java.util.ArrayList;

import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TMPlaftormRuleProcentowaOld {

	public static TLoyaltyRuleCalculated calculate(IWebLoyaltyDiscountRule rule, 
			String productCode, 
			TWebLoyalty.TProductList productList, 
			ILoyaltyDiscountSetter discountSetter,
			TPCLPruductUsedController pclPruductUsedController)
					throws ELoyaltyException {

		TWebProductDiscountRule discountRule = rule.getProductDiscountRuleByCode(productCode);
		INumber price = discountRule.getPrice();

		// A zero price means no discount, so the rule is skipped; the quantity check guarantees
		// that sets is at least one below.
		if (!price.isZero() && productList.getTotalQuantity().compareTo(discountRule.getQuantity()) >= 0) {

			INumber[] div = productList.getTotalQuantity().divideAndRemainder(discountRule.getQuantity());
			INumber sets = div[0];
			// Only whole sets are discounted, e.g. 7 units with a rule quantity of 3 gives sets 2
			// and gr_quantity 6, and the leftover unit stays untouched.
			INumber gr_quantity = sets.multiply(discountRule.getQuantity());

			String textDiscount = (rule.getTextDiscount() != null) ? rule.getTextDiscount() : "";
			// Both flags are false, so this path never splits receipt positions and discounts in a
			// single pass.
			TMPlaftormRuleProcentowa.TCalculatedItem item = TMPlaftormRuleProcentowa.calculateItem(productList.getProductList(), 
					gr_quantity, 
					rule.getRuleId(),
					discountSetter, 
					price, 
					textDiscount, 
					pclPruductUsedController,
					false, 
					false);

			ArrayList<IPCLRuleUsed> result = new ArrayList<>();

			result.add(TWebLoyaltyFactory.createRuleDescDiscount(rule, 
					item.totalDiscount, 
					item.totalDiscountExpected, 
					price, 
					TNumbersFactory.ZERO,
					IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_MPlatform_Procentowa,
					item.pclUsedItemList, 
					sets.asInt()));

			return new TLoyaltyRuleCalculated(result, false);

		} else {
			return new TLoyaltyRuleCalculated();
		}
	}

}
