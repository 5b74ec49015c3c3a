/*
 * Checks rounding in TDiscountRoundup: the quantity a discounted amount buys, a percentage
 * discount held at a minimal price, a value-2 discount raised to a floor, and a value discount
 * that leaves a grosz per unit. Numbers are compared with compareTo, so differences in scale pass.
 */
package pl.com.galnolix.retail.roundup;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

import pl.com.galnolix.retail.unitname.IUnitName;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Rounding of discounted amounts, prices and quantities.
 */
public class TDiscountRoundupTest {

    private static INumber n(String s) {
        return TNumbersFactory.createNumber(s);
    }

    private static void assertNumber(String expected, INumber actual) {
        assertEquals(expected + " <> " + actual, 0, n(expected).compareTo(actual));
    }

    /** A unit of sale that rounds quantities to the given number of decimal places. */
    private static IUnitName unit(int places) {
        // Every call on the proxy rounds its first argument to the given number of places, so the
        // quantity depends only on the places passed.
        return (IUnitName) Proxy.newProxyInstance(IUnitName.class.getClassLoader(), new Class<?>[] { IUnitName.class },
                (p, m, a) -> ((INumber) a[0]).round(places));
    }

    @Test
    public void quantityFromDiscountedAmountFollowsTheUnit() {
        // 10% off 4.99 is 4.49 a unit; 10.00 buys 2.2271 units.
        assertNumber("2.227", TDiscountRoundup.calculateQuantityFromDiscountedBrutto(n("10"), n("4.99"), n("10.00"), unit(3),
                TDiscountRoundup.DiscountRoundupMethod.DISCOUNT_IN_PRICE));
        // With zero places, the same 10.00 buys 2 whole units instead of 2.227.
        assertNumber("2", TDiscountRoundup.calculateQuantityFromDiscountedBrutto(n("10"), n("4.99"), n("10.00"), unit(0),
                TDiscountRoundup.DiscountRoundupMethod.DISCOUNT_IN_PRICE));
    }

    @Test
    public void rateDiscountStopsAtTheMinimalPrice() {
        // 20% off 10.00 would be 8.00, below the minimal 9.00: the rate drops to 10%.
        TDiscountRoundupResult r = TDiscountRoundup.calculateDiscountedBrutto(n("20"), n("10.00"), n("9.00"), n("2"),
                TDiscountRoundup.DiscountRoundupMethod.DISCOUNT_IN_PRICE);
        // Two units at the capped 9.00 make 18.00, which is 2.00 below the 20.00 they cost, and
        // the rate reported is the lowered 10.
        assertNumber("18.00", r.getValueAfterDiscount());
        assertNumber("2.00", r.getTotalDiscountedValue());
        assertNumber("10", r.getDiscountValue());
    }

    @Test
    public void valueTwoDiscountRisesToAFloorAboveTheTotal() {
        // 10% off 5.00 is 4.50, below the floor 8.00: the total is raised to the floor.
        TDiscountRoundupResult r = TDiscountRoundup.calculateDiscountedBrutto(n("10"), n("5.00"), n("8.00"), n("1"),
                TDiscountRoundup.DiscountRoundupMethod.DISCOUNT_IN_VALUE_2);
        assertNumber("8.00", r.getValueAfterDiscount());
    }

    @Test
    public void valueDiscountLeavesAtLeastOneGroszPerUnit() {
        // The 0.02 left and the 9.98 taken add up to 10.00; over two units that leaves 0.01 each,
        // so less than the 9.99 passed is taken.
        TDiscountRoundupValue v = TDiscountRoundup.calculateValuedDiscount(n("9.99"), n("5.00"), n("0"), n("2"));
        assertNumber("0.02", v.getValueAfterDiscount());
        assertNumber("9.98", v.getTotalDiscountedValue());
        assertNumber("0.01", v.getPrice());
    }
}
