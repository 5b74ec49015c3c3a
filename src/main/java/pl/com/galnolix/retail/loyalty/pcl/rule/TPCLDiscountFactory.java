/*
 * Static helpers that build TPCLDiscount objects from three argument sets and fill in what the
 * caller leaves out, plus one that maps a discount mode to an int.
 */
package pl.com.galnolix.retail.loyalty.pcl.rule;

import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TPCLDiscountFactory {
    /**
     * Keeps the text, and sets an empty external id and zero points used.
     */
    public static TPCLDiscount createItemRule(UdrIdentifier ruleId, INumber discountValue, IDiscount discount,
            String discountText, ILoyaltyDiscountSetter.DiscountModeType modeType, ILoyaltyDiscountSetter.IDiscountFrom discountFrom) {
        return new TPCLDiscount(ruleId, "",
                discountValue, discount, modeType, discountFrom, discountText, TNumbersFactory.ZERO);
    }

    /**
     * couponCode becomes the external id; the text is empty and pointsUsed is passed through
     * unchanged.
     */
    public static TPCLDiscount createItemRule(UdrIdentifier ruleId, String couponCode, INumber discountValue,
            IDiscount discount, ILoyaltyDiscountSetter.DiscountModeType modeType, ILoyaltyDiscountSetter.IDiscountFrom discountFrom,
            INumber pointsUsed) {
        return new TPCLDiscount(ruleId, couponCode,
                discountValue, discount, modeType, discountFrom, "", pointsUsed);
    }

    /**
     * Same as the overload that takes pointsUsed, but with zero points used.
     */
    public static TPCLDiscount createItemRule(UdrIdentifier ruleId, String couponCode, INumber discountValue,
            IDiscount discount, ILoyaltyDiscountSetter.DiscountModeType modeType, ILoyaltyDiscountSetter.IDiscountFrom discountFrom) {
        return new TPCLDiscount(ruleId, couponCode,
                discountValue, discount, modeType, discountFrom, "", TNumbersFactory.ZERO);
    }

    /**
     * DISCOUNTED gives 2 and every other mode gives 0; a null modeType throws NullPointerException
     * at the switch.
     */
    public static int convertDiscountModeToInt(ILoyaltyDiscountSetter.DiscountModeType modeType) {
        switch (modeType) {
        case DISCOUNTED:
            return 2;
        }
        return 0;
    }

}
