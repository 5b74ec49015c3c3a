/*
 * Works out when a percentage coupon is issued for a transaction and redeems such coupons as item
 * discounts. emission sizes the percent from the rule's numeric thresholds, then builds the coupon
 * and its rule-used record. realization first passes the coupon through checkCouponToRealization,
 * which reads the percent from the barcode and records a status on the coupon. It then applies
 * that percent as a RATE discount to each matching item. Both methods return empty calculated
 * objects when nothing applies, and realization also writes its outcome into the coupon's status.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.coupon;

import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.TFactoryCouponsPmt;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyCouponCalculated;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TWebParamDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLProductCheck;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscountFactory;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLProductCheck;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TRuleCouponPercent {

    
    
    /**
     * Gives back an empty TPCLCouponEmissionCalculated when no positive percent results or the
     * rule's prefix or code is not set; otherwise it gives back the rule-used record together with
     * the new coupon.
     */
    static TPCLCouponEmissionCalculated emission(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter discountSetInterface, IWebLoyaltyDiscountRule[] arrRules, IEventJournal eventJournal, String checkId) {         
        TPCLRuleCouponEmission pclCouponEmission = new TPCLRuleCouponEmission(rule);
        INumber zero = TNumbersFactory.ZERO;
        INumber emission = TNumbersFactory.ZERO;
        // The transaction value counts only items accepted by the rule's threshold checker, and is
        // capped at getOgraniczenieValue when that limit is enabled and exceeded.
        INumber transactionValue = TPCLoyaltyRuleTools.calculateTransactionValueWithChecker(discountSetInterface, TPCLProductCheck.createCheckerTreshold(rule));                     
        if (pclCouponEmission.isOgraniczenie() && (transactionValue.compareTo(pclCouponEmission.getOgraniczenieValue()) == 1))
            transactionValue = pclCouponEmission.getOgraniczenieValue();

        INumber times = TNumbersFactory.ZERO;
        // The higher tier is considered only when both Number2 and Number4 are set and nonzero,
        // which also keeps the division clear of a zero divisor.
        if (rule.getNumber2()!=null && !rule.getNumber2().isZero() && rule.getNumber4()!=null && !rule.getNumber4().isZero())
            times = transactionValue.divide(rule.getNumber2(), 0, INumber.ROUNDING_MODE.DOWN);

        // Example with Number1=50, Number2=200, Number3=5, Number4=10: a value of 250 gives
        // times=1 and a percent of 10; 120 gives times=0 and 120/50=2, so the percent is 5; 30
        // gives 0 on both divisions, so the percent stays zero.
        if (times.isZero()) {
            // A zero Number1 means no minimum, so Number3 is granted for any value, which also
            // avoids dividing by zero.
            if (rule.getNumber1().isZero())
                emission = rule.getNumber3();
            else if (transactionValue.divide(rule.getNumber1(), 0, INumber.ROUNDING_MODE.DOWN).isPositive())
                emission = rule.getNumber3();
        } else {
            emission = rule.getNumber4();
        }  
        
        // Rounds the percent down to a multiple of the rounding step using integer division, for
        // example 17 with a step of 5 becomes 15; a step of 0 is skipped to avoid division by
        // zero.
        if (pclCouponEmission.isZaokraglenie() && (pclCouponEmission.getZaokraglenie().asInt() != 0))
            emission = TNumbersFactory.createNumber(
                    (emission.asInt() / pclCouponEmission.getZaokraglenie().asInt()) * pclCouponEmission.getZaokraglenie().asInt());
        
        // A zero or negative percent, including one rounded down to zero, issues no coupon.
        if (!emission.isPositive()) {
            return new TPCLCouponEmissionCalculated();
        }

        // The barcode is built from prefix plus code, so a rule lacking either cannot produce a
        // redeemable coupon; the customer-facing message is set and the event logged instead.
        if (!(pclCouponEmission.isKod() && pclCouponEmission.isPrefix())) {
                discountSetInterface.getStatusInfo().getInvalidCouponInformation().setMessage("Uwaga: uszkodzona informacja o regule emisji kuponu procentowego, kupon nie zostanie wyemitowany.");
                eventJournal.logEvent(Level.FINEST, "Uszkodzona informacja o regule emisji kuponu procentowego [" + rule.getRuleId() + "], kupon nie został wyemitowany.");
                return new TPCLCouponEmissionCalculated();
        }
        
        // Validity dates default to the issuing rule's own dates, and are replaced below if
        // another rule shares the same parameter-type-20 value.
        IDateTime dataPoczatek = rule.getDate1();
        IDateTime dataKoniec = rule.getDate2();
        String rodzinaKuponowDocelowych = "";
        for(TWebParamDiscountRule parametr: rule.getParamList())
        {
            if (parametr.getParamType() == 20)
            {
                rodzinaKuponowDocelowych = parametr.getParam2();
                break;
            }
        }
        // The inner loop does not break, so when several rules match, the last matching rule in
        // arrRules decides the dates. When that rule's getInt2() is 1, its start date is passed
        // through createDateOnlyWithDefaultDate.
        for(int i = 0 ; i < arrRules.length ; i++)
        {
            ArrayList<TWebParamDiscountRule> helperParamList = arrRules[i].getParamList();
            for( int j= 0 ; j < helperParamList.size() ; j++)
            {
                if(helperParamList.get(j).getParamType() == 20 && rodzinaKuponowDocelowych.equals(helperParamList.get(j).getParam2()))
                {
                    dataPoczatek = (arrRules[i].getInt2() == 1) ? TPCLoyaltyRuleOfflineCouponTools.createDateOnlyWithDefaultDate(arrRules[i].getDate1()) : arrRules[i].getDate1();
                    dataKoniec = arrRules[i].getDate2();
                }
            }
        }
        // The coupon amount is the percent itself, marked with CouponAmountType.procent, and it is
        // tied to checkId.
        ICouponsPmtCoupon coupon = TFactoryCouponsPmt.createCoupon(pclCouponEmission.getPrefix() + pclCouponEmission.getKod(), 
                emission, dataPoczatek, dataKoniec, "", pclCouponEmission.getInfo(), ICouponsPmtCoupon.CouponAmountType.procent, true, false, checkId);
        
        IPCLRuleUsed ruleUsed = TWebLoyaltyFactory.createRuleDescCouponEmission(rule.getRuleId(), 
                coupon.getBarcode(), coupon.getAmount(), rule.getType());
        
        return new TPCLCouponEmissionCalculated(ruleUsed, coupon);
    }  
    
    /**
     * Gives back the coupon, marked verified with its percent value and OFFLINE_RATE type, only
     * when the barcode is well formed and matches this rule; otherwise it gives back null. An
     * already verified or WRONG_CODE coupon is left untouched, and any other failure is recorded
     * in the coupon's status.
     */
    private static TPCLCouponCalculated checkCouponToRealization(IWebLoyaltyDiscountRule rule, TPCLCouponCalculated coupon) {
        
        if (coupon.isCouponVerified() || (coupon.getStatus() == ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.WRONG_CODE))
            return null;
        String couponBarcode = coupon.getCoupon().getCouponCode();
        // Only 13-character barcodes are accepted, so for a valid code the percent digits come
        // from positions 7 to 11.
        if (couponBarcode.length() != 13) {
            coupon.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.WRONG_CODE);
            return null;
        }
        TPCLRuleCouponEmission ruleCouponRealisation = new TPCLRuleCouponEmission(rule);
        // code layout: prefix (3 chars), code (4 chars), ..., percent value in the 5 chars before the last one
        if (couponBarcode.substring(0, 3).equalsIgnoreCase(ruleCouponRealisation.getPrefix())&& couponBarcode.substring(3, 7).equalsIgnoreCase(ruleCouponRealisation.getKod())) {
            int percentValue;
            try {
                percentValue = Integer.parseInt(couponBarcode.substring(couponBarcode.length()-6, couponBarcode.length()-1));
            } catch (NumberFormatException e) {
                coupon.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.WRONG_CODE);
                return null;
            }
            // Only whole percents from 1 to 100 inclusive are accepted; for example, digits 00015
            // give 15, while 00000 or 00150 are rejected.
            if (percentValue <= 0 || percentValue > 100) {
                coupon.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.WRONG_CODE);
                return null;
            }
            coupon.setValue(TNumbersFactory.createNumber(percentValue));
            coupon.setCouponType(ILoyaltyCouponCalculated.TPCLoyaltyCouponType.OFFLINE_RATE);
            coupon.setCouponVerified(true);
            return coupon;
        }
        // The prefix or code belongs to a different rule, so the status RULE_NOT_FIND is recorded
        // instead of WRONG_CODE.
        coupon.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.RULE_NOT_FIND);
        return null;
    }
    
    /**
     * Each early return yields an empty TLoyaltyRuleCalculated, and the reason is recorded in the
     * coupon status except when checkCouponToRealization rejected the coupon.
     */
    static TLoyaltyRuleCalculated realization(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter discountSetInterface, 
            TPCLPruductUsedController productQuantitiesConsumed, TPCLCouponCalculated pclCoupon) throws ELoyaltyException {
        TPCLCouponCalculated pclCoupon1 = checkCouponToRealization(rule, pclCoupon);
        if (pclCoupon1 == null) {
            return new TLoyaltyRuleCalculated();
        }
        
        INumber transactionValue = TPCLoyaltyRuleTools.calculateTransactionValueWithChecker(discountSetInterface, TPCLProductCheck.createCheckerTreshold(rule));
        
        // The maximum comes from the first parameter of type 10 with a non-null value, and it is
        // enforced only when positive, so a missing or zero value means no upper limit.
        INumber maxTransactionValue = TNumbersFactory.ZERO;
        for(TWebParamDiscountRule parametr: rule.getParamList())
        {
            if (parametr.getParamType() == 10 && parametr.getParam2()!=null)
            {
                maxTransactionValue = TNumbersFactory.createNumber(parametr.getParam2());
                break;
            }
        }
        if (maxTransactionValue.isPositive() && (transactionValue.compareTo(maxTransactionValue) == 1)) {
            pclCoupon1.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.TRANSACTIONVALUE_IS_TOO_HIGH);
            return new TLoyaltyRuleCalculated();
        }
        
        // Number1 acts as the minimum transaction value needed for redemption.
        if (transactionValue.compareTo(rule.getNumber1()) < 0) {
            pclCoupon1.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.TRANSACTIONVALUE_IS_TOO_LOW);
            return new TLoyaltyRuleCalculated();
        }
        String realizationBarcode = pclCoupon1.getCoupon().getCouponCode();
        
        // Parsing again cannot fail here, because checkCouponToRealization already checked these
        // same digits and stored them.
        INumber procent = TNumbersFactory.createNumber(Integer.parseInt(realizationBarcode.substring(realizationBarcode.length()-6, realizationBarcode.length()-1)));
        IPCLProductCheck productChecker = TPCLProductCheck.createChecker(rule, true);
        INumber additionalValue = TNumbersFactory.ZERO;
        
        String priceChangeCause = "";
        if(rule.getTextDiscount() != null)
            priceChangeCause = rule.getTextDiscount();
 
        ArrayList<TPCLRuleUsedItem> pclRulesUsed = new ArrayList<>();
        for (int i = 0; i < discountSetInterface.getItemsCount(); i++) {
            // Items whose available quantity is already used up by earlier rules are skipped.
            if (!productQuantitiesConsumed.isMoreThanZero(i)) {
                continue;
            }
            boolean isItemStorno = discountSetInterface.isItemStorno(i);
            UdrIdentifier productUdr = discountSetInterface.getItemProductCode(i);
            UdrIdentifier productGroupUdr = discountSetInterface.getItemProductGroup(i).getId();
            boolean isPriceOpenOrOnlyDiscountFromCard = discountSetInterface.isItemPriceOpenOrOnlyDiscountFromCard(i);
            // Besides passing the rule's product checker, package, prepaid and return items are
            // never discounted.
            if (productChecker.check(isItemStorno, productUdr, discountSetInterface.getItemBarcode(i), productGroupUdr, isPriceOpenOrOnlyDiscountFromCard)
                && (!discountSetInterface.isItemPackage(i) && !discountSetInterface.isItemPrepaid(i) && !discountSetInterface.isItemReturn(i))) {
                INumber itemPrice = discountSetInterface.getPrice(i).round(2);
                INumber itemBasePrice = discountSetInterface.getItemBasePrice(i).round(2);
                INumber itemQuantity = discountSetInterface.getItemQuantity(i);

                IDiscount itemDiscount = TDiscountFactory.createDiscountAdapter(
                        IDiscount.DiscountType.RATE, procent);
                discountSetInterface.addDiscount(i, 
                        TPCLDiscountFactory.createItemRule(rule.getRuleId(), 
                                TNumbersFactory
                                .ZERO, itemDiscount, priceChangeCause, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KuponProcentowyRealizacja), true, false, true);
            
                UUID uuuidItem = discountSetInterface.getItemUUID(i);
                // priceTo is measured after the discount is added, so it reflects the amount
                // actually taken off this item, and it is summed into additionalValue.
                INumber priceTo = TPCLoyaltyRuleTools.calculateRealDiscountedValue(discountSetInterface, i, itemQuantity, itemPrice, itemBasePrice);
                pclRulesUsed.add(TWebLoyaltyFactory.createPCLRuleUsedItem(i, uuuidItem, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, 
                        IDiscount.DiscountType.RATE, priceTo, procent, itemQuantity, TNumbersFactory.ZERO));
                additionalValue = additionalValue.add(priceTo);
                // Zeroing the available quantity stops later rules from reusing this item in the
                // same calculation.
                productQuantitiesConsumed.setAvailableQuantity(i, TNumbersFactory.ZERO);
            }
        }
        // When no item yields a discount the coupon is not used up; the status is set to
        // NO_ITEMS_TO_DISCOUNT, although the coupon keeps the verified flag set earlier.
        if (additionalValue.isZero()) {
            pclCoupon1.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.NO_ITEMS_TO_DISCOUNT);
            return new TLoyaltyRuleCalculated();
        }
        pclCoupon1.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.OK);
        pclCoupon1.setValueUsed(procent);
        
        // The processing flag passed to the result is true only when the rule's product checker is
        // a TLocCheckProductStornoAndPriceNotClosed.
        boolean processing = (productChecker instanceof TPCLProductCheck.TLocCheckProductStornoAndPriceNotClosed);

        
        ArrayList<IPCLRuleUsed> pclRulesUsed1 = new ArrayList<IPCLRuleUsed>();
        // The percent is passed twice, and the per-item records gathered above go into this single
        // rule-used entry.
        pclRulesUsed1.add(TWebLoyaltyFactory.createRuleDescCouponRealization(rule, realizationBarcode, 
                pclCoupon1.getCoupon(),
                IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KuponProcentowyRealizacja,
                additionalValue, null, procent, procent, pclRulesUsed));

        return new TLoyaltyRuleCalculated(pclRulesUsed1, processing);
    }
}
