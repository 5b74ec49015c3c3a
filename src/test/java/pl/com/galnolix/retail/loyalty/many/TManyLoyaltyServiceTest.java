/*
 * Builds TManyLoyaltyService from the factories of TMPlatformLoyaltyServiceTest and
 * TDefaultLoyaltyServiceTest and runs it on SaleFixture sales. The card rate is expected at
 * calculateDiscount, while the 15% rule on product A lands only at receiptSubtotal. When a line
 * fails, receiptSubtotal is expected to report that calculations are not done instead of throwing.
 */
package pl.com.galnolix.retail.loyalty.many;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.Fakes;
import pl.com.galnolix.retail.loyalty.ILoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule.WebLoyaltyRuleType;
import pl.com.galnolix.retail.loyalty.SaleFixture;
import pl.com.galnolix.retail.loyalty.def.TDefaultLoyaltyServiceTest;
import pl.com.galnolix.retail.loyalty.mplatform.TMPlatformLoyaltyServiceTest;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Composite service: the M/Platform rules and the default card discount on one sale.
 */
public class TManyLoyaltyServiceTest {

    private static ILoyaltyCustomerSession session() throws Exception {
        // One percent rule with id 1: product A, quantity 1, 15%. The default service gets no
        // limit source, and the third argument is null.
        TManyLoyaltyService many = new TManyLoyaltyService(
                TMPlatformLoyaltyServiceTest.service(TMPlatformLoyaltyServiceTest.rules(TMPlatformLoyaltyServiceTest.rule(1,
                        WebLoyaltyRuleType.Regula_MPlatform_Procentowa, TMPlatformLoyaltyServiceTest.A, "1", "15"))),
                TDefaultLoyaltyServiceTest.service(null, false), null);
        return many.createCustomerSession(Fakes.of(ICustomer.class, "getName", "Jan Kowalski", "getDiscountRate", TNumbersFactory.createNumber("5")));
    }

    @Test
    public void cardDiscountComesFromDefaultAndRulesFromMPlatform() throws Exception {
        ILoyaltyCustomerSession session = session();
        SaleFixture sale = new SaleFixture().add(TMPlatformLoyaltyServiceTest.A, 1, "1", "12.40").add(TMPlatformLoyaltyServiceTest.B, 2, "1", "50.00");

        assertEquals("Jan Kowalski", session.getCustomerName());
        session.calculateDiscount(sale.setter);
        // 5% card rate of the default service; M/Platform gives no card discount of its own here.
        assertEquals(0, sale.discountAmount(1).compareTo(TNumbersFactory.createNumber("2.50")));

        assertTrue(session.receiptSubtotal(sale.setter).isCalculationsDone());
        // 15% of 12.40 from the M/Platform rule.
        assertEquals(0, sale.discountAmount(0).compareTo(TNumbersFactory.createNumber("1.86")));
        assertEquals(1, sale.usedRules.size());
    }

    @Test
    public void failedMPlatformSubtotalIsReturnedAsIs() throws Exception {
        // resetDiscount throws for every line. The proxy passes the ELoyaltyException on
        // unwrapped, and receiptSubtotal is expected to report the failure instead of throwing.
        SaleFixture sale = new SaleFixture() {
            @Override
            public void resetDiscount(int i) throws ELoyaltyException {
                throw new ELoyaltyException("pozycja zablokowana");
            }
        }.add(TMPlatformLoyaltyServiceTest.A, 1, "1", "12.40");

        assertFalse(session().receiptSubtotal(sale.setter).isCalculationsDone());
    }
}
