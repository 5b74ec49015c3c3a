/*
 * Builds product checkers from a faked rule that answers only getParamList, and checks which call
 * arguments each checker accepts. Two builders are covered: createChecker, and
 * createCheckerTreshold with two different values of param 60.
 */
package pl.com.galnolix.retail.loyalty.pcl.rule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import pl.com.galnolix.retail.loyalty.Fakes;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TWebParamDiscountRule;

/**
 * Product filters built from a rule's params.
 */
public class TPCLProductCheckTest {

    @Test
    public void ruleWithOnlyTheProductFlagGetsAChecker() {
        // param 11 without param 12, and param 60 = 1 for the threshold
        IWebLoyaltyDiscountRule rule = Fakes.of(IWebLoyaltyDiscountRule.class, "getParamList", new ArrayList<TWebParamDiscountRule>(
                Arrays.asList(new TWebParamDiscountRule(11, 1, null), new TWebParamDiscountRule(60, 1, null))));
        IPCLProductCheck checker = TPCLProductCheck.createChecker(rule, true);
        // With only param 11 set, the result follows the last argument: true accepts A and false
        // rejects it.
        assertTrue(checker.check(false, null, "A", null, true));
        assertFalse(checker.check(false, null, "A", null, false));
        checker = TPCLProductCheck.createCheckerTreshold(rule);
        // The threshold checker accepts when the first argument is false and rejects when it is
        // true, with the last argument false in both calls.
        assertTrue(checker.check(false, null, "A", null, false));
        assertFalse(checker.check(true, null, "A", null, false));

        // param 60 = 3 with param 15 and without param 16
        rule = Fakes.of(IWebLoyaltyDiscountRule.class, "getParamList", new ArrayList<TWebParamDiscountRule>(
                Arrays.asList(new TWebParamDiscountRule(15, 1, null), new TWebParamDiscountRule(60, 3, null))));
        checker = TPCLProductCheck.createCheckerTreshold(rule);
        // Param 60 = 3 with param 15 answers the same two calls in the same way: accepted with the
        // first argument false, rejected with it true.
        assertTrue(checker.check(false, null, "A", null, false));
        assertFalse(checker.check(true, null, "A", null, false));
    }
}
