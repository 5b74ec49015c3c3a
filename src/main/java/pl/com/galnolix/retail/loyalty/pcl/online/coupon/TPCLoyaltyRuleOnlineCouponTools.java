/*
 * Chooses which coupons to redeem against a cash amount. When the point amount is below the cash
 * amount and there is not exactly one coupon, it builds two candidate lists, taking coupons from
 * the front and from the back of the array until their values reach the points. An exact match
 * wins, and otherwise the list with the smaller surplus is used. In every other case all coupons
 * are returned in their original order.
 */
package pl.com.galnolix.retail.loyalty.pcl.online.coupon;

import java.util.ArrayList;

import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLCouponCalculated;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TPCLoyaltyRuleOnlineCouponTools {

    static ArrayList<TPCLCouponCalculated> prepareCoupons(
            TPCLCouponCalculated[] centrals,
            INumber ilePunktowGotowka,
            INumber gotowka) {
        //Ustal ilosc gotowki na jaka zostana wykozystane kupony 

        //Jesli ilosc pkt jest mniejsza niz gotowka i jest wiecej niz jeden kupon, wybierz czesc kuponow.
        //W przeciwnym razie bierzemy wszystkie przeslane kupony.
        if (ilePunktowGotowka.compareTo(gotowka) < 0 && centrals.length != 1) {

            //Sprawdz dwa algorytmy. Najpierw od poczatku tablicy kuponow
            ArrayList<TPCLCouponCalculated> couponsAsc = new ArrayList<TPCLCouponCalculated>();
            // Example: values [50, 30, 20] with 60 points take 50 then 30, reaching 80, so the
            // surplus is 20.
            INumber totalAsc = preparePointsCouponAsc(centrals, ilePunktowGotowka, couponsAsc).subtract(ilePunktowGotowka);
            if (totalAsc.isZero()) {
                return couponsAsc;
            }

            //Potem od konca tablicy
            ArrayList<TPCLCouponCalculated> couponsDesc = new ArrayList<TPCLCouponCalculated>();
            // For the same example, taking from the back gives 20, then 50, then 100, so the
            // surplus is 40.
            INumber totalDesc = preparePointCouponDesc(centrals, ilePunktowGotowka, couponsDesc).subtract(ilePunktowGotowka);
            if (totalDesc.isZero()) {
                return couponsDesc;
            }

            //Wybierz wariant z mniejsza nadwyzka
            if (totalAsc.compareTo(totalDesc) < 0) {
                return couponsAsc;
            } else {
                return couponsDesc;
            }
        } else {
            // All coupons are copied unchanged into a new list, so callers can modify the result
            // without touching the array.
            ArrayList<TPCLCouponCalculated> rrr = new ArrayList<TPCLCouponCalculated>();
            for (int i = 0; i < centrals.length; i++) {
                rrr.add(centrals[i]);
            }
            return rrr;

        }
    }

    private static INumber preparePointCouponDesc(
            TPCLCouponCalculated[] centrals,
            INumber ilePunktowGotowka,
            ArrayList<TPCLCouponCalculated> couponsDesc) {
        INumber total = TNumbersFactory.ZERO;
        // Walks from the last coupon to the first; each coupon is added before the check, so the
        // coupon that reaches the points is included.
        for (int i = centrals.length - 1; i >= 0; i--) {
            couponsDesc.add(centrals[i]);
            total = total.add(centrals[i].getValue());

            // Stops at the first total that reaches the points; if none does, every coupon ends up
            // in the list.
            if (total.compareTo(ilePunktowGotowka) >= 0) {
                break;
            }
        }
        return total;
    }

    private static INumber preparePointsCouponAsc(
            TPCLCouponCalculated[] centrals,
            INumber ilePunktowGotowka,
            ArrayList<TPCLCouponCalculated> couponsAsc) {
        INumber total = TNumbersFactory.ZERO;
        // Mirrors the backward walk, starting from index 0.
        for (int i = 0; i < centrals.length; i++) {
            couponsAsc.add(centrals[i]);
            total = total.add(centrals[i].getValue());

            if (total.compareTo(ilePunktowGotowka) >= 0) {
                break;
            }
        }
        return total;
    }

}
