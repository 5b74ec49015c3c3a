/*
 * Holds a fixed loyalty discount item rule made from a discount value, a discount, a mode and a
 * discount source. It reports zero points used, a null rule identifier and an empty external id.
 * The constructor and duplicate() do not store the caller's discount object. Instead they pass its
 * type and value to TDiscountFactory.createDiscountAdapter. After construction, only the discount
 * value can change, through setDiscountValue. Service type stays DEFAULT and the discount text
 * stays empty.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TDefaultDiscountItemRule implements ILoyaltyDiscountSetter.IDiscountItemRule {

    private INumber discountValue = null;
    private ILoyaltyDiscountSetter.DiscountModeType modeType = ILoyaltyDiscountSetter.DiscountModeType.NOT_DEFINED;
    private IDiscount discount = null;
    private ILoyaltyDiscountSetter.ServiceType serviceType = ILoyaltyDiscountSetter.ServiceType.DEFAULT;
    private ILoyaltyDiscountSetter.IDiscountFrom discountFrom = ILoyaltyDiscountSetter.DefaultDiscountFrom.NOT_DEFINED;
    private String discountText = "";

    /**
     * Used by duplicate(), which then sets every field directly.
     */
    @SuppressWarnings("unused")
    private TDefaultDiscountItemRule() {
    }

    public TDefaultDiscountItemRule(INumber discountValue,
            IDiscount discount,
            ILoyaltyDiscountSetter.DiscountModeType modeType,
            ILoyaltyDiscountSetter.IDiscountFrom discountFrom) {
        // A null discount becomes a NONE discount worth ZERO, so the field is never null and
        // duplicate() can call discount.getType() without a null check.
        if (discount == null) {
            this.discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.NONE, TNumbersFactory.ZERO);

        } else {
            this.discount = TDiscountFactory.createDiscountAdapter(discount.getType(), discount.getValue());
        }
        // Kept as given, with no copy or null check, so setDiscountValue and getDiscountValue
        // share this one reference.
        this.discountValue = discountValue;
        this.modeType = modeType;
        this.discountFrom = discountFrom;
    }

    @Override
    public IDiscount getDiscount() {
        return discount;
    }

    @Override
    public INumber getDiscountValue() {
        return discountValue;
    }

    /**
     * This rule type reports zero points used for every instance.
     */
    @Override
    public INumber getPointsUsed() {
        return TNumbersFactory.ZERO;
    }

    @Override
    public UdrIdentifier getRuleId() {
        // No rule id is stored, so each call asks a new id factory for a null identifier.
        return TUdrIdFactory.createIdFactory().createNullIdentifier();
    }

    @Override
    public ILoyaltyDiscountSetter.DiscountModeType getType() {
        return modeType;
    }

    @Override
    public void setDiscountValue(INumber DiscountValue) {
        this.discountValue = DiscountValue;
    }

    @Override
    public ILoyaltyDiscountSetter.ServiceType getServiceType() {
        return this.serviceType;
    }

    /**
     * Unlike the public constructor, the copy also carries serviceType and discountText. Its
     * discount and discount value are rebuilt through the factories, so changing the copy's value
     * through setDiscountValue does not touch this rule.
     */
    @Override
    public ILoyaltyDiscountSetter.IDiscountItemRule duplicate() {
        TDefaultDiscountItemRule copy = new TDefaultDiscountItemRule();
        copy.discount = TDiscountFactory.createDiscountAdapter(discount.getType(), discount.getValue());
        copy.discountValue = TNumbersFactory.createNumber(discountValue);
        copy.modeType = modeType;
        copy.serviceType = serviceType;
        copy.discountFrom = discountFrom;
        copy.discountText = discountText;
        return copy;
    }

    @Override
    public ILoyaltyDiscountSetter.IDiscountFrom getDiscountFrom() {
        return discountFrom;
    }
    
    @Override
    public String getDiscountText() {
        return discountText;
    }

    @Override
    public String getExternalId() {
        return "";
    }

}
