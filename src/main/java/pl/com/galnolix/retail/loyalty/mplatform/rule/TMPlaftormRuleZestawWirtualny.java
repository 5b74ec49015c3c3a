/*
 * Computes a virtual-set promotion. The rule lists several products, each with a required quantity
 * and a price, and the discount covers as many whole sets as the basket can fill. A first pass
 * over the rule's products reads the grouped basket totals to find that set count, and it returns
 * an empty result as soon as one product is absent or short. A second pass prices each product's
 * share through TMPlaftormRulePromosztukaZaCene.calculateItem. It splits basket positions through
 * the setter and rebuilds the product list whenever it is asked to, then adds the discounts into
 * one rule-used entry.
 */
package pl.com.galnolix.retail.loyalty.mplatform.rule;

import java.util.ArrayList;
import java.util.HashMap;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoZmiany;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycji;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycjiFunction;
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TMPlaftormRuleZestawWirtualny {
    
    /**
     * The setter and pclPruductUsedController are shared across every product of the rule. Splits
     * made for one product change the positions and used quantities that later products see.
     */
    public static TLoyaltyRuleCalculated calculate(IWebLoyaltyDiscountRule rule, TWebLoyalty.TTRansactionProductGroupManager ageGroups, ILoyaltyDiscountSetter setter, TPCLPruductUsedController pclPruductUsedController, IEventJournal eventJournal) throws ELoyaltyException {
        // Keyed by product code; each TProductList carries the total quantity of that product
        // across the basket.
        final HashMap<String, TWebLoyalty.TProductList> productMap = ageGroups.getProductMap();
        // Holds the number of complete sets. It stays null until the first rule product has been
        // checked.
        INumber minQuantity = null;

        TWebProductDiscountRule productDiscountRule;
        INumber remQuantityInGroup;
        for (Object productDiscountRule1 : rule.getProductList()) {
            productDiscountRule = (TWebProductDiscountRule) productDiscountRule1;

            // A single missing product means no set can be formed, so the whole rule yields an
            // empty result.
            if (!productMap.containsKey(productDiscountRule.getProductCode())) {
                return new TLoyaltyRuleCalculated();
            } else {
                final TWebLoyalty.TProductList productList = productMap.get(productDiscountRule.getProductCode());

                // An equal quantity passes, since one full set is still possible.
                if (productList.getTotalQuantity().compareTo(productDiscountRule.getQuantity()) < 0) {
                    return new TLoyaltyRuleCalculated();
                }

                // Element 0 of the result is taken as the number of whole required quantities this
                // product covers. Example: for A required 2 with 5 in the basket, and B required 3
                // with 7, A gives 2 and B gives 2.
                final INumber[] r = productList.getTotalQuantity().divideAndRemainder(productDiscountRule.getQuantity());
                remQuantityInGroup = r[0];

                // Keeps the smallest count over all products, because the scarcest product limits
                // the number of sets. With the example above, minQuantity ends at 2.
                if ((minQuantity == null) || remQuantityInGroup.compareTo(minQuantity) < 0) {
                    minQuantity = remQuantityInGroup;
                }
            }
        }

        INumber quantityTotal = TNumbersFactory.ZERO;
        INumber pointsTotal = TNumbersFactory.ZERO;
        INumber transactionPointsOutcome = TNumbersFactory.ZERO;
        final ArrayList<TPCLRuleUsedItem> pclIdUsedList = new ArrayList<>();

        TMPlaftormRuleProcentowa.TCalculatedItem calculatedItem;
        ArrayList<TWebLoyalty.TProductPosition> plist;
        // Runs only when every product passed the first loop, so each code is present in
        // productMap here.
        for (Object productDiscountRule1 : rule.getProductList()) {
            productDiscountRule = (TWebProductDiscountRule) productDiscountRule1;

            final TWebLoyalty.TProductList productList = productMap.get(productDiscountRule.getProductCode());
            // Units of this product consumed by the sets. With 2 sets and a required 3, that is 6
            // units.
            final INumber quantity = minQuantity.multiply(productDiscountRule.getQuantity());
            quantityTotal = quantityTotal.add(quantity);

            // A null stan marks the first attempt, so recalculate starts false.
            TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType stan = null;
            // Stays true until the fallback below switches off per-position preparation for this
            // product.
            boolean przygotujPoszczegolnePozycje = true;

            plist = productList.getProductList();

            // The loop leaves only through the break on PRZELICZONO. Every other state makes it
            // try again with an adjusted list or flags.
            while (true) {
                // Asks calculateItem to recalculate only after it returned PRZELICZ_JESZCZE_RAZ
                // and per-position preparation is still on.
                boolean recalculate = przygotujPoszczegolnePozycje && (stan == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ);

                // Fallback when splitting failed or the list holds more than 30 virtual items. It
                // logs the state and rebuilds the list, and both flags go false for the next and
                // all later attempts on this product.
                if ((stan == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI) || TRozbiciePozycjiFunction.countVirtualItems(plist) > 30) {
                    TRozbiciePozycjiFunction.log(eventJournal, rule, stan, plist);

                    plist = TPCLoyaltyRuleTools.filtrPrepareProductList(TPCLoyaltyRuleTools.prepareProductList(setter, pclPruductUsedController, true), productDiscountRule.getProductCode());

                    przygotujPoszczegolnePozycje = false;
                    recalculate = false;
                }

                // Prices this product's share at the rule's price for it, over the quantity of
                // units the sets consume.
                calculatedItem = TMPlaftormRulePromosztukaZaCene.calculateItem(plist, quantity, rule, setter, productDiscountRule.getPrice(), pclPruductUsedController, przygotujPoszczegolnePozycje, recalculate);

                stan = calculatedItem.getRuleCalculatedType();

                // Success: the achieved and expected discounts and the used items are added to the
                // running totals.
                if (stan == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO) {
                    pointsTotal = pointsTotal.add(calculatedItem.getTotalDiscount());
                    transactionPointsOutcome = transactionPointsOutcome.add(calculatedItem.getTotalDiscountExpected());
                    pclIdUsedList.addAll(calculatedItem.getPclUsedItemList());
                    break;
                } else if (stan == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ) {
                    TRozbiciePozycji rozbiciePozycji;
                    for (Object rozbiciePozycji1 : TRozbiciePozycjiFunction.przygotujRozbiciePozycji(plist).values()) {

                        rozbiciePozycji = (TRozbiciePozycji) rozbiciePozycji1;

                        setter.rozbijPozycje(rozbiciePozycji);

                        // For each reversed position, the available quantity at the controller's
                        // current size index is set to zero.
                        for (int i = 0; i < rozbiciePozycji.pozycjeDoStornowaniaList.size(); i++) {
                            pclPruductUsedController.setAvailableQuantity(pclPruductUsedController.getSize(), TNumbersFactory.ZERO);
                        }

                        // Then, for each added position, the available quantity at the current
                        // size index is set to that position's quantity.
                        for (TPozycjaDoZmiany pozycjaDoDodania : rozbiciePozycji.pozycjeDoDodaniaList) {
                            pclPruductUsedController.setAvailableQuantity(pclPruductUsedController.getSize(), pozycjaDoDodania.quantity);
                        }

                    }

                    // Rebuilds and filters the list from the setter's current positions, so the
                    // next attempt sees the split positions.
                    plist = TPCLoyaltyRuleTools.filtrPrepareProductList(TPCLoyaltyRuleTools.prepareProductList(setter, pclPruductUsedController, true), productDiscountRule.getProductCode());
                }
            }
        }

        final ArrayList<IPCLRuleUsed> rules = new ArrayList<>();

        // One entry covers the whole rule. It holds the summed discount, the expected points
        // outcome and every used item, with the set count passed as an int.
        rules.add(TWebLoyaltyFactory.createRuleDescDiscount(rule, pointsTotal, transactionPointsOutcome, TNumbersFactory.ZERO, TNumbersFactory.ZERO, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_MPlatform_ZestawWirtualny, pclIdUsedList, minQuantity.asInt()));

        return new TLoyaltyRuleCalculated(rules, false);
    }

}
