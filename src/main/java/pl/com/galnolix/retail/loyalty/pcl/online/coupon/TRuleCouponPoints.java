/*
 * Applies point coupons to a receipt as value discounts. realization sums the coupon values, then
 * repeatedly calls realizationRule on a product list rebuilt from the receipt. Each pass either
 * applies the discounts or asks for receipt positions to be split so the points divide properly;
 * after a split the receipt is changed, the product controller is extended and the list rebuilt.
 * Once discounts are set, the actual discount on each position is kept in a TLocRabatUstawiony and
 * handed out to the selected coupons in order, which sets each coupon's used value and status.
 */
package pl.com.galnolix.retail.loyalty.pcl.online.coupon;

import java.util.ArrayList;
import java.util.UUID;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyCouponCalculated;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TRoznicaWWartosciRabatu;
import pl.com.galnolix.retail.loyalty.TPozycjaDoZmiany;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycji;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycjiFunction;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLCouponCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscountFactory;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLoyaltyDefaultFunction;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPositionDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa statyczna zawierająca metody realizacji reguł kuponów punktowych
 *
 */
class TRuleCouponPoints {

    /**
     * Przeprowadza realizację kupów punktowych.<br>
     * Przed wykonaniem metody należy wykonać analizę strukturę pozycji na
     * paragonie.
     *
     * @param discountSetter Obiekt obsługujący produkty na paragonie
     * @param checkedItems Obiekt kontrolujący produkty wykorzystane przez
     * reguły
     * @param coupons Lista kuponów do realizacji
     * @param rule Realizowana reguła
     * @param splitItems Czy zezwolić na dzielenie pozycji na paragonnie
     * @param eventJournal Dziennik zdarzeń do rejestrowaniu podzieleń pozycji
     * na paragonie
     * @return Obiekt przechowujący lisę reguł, które spowodowały zmiany na
     * paragonie (dla dzienika zdarzeń).
     * @throws ELoyaltyException zwracane w przypadku niepowodzenia rejestracji
     * kuponu.
     */
    static TLoyaltyRuleCalculated realization(ILoyaltyDiscountSetter discountSetter,
            TPCLPruductUsedController checkedItems,
            TPCLCouponCalculated[] coupons,
            IWebLoyaltyDiscountRule rule,
            boolean splitItems,
            IEventJournal eventJournal) throws ELoyaltyException {

        // Total points to distribute is the sum of every coupon's value, e.g. coupons of 5 and 7.5
        // give 12.5.
        INumber pktCoupons = TNumbersFactory.ZERO;
        for (int i = 0; i < coupons.length; i++) {
            pktCoupons = pktCoupons.add(coupons[i].getValue());
        }
        // A zero or negative total, including an empty coupon array, returns an empty result
        // without touching the receipt or the coupons.
        if (!pktCoupons.isPositive()) {
            return new TLoyaltyRuleCalculated();
        }

        // Without a rule, the identifier stays a null identifier, the name and external ID stay
        // null, and errorMessage stays false; errorMessage is only passed on to
        // prepareProductList.
        UdrIdentifier ruleID = TUdrIdFactory.createIdFactory().createNullIdentifier();
        String ruleName = null;
        String ruleExternalID = null;

        boolean errorMessage = false;

        if (rule != null) {
            ruleID = rule.getRuleId();
            ruleName = rule.getName();
            ruleExternalID = rule.getExternalId();
            errorMessage = true;
        }

        TLoyaltyRuleCalculated resultReciExpanded = new TLoyaltyRuleCalculated();
        // The list is built from the receipt and the quantities still available in checkedItems,
        // so it has to be rebuilt whenever the receipt changes.
        ArrayList<TWebLoyalty.TProductPosition> productListCurrent = TPCLoyaltyRuleTools.prepareProductList(discountSetter, checkedItems, errorMessage);

        // Holds the type returned by the previous pass; it is null on the first pass, so the first
        // pass never counts as a repeat.
        TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType oldCalculatedType = null;
        // Splitting is allowed only when both the discount setter and the caller allow it.
        splitItems = discountSetter.isSplitItemsByDiscountValue() && splitItems;
        while (true) {
            // A pass is a repeat only if splitting is allowed and the previous pass returned
            // PRZELICZ_JESZCZE_RAZ; on a repeat, realizationRule answers ROZBIJ instead of
            // applying discounts.
            boolean again = splitItems && oldCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ;

            // Fallback after a failed split, or once the list holds more than 30 virtual items:
            // the state is logged, the list is rebuilt from the receipt, and splitting is switched
            // off for this pass and every later one.
            if (oldCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI
                    || TRozbiciePozycjiFunction.countVirtualItems(productListCurrent) > 30) {
                TRozbiciePozycjiFunction.log(eventJournal, rule, oldCalculatedType, productListCurrent);
                // Wersja ze ściągnięciem listy produktów z powrotem
                productListCurrent = TPCLoyaltyRuleTools.prepareProductList(discountSetter, checkedItems, errorMessage);
                splitItems = false;
                again = false;
            }
            TLoyaltyRuleCalculated result = realizationRule(discountSetter,
                    productListCurrent,
                    checkedItems,
                    coupons,
                    pktCoupons,
                    ruleID,
                    ruleName,
                    ruleExternalID,
                    splitItems,
                    again);

            // Any type other than PRZELICZONO and ROZBIJ simply starts another pass, and this
            // stored type then decides the again flag and the fallback above.
            oldCalculatedType = result.getCalculatedType();

            // PRZELICZONO ends the loop, and its result, holding the used rules, is returned.
            if (oldCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO) {
                resultReciExpanded = result;
                break;
            }
            if (oldCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ) {
                // Each prepared split is applied to the receipt. New controller entries are
                // appended at index getSize(): first a zero available quantity for each position
                // to be voided, then the quantity of each added position.
                for (TRozbiciePozycji rozbiciePozycji : TRozbiciePozycjiFunction.przygotujRozbiciePozycji(productListCurrent).values()) {

                    discountSetter.rozbijPozycje(rozbiciePozycji);

                    for (int i = 0; i < rozbiciePozycji.pozycjeDoStornowaniaList.size(); i++) {
                        checkedItems.setAvailableQuantity(checkedItems.getSize(), TNumbersFactory.ZERO);
                    }
                    for (TPozycjaDoZmiany pozycjaDoZmiany : rozbiciePozycji.pozycjeDoDodaniaList) {
                        checkedItems.setAvailableQuantity(checkedItems.getSize(), pozycjaDoZmiany.quantity);
                    }
                }
                // Przygutooawnie listy paragonu
                productListCurrent = TPCLoyaltyRuleTools.prepareProductList(discountSetter, checkedItems, errorMessage);
                // The rebuilt list contains the split lines, and the next pass computes the
                // discounts on it.
                continue;
            }
        }
        return resultReciExpanded;
    }

    /**
     * Realizuje reguły punktowe.
     *
     * @param discountSetter Obiekt obsługujący produkty na paragonie
     * @param productListCurrent Tablica produktów do weryfikacji
     * @param checkedItems Obiekt kontrolujący produkty wykorzystane przez
     * reguły
     * @param pktCoupons Ilość punktów dla wszystkich promocji do rozdysponowania
     * na pozycje
     * @param ruleID Identyfikator głównej promocji
     * @param ruleName Nazwa głównej formacji
     * @param ruleExternalID Identyfikator outsourcingowy
     * @param splitItems Czy zezwolić na podzielenie pozycji paragonu
     * @return TLoyaltyRuleCalculated Obiekt przechowujący rejestr wykorzystaych
     * reguł
     * @throws ELoyaltyException zwracane w przypadku niepowodzenia rejestracji
     * kuponu.
     */
    private static TLoyaltyRuleCalculated realizationRule(ILoyaltyDiscountSetter discountSetter,
            ArrayList<TWebLoyalty.TProductPosition> productListCurrent,
            TPCLPruductUsedController checkedItems,
            TPCLCouponCalculated[] coupons,
            INumber pktCoupons,
            UdrIdentifier ruleID,
            String ruleName,
            String ruleExternalID,
            boolean splitItems,
            boolean again) throws ELoyaltyException {

        // One pass distributes the points over the positions and checks the result against the
        // total. It then either returns a split request, returns ROZBIJ on a repeat pass, or sets
        // the discounts and assigns them to coupons.
        INumber sumDiscountVal = TNumbersFactory.ZERO;

        // Przygotowanie listy pozycji paragony
        ArrayList<TPozycjaDoRabatuKwotowego> productList = new ArrayList<TPozycjaDoRabatuKwotowego>();
        // Positions whose price equals their base price go to productList and the rest go to
        // reciptList. Both lists feed the distribution, but only productList is used for the
        // difference check and the split plan.
        ArrayList<TPozycjaDoRabatuKwotowego> reciptList = new ArrayList<TPozycjaDoRabatuKwotowego>();
        for (int i = 0; i < productListCurrent.size(); i++) {
            TWebLoyalty.TProductPosition productPosition = productListCurrent.get(i);
            TPozycjaDoRabatuKwotowego position = new TPozycjaDoRabatuKwotowego(
                    productPosition.quantity,
                    productPosition.price,
                    productPosition.value,
                    productPosition.basePrice,
                    productPosition.basePriceMin,
                    productPosition.indexOnReceipt,
                    productPosition.uuid);
            if (productPosition.price.compareTo(productPosition.basePrice) == 0) {
                productList.add(position);
            } else {
                reciptList.add(position);
            }
        }

        // Splits pktCoupons into per-unit value discounts for the positions, using the setter's
        // rounding method for discounted prices.
        ArrayList<TPositionDiscount> discountsPositions = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(
                productList,
                reciptList,
                pktCoupons,
                discountSetter.getValueDiscountPriceRoundupMethod(),
                true);

        // Obliczanie sumy wypracowanych rabatów
        for (TPositionDiscount discount : discountsPositions) {
            // The sum of the computed discounts is passed with pktCoupons to the difference check
            // below.
            sumDiscountVal = sumDiscountVal.add(discount.getDiscountValueCalculated());
        }
        // Obliczanie różnic pozwalających wykrywać przeliczenie regóły jeszcze raz
        TRoznicaWWartosciRabatu diffValue = TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(splitItems, sumDiscountVal, pktCoupons, productList);

        // A non-null difference makes the setter propose a split plan for productList, which
        // becomes the result the caller applies. With no plan, NIE_UDALO_ROZBIC_SIE_POZYCJI makes
        // the caller fall back to an unsplit list.
        if (diffValue != null) {
            TWebLoyalty.TTRansactionProductGroupManager grupManager = new TWebLoyalty.TTRansactionProductGroupManager(
                    discountSetter.getValueDiscountPriceRoundupMethod(),
                    productListCurrent,
                    discountSetter.getItemsCount());

            TRozbiciePozycji rozbiciePozycji = discountSetter.przygotujRozbiciePozycji(productList, pktCoupons, TNumbersFactory.ZERO);
            if (rozbiciePozycji != null) {
                return TRozbiciePozycjiFunction.przygotujPozycjeDoRozbicia(productListCurrent, grupManager, rozbiciePozycji);
            }
            return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI);
        }
        // On a repeat pass with no difference, ROZBIJ is returned so the caller applies the
        // prepared splits before any discount is set.
        if (again) {
            return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ);
        }

        // pktNotRealized accumulates the discount values actually obtained on the receipt and is
        // used below to choose and fill the coupons.
        INumber pktNotRealized = TNumbersFactory.ZERO;
        ArrayList<TLocRabatUstawiony> listDiscountsUsed = new ArrayList<TLocRabatUstawiony>();
        for (TPositionDiscount discount : discountsPositions) {
            // Price and base price are read, rounded to two decimals, before the discount is
            // added, so calculateRealDiscountedValue compares against the values from before the
            // discount.
            INumber basePrice = discountSetter.getPrice(discount.getIndex()).round(2);
            INumber posBasePrice = discountSetter.getItemBasePrice(discount.getIndex()).round(2);
            INumber quantityD = discount.getValueDiscount();
            INumber quantity = discount.getQuantity();

            // The item rule carries the per-unit value discount, with an empty external ID when
            // the rule has none.
            TPCLDiscount reguladabatowa = TPCLDiscountFactory.createItemRule(
                    ruleID,
                    ruleExternalID != null ? ruleExternalID : "",
                    quantityD,
                    TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, discount.getValueDiscount()),
                    ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED,
                    IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KuponPunktowy
            );

            // Setting the available quantity to zero keeps other rules from using this position
            // again.
            discountSetter.addDiscount(discount.getIndex(), reguladabatowa, true, false, true);
            checkedItems.setAvailableQuantity(discount.getIndex(), TNumbersFactory.ZERO);

            INumber discountValueWyliczony = TPCLoyaltyRuleTools.calculateRealDiscountedValue(
                    discountSetter,
                    discount.getIndex(),
                    discount.getQuantity(),
                    basePrice,
                    posBasePrice);

            // Expected total is the per-unit discount times the quantity, rounded to two decimals,
            // e.g. 1.25 x 3 = 3.75; the actual value read from the receipt is the one that coupons
            // draw on.
            INumber discountValueBycLoc = discount.getValueDiscount().multiply(quantity).round(2);

            listDiscountsUsed.add(new TRuleCouponPoints.TLocRabatUstawiony(
                    discount.getIndex().intValue(),
                    discountValueWyliczony,
                    discountValueBycLoc
            ));
            pktNotRealized = pktNotRealized.add(discountValueWyliczony);
        }

        // Every coupon starts as verified and not fully used; below, the status changes only for
        // coupons from prepareCoupons that end up fully used or not used at all.
        for (TPCLCouponCalculated coupon : coupons) {
            coupon.setCouponVerified(true);
            coupon.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.OK_NOT_FULL_USED);
        }

        // prepareCoupons picks the coupons to realize, given the obtained total and the total
        // points.
        ArrayList<TPCLCouponCalculated> couponsToRealization = TPCLoyaltyRuleOnlineCouponTools.prepareCoupons(coupons, pktNotRealized, pktCoupons);
        ArrayList<IPCLRuleUsed> rulesUsed = new ArrayList<IPCLRuleUsed>();

        // Coupons are filled in list order from positions in list order, and each position can
        // give its actual discount minus what earlier coupons took. Example: with positions giving
        // 4 and 8, a coupon of 10 takes 4 and then 6; a next coupon of 3 skips the first position,
        // takes the remaining 2 of the second and stays not fully used.
        if (pktNotRealized.isPositive()) {
            for (TPCLCouponCalculated couponToReal : couponsToRealization) {
                INumber pointsToRealize = couponToReal.getValue();
                ArrayList<TPCLRuleUsedItem> itemsUsed = new ArrayList<TPCLRuleUsedItem>();
                INumber sumUsagePointsItems = TNumbersFactory.ZERO;
                for (TLocRabatUstawiony discountLoc : listDiscountsUsed) {

                    INumber pointsCanBeUsed = discountLoc.getDiscountValue().subtract(discountLoc.getUsedValue());
                    if (!pointsCanBeUsed.isPositive()) {
                        continue;
                    }

                    UUID uuid = discountSetter.getItemUUID(discountLoc.getIndex());
                    INumber quantity = discountSetter.getItemQuantity(discountLoc.getIndex());
                    // Points of this coupon that are not yet placed.
                    INumber pointsToRealizeInPosition = pointsToRealize.subtract(sumUsagePointsItems);

                    // When the position covers the rest, the coupon is complete and the scan
                    // stops; otherwise the position's whole remaining capacity is taken and the
                    // scan moves on.
                    if (pointsCanBeUsed.compareTo(pointsToRealizeInPosition) >= 0) {
                        sumUsagePointsItems = sumUsagePointsItems.add(pointsToRealizeInPosition);
                        discountLoc.setUsedValue(discountLoc.getUsedValue().add(pointsToRealizeInPosition));

                        itemsUsed.add(TWebLoyaltyFactory.createPCLRuleUsedItem(
                                discountLoc.getIndex(),
                                uuid,
                                TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT,
                                IDiscount.DiscountType.VALUE,
                                pointsToRealizeInPosition,
                                pointsToRealizeInPosition,
                                quantity,
                                TNumbersFactory.ZERO));
                        break;
                    } else {
                        sumUsagePointsItems = sumUsagePointsItems.add(pointsCanBeUsed);
                        discountLoc.setUsedValue(discountLoc.getUsedValue().add(pointsCanBeUsed));

                        itemsUsed.add(TWebLoyaltyFactory.createPCLRuleUsedItem(
                                discountLoc.getIndex(),
                                uuid,
                                TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT,
                                IDiscount.DiscountType.VALUE,
                                pointsCanBeUsed,
                                pointsCanBeUsed,
                                quantity,
                                TNumbersFactory.ZERO));
                    }
                }
                // Status becomes OK only when the coupon's full value was used, and
                // NO_ITEMS_TO_DISCOUNT when nothing was; partial use keeps OK_NOT_FULL_USED.
                couponToReal.setValueUsed(sumUsagePointsItems);
                if (sumUsagePointsItems.compareTo(couponToReal.getValue()) == 0) {
                    couponToReal.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.OK);
                } else if (sumUsagePointsItems.isZero()) {
                    couponToReal.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.NO_ITEMS_TO_DISCOUNT);
                }
                // Only coupons with some points used get a realization entry, which lists the
                // positions and amounts taken.
                if (sumUsagePointsItems.isPositive()) {
                    rulesUsed.add(
                            TWebLoyaltyFactory.createRuleDescCouponRealization(
                                    ruleID,
                                    ruleName,
                                    ruleExternalID,
                                    couponToReal.getCoupon().getCouponCode(),
                                    couponToReal.getCoupon(),
                                    IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KuponPunktowy,
                                    sumUsagePointsItems,
                                    pointsToRealize,
                                    itemsUsed));
                }
            }
        }
        // The list of used rules may be empty, for example when no discount was obtained.
        return new TLoyaltyRuleCalculated(rulesUsed, true);
    }

    /**
     * Klasa reprezentująca rabat ustawiony na paragonie
     */
    static class TLocRabatUstawiony {

        /**
         * Index of the position on the receipt.
         */
        private int index = 0;
        /**
         * Part of discountValue already assigned to coupons; it starts at zero and grows as
         * coupons take points.
         */
        private INumber usedValue = TNumbersFactory.ZERO;
        /**
         * Actual discount on the position, computed after the discount was set; it caps what
         * coupons can take.
         */
        private INumber discountValue = TNumbersFactory.ZERO;
        /**
         * Expected discount: the per-unit value times the quantity, rounded to two decimals.
         */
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
}
