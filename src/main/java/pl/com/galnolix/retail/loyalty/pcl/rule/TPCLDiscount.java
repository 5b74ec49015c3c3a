/*
 * Holds one loyalty discount for a sale item: an IDiscount kind and value, a separate amount,
 * points used, rule id and external id, a mode, a source and a text. The public constructor
 * replaces a null rule id or discount with a default and stores the rest. setDiscountValue
 * replaces only the amount, and duplicate() builds a copy through the no-argument constructor.
 */
package pl.com.galnolix.retail.loyalty.pcl.rule;

import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TPCLDiscount implements ILoyaltyDiscountSetter.IDiscountItemRule {
    /**
     * Leaves the field defaults in place; duplicate() uses it and then assigns every field itself.
     */
    TPCLDiscount() {
    }

    public TPCLDiscount(UdrIdentifier ruleId, String externalId, INumber discountValue, IDiscount discount,
            ILoyaltyDiscountSetter.DiscountModeType modeType, ILoyaltyDiscountSetter.IDiscountFrom discountFrom, String discountText, INumber pointsUsed) {
        // A null rule id becomes the factory's null identifier, so getRuleId() and duplicate()
        // always have an object to work with.
        if (ruleId == null) {
            ruleId = TUdrIdFactory.createIdFactory().createNullIdentifier();
        }

        // A null discount becomes a NONE discount with value ZERO.
        if (discount == null) {
            discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.NONE, TNumbersFactory.ZERO);
        }

        // Every discount, whether supplied or defaulted, is rebuilt from its type and value, so
        // this object holds a factory-made adapter rather than the instance the caller passed in.
        discount = TDiscountFactory.createDiscountAdapter(discount.getType(), discount.getValue());

        this.discount = discount;
        // discountValue, externalId and pointsUsed are stored as given, with no null check.
        this.discountValue = discountValue;
        this.ruleId = ruleId;
        this.externalId = externalId;
        this.modeType = modeType;
        this.discountFrom = discountFrom;
        this.pointsUsed = pointsUsed;

        this.discountText = discountText;
    }

    @Override
    public IDiscount getDiscount() {
        return discount;
    }

    private IDiscount discount = null;

    @Override
    public INumber getDiscountValue() {
        return discountValue;
    }

    private INumber discountValue = null;

    @Override
    public INumber getPointsUsed() {
        return pointsUsed;
    }

    private INumber pointsUsed = TNumbersFactory.ZERO;

    @Override
    public UdrIdentifier getRuleId() {
        return ruleId;
    }

    private UdrIdentifier ruleId = null;

    @Override
    public String getExternalId() {
        return externalId;
    }

    private String externalId = "";

    @Override
    public ILoyaltyDiscountSetter.DiscountModeType getType() {
        return modeType;
    }

    private ILoyaltyDiscountSetter.DiscountModeType modeType = ILoyaltyDiscountSetter.DiscountModeType.NOT_DEFINED;

    /**
     * Changes only the amount; the IDiscount type and value stay as they were.
     */
    public void setDiscountValue(INumber newDiscountValue) {
        this.discountValue = newDiscountValue;
    }

    public ILoyaltyDiscountSetter.ServiceType getServiceType() {
        return serviceType;
    }

    /**
     * No constructor sets this field, so it stays PC_LOYALTY; duplicate() copies it.
     */
    private ILoyaltyDiscountSetter.ServiceType serviceType = ILoyaltyDiscountSetter.ServiceType.PC_LOYALTY;

    @Override
    public ILoyaltyDiscountSetter.IDiscountItemRule duplicate() {
        TPCLDiscount duplicate = new TPCLDiscount();
        // The discount, the numbers, the rule id and the external id are rebuilt through their
        // factories or copied, while modeType, serviceType, discountFrom and discountText are
        // shared by reference.
        duplicate.discount = TDiscountFactory.createDiscountAdapter(discount.getType(), discount.getValue());
        duplicate.discountValue = TNumbersFactory.createNumber(discountValue);
        duplicate.pointsUsed = TNumbersFactory.createNumber(pointsUsed);
        duplicate.ruleId = ruleId.duplicateUdr();
        duplicate.externalId = new String(externalId);
        duplicate.modeType = modeType;
        duplicate.serviceType = serviceType;

        duplicate.discountFrom = discountFrom;

        duplicate.discountText = discountText;

        return duplicate;
    }

    public ILoyaltyDiscountSetter.IDiscountFrom getDiscountFrom() {
        return discountFrom;
    }

    private ILoyaltyDiscountSetter.IDiscountFrom discountFrom = IWebLoyaltyDiscountRule.WebLoyaltyRuleType.NotDefined;

    public String getDiscountText() {
        return discountText;
    }

    private String discountText = "";

}
