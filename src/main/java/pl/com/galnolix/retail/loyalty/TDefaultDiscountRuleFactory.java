/*
 * Builds a TDefaultDiscountItemRule from a discount value, a discount, a mode and a source,
 * passing all four straight to its constructor.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Tworzy rabaty pozycji niezwiązane z regułą lojalnościową.
 */
public class TDefaultDiscountRuleFactory {

    /**
     * The private constructor means the class is used only statically.
     */
    private TDefaultDiscountRuleFactory() {
    }

    public static TDefaultDiscountItemRule createItemRule(INumber discountValue, IDiscount discount,
            ILoyaltyDiscountSetter.DiscountModeType modeType, ILoyaltyDiscountSetter.IDiscountFrom discountFrom) {
        return new TDefaultDiscountItemRule(discountValue, discount, modeType, discountFrom);
    }
}
