/*
 * The outer type declares no members; its nested interface exposes a points-for-discount record
 * with available points, denomination, maximum discount and a suggested value.
 */
package pl.com.galnolix.retail.loyalty;

import pl.com.galnolix.utilities.numbers.INumber;

public interface IWebLoyaltyCheckerRule {

    // Reguła rabatu za punkty
    public static interface IWebLoyaltyCheckerRuleRabatZaPunkty {

        public IWebLoyaltyDiscountRule.IPCLoyaltyDiscountForPoints getDiscountForPoints();

        public INumber getAvailablePoints();

        public INumber getDenomination();

        public INumber getDiscountMax();

        public INumber getSuggestValue();
    }

}
