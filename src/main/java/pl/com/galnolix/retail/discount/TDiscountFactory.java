/*
 * Builds immutable discounts that hold a type, a value and a source. Every overload returns the
 * same private adapter, which stores its three arguments in final fields and hands them back
 * unchanged. The two-argument form sets the source to NOT_DEFINED. The copy form reads the type
 * and value from an existing discount once, at creation.
 */
package pl.com.galnolix.retail.discount;

import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Tworzy niezmienne rabaty (rodzaj, wartość i źródło rabatu).
 */
public class TDiscountFactory {

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private TDiscountFactory() {
    }

    /**
     * Rabat bez wskazanego źródła (NOT_DEFINED).
     */
    public static IDiscount createDiscountAdapter(IDiscount.DiscountType type, INumber value) {
        return new TDiscountAdapter(type, value, ILoyaltyDiscountSetter.DefaultDiscountFrom.NOT_DEFINED);
    }

    public static ILoyaltyDiscountSetter.IDiscountWithFrom createDiscountAdapter(IDiscount.DiscountType type, INumber value,
            ILoyaltyDiscountSetter.IDiscountFrom discountFrom) {
        return new TDiscountAdapter(type, value, discountFrom);
    }

    /**
     * Kopia rodzaju i wartości podanego rabatu z podanym źródłem.
     */
    public static ILoyaltyDiscountSetter.IDiscountWithFrom createDiscountAdapter(IDiscount discount,
            ILoyaltyDiscountSetter.IDiscountFrom discountFrom) {
        // The given discount is queried only here, so the copy keeps whatever getType and getValue
        // returned at this moment.
        return new TDiscountAdapter(discount.getType(), discount.getValue(), discountFrom);
    }

    private static class TDiscountAdapter implements ILoyaltyDiscountSetter.IDiscountWithFrom {

        private final IDiscount.DiscountType type;
        private final INumber value;
        private final ILoyaltyDiscountSetter.IDiscountFrom discountFrom;

        TDiscountAdapter(IDiscount.DiscountType type, INumber value, ILoyaltyDiscountSetter.IDiscountFrom discountFrom) {
            this.type = type;
            this.value = value;
            this.discountFrom = discountFrom;
        }

        @Override
        public IDiscount.DiscountType getType() {
            return type;
        }

        @Override
        public INumber getValue() {
            return value;
        }

        @Override
        public ILoyaltyDiscountSetter.IDiscountFrom getRuleType() {
            // The source is returned under the interface's name getRuleType.
            return discountFrom;
        }
    }
}
