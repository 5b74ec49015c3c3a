/*
 * Builds a points-discount offer from a faked rule and a one-item sale, and checks that the
 * suggested value stays within what the customer's points buy.
 */
package pl.com.galnolix.retail.loyalty.pcl.online.rule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import pl.com.galnolix.retail.loyalty.Fakes;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyCheckerRule;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.SaleFixture;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * The discount-for-points rule offered to a customer.
 */
public class TPCLoyaltyRuleOnlineTest {

    @Test
    public void suggestedDiscountStaysWithinThePoints() throws Exception {
        // 100 points = 5.00 in steps of 10.00: 500 points cover 20.00 of a 47.80 receipt
        IWebLoyaltyDiscountRule rule = Fakes.of(IWebLoyaltyDiscountRule.class, "getNumber1", TNumbersFactory.createNumber("100"),
                "getNumber2", TNumbersFactory.createNumber("5.00"), "getStr1", "10");
        SaleFixture sale = new SaleFixture().add("A", 1, "1", "47.80");
        // 500 points at 5.00 per 100 are worth 25.00, but offers go in steps of 10.00, so the
        // largest step not above that is 20.00, well under the 47.80 receipt.
        IWebLoyaltyCheckerRule.IWebLoyaltyCheckerRuleRabatZaPunkty offer = TPCLoyaltyRuleOnline.createRuleDiscountForPoints(rule,
                sale.setter, TNumbersFactory.createNumber("500"), null, TDiscountRoundup.ValueDiscountPriceRoundup.VDPR_STANDARD);
        assertEquals(0, offer.getSuggestValue().compareTo(TNumbersFactory.createNumber("20.00")));
    }
}
