/*
 * Models a loyalty discount coupon from a code and an amount. The longer constructor adds a
 * priority, a start date and a rule id. getDiscount derives its discount from the amount on each
 * call. The type set through setCouponType is stored separately, and getDiscount never reads it.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

public class TDiscountCoupon implements ISaleTransactionInfo.ILoyaltyDiscountCoupon {

    private String code;
    private INumber value;
    /**
     * Null until setCouponType is called, because neither constructor sets it.
     */
    private IDiscount.DiscountType discountType;
    /**
     * Stays 0 when the two-argument constructor is used.
     */
    private int priority;
    /**
     * Both dates stay null with the two-argument constructor.
     */
    private IDateTime validTo = null;
    private IDateTime validFrom = null;  
    /**
     * Null unless the longer constructor is used.
     */
    private Integer ruleId = null;

    public TDiscountCoupon(String code, INumber value) {
        this.code = code;
        this.value = value;
    }

    /**
     * TransactionTime is accepted here but not stored.
     */
    public TDiscountCoupon(String code, int rulePriority, INumber value, IDateTime TransactionTime, IDateTime ruleStartDate, Integer ruleId) {
        this(code, value);
        this.validFrom = ruleStartDate;
        this.validTo = this.validFrom; //kupony ma datę ważności od daty początku reguły
        this.priority = rulePriority;
        this.ruleId = ruleId;
    }

    @Override
    public String getCouponCode() {
        return code;
    }

    @Override
    public IDiscount getDiscount() {
        // An amount of zero gives a NONE discount. Any other amount, negative included, gives a
        // VALUE discount. A new adapter is built on every call.
        if (value.isZero()) {
            return TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.NONE, value);
        } else {
            return TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, value);
        }
    }

    @Override
    public void setCouponType(IDiscount.DiscountType type) {
        discountType = type;
    }

    @Override
    public void setCouponPriority(int priority) {
        this.priority = priority;

    }

    @Override
    public IDiscount.DiscountType getCouponType() {
        return discountType;
    }

    @Override
    public int getCouponPriority() {
        return priority;
    }

    @Override
    public IDateTime getValidTo() {
        return validTo;
    }

    @Override
    public IDateTime getValidFrom() {
        return validFrom;
    }

    @Override
    public Integer getRuleId() {
        return ruleId;
    }
}
