/*
 * Evaluates a loyalty rule that grants per-product discounts once the value of qualifying receipt
 * items reaches the rule's number1. check filters out rule definitions that cannot be evaluated.
 * calculate measures the qualifying value, reads the participating positions and calls
 * calculateRule in a loop. calculateRule matches receipt product groups against the rule's
 * products, decides the quantity each group gets, queues rate or value discounts per position and
 * applies them to the setter only after every product has been processed. When a value discount
 * needs a position split, calculateRule returns a split request instead; calculate then has the
 * setter split positions, updates the shared product controller and re-reads positions. Applied
 * positions get a zero available quantity in that controller.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter.DiscountModeType;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule.WebLoyaltyRuleType;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TPozycjaDoZmiany;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycji;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycjiFunction;
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty.TProductList;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty.TProductPosition;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty.TRabatKwotowyDoNalozenia;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty.TRabatProcentowyDoNalozenia;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty.TTRansactionProductGroupManager;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscountFactory;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLProductCheck;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLoyaltyDefaultFunction;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPositionDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Holds only static methods and helper types; all mutable state lives in the setter and product
 * controller passed in by the caller.
 */
public class TRuleRabatOdIlosci {

    /**
     * Returns true only when number1 is set, the rule lists at least one product and int2 is an
     * accepted mode.
     */
    static boolean check(IWebLoyaltyDiscountRule rule, IEventJournal journal) {
        if (rule.getNumber1() == null) {
            return false;
        }
        // This is the only rejection that writes to the journal; the others return false silently.
        if (rule.getProductList().size() == 0) {
            journal.logEvent(Level.WARNING, "Brak zdefiniowanych towarów dla reguły o id: " + rule.getRuleId());
            return false;
        }
        // Values -1, 0 and 1 pass as they are. Value 3 passes only with a non-zero number1,
        // because calculateRule divides the transaction value by number1 in that mode. Any other
        // value fails.
        switch (rule.getInt2()) {
            case -1:
            case 0:
            case 1:
                break;
            case 3:
                if (rule.getNumber1().isZero()) {
                    return false;
                }
                break;
            default:
                // niepoprawny typ rabatu 2
                return false;
        }
        return true;
    }

    /**
     * Returns an empty result when the qualifying value is below number1. Otherwise it loops until
     * calculateRule reports PRZELICZONO, carrying out position splits between passes whenever a
     * pass returns ROZBIJ. PerQuantity does not change the discount maths; it is only ANDed with
     * the setter's split flag. Modes 1 and 3 of int2 are passed on to calculateRule as its
     * calculateBasedOnQuantity flag.
     */
    static TLoyaltyRuleCalculated calculate(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter setter,
            TPCLPruductUsedController productController,
            boolean PerQuantity, IEventJournal journal) throws ELoyaltyException, UdrException {

        //jeśli suma wartości produktów biorących udział w rabacie jest mniejsza niż próg z reguły to
        INumber transactionValue = TPCLoyaltyRuleTools.calculateTransactionValueWithChecker(setter,
                TPCLProductCheck.createCheckerTreshold(rule));
        // Example: with number1 = 100, a qualifying value of 99.99 compares below and gives an
        // inactive rule, while exactly 100 activates it.
        if (transactionValue.compareTo(rule.getNumber1()) < 0) {
            //rabat jest nieaktywny
            return new TLoyaltyRuleCalculated();
        }
        //rabat jest aktywny - wyliczamy wartość rabatu
        //regułę liczymy na podstawie ilości lub kwoty w zależności od pola int2
        boolean calculateBasedOnValue = (rule.getInt2() == 1) || (rule.getInt2() == 3);
        //tutaj będzie ustawiony typ przeliczenia jeżeli przeliczenie wykrzycza
        TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType calculatedType = null;

        // pobieramy pozycje z transakcji biorące udział w regule
        ArrayList<TProductPosition> productList = TPCLoyaltyRuleTools.prepareProductListFromTransaction(rule, setter, productController);

        // Splitting is allowed only when the setter supports splitting by discount value and the
        // caller asked for per-quantity handling. Inside this call it can be switched off below
        // but is never switched back on.
        boolean splitItem = setter.isSplitItemsByDiscountValue() && PerQuantity;
        // The state carried between passes is calculatedType from the previous pass and
        // productList. The first pass starts with calculatedType null, so neither the
        // recalculation flag nor the fallback branch fires on it.
        while (true) {
            //sprawdzamy czy w poprzedniej iteracji rozbiliśmy pozycje, a czy pozycje trzeba przeliczyć jeszcze raz
            boolean makeCalculateOneMoreTime = splitItem && (calculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ);

            // Fallback: if the previous pass could not split a position, or countVirtualItems
            // reports more than 30 items, the case is logged, positions are re-read from the
            // transaction and splitting is disabled, so the next pass runs with splitItem false
            // and without the recalculation flag.
            if (calculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI
                    || TRozbiciePozycjiFunction.countVirtualItems(productList) > 30) {
                TRozbiciePozycjiFunction.log(journal, rule, calculatedType, productList);
                // Re-reading discards any split bookkeeping held in the old list, so the next pass
                // starts from the setter's current positions.
                productList = TPCLoyaltyRuleTools.prepareProductListFromTransaction(rule, setter, productController);
                makeCalculateOneMoreTime = false;
                // blokuje rozbijanie pozycji
                splitItem = false;
            }
            //wyliczamy wartość rabatu
            TLoyaltyRuleCalculated calculated = calculateRule(rule, setter, productList, transactionValue, calculateBasedOnValue, productController,
                    splitItem, makeCalculateOneMoreTime);
            // This type also decides, at the top of the next pass, whether the recalculation flag
            // or the fallback branch applies.
            calculatedType = calculated.getCalculatedType();
            if (calculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO) {
                //pomyślnie wyliczono rabaty
                return calculated;
            }
            // ROZBIJ: every split prepared from productList is performed through the setter, the
            // controller is brought in line with the new positions, and positions are read again
            // before the next pass.
            if (calculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ) {
                //trzeba rozbić pozycje, więc ...
                for (TRozbiciePozycji rozbicie : TRozbiciePozycjiFunction.przygotujRozbiciePozycji(productList).values()) {
                    // After each setter split, entries are registered in the controller at index
                    // getSize(). First comes one zero-quantity entry for each position in
                    // pozycjeDoStornowaniaList, then one entry for each item in
                    // pozycjeDoDodaniaList.
                    setter.rozbijPozycje(rozbicie);
                    for (int i = 0; i < rozbicie.pozycjeDoStornowaniaList.size(); i++) {
                        // ustawiam na 0 ilosc bo rozbite stornuje
                        productController.setAvailableQuantity(productController.getSize(), TNumbersFactory.ZERO);
                    }
                    //o ile udalo sie pozycje rozbic to ustawiamy liczbe rozbitych pozycji do nalozenia promocji
                    for (TPozycjaDoZmiany pozycjaDoZmiany : rozbicie.pozycjeDoDodaniaList) {
                        // Each added position is registered with the quantity the split assigned
                        // to it, so the re-read list and later passes see it as available in that
                        // amount.
                        productController.setAvailableQuantity(productController.getSize(), pozycjaDoZmiany.quantity);
                    }
                }
                //pobieram pozycje ponownie
                productList = TPCLoyaltyRuleTools.prepareProductListFromTransaction(rule, setter, productController);
            }
        }
    }

    /**
     * Runs one evaluation pass. It groups positions by product key, decides how much quantity the
     * rule covers in each group, and builds queued rate or value discounts per position. Only
     * after all groups succeed are the discounts written to the setter. Split requests,
     * NIE_UDALO_ROZBIC_SIE_POZYCJI and the makeCalculateOneMoreTime return all happen before any
     * addDiscount call. The parameter calculateBasedOnQuantity receives calculate's
     * calculateBasedOnValue, which is true for int2 values 1 and 3.
     */
    private static TLoyaltyRuleCalculated calculateRule(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter setter,
            ArrayList<TProductPosition> productList,
            INumber transactionValue, boolean calculateBasedOnQuantity, TPCLPruductUsedController productController,
            boolean splitItem,
            boolean makeCalculateOneMoreTime) throws ELoyaltyException, UdrException {
        // stworz dane o transakcji
        TTRansactionProductGroupManager transactionProductGroupManager
                = new TTRansactionProductGroupManager(setter.getValueDiscountPriceRoundupMethod(), productList, setter.getItemsCount());
        // With no product groups the pass returns an empty result before the rule's products are
        // even mapped.
        if (transactionProductGroupManager.getProductMap().size() == 0) {
            return new TLoyaltyRuleCalculated();
        }

        // mapuj towary z regoly
        HashMap<String, TProductItemRule> productFromRouleMap = getProductFromRule(rule.getProductList());

        // porownaj zrodlo i dane wymagane w regule i wyklucz ewentualnie nadmiar ilosciowy
        HashMap<String, TItemDiscountPrepare> itemsToDiscountPrepared = new HashMap<String, TItemDiscountPrepare>();
        // Group keys are looked up in the map built by getProductFromRule, which keys by the
        // product id's getHashCode(). The lookup relies on the transaction groups using that same
        // key form.
        LOOP:
        for (Entry<String, TProductList> productMapItem : transactionProductGroupManager.getProductMap().entrySet()) {
            TProductList productGroup = productMapItem.getValue();
            INumber quantityFromReceipt = productGroup.getTotalQuantity();

            String productKey = productMapItem.getKey();

            // Starts at zero. Any int2 branch that does not assign it leaves the group to be
            // skipped by the zero check below.
            INumber quantityToUseRuleThisTime = TNumbersFactory.ZERO;
            TProductItemRule checkProduct = productFromRouleMap.get(productKey);

            switch (rule.getInt2()) {
                // ilosc   
                case -1:
                // ilosc
                case 0: {
                    // Int2 values 0 and -1 work all-or-nothing. The whole receipt quantity is
                    // taken once it reaches the rule's required quantity, and is then capped by
                    // ruleMaxQuantity. Example: required 3, receipt 5, max 4 gives 4; a receipt of
                    // 2 gives 0 and the group is skipped.
                    if (quantityFromReceipt.compareTo(checkProduct.ruleProductQuantityRemaining) >= 0) {
                        quantityToUseRuleThisTime = quantityFromReceipt;
                    }

                    // A null ruleMaxQuantity means no cap, which is the case when the rule product
                    // had no param1.
                    if (checkProduct.ruleMaxQuantity != null) {
                        if (quantityToUseRuleThisTime.compareTo(checkProduct.ruleMaxQuantity) > 0) {
                            quantityToUseRuleThisTime = checkProduct.ruleMaxQuantity;
                        }
                    }
                    break;

                }
                // wielokrotnosc ilosci
                case 1: {
                    // Mode 1 caps the receipt quantity by the max, then rounds down to whole
                    // multiples of the required quantity. Example: receipt 7, max 6, required 4: 7
                    // is capped to 6, 6 div 4 is 1, so 4 units are used.
                    INumber quantityFromReceiptNumber = TNumbersFactory.createNumber(quantityFromReceipt);
                    if (checkProduct.ruleMaxQuantity != null) {
                        if (quantityFromReceiptNumber.compareTo(checkProduct.ruleMaxQuantity) > 0) {
                            quantityFromReceiptNumber = TNumbersFactory.createNumber(checkProduct.ruleMaxQuantity);
                        }
                    }
                    //wylicz ile razy reguła pasuje do warunku
                    INumber numberOfruleUsageQuantityPerProduct = quantityFromReceiptNumber.divideAndRemainder(checkProduct.ruleProductQuantityRemaining)[0];
                    //powyższa wielkość mnożymy przez wielkość zużywaną przez reguła dla tego produktu
                    quantityToUseRuleThisTime = numberOfruleUsageQuantityPerProduct.multiply(checkProduct.ruleProductQuantityRemaining);
                    break;
                }
                // obliczanie na ilosciach zapozyc
                case 3: {

                    // Mode 3 computes the same per-product multiple as mode 1, and also how many
                    // whole times the qualifying value covers number1; the smaller count is
                    // multiplied by the required quantity. Example: required 2 and receipt 7 give
                    // 3 uses, value 250 with number1 = 100 gives 2 uses, so 4 units are covered.
                    INumber quantityFromReceiptNumber = TNumbersFactory.createNumber(quantityFromReceipt);
                    if (checkProduct.ruleMaxQuantity != null) {
                        if (quantityFromReceiptNumber.compareTo(checkProduct.ruleMaxQuantity) > 0) {
                            quantityFromReceiptNumber = TNumbersFactory.createNumber(checkProduct.ruleMaxQuantity);
                        }
                    }

                    //wylicz ile razy reguła pasuje do warunku
                    INumber numberOfruleUsageQuantityPerProduct = quantityFromReceiptNumber.divideAndRemainder(checkProduct.ruleProductQuantityRemaining)[0];

                    // This is the integer part of transactionValue / number1. check() rejects a
                    // zero number1 for this mode, so the division has a non-zero divisor.
                    INumber numberOfruleUsage = transactionValue.divideAndRemainder(rule.getNumber1())[0];

                    // When the value count is zero the group keeps quantity zero and is skipped.
                    if (!numberOfruleUsage.isZero()) {
                        //wybieramy tę wartosc jezeli  mniejsza wielkosc 
                        if (numberOfruleUsage.compareTo(numberOfruleUsageQuantityPerProduct) < 0) {
                            quantityToUseRuleThisTime = numberOfruleUsage;
                            quantityToUseRuleThisTime = quantityToUseRuleThisTime.multiply(checkProduct.ruleProductQuantityRemaining);
                        } else {
                            quantityToUseRuleThisTime = numberOfruleUsageQuantityPerProduct;
                            quantityToUseRuleThisTime = quantityToUseRuleThisTime.multiply(checkProduct.ruleProductQuantityRemaining);
                        }

                    }

                }
                // Case 3 reaches this point without a break. The default label has no statements,
                // so control continues straight to the zero check.
                default:

            }

            //jeśli suma pozycji z paragonu jest 0 to nie dodaj ich do listy
            if (quantityToUseRuleThisTime.isZero()) {
                // Groups that did not reach the required quantity never enter
                // itemsToDiscountPrepared and get no discount in this pass.
                continue LOOP;
            }

            // For int3 == 0 (a rate discount, by the discountType convention in TItemDiscount), a
            // partly covered group is narrowed to the positions getProductListToUse returns for
            // the covered quantity. Other int3 values keep the whole group and leave the choice of
            // positions to prepareItemToDiscount.
            if (rule.getInt3() == 0) {
                if (productGroup.getTotalQuantity().compareTo(quantityToUseRuleThisTime) != 0) {
                    //wydobywamy pozycje tyle ile możliwe
                    ArrayList<TProductPosition> productListToUse = productGroup.getProductListToUse(quantityToUseRuleThisTime);
                    productGroup = new TProductList();
                    productGroup.setProductList(productListToUse);
                }
            }

            // One prepared entry per product key. The rule's per-product discount and required
            // quantity travel with it and later set the usage count.
            itemsToDiscountPrepared.put(productKey, new TItemDiscountPrepare(rule.getInt3(),
                    checkProduct.ruleProductDiscount, checkProduct.ruleProductQuantityRemaining, quantityToUseRuleThisTime, productGroup));
        }

        // wylicz rabaty dla pozycji
        //rezultaty:
        ArrayList<TRuleRabatOdIlosci.TPowiazaniePozycjiRegulyZRabatami> powiazaniePozycjiZRegulaList = new ArrayList<TRuleRabatOdIlosci.TPowiazaniePozycjiRegulyZRabatami>();
        // Falls back to an empty string when the rule has no text, so the discount objects built
        // below always get a non-null description.
        String ruleDesc = "";
        if (rule.getTextDiscount() != null) {
            ruleDesc = rule.getTextDiscount();
        }
        //sprawdzamy reguly
        for (TItemDiscountPrepare checkDiscount : itemsToDiscountPrepared.values()) {

            // Lists the positions and per-position quantities to discount. An empty list means
            // this product adds no binding at all.
            ArrayList<TItemDiscount> itemDiscount = checkDiscount.prepareItemToDiscount();
            if (itemDiscount.size() == 0) {
                //wracamy do nastepnej pozycji
                continue;
            }

            // This is the remaining budget of units to discount for the product. It is drawn down
            // only on the value-discount path, and only when calculateBasedOnQuantity is true.
            INumber quantityToDiscountLeft = TNumbersFactory.createNumber(checkDiscount.quantityToDiscount);

            ArrayList<TRabatKwotowyDoNalozenia> rabatKwotowyDoNalozeniaList = new ArrayList<TRabatKwotowyDoNalozenia>();
            ArrayList<TRabatProcentowyDoNalozenia> rabatProcentowyDoNalozeniaList = new ArrayList<TRabatProcentowyDoNalozenia>();

            // odnieś rabaty do pozycji
            INumber totalREcpeitValueDiscount = TNumbersFactory.ZERO;
            for (TItemDiscount itemDiscountToChange : itemDiscount) {
                //wyciagamy informacje o pozycji
                int testIndex = itemDiscountToChange.indexOnReceipt;
                // For forced-price items this is the precomputed promotional base price; otherwise
                // it is the rule's own discount figure.
                INumber discountValueOrRate = itemDiscountToChange.getDiscount();
                INumber quantityFromReceipt = itemDiscountToChange.quantity;

                //obmiczam rabat procentowy lub kwotowy
                if (!(itemDiscountToChange.isDiscountValue() || itemDiscountToChange.isDiscountPrice())) {
                    //dodamy dla pozycji rabat procentowy
                    IDiscount discountAdapter = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE, discountValueOrRate);
                    // Neither value nor price mode means a rate discount. It is built now with a
                    // zero amount and only queued; its real effect is measured after addDiscount
                    // in the apply phase.
                    TPCLDiscount pclDiscount = TPCLDiscountFactory.createItemRule(rule.getRuleId(),
                            TNumbersFactory.ZERO, discountAdapter, ruleDesc, DiscountModeType.DISCOUNTED, WebLoyaltyRuleType.Regula_RabatOdIlosciTow);
                    rabatProcentowyDoNalozeniaList.add(new TRabatProcentowyDoNalozenia(testIndex, pclDiscount, quantityFromReceipt));
                } else {
                    // rabat kwotowy
                    INumber productTotalValueToDiscount = TNumbersFactory.ZERO;
                    // Value mode multiplies the per-unit discount by the quantity. Example: 2.50
                    // off for 3 units gives 7.50.
                    if (itemDiscountToChange.isDiscountValue()) {
                        //rabat jest w postaci kwoty - wylicz wartosc rabatu
                        productTotalValueToDiscount = discountValueOrRate.multiply(quantityFromReceipt);
                    } else if (itemDiscountToChange.isDiscountPrice()) {
                        // rabat jako cena bazowa
                        INumber productBasePrice = setter.getItemBasePrice(testIndex);
                        // Price mode uses the gap between the position's base price and the target
                        // price, times the quantity. Example: base 12.00, target 9.50, quantity 2
                        // gives 5.00.
                        INumber difference = productBasePrice.subtract(discountValueOrRate);
                        productTotalValueToDiscount = difference.multiply(quantityFromReceipt);
                    }

                    totalREcpeitValueDiscount = totalREcpeitValueDiscount.add(productTotalValueToDiscount);
                    // dodaj pozycje
                    ArrayList<TPozycjaDoRabatuKwotowego> productToDiscount = new ArrayList<TPozycjaDoRabatuKwotowego>();
                    // The value-discount calculator receives a one-element list built from this
                    // position's current quantity, prices, index and uuid. Because of that, the
                    // code below reads the first element of its result as this position's share.
                    TProductPosition product = transactionProductGroupManager.getProduct(testIndex);
                    TPozycjaDoRabatuKwotowego posValueDiscountItem = new TPozycjaDoRabatuKwotowego(
                            product.quantity, product.price, product.value, product.basePrice, product.basePriceMin, testIndex, product.uuid);
                    productToDiscount.add(posValueDiscountItem);

                    ArrayList<TPositionDiscount> listPosDiscount = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(productToDiscount, new ArrayList<>(),
                            productTotalValueToDiscount, setter.getValueDiscountPriceRoundupMethod(), true);

                    INumber suma = TNumbersFactory.ZERO;
                    TPositionDiscount checkDiscountNode = listPosDiscount.get(0);
                    //jezeli ilosc pozycji nie rozbita to dodaj w calosci
                    INumber discountQuantity;
                    // Outside quantity-based mode, the node's whole quantity is used. Otherwise
                    // the unit budget is drawn down. Example: a budget of 5 with node quantities 3
                    // and then 4 gives 3 and then 2, leaving 0.
                    if (!calculateBasedOnQuantity) {
                        discountQuantity = checkDiscountNode.quantity;
                    } else {
                        if (quantityToDiscountLeft.compareTo(checkDiscountNode.quantity) >= 0) {
                            discountQuantity = checkDiscountNode.quantity;
                            quantityToDiscountLeft = quantityToDiscountLeft.subtract(discountQuantity);
                        } else {
                            discountQuantity = quantityToDiscountLeft;
                            quantityToDiscountLeft = TNumbersFactory.ZERO;
                        }
                    }

                    // A non-null result, judged together with splitItem, stops the pass. The
                    // setter is asked for a split plan covering this one position for
                    // discountQuantity units. With a plan, the caller receives the split request
                    // built by przygotujPozycjeDoRozbicia; without one it receives
                    // NIE_UDALO_ROZBIC_SIE_POZYCJI, which makes calculate disable splitting.
                    // Positions not yet processed are left untouched.
                    if (TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(splitItem,
                            checkDiscountNode.getDiscountValueCalculated(), productTotalValueToDiscount, productToDiscount) != null) {
                        TRozbiciePozycji rozbiciePozycji = setter.przygotujRozbiciePozycji(productToDiscount, productTotalValueToDiscount, discountQuantity);

                        if (rozbiciePozycji != null) {
                            // oznacz w nodzie ze pozycja musi byc rozbita
                            return TRozbiciePozycjiFunction.przygotujPozycjeDoRozbicia(productList, transactionProductGroupManager, rozbiciePozycji);

                        } else {
                            return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI);
                        }
                    }
                    // The discount is queued with its target amount and the item's quantity. The
                    // setter is not touched until every product has been processed.
                    rabatKwotowyDoNalozeniaList.add(new TRabatKwotowyDoNalozenia(checkDiscountNode, productTotalValueToDiscount, quantityFromReceipt));
                }

            }
            //dodajemy dane powiazane pozycje<->rabaty
            powiazaniePozycjiZRegulaList.add(new TPowiazaniePozycjiRegulyZRabatami(rabatKwotowyDoNalozeniaList,
                    rabatProcentowyDoNalozeniaList, checkDiscount.ruleProductQuantity));
        }

        // calculate sets this flag when splitting is on and the previous pass returned
        // PRZELICZ_JESZCZE_RAZ. Once every check has passed, the pass stops here with ROZBIJ, so
        // calculate performs the splits prepared from productList and re-reads positions before
        // any discount is applied.
        if (makeCalculateOneMoreTime) {
            return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculatedType.ROZBIJ);
        }
        //realesuj rabaty
        ArrayList<IPCLRuleUsed> ruleList = new ArrayList<IPCLRuleUsed>();

        //dodajemy rabaty przeliczone do transakcji
        //przyjmuję że reguła się obliczy dowolną liczbę razy (jednorazowo lub do wyczerpania ilości promocyjnej)
        for (TPowiazaniePozycjiRegulyZRabatami wyliczonePowiazanie : powiazaniePozycjiZRegulaList) {
            // Each binding yields one IPCLRuleUsed entry with its own used items and total.
            ArrayList<TPCLRuleUsedItem> listUsedRule = new ArrayList<TPCLRuleUsedItem>();
            //zmniejszamy liczbę diostępnych dla danego bloku dla każdej pozycji z bloku
            INumber totalDiscountValue = TNumbersFactory.ZERO;

            // Stays zero for a binding that has only value discounts; the rate loop below resets
            // it to null.
            INumber addeddiscountRate = TNumbersFactory.ZERO;

            for (TRabatKwotowyDoNalozenia checkRuleTest : wyliczonePowiazanie.rabatKwotowyList) {

                //AKTUALIZOWANIE AKTYWNOSCI POZYCJI
                //dodaj rabat do pozycji
                TPositionDiscount posDiscount = checkRuleTest.posDiscount;
                // The price, base price and quantity are captured before addDiscount, so
                // calculateRealDiscountedValue can compare the position before and after the
                // discount. Prices are rounded to 2 decimals.
                INumber addPrice = setter.getPrice(posDiscount.getIndex()).round(2);// price
                INumber originPrice = setter.getItemBasePrice(posDiscount.getIndex()).round(2);// price;
                INumber origianQuantity = setter.getItemQuantity(posDiscount.getIndex());
                // The queued node's value becomes a VALUE-type discount tied to the rule id and
                // description.
                IDiscount discountAdapter = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, posDiscount.getValueDiscount());
                TPCLDiscount pclDiscount = TPCLDiscountFactory.createItemRule(rule.getRuleId(),
                        posDiscount.getValueDiscount(), discountAdapter, ruleDesc, DiscountModeType.DISCOUNTED, WebLoyaltyRuleType.Regula_RabatOdIlosciTow);

                // Applies the discount through the setter. The rate loop below passes the same
                // boolean flags.
                setter.addDiscount(posDiscount.getIndex(), pclDiscount, true, false, true);
                // zapamietaj

                INumber realValueAddeddiscount = TPCLoyaltyRuleTools.calculateRealDiscountedValue(setter, posDiscount.getIndex(), origianQuantity, addPrice, originPrice);
                // The totals use the measured effect of the discount, not the requested amount.
                // The requested amount is kept separately as originValue.
                totalDiscountValue = totalDiscountValue.add(realValueAddeddiscount);

                INumber originValue = posDiscount.getValueDiscount();

                UUID productUUID = setter.getItemUUID(posDiscount.getIndex());

                TPCLRuleUsedItem usedItem = TWebLoyaltyFactory.createPCLRuleUsedItem(posDiscount.getIndex(), productUUID, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT,
                        IDiscount.DiscountType.VALUE, realValueAddeddiscount,
                        originValue, checkRuleTest.quantity,
                        TNumbersFactory.ZERO);

                listUsedRule.add(usedItem);

                // Sets the position's available quantity in the shared controller to zero once its
                // discount is applied.
                productController.setAvailableQuantity(posDiscount.index, TNumbersFactory.ZERO);
            }
            // Rate discounts are applied the same way as value discounts, but they are logged with
            // the rule's original rate instead of an amount.
            for (TRabatProcentowyDoNalozenia checkRuleTest : wyliczonePowiazanie.rabatProcentowyList) {

                UUID productUUID = null;
                // Resetting to null means any binding with rate discounts passes null as this
                // argument to createRuleDescDiscount, while a binding with only value discounts
                // passes zero.
                addeddiscountRate = null;
                INumber addPrice = setter.getPrice(checkRuleTest.index).round(2);// price
                INumber originPrice = setter.getItemBasePrice(checkRuleTest.index).round(2);// price;
                INumber origianQuantity = setter.getItemQuantity(checkRuleTest.index);
                // The discount object was built in the calculation phase and is applied here
                // unchanged.
                setter.addDiscount(checkRuleTest.index, checkRuleTest.discount, true, false, true);
                // zapamietaj
                INumber realValueAddeddiscount = TPCLoyaltyRuleTools.calculateRealDiscountedValue(setter, checkRuleTest.index, origianQuantity, addPrice, originPrice);
                totalDiscountValue = totalDiscountValue.add(realValueAddeddiscount);
                productUUID = setter.getItemUUID(checkRuleTest.index);

                //dodaj jako aktywne reguły
                INumber originRate = checkRuleTest.discount.getDiscount().getValue();

                TPCLRuleUsedItem usedItem = TWebLoyaltyFactory.createPCLRuleUsedItem(checkRuleTest.index, productUUID,
                        TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT,
                        IDiscount.DiscountType.RATE, realValueAddeddiscount, originRate, checkRuleTest.quantity, TNumbersFactory.ZERO);

                listUsedRule.add(usedItem);

                productController.setAvailableQuantity(checkRuleTest.index, TNumbersFactory.ZERO);
            }

            // Sets the usage count for this binding. In quantity-based mode it is the total
            // discounted units divided by the required quantity, keeping the integer part; for
            // example, 7 units with a requirement of 3 gives 2. Otherwise it is 1.
            int ruleToFindMoreFiyty = 0;
            if (calculateBasedOnQuantity) {
                INumber totalQuantity = TNumbersFactory.ZERO;
                for (TPCLRuleUsedItem item : listUsedRule) {
                    totalQuantity = totalQuantity.add(item.getQuantity());
                }

                ruleToFindMoreFiyty = totalQuantity.divideAndRemainder(wyliczonePowiazanie.ruleProductQuantity)[0].asInt();

            } else {
                ruleToFindMoreFiyty = 1;
            }
            // The rule entry gets the summed real discount, the rate marker described above and
            // this binding's used items.
            IPCLRuleUsed rule_discount = TWebLoyaltyFactory.createRuleDescDiscount(rule, totalDiscountValue, addeddiscountRate, null, TNumbersFactory.ZERO,
                    WebLoyaltyRuleType.Regula_RabatOdIlosciTow, listUsedRule,
                    ruleToFindMoreFiyty);
            ruleList.add(rule_discount);
        }

        // No bindings means no discount was applied, and an empty result is returned.
        if (ruleList.size() == 0) {

            return new TLoyaltyRuleCalculated();
        }

        ArrayList<IPCLRuleUsed> returnRuleList = new ArrayList<IPCLRuleUsed>();

        // Quantity-based mode returns one used-rule entry per product. Otherwise all entries are
        // merged into one, with summed discounts, all used items and a usage count of 1.
        if (calculateBasedOnQuantity) {
            returnRuleList.addAll(ruleList);

        } else {
            ArrayList<TPCLRuleUsedItem> usedPosList = new ArrayList<TPCLRuleUsedItem>();
            INumber totalDiscount = TNumbersFactory.ZERO;
            INumber totalDiscountValue = TNumbersFactory.ZERO;
            for (IPCLRuleUsed rulePlied : ruleList) {
                // Both totals sum the same getDiscount values. The second one goes into the
                // argument that receives addeddiscountRate in the per-product case.
                totalDiscountValue = totalDiscountValue.add(rulePlied.getDiscount());
                totalDiscount = totalDiscount.add(rulePlied.getDiscount());
                usedPosList.addAll(rulePlied.getUsedItemList());

            }

            IPCLRuleUsed whole_rule_discount = TWebLoyaltyFactory.createRuleDescDiscount(rule, totalDiscountValue, totalDiscount, null,
                    TNumbersFactory.ZERO, WebLoyaltyRuleType.Regula_RabatOdIlosciTow, usedPosList, 1);

            returnRuleList.add(whole_rule_discount);

        }

        return new TLoyaltyRuleCalculated(returnRuleList, false);
    }

    /**
     * Maps each rule product's id hash key to its discount (getPrice), its required quantity
     * (getQuantity) and an optional max quantity. A later product with the same key replaces an
     * earlier one.
     */
    private static HashMap<String, TProductItemRule> getProductFromRule(ArrayList<TWebProductDiscountRule> productList) throws UdrException {
        HashMap<String, TProductItemRule> product = new HashMap<String, TProductItemRule>();
        for (TWebProductDiscountRule item : productList) {
            INumber cen = item.getPrice();
            INumber ilosc = item.getQuantity();
            INumber maxReduce = null;
            if (item.getParam1() != null) {
                // The max quantity is param1 divided by 10000 and kept to 4 decimal places; for
                // example, 25000 gives 2.5000. Without param1 it stays null, which means no cap.
                maxReduce = item.getParam1().divideStd(TNumbersFactory.createNumber(10000), 4);
            }

            TProductItemRule getproduct = new TProductItemRule(cen, ilosc, maxReduce);
            String productKey = item.getProductId().getHashCode();
            product.put(productKey, getproduct);

        }
        return product;
    }

    /**
     * Links one product's queued value and rate discounts with the rule's required quantity. The
     * apply phase uses it to add the discounts and to count rule usages.
     */
    private static class TPowiazaniePozycjiRegulyZRabatami {

        /**
         * @name rabatKwotowyList
         * @type {ArrayList<TRabatKwotowyDoNalozenia>}
         */
        private ArrayList<TRabatKwotowyDoNalozenia> rabatKwotowyList = new ArrayList<TRabatKwotowyDoNalozenia>();

        /**
         * @name rabatProcentowyList
         * @type {ArrayList<TRabatProcentowyDoNalozenia>}
         */
        private ArrayList<TRabatProcentowyDoNalozenia> rabatProcentowyList = new ArrayList<TRabatProcentowyDoNalozenia>();

        /**
         * @name ruleProductQuantity
         * @type {INumber}
         */
        private INumber ruleProductQuantity = TNumbersFactory.ZERO;

        public TPowiazaniePozycjiRegulyZRabatami(ArrayList<TRabatKwotowyDoNalozenia> rabatKwotowyDoNalozeniaList, ArrayList<TRabatProcentowyDoNalozenia> rabatProcentowyDoNalozeniaList, INumber ruleProductQuantity) {
            this.rabatKwotowyList = rabatKwotowyDoNalozeniaList;
            this.rabatProcentowyList = rabatProcentowyDoNalozeniaList;
            this.ruleProductQuantity = ruleProductQuantity;
        }
    }

    /**
     * Holds the rule-side data for one product. ruleProductQuantityRemaining is the minimum
     * quantity in modes 0 and -1 and the divisor in modes 1 and 3. A null ruleMaxQuantity means no
     * cap.
     */
    static class TProductItemRule {

        INumber ruleProductDiscount = TNumbersFactory.ZERO;
        INumber ruleProductQuantityRemaining = TNumbersFactory.ZERO;
        INumber ruleMaxQuantity = null;

        /**
         * @name TProductItemRule
         * @constructor
         * @param {INumber} ruleProductDiscount
         * @param {INumber} ruleProductQuantityRemaining
         * @param {INumber} ruleMaxQuantity
         */
        TProductItemRule(INumber ruleProductDiscount, INumber ruleProductQuantityRemaining, INumber ruleMaxQuantity) {
            this.ruleProductDiscount = ruleProductDiscount;
            this.ruleProductQuantityRemaining = ruleProductQuantityRemaining;
            this.ruleMaxQuantity = ruleMaxQuantity;
        }
    }

    /**
     * Describes one receipt position to discount, the quantity to discount and how the discount
     * figure is to be read.
     */
    public static class TItemDiscount {

        int indexOnReceipt = 0;
        INumber discountFromRule = TNumbersFactory.ZERO;
        INumber quantity = TNumbersFactory.ZERO;

        INumber discountCalculated = TNumbersFactory.ZERO;
        int discountType = 0;//0 - rabat procentowy, 1 -  rabat kwotowy, 2 . jako cena bazowa

        boolean isForcePriceDiscount = false;

        public TItemDiscount(int indexOnReceipt, INumber discountFromRule, INumber quantity, int discountType, boolean isForcePriceDiscount, INumber discountCalculated) {
            this.indexOnReceipt = indexOnReceipt;
            this.discountFromRule = discountFromRule;
            this.quantity = quantity;
            this.discountType = discountType;
            this.isForcePriceDiscount = isForcePriceDiscount;
            this.discountCalculated = discountCalculated;
        }

        boolean isDiscountValue() {
            return discountType == 1;
        }

        /**
         * A forced item is only created with ruleInt3 0, so its discountType is 0. It still takes
         * the price path in calculateRule, because this check comes before the type test.
         */
        boolean isDiscountPrice() {
            if (isForcePriceDiscount) {
                return true;
            }
            return discountType == 2;
        }

        /**
         * Forced items return the precomputed promotional base price; all others return the rule's
         * own figure.
         */
        public INumber getDiscount() {
            if (isForcePriceDiscount) {
                return discountCalculated;
            }
            return discountFromRule;
        }

    }

    /**
     * Per-product input for prepareItemToDiscount: how much of the group to discount and how the
     * rule's discount is expressed (ruleInt3).
     */
    static class TItemDiscountPrepare {

        private INumber ruleProductDiscount = TNumbersFactory.ZERO;
        private INumber ruleProductQuantity = TNumbersFactory.ZERO;

        /**
         * Read directly by calculateRule to seed the per-product unit budget.
         */
        public INumber quantityToDiscount = TNumbersFactory.ZERO;
        private TProductList productList = null;
        private int ruleInt3 = -1;

        /**
         * @name TItemDiscountPrepare
         * @constructor
         * @param {int} ruleInt3
         * @param {INumber} ruleProductDiscount
         * @param {INumber} ruleProductQuantity
         * @param {INumber} quantityToDiscount
         * @param {TProductList} productList
         */
        TItemDiscountPrepare(int ruleInt3, INumber ruleProductDiscount, INumber ruleProductQuantity,
                INumber quantityToDiscount, TProductList productList) {
            this.ruleInt3 = ruleInt3;
            this.ruleProductDiscount = ruleProductDiscount;
            this.ruleProductQuantity = ruleProductQuantity;
            this.quantityToDiscount = quantityToDiscount;
            this.productList = productList;
        }

        /**
         * When the requested quantity equals the group's total, every position is returned at its
         * full quantity. Otherwise positions from getProductListToUse are taken in order until the
         * requested quantity is used up, and the last one may be taken only in part.
         */
        ArrayList<TItemDiscount> prepareItemToDiscount() {
            ArrayList<TItemDiscount> return_value = new ArrayList<TItemDiscount>();

            if (this.quantityToDiscount.compareTo(productList.getTotalQuantity()) == 0) {
                for (TProductPosition item : productList.getProductList()) {
                    TItemDiscount discount = new TItemDiscount(item.indexOnReceipt, ruleProductDiscount, item.quantity, ruleInt3, false, TNumbersFactory.ZERO);
                    return_value.add(discount);
                }
            } else {
                //jest konkretna liczba produktów lub jest więcej niż dzisie i wtedy będzie to filtrowane metodą getProductListToUse
                // dla kazdej pozycji dostaw pozycje
                boolean forcePrice = false;
                INumber forceDiscountValue = TNumbersFactory.ZERO;
                // For ruleInt3 0, the rate is turned into a target base price taken from the first
                // position: base minus base × rate / 100, rounded down to 2 places. Example: base
                // 19.99 at 15 gives 2.9985, which rounds to 2.99, so the target is 17.00. Every
                // returned item then takes the price path.
                if (ruleInt3 == 0) {
                    forcePrice = true;
                    TProductPosition getProduct = this.productList.getProductList().get(0);
                    INumber basePrice = getProduct.basePrice;
                    INumber promoBaseValue = basePrice.subtract(basePrice.multiply(ruleProductDiscount).divide(TNumbersFactory.HUNDRED, 2, INumber.ROUNDING_MODE.DOWN));
                    forceDiscountValue = promoBaseValue;
                }

                INumber tempQuantityToDiscount = quantityToDiscount;
                for (TProductPosition item : productList.getProductListToUse(tempQuantityToDiscount)) {
                    INumber discountQuantity = TNumbersFactory.ZERO;
                    // Example: needing 5 over positions of 3 and 4, the first takes 3, the second
                    // takes 2, and then the loop stops at zero.
                    if (tempQuantityToDiscount.compareTo(item.quantity) > 0) {
                        discountQuantity = item.quantity;
                    } else {
                        discountQuantity = tempQuantityToDiscount;
                    }

                    tempQuantityToDiscount = tempQuantityToDiscount.subtract(discountQuantity);
                    TItemDiscount discount = new TItemDiscount(item.indexOnReceipt, ruleProductDiscount, discountQuantity, ruleInt3,
                            forcePrice, forceDiscountValue);
                    return_value.add(discount);
                    if (tempQuantityToDiscount.isZero()) {
                        break;
                    }
                }
            }
            return return_value;
        }
    }

}
