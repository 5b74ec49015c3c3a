/*
 * Handles value vouchers for a loyalty rule. emission uses the qualifying transaction value to
 * decide whether to issue a voucher and of what value, then builds the coupon and its emission
 * record. realization checks the voucher threshold and spreads the voucher's nominal value over
 * qualifying receipt items in order, recording each item's share. Both methods read the qualifying
 * value through calculateTransactionValueWithChecker with the rule's threshold checker, and both
 * take their thresholds and amounts from the rule's numeric parameters.
 */
package pl.com.galnolix.retail.loyalty.pcl.online.coupon;

import java.util.UUID;

import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.ICouponsPmtCouponAddionalInfo;
import pl.com.galnolix.coupons.TFactoryCouponsPmt;
import pl.com.galnolix.coupons.pcl.TPCLVoucherCalcInfo;
import pl.com.galnolix.coupons.pcl.TPCLoyaltyFactory;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLCouponEmissionCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLProductCheck;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLProductCheck;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa realizująca reguły bonów i powiązanych z nimi
 */
class TRuleVoucher {

    //
    // Emisja wygenerowanego bonu
    //
    static TPCLCouponEmissionCalculated emission(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter discountSetter, String cashRegisterNumber) {

        TPCLoyaltyRuleOnlineCoupon.RabatEmisjaBonuKwotowego rabatEmisja = new TPCLoyaltyRuleOnlineCoupon.RabatEmisjaBonuKwotowego(rule);
        INumber bonValue = TNumbersFactory.ZERO;
        INumber sumForRound = TNumbersFactory.ZERO;
        INumber krotnoscladowy = TNumbersFactory.ZERO;

        // The value of the items passing the rule's threshold checker decides the voucher.
        INumber bonyIlosc = TPCLoyaltyRuleTools.calculateTransactionValueWithChecker(discountSetter, TPCLProductCheck.createCheckerTreshold(rule));

        // The higher tier applies only when Number2 and Number4 are both set and non-zero;
        // krotnoscladowy is the value divided by Number2 and rounded down, e.g. 250 / 200 gives 1
        // and 120 / 200 gives 0.
        if (rule.getNumber2() != null && !rule.getNumber2().isZero()
                && rule.getNumber4() != null && !rule.getNumber4().isZero()) {
            krotnoscladowy = bonyIlosc.divide(rule.getNumber2(), 0, INumber.ROUNDING_MODE.DOWN);
        }
        // Nie osiągnięto progu z getNumber2() - bon o wartości getNumber3()
        if (krotnoscladowy.isZero()) {
            // Przy zerowym progu getNumber1() bon wystawia się zawsze
            if (!rule.getNumber1().isZero()) {
                // Lower tier: with a positive Number1, the rounded-down quotient is positive only
                // when the value reaches Number1. For example, 120 / 100 gives 1 and a voucher
                // worth Number3, while 80 / 100 gives 0 and no voucher.
                INumber snumber = bonyIlosc.divide(rule.getNumber1(), 0, INumber.ROUNDING_MODE.DOWN);
                if (snumber.isPositive()) {
                    bonValue = rule.getNumber3();
                }
            } else {
                bonValue = rule.getNumber3();
            }
        } else {
            // Any positive multiple gives a single voucher of Number4; the multiple does not scale
            // the value.
            bonValue = rule.getNumber4();
        }
        // A zero or negative voucher value, including an unset tier value, returns an empty
        // emission.
        if (!bonValue.isPositive()) {
            return new TPCLCouponEmissionCalculated();
        }

        ICouponsPmtCouponAddionalInfo info = null;
        try {
            String externalId = rule.getExternalId();
            // On UdrException the stack trace is printed and info stays null; the voucher is still
            // created.
            info = TFactoryCouponsPmt.createAddtionalInfo(TUdrIdFactory.createIdFactory().getIntFromId(rule.getRuleId()),
                    rule.getName(),
                    externalId,
                    rabatEmisja.getImgName1(),
                    rabatEmisja.getImgName2(),
                    2070);
        } catch (UdrException ex) {
            ex.printStackTrace();
        }

        // Each voucher is given a fresh random UUID string.
        ICouponsPmtCoupon coupon = TFactoryCouponsPmt.createBon(ICouponsPmtCoupon.CouponType.bon,
                bonValue,
                UUID.randomUUID().toString(),
                rabatEmisja.getInfo(),
                cashRegisterNumber,
                info);

        // The emission record takes the barcode and amount from the coupon just created.
        IPCLRuleUsed emission = TWebLoyaltyFactory.createRuleDescCouponEmission(
                rule.getRuleId(),
                coupon.getBarcode(),
                coupon.getAmount(),
                rule.getType());

        return new TPCLCouponEmissionCalculated(
                emission,
                coupon);
    }

    static TPCLVoucherCalcInfo realization(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter.IVoucherInfo voucher, ILoyaltyDiscountSetter discountSetter) {

        // The voucher can be used only when the qualifying transaction value reaches Number1.
        INumber pktCoupons = TPCLoyaltyRuleTools.calculateTransactionValueWithChecker(discountSetter, TPCLProductCheck.createCheckerTreshold(rule));
        INumber bonProgValue = rule.getNumber1();

        if (pktCoupons.compareTo(bonProgValue) >= 0) {

            IPCLProductCheck checker = TPCLProductCheck.createChecker(rule, true);
            // usedValue is the part of the nominal still to place, and usedTotal is the part
            // already placed.
            INumber usedValue = TNumbersFactory.createNumber(voucher.getNom());
            INumber usedTotal = TNumbersFactory.ZERO;
            try {
                for (int i = 0; i < discountSetter.getItemsCount(); i++) {

                    // Return items are skipped, and the scan stops as soon as the whole nominal is
                    // placed.
                    if (discountSetter.isItemReturn(i)) {
                        continue;
                    }
                    if (!usedValue.isPositive()) {
                        break;
                    }

                    boolean isStorno = discountSetter.isItemStorno(i);
                    UdrIdentifier productId = discountSetter.getItemProductCode(i);
                    UdrIdentifier productGroupId = discountSetter.getItemProductGroup(i).getId();

                    if (!checker.check(isStorno, productId, discountSetter.getItemBarcode(i), productGroupId, true)) {
                        continue;
                    }

                    // An item can take its value minus the vouchers already set on it. Example: a
                    // nominal of 50 over items worth 30 and 40 gives 30 to the first and 20 to the
                    // second, leaving nothing.
                    INumber value = discountSetter.getItemValue(i).subtract(discountSetter.getPCLoyaltyVouchersValue(i));
                    INumber newUsedValue = TNumbersFactory.ZERO;

                    if (value.compareTo(usedValue) >= 0) {
                        usedTotal = usedTotal.add(usedValue);
                        newUsedValue = TNumbersFactory.ZERO;
                        value = usedValue;
                    } else {
                        newUsedValue = usedValue.subtract(value);
                        usedTotal = usedTotal.add(value);
                    }

                    // A zero share is not recorded on the item.
                    if (!value.isZero()) {
                        discountSetter.addPCLoyaltyVoucher(
                                i,
                                TPCLoyaltyFactory.createVoucherItem(
                                        voucher.getCode(),
                                        rule.getName(),
                                        value,
                                        voucher.getNom(),
                                        rule.getExternalId())
                        );
                    }
                    usedValue = newUsedValue;
                }
            } catch (Exception ex) {
                // Any exception ends the scan with its stack trace printed; shares already added
                // stay on the receipt and in usedTotal.
                ex.printStackTrace();
            }
            // Only a positive total is stored on the voucher; otherwise a message about missing
            // qualifying items is returned.
            if (usedTotal.isPositive()) {
                voucher.setUsedValue(usedTotal);
                return new TPCLVoucherCalcInfo(usedTotal);
            } else {
                return new TPCLVoucherCalcInfo("Brak towarów dla których dedykowany jest bon.");
            }
        }
        return new TPCLVoucherCalcInfo("Próg wartości paragonu pozwalający na wykorzystanie bonu nie został przekroczony.");
    }
}
