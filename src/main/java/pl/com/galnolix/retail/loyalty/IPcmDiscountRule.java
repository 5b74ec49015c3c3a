/*
 * Declares no methods itself; its two nested subtypes share a threshold value and a discount rate,
 * one adding a permanence flag, the other a discount level.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.utilities.numbers.INumber;

public interface IPcmDiscountRule {

    public static interface IPcmThresholdDiscountRule extends IPcmDiscountRule {

        public INumber getThresholdValue();

        public INumber getDiscountRate();

        public boolean isDiscountChangePermanent();
    }

    public static interface IPcmThresholdNewCustomerRule extends IPcmDiscountRule {

        public INumber getThresholdValue();

        public INumber getDiscountRate();

        public int getDiscountLevel();
    }
}
