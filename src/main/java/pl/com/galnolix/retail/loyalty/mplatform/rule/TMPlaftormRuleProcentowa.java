/*
 * Applies a percentage rule across several product groups. calculate first finds how many whole
 * times the rule fits the basket. Then, for each required product, it has calculateItem choose
 * positions covering the needed units and price a value discount for each. When calculateItem's
 * difference check fires for a position, it plans a split. calculate then runs a dry pass, splits
 * the receipt positions through the setter, rebuilds the product list from the setter and
 * calculates again. Discounts are attached only in a pass that ends with no planned split and no
 * dry-run flag, and the shared controller is updated for each split and each discounted position.
 */
package pl.com.galnolix.retail.loyalty.mplatform.rule;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TPozycjaDoZmiany;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycji;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycjiFunction;
import pl.com.galnolix.retail.loyalty.TRoznicaWWartosciRabatu;
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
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
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TMPlaftormRuleProcentowa {

    /**
     * Returns the default result as soon as any required product is missing or short. Both checks
     * run in the first loop, before any discount is attached.
     */
    public static TLoyaltyRuleCalculated calculate(
            IWebLoyaltyDiscountRule rule,
            TWebLoyalty.TTRansactionProductGroupManager productGroupManager,
            ILoyaltyDiscountSetter setter,
            TPCLPruductUsedController pclPruductUsedController,
            IEventJournal eventJournal) throws ELoyaltyException {

        HashMap<String, TWebLoyalty.TProductList> productList = productGroupManager.getProductMap();

        // Policz ile razy mozna zastosowac regule
        INumber quantityMultiplier = null;

        for (TWebProductDiscountRule productDiscountRule : rule.getProductList()) {

            if (!productList.containsKey(productDiscountRule.getProductCode())) {
                return new TLoyaltyRuleCalculated();
            }

            TWebLoyalty.TProductList productGroup = productList.get(productDiscountRule.getProductCode());

            if (productGroup.getTotalQuantity().compareTo(productDiscountRule.getQuantity()) < 0) {
                return new TLoyaltyRuleCalculated();
            }

            INumber[] rst = productGroup.getTotalQuantity().
                    divideAndRemainder(productDiscountRule.getQuantity());

            // The multiplier is the smallest whole quotient over the required products. For
            // example, if the rule needs 2 of A and 1 of B and the basket has 5 A and 3 B, the
            // quotients are 2 and 3, so the multiplier is 2.
            if (quantityMultiplier == null || rst[0].compareTo(quantityMultiplier) < 0) {
                quantityMultiplier = rst[0];
            }
        }

        //wylicz rabat
        String ruleText = (rule.getTextDiscount() == null ? "" : rule.getTextDiscount());

        INumber total = TNumbersFactory.ZERO;

        INumber totalDiscount = TNumbersFactory.ZERO;

        ArrayList<TPCLRuleUsedItem> pclUsedItemList = new ArrayList<>();

        for (TWebProductDiscountRule productDiscountRule : rule.getProductList()) {
            TWebLoyalty.TProductList calculatedProductList = productList.get(productDiscountRule.getProductCode());

            // This is the number of units of this product to discount, e.g. multiplier 2 × 2
            // required = 4.
            INumber quantityForRule = quantityMultiplier.multiply(productDiscountRule.getQuantity());

            ArrayList<TWebLoyalty.TProductPosition> list2Calculate = calculatedProductList.getProductList();
            TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType ruleCalculatedType = null;
            // full starts true and turns false for good once the fallback below has run.
            // ruleCalculatedType holds the previous pass's result and is null on the first pass.
            boolean full = true;
            // The loop repeats until calculateItem returns PRZELICZONO. PRZELICZ_JESZCZE_RAZ and
            // NIE_UDALO_ROZBIC_SIE_POZYCJI go straight to the next pass, where the flags choose
            // either a dry pass or the fallback.
            while (true) {
                // A dry pass runs only right after calculateItem planned a split
                // (PRZELICZ_JESZCZE_RAZ) and while full is still true. In a dry pass,
                // calculateItem returns ROZBIJ instead of attaching discounts.
                boolean prenohCount = full && ruleCalculatedType==TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ;

                // This fallback runs when a planned split could not be prepared or the list holds
                // more than 30 virtual items. The situation is logged, the list is rebuilt from
                // the setter's current items filtered to this product, and both full and the
                // dry-run flag are cleared.
                if (ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI
                        || TRozbiciePozycjiFunction.countVirtualItems(list2Calculate) > 30) {
                    TRozbiciePozycjiFunction.log(eventJournal, rule, ruleCalculatedType, list2Calculate);
                    list2Calculate = TPCLoyaltyRuleTools.filtrPrepareProductList(
                            TPCLoyaltyRuleTools.prepareProductList(
                                    setter,
                                    pclPruductUsedController, true),
                            productDiscountRule.getProductCode());
                    full = false;
                    prenohCount = false;
                }

                TMPlaftormRuleProcentowa.TCalculatedItem calculatedItem 
                        = TMPlaftormRuleProcentowa.calculateItem(
                        list2Calculate, quantityForRule, rule.getRuleId(), setter,
                        productDiscountRule.getPrice(), ruleText,
                        pclPruductUsedController,
                        full, prenohCount);
                
                ruleCalculatedType=calculatedItem.getRuleCalculatedType();
                
                // Only this result carries totals: the real values go into totalDiscount and the
                // expected values into total, and then the next required product is handled.
                if (ruleCalculatedType==TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO) {
                    totalDiscount = totalDiscount.add(calculatedItem.getTotalDiscount());

                    total = total.add(calculatedItem.getTotalDiscountExpected());
                    
                    pclUsedItemList.addAll(calculatedItem.getPclUsedItemList());
                    
                    break;
                }
                
                // ROZBIJ comes only from a dry pass. Each prepared split is applied on the
                // receipt. For each split, the controller gets one zero entry per removed position
                // and one entry per added position holding its quantity, each at the controller's
                // current getSize() index.
                if (ruleCalculatedType==TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ) {
                
                    for (TRozbiciePozycji rozbiciePozycji : TRozbiciePozycjiFunction.przygotujRozbiciePozycji(list2Calculate).values()) {

                        setter.rozbijPozycje(rozbiciePozycji);

                        for (int i = 0; i < rozbiciePozycji.pozycjeDoStornowaniaList.size(); i++) {
                            pclPruductUsedController.setAvailableQuantity(pclPruductUsedController.getSize(), TNumbersFactory.ZERO);
                        }

                        for (TPozycjaDoZmiany pozycjeDoDodania : rozbiciePozycji.pozycjeDoDodaniaList) {
                            pclPruductUsedController.setAvailableQuantity(pclPruductUsedController.getSize(), pozycjeDoDodania.quantity);
                        }
                    }

                    // The list is rebuilt from the setter so that the next pass sees the split
                    // positions. That pass is not a dry one, because the last result was ROZBIJ.
                    list2Calculate = TPCLoyaltyRuleTools.filtrPrepareProductList(
                            TPCLoyaltyRuleTools.prepareProductList(
                                    setter,
                                    pclPruductUsedController, true),
                            productDiscountRule.getProductCode());
                }                
            }
        }

        ArrayList<IPCLRuleUsed> ruleUsedList = new ArrayList<>();
        // The multiplier is passed as an int through asInt alongside the real and expected totals.
        ruleUsedList.add(TWebLoyaltyFactory.createRuleDescDiscount(
                rule,
                totalDiscount,
                total,
                TNumbersFactory.ZERO,
                TNumbersFactory.ZERO,
                IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_MPlatform_Procentowa, pclUsedItemList, quantityMultiplier.asInt()));

        return new TLoyaltyRuleCalculated(ruleUsedList, false);

    }

    /**
     * Holds the result of one calculateItem pass. It is either a status alone, with zero totals
     * and an empty list, or the real and expected discount totals and used items under the default
     * PRZELICZONO status.
     */
    static class TCalculatedItem {

        TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType ruleCalculatedType = TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO;

        INumber totalDiscount = TNumbersFactory.ZERO;

        INumber totalDiscountExpected = TNumbersFactory.ZERO;

        ArrayList<TPCLRuleUsedItem> pclUsedItemList = new ArrayList<>();

        public TCalculatedItem(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType ruleCalculatedType) {
            this.ruleCalculatedType = ruleCalculatedType;
        }

        /**
         * ruleCalculatedType stays at PRZELICZONO, the only status whose totals calculate reads.
         */
        public TCalculatedItem(INumber totalDiscount, INumber totalDiscountExpected, ArrayList<TPCLRuleUsedItem> pclUsedItemList) {
            this.totalDiscount = totalDiscount;
            this.totalDiscountExpected = totalDiscountExpected;
            this.pclUsedItemList = pclUsedItemList;
        }

        public TCalculatedItem(INumber totalDiscount, INumber totalDiscountExpected, ArrayList<TPCLRuleUsedItem> pclUsedItemList, ArrayList<TRoznicaWWartosciRabatu> roznicaWWartosciRabatuList) {
            this.totalDiscount = totalDiscount;
            this.totalDiscountExpected = totalDiscountExpected;
            this.pclUsedItemList = pclUsedItemList;
        }

        public TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType getRuleCalculatedType() {
            return ruleCalculatedType;
        }

        public INumber getTotalDiscount() {
            return totalDiscount;
        }

        public INumber getTotalDiscountExpected() {
            return totalDiscountExpected;
        }

        public ArrayList<TPCLRuleUsedItem> getPclUsedItemList() {
            return pclUsedItemList;
        }
    }

    /**
     * Chooses positions to cover quantity and prices a percentage value discount for each. Then it
     * either reports that a split is needed or attaches the discounts. Nothing is attached until
     * every chosen position has passed the difference check.
     */
    static TCalculatedItem calculateItem(
            ArrayList<TWebLoyalty.TProductPosition> list2Calculate,

            INumber quantity,
            UdrIdentifier ruleId,
            ILoyaltyDiscountSetter setter,
            INumber productPrice,
            String ruleText,
            TPCLPruductUsedController pclPruductUsedController,
            boolean full, boolean prenothCall) throws ELoyaltyException {

        INumber remainedQuantity = quantity;

        ArrayList<TWebLoyalty.TProductPosition> calculatedProductList = new ArrayList<>();

        // First choice is a single position whose quantity equals the target exactly, used whole.
        // The first such position wins.
        for (TWebLoyalty.TProductPosition tp : list2Calculate) {
            if (tp.getQuantity().compareTo(quantity) == 0) {

                TWebLoyalty.TProductPosition d_tp = tp.duplicate();

                d_tp.quantityUsed = tp.getQuantity();

                calculatedProductList.add(d_tp);
                break;
            }
        }

        if (calculatedProductList.size() == 0) {
            // Second choice is positions of exactly one unit, taken until their count reaches the
            // target. For example, target 3 with positions 1, 2, 1, 1 picks the three single
            // units. If fewer than the target are found, they are discarded.
            ArrayList<TWebLoyalty.TProductPosition> sets = new ArrayList<>();

            INumber totalSets = TNumbersFactory.ZERO;
            for (TWebLoyalty.TProductPosition tp : list2Calculate) {
                if (tp.getQuantity().compareTo(TNumbersFactory.ONE) == 0) {
                    TWebLoyalty.TProductPosition d_tp = tp.duplicate();
                    d_tp.quantityUsed = TNumbersFactory.ONE;
                    sets.add(d_tp);
                    totalSets = totalSets.add(TNumbersFactory.ONE);
                    if (totalSets.compareTo(quantity) == 0) {
                        break;
                    }
                }
            }

            if (totalSets.compareTo(quantity) == 0) {
                calculatedProductList.addAll(sets);
            }

        }

        if (calculatedProductList.size() == 0) {
            // Last choice walks every position and takes the lesser of its quantity and what
            // remains. For example, target 4 over positions 3 and 2 uses 3, then 1. Once nothing
            // remains, later positions are still added with quantityUsed zero.
            for (TWebLoyalty.TProductPosition tp : list2Calculate) {
                INumber quantitySet = TNumbersFactory.ZERO;
                if (remainedQuantity.compareTo(tp.getQuantity()) > 0) {
                    quantitySet = tp.getQuantity();
                } else {
                    quantitySet = remainedQuantity;
                }
                remainedQuantity = remainedQuantity.subtract(quantitySet);

                TWebLoyalty.TProductPosition d_tp = tp.duplicate();
                d_tp.quantityUsed = quantitySet;
                calculatedProductList.add(d_tp);
            }
        }

        INumber totalDiscount = TNumbersFactory.ZERO;

        ArrayList<TWebLoyalty.TRabatKwotowyDoNalozenia> rabatKwotowyDoNalozeniaList = new ArrayList<>();

        for (TWebLoyalty.TProductPosition tp : calculatedProductList) {

            INumber posQuantity = tp.quantityUsed;
            // productPrice acts as a percent of the unit price. For example, 20.00 × 15 / 100 =
            // 3.00 per unit, and 3.00 × 2 used units = 6.00.
            INumber discountValue = tp.price.multiply(productPrice).divideStd(TNumbersFactory.HUNDRED, 2).round(2);
            discountValue = discountValue.multiply(posQuantity).round(2);

            ArrayList<TPozycjaDoRabatuKwotowego> pozycjaDoRabatuKwotowegoList = new ArrayList<>();

            TPozycjaDoRabatuKwotowego pozycjaDoRabatuKwotowego;
            // The split input carries the position's full quantity, while discountValue covers
            // only the units used.
            pozycjaDoRabatuKwotowego = new TPozycjaDoRabatuKwotowego(
                    tp.quantity, tp.price, tp.value, tp.basePrice, tp.basePriceMin, tp.indexOnReceipt, tp.uuid);

            pozycjaDoRabatuKwotowegoList.add(pozycjaDoRabatuKwotowego);

            // Oblicz
            ArrayList<TPositionDiscount> positionDiscountList = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(
                    pozycjaDoRabatuKwotowegoList,
                    new ArrayList<>(),
                    discountValue,
                    setter.getValueDiscountPriceRoundupMethod(),
                    true);

            INumber itemDiscount = TNumbersFactory.ZERO;

            // Discounts are queued here and attached only after the loop, so an early return below
            // leaves the receipt unchanged.
            if (positionDiscountList.size() > 0) {

                TPositionDiscount valueDiscountPosition = positionDiscountList.get(0);
                itemDiscount = valueDiscountPosition.getDiscountValueCalculated();

                rabatKwotowyDoNalozeniaList.add(
                        new TWebLoyalty.TRabatKwotowyDoNalozenia(
                                valueDiscountPosition, discountValue, posQuantity));
            }

            // This check gets full, the split's itemDiscount and the expected discountValue. A
            // non-null result stops the pass, and the setter is asked to prepare a split of this
            // position.
            if (TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(
                    full,
                    itemDiscount,
                    discountValue,
                    pozycjaDoRabatuKwotowegoList) != null) {

                TRozbiciePozycji rozbiciePozycji = setter.przygotujRozbiciePozycji(
                        pozycjaDoRabatuKwotowegoList,
                        discountValue,
                        TNumbersFactory.ZERO);

                // A prepared split is registered against list2Calculate with a group manager in
                // VDPR_STANDARD_WITH_SPLIT_ITEMS mode, and calculate follows with a dry pass. If
                // no split could be prepared, calculate gets NIE_UDALO_ROZBIC_SIE_POZYCJI and
                // takes the fallback.
                if (rozbiciePozycji != null) {

                    TRozbiciePozycjiFunction.przygotujPozycjeDoRozbicia(
                            list2Calculate,
                            new TWebLoyalty.TTRansactionProductGroupManager(
                                    TDiscountRoundup.ValueDiscountPriceRoundup.VDPR_STANDARD_WITH_SPLIT_ITEMS,
                                    list2Calculate,
                                    setter.getItemsCount()),
                            rozbiciePozycji);

                    return new TCalculatedItem(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ);

                } else {
                    return new TCalculatedItem(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI);
                }

            }

        }
        
        // In a dry pass with no difference found, ROZBIJ tells calculate to carry out the splits,
        // and no discount is attached.
        if (prenothCall) {
            return new TCalculatedItem(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ);
        }        

        ArrayList<TPCLRuleUsedItem> pclUsedItemList = new ArrayList<>();

        INumber totalDiscountExpected = TNumbersFactory.ZERO;
        //rabat wyliczony, przypisz rabat
        for (TWebLoyalty.TRabatKwotowyDoNalozenia d2add : rabatKwotowyDoNalozeniaList) {
            totalDiscountExpected = totalDiscountExpected.add(d2add.expectedValue);

            TPositionDiscount valueDiscountPosition = d2add.posDiscount;

            // Price and base price are read before addDiscount, so they do not include this rule's
            // discount when calculateRealDiscountedValue uses them.
            INumber price = setter.getPrice(valueDiscountPosition.index).round(2);
            INumber basePrice = setter.getItemBasePrice(valueDiscountPosition.index).round(2);

            IDiscount discountAdapter = TDiscountFactory.createDiscountAdapter(
                    IDiscount.DiscountType.VALUE, valueDiscountPosition.getValueDiscount());

            TPCLDiscount pclDiscount = TPCLDiscountFactory.createItemRule(
                    ruleId,
                    valueDiscountPosition.getValueDiscount(),
                    discountAdapter,
                    ruleText,
                    ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED,
                    IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_MPlatform_Procentowa);

            setter.addDiscount(valueDiscountPosition.index, pclDiscount, true, false, true);

            //Przelicz rabat
            INumber realDiscountValue = TPCLoyaltyRuleTools.calculateRealDiscountedValue(setter,
                    valueDiscountPosition.getIndex(), valueDiscountPosition.getQuantity(),
                    price, basePrice);

            totalDiscount = totalDiscount.add(realDiscountValue);

            // The used item records the per-position value discount from the split, plus the
            // expected value and the units used.
            pclUsedItemList.add(TWebLoyaltyFactory.createPCLRuleUsedItem(
                    valueDiscountPosition.index.intValue(),
                    setter.getItemUUID(valueDiscountPosition.index.intValue()),
                    TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT,
                    IDiscount.DiscountType.VALUE,
                    valueDiscountPosition.getValueDiscount(),
                    d2add.expectedValue,
                    d2add.quantity, TNumbersFactory.ZERO));
            // The position's available quantity is set to zero however many of its units were
            // used.
            pclPruductUsedController.setAvailableQuantity(valueDiscountPosition.index, TNumbersFactory.ZERO);
        }

        // This result is built with the default PRZELICZONO status.
        return new TCalculatedItem(totalDiscount, totalDiscountExpected, pclUsedItemList);

    }
}
