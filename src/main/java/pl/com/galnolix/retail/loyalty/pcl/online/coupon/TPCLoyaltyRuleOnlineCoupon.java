/*
 * Static entry points that pass coupon and voucher emission and redemption on to
 * TRuleCouponPoints, TRuleCouponOnline and TRuleVoucher, and differ in how they treat failures.
 * Points-coupon redemption turns an ELoyaltyException into an empty TLoyaltyRuleCalculated, and
 * online amount-coupon emission turns any Exception into an empty TPCLCouponEmissionCalculated.
 * Online coupon redemption rethrows, and both voucher methods add no handling at all. The nested
 * classes are small holders: a per-index discount record, a temporary coupon that keeps its
 * starting value, and a voucher-emission rule that reads image names and a voucher limit from the
 * rule.
 */
package pl.com.galnolix.retail.loyalty.pcl.online.coupon;

import pl.com.galnolix.coupons.pcl.TPCLVoucherCalcInfo;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLCouponCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLCouponEmissionCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLRuleCouponEmission;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Narzedzia do implementacji realizacji kuponow
 */
public class TPCLoyaltyRuleOnlineCoupon {

    /**
     * Implementacja realizacji kuponu punktowego
     *
     * @param loyaltyDiscounter
     * @param produkty
     * @param coupons
     * @param rule
     * @param reduceDiscountListRequired
     * @param eventJournal
     * @return
     */
    public static TLoyaltyRuleCalculated obslugaKuponuPunktowego(ILoyaltyDiscountSetter loyaltyDiscounter,
                                                                 TPCLPruductUsedController produkty,
                                                                 TPCLCouponCalculated[] coupons,
                                                                 IWebLoyaltyDiscountRule rule,
                                                                 boolean reduceDiscountListRequired,
                                                                 IEventJournal eventJournal) {
        // Only ELoyaltyException is caught here, so runtime exceptions from the realization still
        // reach the caller.
        try {
            return TRuleCouponPoints.realization(loyaltyDiscounter, produkty, coupons, rule, reduceDiscountListRequired, eventJournal);
        } catch (ELoyaltyException exception) {
            exception.printStackTrace();
        }
        // Reached only after a caught ELoyaltyException; the caller gets a freshly constructed
        // result instead of the exception, with only the printed stack trace to show the failure.
        return new TLoyaltyRuleCalculated();

    }

    /**
     * Implementacja emisji kuponu kwotowego
     *
     * @param rule
     * @param loyaltyDiscounter
     * @param userData
     * @param eventJournal
     * @return
     */
    public static TPCLCouponEmissionCalculated emisjaKuponuKwotowegoOnlineOdParagonu(final IWebLoyaltyDiscountRule rule,
                                                                                     ILoyaltyDiscountSetter loyaltyDiscounter,
                                                                                     final String userData,
                                                                                     IEventJournal eventJournal) {

        // Unlike the points variant, any Exception is caught here, runtime ones included, and the
        // eventJournal argument is not handed on to the emission.
        try {
            return TRuleCouponOnline.emission(rule, loyaltyDiscounter, userData);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Returned only when emission threw, so the caller sees a freshly constructed emission
        // result rather than an error.
        return new TPCLCouponEmissionCalculated();
    }

    /**
     * Implementacja obslugi kuponu kwotowego
     *
     * @param rule
     * @param loyaltyDiscounter
     * @param produkty
     * @param coupons
     * @param reduceDiscountListRequired
     * @param eventJournal
     * @return
     */
    public static TLoyaltyRuleCalculated obslugaKuponuKwotowegoOnline(IWebLoyaltyDiscountRule rule,
                                                                      ILoyaltyDiscountSetter loyaltyDiscounter,
                                                                      TPCLPruductUsedController produkty,
                                                                      TPCLCouponCalculated[] coupons,
                                                                      boolean reduceDiscountListRequired,
                                                                      IEventJournal eventJournal) throws ELoyaltyException {
        // Any Exception is caught, its stack trace printed, and then passed on to the caller,
        // wrapped in an ELoyaltyException when it is not one.
        try {
            return TRuleCouponOnline.realization(rule, loyaltyDiscounter, produkty, coupons, reduceDiscountListRequired, eventJournal);
        } catch (ELoyaltyException exception) {
            exception.printStackTrace();
            throw exception;
        } catch (Exception exception) {
            exception.printStackTrace();
            // The original exception becomes the cause, so its stack trace stays reachable from
            // the wrapper.
            throw new ELoyaltyException(exception.getMessage(), exception);
        }
    }

    /**
     * Sprawdza, czy regula ma ustawiona wartosc do emisji bonu kwotowego
     *
     * @param rule
     * @return
     */
    public static boolean checkEmisjaBonu(IWebLoyaltyDiscountRule rule) {
        // Only null is tested, so a rule whose number1 is zero still counts as having a value to
        // issue.
        return rule.getNumber1() != null;
    }

    /**
     * Implementacja emisji bonu kwotowego
     *
     * @param rule
     * @param loyaltyDiscounter
     * @param userData
     * @return
     */
    public static TPCLCouponEmissionCalculated emisjaBonuKwotowegoOdParagonu(final IWebLoyaltyDiscountRule rule,
                                                                             ILoyaltyDiscountSetter loyaltyDiscounter,
                                                                             final String userData) {
        // No try/catch here: any exception from TRuleVoucher.emission goes straight to the caller,
        // unlike the coupon emission above.
        return TRuleVoucher.emission(rule, loyaltyDiscounter, userData);
    }

    /**
     * Implementacja obslugi bonu kwotowego
     *
     * @param rule
     * @param information
     * @param loyaltyDiscounter
     * @return
     */
    public static TPCLVoucherCalcInfo obslugaBonuKwotowegoOdParagonu(IWebLoyaltyDiscountRule rule,
                                                                     ILoyaltyDiscountSetter.IVoucherInfo information,
                                                                     ILoyaltyDiscountSetter loyaltyDiscounter) {
        // Exceptions from TRuleVoucher.realization likewise propagate unchanged.
        return TRuleVoucher.realization(rule, information, loyaltyDiscounter);
    }

    /**
     * Holds one discount entry by index: its value and expected value are fixed at construction,
     * while usedValue is the one field that can change later.
     */
    static class TLocRabatUstawiony {
        private int index = 0;
        /**
         * Stays ZERO until setUsedValue is called.
         */
        private INumber usedValue = TNumbersFactory.ZERO;
        private INumber discountValue = TNumbersFactory.ZERO;
        private INumber discountExpected = TNumbersFactory.ZERO;

        public TLocRabatUstawiony(int index, INumber discountValue, INumber discountExpected) {
            this.index = index;
            this.discountValue = discountValue;
            this.discountExpected = discountExpected;
        }

        public INumber getDiscountValue() {
            return discountValue;
        }

        public INumber getDiscountExpected() {
            return discountExpected;
        }

        public int getIndex() {
            return index;
        }


        public INumber getUsedValue() {
            return usedValue;
        }

        public void setUsedValue(INumber usedValue) {
            this.usedValue = usedValue;
        }


    }


    /**
     * The fields are package-visible and are meant to be read and written directly, not through
     * accessors.
     */
    static class TLocTempCoupon {
        INumber orginalValue = null;

        INumber value = null;
        String code = null;

        public TLocTempCoupon(INumber val, String cod) {
            value = val;
            code = cod;
            // orginalValue is built from value by TNumbersFactory.createNumber at construction, so
            // later assignments to the value field leave it unchanged.
            orginalValue = TNumbersFactory.createNumber(value);
        }
    }

    /**
     * Extends TPCLRuleCouponEmission with voucher image names and an optional limit on the number
     * of vouchers, all read from the rule when the object is built.
     */
    static public class RabatEmisjaBonuKwotowego extends TPCLRuleCouponEmission {
        private String imgName1 = "";
        private String imgName2 = "";
        private Integer ogrIloscBonow = null;

        public RabatEmisjaBonuKwotowego(IWebLoyaltyDiscountRule rule) {
            super(rule);
            // Every parameter in the inherited params list is scanned; types other than 70 and 71
            // are ignored, a later entry of the same type replaces an earlier one, and a missing
            // type leaves its image name as the empty string.
            for (int i = 0; i < params.size(); i++) {
                // 70 i 71 to parametry z nazwami obrazkow bonu
                switch (params.get(i).getParamType()) {
                    case 70:
                        setImgName1(params.get(i).getParam2());
                        break;
                    case 71:
                        setImgName2(params.get(i).getParam2());
                        break;

                }
            }
            // Only a positive int1 sets the limit; zero or a negative value leaves ogrIloscBonow
            // null.
            if (rule.getInt1() > 0) {
                ogrIloscBonow = rule.getInt1();
            }
        }


        /**
         * True only when the constructor stored a positive int1.
         */
        boolean isOgrIloscBonow() {
            return (ogrIloscBonow != null) && (ogrIloscBonow > 0);
        }

        public Integer getOgrIloscBonow() {
            return ogrIloscBonow;
        }

        private void setImgName1(String imgName1) {
            this.imgName1 = imgName1;
        }

        private void setImgName2(String imgName2) {
            this.imgName2 = imgName2;
        }

        public String getImgName1() {
            return imgName1;
        }

        public String getImgName2() {
            return imgName2;
        }
    }
}
