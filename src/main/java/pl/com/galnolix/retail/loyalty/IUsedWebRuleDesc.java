package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;

public interface IUsedWebRuleDesc {

    // Enum dla typu używanego kuponu
    enum CouponUseType {

        /**
         * These constants are spelled as written. Renaming one changes what name() returns and
         * what valueOf() accepts.
         */
        None,
        Emission,
        Consuption
    }

    /**
     * Zwraca ID użytej reguły
     *
     * @return id reguły
     */
    public UdrIdentifier getRuleId();

    /**
     * Zwraca kod kuponu, z jakim użyto reguły.
     *
     * @return kod kuponu
     */
    public String getCouponCode();

    /**
     * Sposób użycia kuponu
     *
     * @return sposób użycia kuponu
     */
    public CouponUseType getCouponUse();

    /**
     * A boxed Integer, unlike IWebLoyaltyDiscountRule.getInt1(). Unboxing a null result throws
     * NullPointerException.
     */
    public Integer getInt1();

    /**
     * Zwraca kwotę kuponu
     *
     * @return Kwota kuponu
     */
    public INumber getCouponValue();

    public IWebLoyaltyDiscountRule.WebLoyaltyRuleType getRuleType();

    public UdrIdentifier getAccountId();

    public INumber getDiscount();

}
