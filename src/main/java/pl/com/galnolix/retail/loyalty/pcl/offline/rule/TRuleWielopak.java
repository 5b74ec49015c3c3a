/*
 * Computes Wielopak discount rules on a receipt. check validates a rule's thresholds and product
 * list, and calculate handles each product of the rule, calling ruleCalculate repeatedly until it
 * reports PRZELICZONO. ruleCalculate groups the matching receipt positions, works out how many
 * units qualify and the total amount off, spreads that amount over positions and writes the
 * discounts through the setter. When the spread amounts do not add up, it asks for positions to be
 * split; calculate performs the split, extends the usage controller and rebuilds the position list
 * before trying again.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.rule;

import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TRoznicaWWartosciRabatu;
import pl.com.galnolix.retail.loyalty.TPozycjaDoZmiany;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycji;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycjiFunction;
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscountFactory;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLoyaltyDefaultFunction;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPositionDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Klasa implementująca regułę rabatową typu Wielopak
 *
 */
class TRuleWielopak {
    /**
     * Metoda wykonuje sprawdzenie poprawności zdefiniowanej reguły rabatowej
     * typu Wielopak
     * 
     * @param rule - reguła rabatowa
     * @param eventJournal - dziennik logów
     * @return true - zdefiniowana reguła jest poprawna<br>
     *         false - wykryto błędy w zdefiniowanej regule Wielopak
     */
    public static boolean check(IWebLoyaltyDiscountRule rule, IEventJournal eventJournal) {
        // A bad threshold definition only sets the result to false, so checking continues and a
        // missing product list is still logged as well.
        boolean result = true;
        // ruleCalculate divides by Int1 and takes Number1 off per full group, so a missing or zero
        // amount, or a zero group size, makes the rule unusable.
        if (rule.getNumber1() == null || rule.getNumber1().isZero() || rule.getInt1() == 0) {
            eventJournal.logEvent(Level.SEVERE, "Błędna definicja reguły o id = " + rule.getRuleId());
            result = false;
        }
        // An empty product list returns false at once, whatever the threshold check found.
        if (rule.getProductList().size() == 0) {
            eventJournal.logEvent(Level.WARNING, "Brak zdefiniowanych towarów dla reguły o id: " + rule.getRuleId());
            return false;
        }
        return result;
    }

    /**
     * Wykonuje przeliczenie reguły rabatowej typu Wielopak
     * 
     * @param rule             definicje reguły rabatowej
     * @param setter           interfejs dostępu do danych paragonu, zapewnia
     *                         dodanie rabatu do pozycji
     * @param productUsed      kontroler zarządzający parametrem poziomu wykorzystania
     *                         każdej pozycji na paragonie podczas przeliczania rabatów
     * @param isSplit          - true- podzielono paragon na pozycje
     * @param journal          dziennik logów
     *
     * @return wynik przeliczenia reguły
     * @throws ELoyaltyException wyjątek rzucany gdy wystąpi błąd przeliczenia
     *                           reguły
     */
    public static TLoyaltyRuleCalculated calculate(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter setter,
                                                   TPCLPruductUsedController productUsed, boolean isSplit, IEventJournal journal)
            throws ELoyaltyException {

        // Collects the used-rule records of every product whose calculation ended as PRZELICZONO;
        // they are returned together at the end.
        ArrayList<IPCLRuleUsed> usedRules = new ArrayList<>();
        boolean useCode = rule.useCode();
        // A null text becomes an empty string, which is passed to every discount created for this
        // rule.
        String textDiscount = rule.getTextDiscount() != null ? rule.getTextDiscount() : "";

        for (TWebProductDiscountRule productRule : rule.getProductList()) {

            boolean retryCalc = false;
            // Split-and-retry is used only when the setter splits items by discount value and the
            // receipt is already split; the flag also goes to the difference check in
            // ruleCalculate.
            if (setter.isSplitItemsByDiscountValue() && isSplit) {
                retryCalc = true;
            }

            TLoyaltyRuleCalculated result;

            // Null on the first pass, so isWait starts out false.
            TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType calculateType = null;

            // Receipt positions matching this product, built from the setter and the controller's
            // available quantities.
            ArrayList<TWebLoyalty.TProductPosition> setterProductList = TPCLoyaltyRuleTools.prepareProductList(setter,
                    productUsed, useCode, productRule);

            // przeliczanie powtarzane do skutku, po ewentualnym rozbiciu pozycji paragonu
            while (true) {

                // After a PRZELICZ_JESZCZE_RAZ result with retry on, the next call is told to
                // return ROZBIJ instead of applying discounts, so the pending split is carried out
                // first.
                boolean isWait = retryCalc
                        && calculateType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ;

                // Fallback: after a failed split, or when the list holds more than 30 virtual
                // items, the case is logged, the list is rebuilt from the current receipt, and
                // retry and wait are switched off for the remaining passes on this product.
                if ((calculateType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI)
                        || TRozbiciePozycjiFunction.countVirtualItems(setterProductList)>30)
                 {
                    TRozbiciePozycjiFunction.log(journal, rule, calculateType, setterProductList);
                    setterProductList = TPCLoyaltyRuleTools.prepareProductList(setter, productUsed, useCode, productRule);
                    isWait=false;
                    retryCalc=false;
                }

                result = ruleCalculate(rule, setter, productUsed, textDiscount, productRule, setterProductList, journal,retryCalc,isWait);
                calculateType = result.getCalculatedType();

                // Only PRZELICZONO ends the loop for this product; any other type runs another
                // pass.
                if (calculateType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO) {
                    usedRules.addAll(result.getUsedRuleList());
                    break;
                }
                if (calculateType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ) {

                    // Each split is applied to the receipt through the setter. The controller then
                    // gets entries appended at its end (index getSize()): one with zero available
                    // quantity for each position to cancel, and one for each added position with
                    // that position's quantity.
                    for (TRozbiciePozycji rozbiciePozycji : TRozbiciePozycjiFunction.przygotujRozbiciePozycji(setterProductList).values()) {
                        setter.rozbijPozycje(rozbiciePozycji);

                        for (int i = 0; i < rozbiciePozycji.pozycjeDoStornowaniaList.size(); i++) {
                            productUsed.setAvailableQuantity(productUsed.getSize(), TNumbersFactory.ZERO);
                        }
                        for (TPozycjaDoZmiany pozycjaDoZmiany : rozbiciePozycji.pozycjeDoDodaniaList) {
                            productUsed.setAvailableQuantity(productUsed.getSize(), pozycjaDoZmiany.quantity);
                        }

                    }

                    // Rebuilt so the next pass works on the positions produced by the split.
                    setterProductList = TPCLoyaltyRuleTools.prepareProductList(setter, productUsed, useCode, productRule);
                }

            }

        }

        // Carries the used rules of all products, with the same false flag that ruleCalculate uses
        // for its own result.
        return new TLoyaltyRuleCalculated(usedRules, false);
    }

    /**
     * Przelicza regułę Wielopak dla jednego towaru z listy reguły
     */
    private static TLoyaltyRuleCalculated ruleCalculate(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter setter, TPCLPruductUsedController productUsed, String textDiscount, TWebProductDiscountRule productRule, ArrayList<TWebLoyalty.TProductPosition> setterProductList, IEventJournal journal, boolean retryCalc, boolean isWait) throws ELoyaltyException {
        // Groups the positions by product key, using the setter's rounding method for value
        // discounts.
        TWebLoyalty.TTRansactionProductGroupManager groupManager = new TWebLoyalty.TTRansactionProductGroupManager(setter.getValueDiscountPriceRoundupMethod(), setterProductList, setter.getItemsCount());
        // The lookup key must match the product map's keys: the product code when the rule uses
        // codes, otherwise the hash of the product id.
        String code = rule.useCode() ? productRule.getProductCode() : productRule.getProductId().getHashCode();

        TWebLoyalty.TProductList productList = groupManager.getProductMap().get(code);
        if (productList == null) {
            return new TLoyaltyRuleCalculated();
        }

        INumber totalQuantity = productList.getTotalQuantity();
        INumber totalValue = productList.getTotalBaseValue();

        // A product with no quantity or no base value gets an empty result.
        if ((totalQuantity.isZero()) || (totalValue.isZero())) {
            return new TLoyaltyRuleCalculated();
        }

        INumber quantityToDiscount = TNumbersFactory.ZERO;
        INumber discountValue = TNumbersFactory.ZERO;

        // Two-tier mode applies when Int2 is set (not -1 or 0) and Number2 exists: each full group
        // of Int2 units earns Number1 plus Number2, and the leftover units earn Number1 per full
        // group of Int1. Example: Int1=2, Int2=5, Number1=1, Number2=3 and 7 units give count=1
        // and ilosc1=5; the leftover 2 units give ilosc2=2, so all 7 units qualify and the
        // discount is 1+3+1=5.
        if (rule.getInt2() != -1 && rule.getInt2() != 0 && rule.getNumber2() != null) {

            INumber count = totalQuantity.divide(TNumbersFactory.createNumber(rule.getInt2()), 0, INumber.ROUNDING_MODE.DOWN);
            INumber ilosc1 = count.multiply(TNumbersFactory.createNumber(rule.getInt2()));
            INumber ilosc2 = totalQuantity.subtract(ilosc1).divide(TNumbersFactory.createNumber(rule.getInt1()), 0, INumber.ROUNDING_MODE.DOWN).multiply(TNumbersFactory.createNumber(rule.getInt1()));

            quantityToDiscount = ilosc1.add(ilosc2);

            INumber rabat1 = count.multiply(rule.getNumber1());
            INumber rabat2 = count.multiply(rule.getNumber2());
            INumber ilosc3 = totalQuantity.subtract(ilosc1).divide(TNumbersFactory.createNumber(rule.getInt1()), 0, INumber.ROUNDING_MODE.DOWN).multiply(rule.getNumber1());

            discountValue = rabat1.add(rabat2).add(ilosc3);
        } else {
            // Single tier: Int1=3, Number1=2 and 7 units give count=2, so 6 units qualify with 4
            // off, and the seventh unit is left undiscounted.
            INumber count = totalQuantity.divide(TNumbersFactory.createNumber(rule.getInt1()), 0, INumber.ROUNDING_MODE.DOWN);
            quantityToDiscount = count.multiply(TNumbersFactory.createNumber(rule.getInt1()));
            discountValue = count.multiply(rule.getNumber1());
        }

        // Fewer units than one full group, or no amount, gives an empty result.
        if ((quantityToDiscount.asInt() == 0) || (discountValue.isZero())) {
            return new TLoyaltyRuleCalculated();
        }
        // A discount larger than the base value of all grouped units is rejected rather than
        // capped.
        if (discountValue.compareTo(totalValue) == 1) {
            journal.logEvent(Level.WARNING, "Upust po przekroczeniu przedziałów wielopaku jest większy od wartości pozycji ");
            return new TLoyaltyRuleCalculated();
        }

        ArrayList<TPozycjaDoRabatuKwotowego> discountedPositions = new ArrayList<>();
        // Picks the positions that supply the quantityToDiscount units.
        ArrayList<TWebLoyalty.TProductPosition> productPositions = productList.getProductListToUse(quantityToDiscount);

        for (TWebLoyalty.TProductPosition productPosition : productPositions) {
            TPozycjaDoRabatuKwotowego itemPosition;
            itemPosition = new TPozycjaDoRabatuKwotowego(productPosition.quantity, productPosition.price, productPosition.value, productPosition.basePrice, productPosition.basePriceMin, productPosition.indexOnReceipt, productPosition.uuid);
            discountedPositions.add(itemPosition);
        }

        // Spreads the total amount over these positions with the setter's rounding method; the
        // per-position results are summed below.
        ArrayList<TPositionDiscount> listDiscountValues = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(discountedPositions, new ArrayList<>(), discountValue, setter.getValueDiscountPriceRoundupMethod(), true);

        INumber totalDiscount = TNumbersFactory.ZERO;
        for (TPositionDiscount discount : listDiscountValues) {
            totalDiscount = totalDiscount.add(discount.getDiscountValueCalculated());
        }

        // When the summed per-position amounts differ from discountValue, the setter proposes a
        // split so the amount can be spread evenly. A proposal sends a split result back to
        // calculate; no proposal returns NIE_UDALO_ROZBIC_SIE_POZYCJI, which makes calculate fall
        // back to an unsplit list.
        TRoznicaWWartosciRabatu roznica = TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(retryCalc, totalDiscount, discountValue, discountedPositions);
        if (roznica != null) {

            TRozbiciePozycji rozbiciePozycji = setter.przygotujRozbiciePozycji(discountedPositions, discountValue, TNumbersFactory.ZERO);
            if (rozbiciePozycji != null) {
                return TRozbiciePozycjiFunction.przygotujPozycjeDoRozbicia(setterProductList, groupManager, rozbiciePozycji);
            } else {
                return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI);
            }
        }

        // On a wait pass nothing is applied; ROZBIJ makes calculate split positions before the
        // next pass.
        if (isWait) {
            return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ);
        }

        ArrayList<TPCLRuleUsedItem> rulesUsedItemlist = new ArrayList<>();

        INumber discountValueAll = TNumbersFactory.ZERO;

        for (TPositionDiscount discount : listDiscountValues) {
            INumber quantityUse = TNumbersFactory.ZERO;
            if (quantityToDiscount.compareTo(discount.getQuantity()) >= 0) {
                quantityUse = discount.getQuantity();
                quantityToDiscount = quantityToDiscount.subtract(discount.getQuantity());
            } else {
                quantityToDiscount = TNumbersFactory.ZERO;
            }

            INumber quantity = discount.getQuantity();
            // Price and base price are read before the discount is added, rounded to 2 decimals,
            // and passed afterwards to calculateRealDiscountedValue.
            INumber price = setter.getPrice(discount.getIndex()).round(2);
            INumber price_base = setter.getItemBasePrice(discount.getIndex()).round(2);
            // The position's discount value times its quantity, rounded to 2 decimals, e.g. 0.33 ×
            // 3 = 0.99.
            INumber value1 = discount.getValueDiscount().multiply(quantity).round(2);

            IDiscount discount1 = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, discount.getValueDiscount());
            TPCLDiscount rule_discount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), discount.getValueDiscount(), discount1, textDiscount, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Wielopak);

            // Writes the value discount to the receipt position through the setter.
            setter.addDiscount(discount.getIndex(), rule_discount, true, true, true);

            // The real discount is read back from the setter after applying; the sum of these
            // amounts, not discountValue, decides below whether the rule counts as used.
            INumber realDiscountValue = TPCLoyaltyRuleTools.calculateRealDiscountedValue(setter, discount.getIndex(), discount.getQuantity(), price, price_base);
            UUID index = setter.getItemUUID(discount.getIndex());

            rulesUsedItemlist.add(TWebLoyaltyFactory.createPCLRuleUsedItem(discount.getIndex(), index, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, IDiscount.DiscountType.VALUE, realDiscountValue, value1, quantity, TNumbersFactory.ZERO));
            discountValueAll = discountValueAll.add(realDiscountValue);
            // Sets the position's available quantity to zero in the shared controller, which is
            // passed to prepareProductList whenever a position list is built.
            productUsed.setAvailableQuantity(discount.getIndex(), TNumbersFactory.ZERO);
        }

        if (discountValueAll.isZero()) {
            return new TLoyaltyRuleCalculated();
        }

        ArrayList<IPCLRuleUsed> rules = new ArrayList<>();
        // A single record for the whole rule, holding the real total, the computed total and the
        // per-item list.
        rules.add(TWebLoyaltyFactory.createRuleDescDiscount(rule, discountValueAll, discountValue, null, TNumbersFactory.ZERO, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Wielopak, rulesUsedItemlist, 1));

        return new TLoyaltyRuleCalculated(rules, false);
    }


}
