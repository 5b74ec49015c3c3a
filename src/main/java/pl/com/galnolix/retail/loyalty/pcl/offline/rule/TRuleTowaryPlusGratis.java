/*
 * Builds sets from receipt positions, each made of trigger units plus discounted units, and
 * discounts the discounted units. In compensation mode, the part of their value that the discount
 * leaves over is moved onto trigger positions. check validates the rule; calculate sorts positions
 * into product lists, has TProductsForRule.pobierzZestaw reserve units into TZestaw sets, and
 * splits the sets by whether they share receipt positions. Shared sets get a per-position percent
 * discount, or pooled value discounts shared out by TRabatyDoRozdysponowania and then grouped
 * compensation passes. Separate sets are discounted one by one, and each set yields one rule
 * description.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscountFactory;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLRuleUsedItem;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPositionDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TRuleTowaryPlusGratis {

    /**
     * Returns false and logs an event when the rule cannot be evaluated: number1 (the trigger
     * quantity in calculate) or number2 (the free quantity) is null or zero, the product list is
     * empty, or int2 equal to 1 is combined with int3 equal to 0. It returns true only when all
     * three tests pass. calculate repeats none of them, so it relies on number1 and number2 being
     * present.
     */
    public static boolean check(IWebLoyaltyDiscountRule rule, IEventJournal journal) {
        if (rule.getNumber1() == null || rule.getNumber1().isZero()
                || rule.getNumber2() == null || rule.getNumber2().isZero()) {
            journal.logEvent(Level.SEVERE, "Błędna definicja reguły o id = " + rule.getRuleId());
            return false;
        }
        if (rule.getProductList().size() == 0) {
            journal.logEvent(Level.WARNING, "Brak zdefiniowanych towarów dla reguły o id: " + rule.getRuleId());
            return false;
        }
        // In calculate, int3 selects how a product's rule price is read: 0 as a percent of value,
        // 1 as an amount per unit, 2 as the unit price the customer pays. int2 equal to 1 turns on
        // compensation. The rejected pairing would make compensation meet the percent branch,
        // which calculate never allows.
        int int2 = rule.getInt3();
        boolean czyUzytoRabatuKwotowgo = rule.getInt2() == 1;
        if (czyUzytoRabatuKwotowgo && int2 == 0) {
            journal.logEvent(Level.SEVERE,
                    "Od wersji 7.5.60.0 reguła towary plus gratis nie obsługuje rabatów procentowych z kompensacją niezerowej ceny (zmień rodzaju rabatu w definicji reguły). Pominięta zostaje reguła ["
                    + rule.getRuleId() + "]");
            return false;
        }

        return true;
    }

    /**
     * Works in fixed phases: match receipt positions to rule products, reserve units into sets,
     * discount the sets, compensate onto trigger positions, and finally build one rule description
     * per set. It changes the transaction through addDiscount and the controller through
     * setAvailableQuantity. When no set can be built it returns a result from the no-argument
     * constructor, with nothing applied. Otherwise it returns the collected descriptions with
     * false.
     */
    public static TLoyaltyRuleCalculated calculate(
            IWebLoyaltyDiscountRule rule,
            ILoyaltyDiscountSetter transacation,
            TPCLPruductUsedController controller,
            IEventJournal journal) throws UdrException, ELoyaltyException {
        // Gets one description per set, in this order: percent-map sets, then the remaining shared
        // sets, then the separate sets.
        ArrayList<IPCLRuleUsed> rulesDesc = new ArrayList<IPCLRuleUsed>();

        // int1 equal to 1 makes pobierzZestaw fill trigger slots one unit at a time. Otherwise
        // each trigger product fills one slot with its own rule quantity. int2 equal to 1 selects
        // compensation mode, which later forces the amount-per-unit branches.
        boolean czyCZterySilyIloscWyzwa = rule.getInt1() == 1;
        boolean czyUzytoRabatuKwotowgo = rule.getInt2() == 1;
        // The matching key is either the item barcode compared with the rule product code, or the
        // hash-code string of the item product code. That same string becomes TProduct.key and
        // later ProduktDoZestawu.key, which groups pooled discounts.
        boolean uzyjKoduTowaru = rule.useCode();

        INumber quantityFree = rule.getNumber2();
        INumber triggerQty = rule.getNumber1();
        ArrayList<TWebProductDiscountRule> listProducts = rule.getProductList();
        TProductsForRule products = new TProductsForRule();
        // Positions the controller does not report as more than zero are skipped, as are storno
        // and return positions. For the rest the full item quantity is used, not a remaining
        // amount from the controller.
        for (int pozPar = 0; pozPar < transacation.getItemsCount(); pozPar++) {
            if (!controller.isMoreThanZero(pozPar)) {
                continue;
            }
            if (transacation.isItemStorno(pozPar)) {
                continue;
            }
            if (transacation.isItemReturn(pozPar)) {
                continue;
            }
            INumber qty = transacation.getItemQuantity(pozPar);
            // The inner loop does not stop at the first match. A receipt position that matches
            // several rule product entries is therefore registered once for each of them.
            for (TWebProductDiscountRule product : listProducts) {
                String barcode;
                if (uzyjKoduTowaru) {
                    barcode = transacation.getItemBarcode(pozPar);
                    if (!barcode.equals(product.getProductCode())) {
                        continue;
                    }
                } else {
                    barcode = transacation.getItemProductCode(pozPar).getHashCode();
                    if (!barcode.equals(product.getProductId().getHashCode())) {
                        continue;
                    }
                }

                // The base price feeds the average-price sort of products. A null rule quantity or
                // rule price becomes zero, so a product without a quantity asks pobierzSztuk for
                // zero units in product mode.
                INumber priceDetail = transacation.getItemBasePrice(pozPar);
                INumber availableQty = TNumbersFactory.ZERO;
                if (product.getQuantity() != null) {
                    availableQty = product.getQuantity();
                }
                INumber availableOfer = TNumbersFactory.ZERO;
                if (product.getPrice() != null) {
                    availableOfer = product.getPrice();
                }

                // Trigger products are stored with a rule price of zero. Discounted products are
                // kept only when isItemPriceOpenOrOnlyDiscountFromCard holds and are otherwise
                // dropped. Dual-role products go to the additional list under the same test, or
                // else are treated as plain triggers.
                switch (product.getType()) {
                    case IWebLoyaltyDiscountRule.WebLoyaltyRuleProductType.Wyzwalajacy:
                        products.addProductWyzwalajacy(barcode, pozPar, qty, priceDetail, product.getType(), availableQty);
                        break;
                    case IWebLoyaltyDiscountRule.WebLoyaltyRuleProductType.Rabatowany:
                        if (transacation.isItemPriceOpenOrOnlyDiscountFromCard(pozPar)) {
                            products.addProductDarmowy(barcode, pozPar, priceDetail, qty, product.getType(), availableQty, availableOfer);
                        }
                        break;
                    case IWebLoyaltyDiscountRule.WebLoyaltyRuleProductType.WyzwalajacyRabatowany:
                        if (transacation.isItemPriceOpenOrOnlyDiscountFromCard(pozPar)) {
                            products.addProductDodatkowy(barcode, pozPar, priceDetail, qty, availableOfer, product.getType(), availableQty);
                        } else {
                            products.addProductWyzwalajacy(barcode, pozPar, qty, priceDetail, IWebLoyaltyDiscountRule.WebLoyaltyRuleProductType.Wyzwalajacy, availableQty);
                        }
                        break;
                }
            }
        }

        // Without dual-role products a set needs both a trigger product and a discounted product,
        // so missing either ends the calculation. When dual-role products exist they can fill both
        // roles, so the check is skipped.
        if (products.getListaDodatkowych().isEmpty()) {
            if (products.getListaDarmowych().isEmpty()) {
                return new TLoyaltyRuleCalculated();
            }
            if (products.getListaWyzwalajacych().isEmpty()) {
                return new TLoyaltyRuleCalculated();
            }
        }

        // Both the free list and the additional list end up in ascending average price.
        // pobierzZestaw takes discounted units from the cheap end and fills trigger slots from the
        // expensive end of the additional list.
        products.sortByPriceAsceding();

        // Units are reserved as sets are built, and the sets come back in creation order. An empty
        // list means not even one trigger-plus-discount round succeeded.
        ArrayList<TZestaw> zestawArr = products.pobierzZestaw(czyCZterySilyIloscWyzwa, triggerQty.asInt(), quantityFree);
        if (zestawArr.size() == 0) {
            return new TLoyaltyRuleCalculated();
        }

        // The discount kind comes from int3. Compensation mode overrides it to 1, so the percent
        // grouping below (kind 0) never runs together with compensation.
        int int2 = rule.getInt3();
        if (czyUzytoRabatuKwotowgo) {
            int2 = 1;
        }

        // Sets sharing any receipt position with another set must share one discount on that
        // position. Sets with their own positions can each be discounted directly.
        TGrupujZestawyWgPowtarzajacychSiePozycji grupujWgPowtarzajacychSiePozycji = new TGrupujZestawyWgPowtarzajacychSiePozycji(zestawArr);
        grupujWgPowtarzajacychSiePozycji.grupuj();

        ArrayList<TZestaw> zestawyNaPowtarzajaceSiePozycjeList = grupujWgPowtarzajacychSiePozycji.getZestawyNaPowtarzajaceSiePozycje();
        ArrayList<TZestaw> zestawyNaOddzielnePozycjeList = grupujWgPowtarzajacychSiePozycji.getZestawyNaOddzielnePozycje();

        HashMap<String, ArrayList<TZestaw>> zestawyDlaRabatuProcentowegoMap = new HashMap<String, ArrayList<TZestaw>>();
        ArrayList<TZestaw> zestawyPozostaleList = new ArrayList<TZestaw>();
        // Only in percent mode are shared sets that cover whole receipt quantities moved into a
        // map keyed by their discounted positions. Sets not moved go to the compensation path.
        if (int2 == 0) {
            TGrupujZestawyDlaRabatuProcentowego grupujZestawyDlaRabatuProcentowego = new TGrupujZestawyDlaRabatuProcentowego(zestawyNaPowtarzajaceSiePozycjeList);
            grupujZestawyDlaRabatuProcentowego.grupuj(transacation);

            zestawyPozostaleList = grupujZestawyDlaRabatuProcentowego.getZestawyPozostale();
            zestawyDlaRabatuProcentowegoMap = grupujZestawyDlaRabatuProcentowego.getZestawyDlaRabatuProcentowegoMap();
        } else {
            for (TZestaw zestaw : zestawyNaPowtarzajaceSiePozycjeList) {
                zestawyPozostaleList.add(zestaw);
            }
        }
        // The rule's text is attached to each discount created below. A null text becomes an empty
        // string.
        String dodatkoweInformacje = rule.getTextDiscount() != null ? rule.getTextDiscount() : "";

//		Zestawy dla rabatu procentowego
        if (zestawyDlaRabatuProcentowegoMap.size() > 0) {
            Set set = zestawyDlaRabatuProcentowegoMap.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ArrayList<TZestaw> zestawyDlaRabatuList = (ArrayList<TZestaw>) entry.getValue();

                // Every set in a group has the same discounted positions, since that is the group
                // key. The first set therefore supplies the positions and the rule price.
                TZestaw zestawDlaRabatu = zestawyDlaRabatuList.get(0);

                for (ProduktDoZestawu produktDoZestawu : zestawDlaRabatu.pozycjeRabatowaneList) {
                    for (TPozycjaIlosc pozIlosc : produktDoZestawu.pozycje) {
                        // Grouping ensured that the group's sets together take exactly this
                        // receipt quantity, so it serves as the divisor for the per-unit share.
                        INumber iloscRezerwowana = transacation.getItemQuantity(pozIlosc.pozycja);

                        IDiscount rateAdapter = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE, produktDoZestawu.rulePrice);

                        TPCLDiscount discount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), TNumbersFactory.ZERO, rateAdapter, dodatkoweInformacje, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                        INumber valueBefore = transacation.getItemValue(pozIlosc.pozycja);
                        // The discount amount is measured as the drop in item value around
                        // addDiscount, so it reflects the transaction's own rounding.
                        transacation.addDiscount(pozIlosc.pozycja, discount, true, false, true);
                        INumber valueAfter = transacation.getItemValue(pozIlosc.pozycja);

                        INumber sumaRabatuNaZestawie = valueBefore.subtract(valueAfter);

                        //Dystrybucja rabatu pomiedzy kilka zestawow
                        INumber rabatJednostkowyList = sumaRabatuNaZestawie.divideStd(iloscRezerwowana, 2);
                        INumber dystrybuowana = TNumbersFactory.ZERO;

                        for (int i = 0; i < zestawyDlaRabatuList.size(); i++) {
                            TZestaw zestaw = zestawyDlaRabatuList.get(i);
                            // This lookup finds the position in every set of the group, because
                            // they all carry the same discounted positions.
                            TPozycjaIlosc pozycjaRabatowana = zestaw.getPozycjaRabatu(pozIlosc.pozycja);
                            INumber discountValue = pozycjaRabatowana.quantity.multiply(rabatJednostkowyList);

                            if (i == zestawyDlaRabatuList.size() - 1) {
                                discountValue = sumaRabatuNaZestawie.subtract(dystrybuowana);
                            }

                            UUID transId = transacation.getItemUUID(pozIlosc.pozycja);
                            TPCLRuleUsedItem rulesUsed = TWebLoyaltyFactory.createPCLRuleUsedItem(pozIlosc.pozycja, transId, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, IDiscount.DiscountType.RATE, discountValue, produktDoZestawu.rulePrice, pozycjaRabatowana.quantity, TNumbersFactory.ZERO);
                            zestaw.addDiscount(rulesUsed);

                            dystrybuowana = dystrybuowana.add(discountValue);
                            // Available quantity is zeroed on each pass for the same position,
                            // which leaves the same end state.
                            controller.setAvailableQuantity(pozIlosc.pozycja, TNumbersFactory.ZERO);
                        }
                    }
                }
            }
        }

// 		Zestawy dla rabatu kwotowego - na zasadzie kompensacji wartosci rabatu
        if (zestawyPozostaleList.size() > 0) {
            // The map is keyed by product key and pools expected discounts from all remaining
            // sets, so each product's positions get one combined discount.
            HashMap<String, TProductDoRabatu> productsToDiscountMap = new HashMap<String, TProductDoRabatu>();
            for (TZestaw zestawStandardowy : zestawyPozostaleList) { //Dla grup pozycji rabatowanych
                // The compensation amount stays zero unless compensation mode sets it below. Only
                // the last discounted product of the set determines it.
                INumber rabatNaZestawie = TNumbersFactory.ZERO;

                for (ProduktDoZestawu produktDoZestawu : zestawStandardowy.pozycjeRabatowaneList) {
                    INumber ilo = TNumbersFactory.ZERO;
                    INumber price = TNumbersFactory.ZERO;
                    // ilo sums the units the set takes, and price sums each line's current unit
                    // price times quantity, rounded to two places per line.
                    for (TPozycjaIlosc pozycjaIlosc : produktDoZestawu.pozycje) {
                        ilo = ilo.add(pozycjaIlosc.quantity);
                        price = price.add(transacation.getPrice(pozycjaIlosc.pozycja).multiply(pozycjaIlosc.quantity).round(2));
                    }

                    INumber value = TNumbersFactory.ZERO;
                    INumber valueBefore = TNumbersFactory.ZERO;
                    // In compensation mode the expected discount is the rule price times units,
                    // and the rest of the lines' value becomes the set's compensation. Example: 2
                    // units at 5.00 with rule price 3.00 give a discount of 6.00 and compensation
                    // of 10.00 - 6.00 = 4.00.
                    if (czyUzytoRabatuKwotowgo) {
                        value = produktDoZestawu.rulePrice.multiply(ilo).round(2);
                        rabatNaZestawie = price.subtract(value);
                    } else if (int2 == 1) {
                        value = produktDoZestawu.rulePrice.multiply(ilo).round(2);
                    } else if (int2 == 2) {
                        INumber qtyDarmowyTmp = TNumbersFactory.createNumber(ilo);
                        INumber rabatTmp = TNumbersFactory.ZERO;
                        for (TPozycjaIlosc pozycjaIlosc : produktDoZestawu.pozycje) {
                            INumber p = transacation.getPrice(pozycjaIlosc.pozycja);
                            valueBefore = valueBefore.add(p.multiply(pozycjaIlosc.quantity));

                            if (qtyDarmowyTmp.compareTo(pozycjaIlosc.quantity) >= 0) {
                                qtyDarmowyTmp = qtyDarmowyTmp.subtract(pozycjaIlosc.quantity);
                                rabatTmp = rabatTmp.add(pozycjaIlosc.quantity.multiply(produktDoZestawu.rulePrice)).round(2);
                            } else {
                                INumber qtyStandard = pozycjaIlosc.quantity.subtract(qtyDarmowyTmp);
                                rabatTmp = rabatTmp.add(qtyDarmowyTmp.multiply(produktDoZestawu.rulePrice)).round(2).add(qtyStandard.multiply(p)).round(2);
                                qtyDarmowyTmp = TNumbersFactory.ZERO;
                            }
                        }

                        value = valueBefore.subtract(rabatTmp);
                    } else if (int2 == 0) {
                        //Rabat = procent x wartosc
                        INumber rabatNaIlosc = produktDoZestawu.rulePrice.multiply(TNumbersFactory.createNumber("0.01")).multiply(price).round(2);
                        value = rabatNaIlosc;
                    }

                    // Kept per set so pobierzRabat can later take this set's share out of the
                    // product's pool.
                    produktDoZestawu.setDiscountExpectedValue(value);

                    // Sets sharing a product key fold into one entry: positions are merged without
                    // duplicates and expected values are summed. Example: two sets each expecting
                    // 2.00 on the same product pool 4.00 onto its positions.
                    TProductDoRabatu productDoRabatu = new TProductDoRabatu(produktDoZestawu.key);
                    if (productsToDiscountMap.containsKey(produktDoZestawu.key.toString())) {
                        productDoRabatu = productsToDiscountMap.get(produktDoZestawu.key.toString());
                    }
                    Iterator<TPozycjaIlosc> iterator2 = produktDoZestawu.pozycje.iterator();
                    while (iterator2.hasNext()) {
                        TPozycjaIlosc pozycjaIlosc = iterator2.next();
                        productDoRabatu.addPozycje(pozycjaIlosc.pozycja);
                    }
                    productDoRabatu.addExpectedValue(value);

                    productsToDiscountMap.put(produktDoZestawu.key.toString(), productDoRabatu);
                }

                // Stored even when zero. The total over all sets decides below whether any
                // compensation pass runs.
                zestawStandardowy.setTotalCompensationExpectedValue(rabatNaZestawie);
            }

            // Holds the discount actually applied to each position, grouped by product key. This
            // is the source from which each set's share is taken.
            TRabatyDoRozdysponowania rabatyDodygnowane = new TRabatyDoRozdysponowania();

            //Wyliczenie kwoty rabatu - dla powtarzajacych sie pozycji
            for (TProductDoRabatu productDoRabatuKwotowego : productsToDiscountMap.values()) {
                ArrayList<TPozycjaDoRabatuKwotowego> pozycjeDoRabatuKwotowego = new ArrayList<TPozycjaDoRabatuKwotowego>();
                Iterator<Integer> iteratorPozycje = productDoRabatuKwotowego.getPozycjeSet().iterator();
                while (iteratorPozycje.hasNext()) {
                    Integer poz = iteratorPozycje.next();
                    TPozycjaDoRabatuKwotowego rabatKwotowy = new TPozycjaDoRabatuKwotowego(transacation, true, poz);
                    pozycjeDoRabatuKwotowego.add(rabatKwotowy);
                }
                // The pooled amount is spread over the product's positions by
                // obliczRabatKwotowyDoPozycji, and each returned entry is applied as a value
                // discount.
                ArrayList<TPositionDiscount> rabatyKwotoweList = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(pozycjeDoRabatuKwotowego, new ArrayList<TPozycjaDoRabatuKwotowego>(), productDoRabatuKwotowego.getExpectedValue(), transacation.getValueDiscountPriceRoundupMethod(), true);

                for (TPositionDiscount rabatKwotowy : rabatyKwotoweList) {
                    // Prices are read before addDiscount, so the helper below gets the values from
                    // before this discount.
                    INumber price = transacation.getPrice(rabatKwotowy.getIndex()).round(2);
                    INumber priceNoDiscount = transacation.getItemBasePrice(rabatKwotowy.getIndex()).round(2);

                    IDiscount valueAdapter = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, rabatKwotowy.getValueDiscount());
                    TPCLDiscount discount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), rabatKwotowy.getValueDiscount(), valueAdapter, dodatkoweInformacje, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                    transacation.addDiscount(rabatKwotowy.getIndex(), discount, true, false, true);

                    // The recorded amount is the real discounted value, not the requested one.
                    // Shares handed to sets therefore add up to what the transaction actually
                    // applied.
                    INumber value = TPCLoyaltyRuleTools.calculateRealDiscountedValue(transacation, rabatKwotowy.getIndex(), rabatKwotowy.getQuantity(), price, priceNoDiscount);
                    TPozycjaRabatNalozony rabalNalozony = new TPozycjaRabatNalozony(rabatKwotowy.getIndex(), value);

                    controller.setAvailableQuantity(rabatKwotowy.getIndex(), TNumbersFactory.ZERO);
                    rabatyDodygnowane.addRabatNalozony(productDoRabatuKwotowego.key.toString(), rabalNalozony);
                }
            }

            //Udzial rabatu dla poszczegolnych zestawow
            for (TZestaw zestaw : zestawyPozostaleList) {
                for (ProduktDoZestawu produktDoZestawu : zestaw.pozycjeRabatowaneList) {
                    // Sets draw from the pool in list order, each up to its own expected value. If
                    // the pool falls short, later sets receive less or nothing.
                    List<TRabatRozdysponowany> rabaty = rabatyDodygnowane.pobierzRabat(produktDoZestawu.key.toString(), produktDoZestawu.getDiscountExpectedValue());
                    produktDoZestawu.setRabatUdzielonyList(rabaty);
                }
            }

            // Outside compensation mode every set's compensation is zero, so the sum is not
            // positive and all compensation passes are skipped.
            INumber sumaRabatuZcompesationExpectedValue = TNumbersFactory.ZERO;
            for (TZestaw zestaw : zestawyPozostaleList) {
                sumaRabatuZcompesationExpectedValue = sumaRabatuZcompesationExpectedValue.add(zestaw.totalCompensationExpectedValue);
            }

            //Jezeli istnieje rabat wartosciowy to przechodzimy do kompensacji, w innym wypadku pomijamy
            if (sumaRabatuZcompesationExpectedValue.isPositive()) {
                // Sets whose trigger positions match exactly and overlap no other set are grouped
                // under one key. Sets with partial overlaps are left for the later passes.
                TKompensacjaRabatuPrzezGrupowanie kompensacjaRabatuPrzezGrupowanie = new TKompensacjaRabatuPrzezGrupowanie(zestawyPozostaleList);
                kompensacjaRabatuPrzezGrupowanie.pogrupujZestawy();

                //Kompensacja powtarzajacych sie pozycji
                Map<String, ArrayList<TZestaw>> pogrupowaneMap = kompensacjaRabatuPrzezGrupowanie.getPogrupowane();
                Iterator<ArrayList<TZestaw>> iteratorZgroupowane = pogrupowaneMap.values().iterator();
                while (iteratorZgroupowane.hasNext()) {
                    ArrayList<TZestaw> zestawyList = iteratorZgroupowane.next();
                    // A group is compensated as a whole on its shared trigger positions, so the
                    // amounts of all its sets are added together.
                    INumber rabatDostepnyDoKompensacji = TNumbersFactory.ZERO;
                    for (TZestaw zestaw : zestawyList) {
                        rabatDostepnyDoKompensacji = rabatDostepnyDoKompensacji.add(zestaw.totalCompensationExpectedValue);
                    }

                    // Every set in a group has the same trigger positions, so the first set's
                    // triggers are tried. An exact placement is tried first, and the closest
                    // placement not over the amount second.
                    ArrayList<TPositionDiscount> rabatyNaPozycjeWyzwalacza = zestawyList.get(0).sprobujUdzielicKompensatyNaWyzwalajacePozycje(rabatDostepnyDoKompensacji, transacation);
                    if (rabatyNaPozycjeWyzwalacza.size() == 0) {
                        //Sprawdzamy czy mozna udzielic zbiorowi zestawow rabatu jak najblizszego oczekiwanemu
                        rabatyNaPozycjeWyzwalacza = zestawyList.get(0).sprobujUdzielicKompensatyJakNajblizszejOczekiwanej(rabatDostepnyDoKompensacji, transacation);
                    }

                    if (rabatyNaPozycjeWyzwalacza.size() > 0) {
                        //Nalozenie rabatu z kompensacji
                        TRabatyDoRozdysponowania rabatyDodygnowaneZkompensacji = nalozRabatZKompensacji(rule, transacation, controller, rabatyNaPozycjeWyzwalacza);

                        //Rozkladanie rabatu zkompensowanego pomiedzy wyzwalaczami zestawow
                        for (TZestaw zestaw : zestawyList) {
                            for (ProduktDoZestawu produktDoZestawuZkompensacja : zestaw.pozycjeWyzwalajaceList) {
                                List<TRabatRozdysponowany> rabatyZkompensowane = rabatyDodygnowaneZkompensacji.pobierzRabat(produktDoZestawuZkompensacja.key.toString(), zestaw.totalCompensationExpectedValue);
                                produktDoZestawuZkompensacja.addRabatZkompensowanyList(rabatyZkompensowane);

                                INumber totalRabat = obliczRabatZKopensacji(rabatyZkompensowane);
                                if (totalRabat.compareTo(zestaw.totalCompensationExpectedValue) == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // Kompensacja rabatu na pojedynczych zestawach lub zestawach, ktore nie moga zostac podzielone w takim sensie ze za kazdym nastepnym razem musi pojawic sie ta sama pozycja wyzwalacza
                List<TZestaw> zestawyPozostale = kompensacjaRabatuPrzezGrupowanie.getPozostale();
                if (zestawyPozostale.size() > 0) {
                    TKompensacjaRabatuPrzezUnikalnePozycjeWyzwalacza kompensacjaUnikalnychPozycjiWyzwalacza = new TKompensacjaRabatuPrzezUnikalnePozycjeWyzwalacza(zestawyPozostale);
                    // kompensuj only computes placements; the discounts are applied in the loop
                    // that follows.
                    kompensacjaUnikalnychPozycjiWyzwalacza.kompensuj(transacation);

                    for (TZestawZKompensacja tZestawZKompensacja : kompensacjaUnikalnychPozycjiWyzwalacza.getZestawZKompensacjaList()) {
                        TRabatyDoRozdysponowania rabatyDodygnowaneZkompensacji = nalozRabatZKompensacji(rule, transacation, controller, tZestawZKompensacja.rabatyList);
                        for (ProduktDoZestawu produktDoZestawuZkompensop : tZestawZKompensacja.zestaw.pozycjeWyzwalajaceList) {
                            List<TRabatRozdysponowany> rabatyZkompensowane = rabatyDodygnowaneZkompensacji.pobierzRabat(produktDoZestawuZkompensop.key.toString(), tZestawZKompensacja.zestaw.totalCompensationExpectedValue);
                            produktDoZestawuZkompensop.addRabatZkompensowanyList(rabatyZkompensowane);

                            INumber totalRabat = obliczRabatZKopensacji(rabatyZkompensowane);
                            if (totalRabat.compareTo(tZestawZKompensacja.zestaw.totalCompensationExpectedValue) == 0) {
                                break;
                            }
                        }
                    }

                    //Kompensacja rabatu na powtarzajace sie pozycje wyzwalacza
                    List<TZestaw> pozostaleJeszczeZestawy = kompensacjaUnikalnychPozycjiWyzwalacza.getZestawPozostale();
                    if (pozostaleJeszczeZestawy.size() > 0) {
                        TKompensacjaRabatuPrzezPowtarzajaceSiePozycjeWyzwalacza kompensacjaPowtarzajaceSiePozycjeWyzwalaczaBuilder = new TKompensacjaRabatuPrzezPowtarzajaceSiePozycjeWyzwalacza(pozostaleJeszczeZestawy);
                        kompensacjaPowtarzajaceSiePozycjeWyzwalaczaBuilder.kompensuj(transacation);
                        // Each result covers the current set plus every later set that shares the
                        // chosen position. The pool is shared out over all of them.
                        for (TZestawyZKompensacja tZestawyZKompensacja : kompensacjaPowtarzajaceSiePozycjeWyzwalaczaBuilder.getZestawZKompensacjaList()) {
                            TRabatyDoRozdysponowania rabatyDodygnowaneZkompensacji = nalozRabatZKompensacji(rule, transacation, controller, tZestawyZKompensacja.rabatyList);
                            for (TZestaw zestaw : tZestawyZKompensacja.zestawyUzywajaceWyzwalaczaList) {
                                for (ProduktDoZestawu produktDoZestawuZkompensop : zestaw.pozycjeWyzwalajaceList) {
                                    List<TRabatRozdysponowany> rabatyZkompensowane = rabatyDodygnowaneZkompensacji.pobierzRabat(produktDoZestawuZkompensop.key.toString(), zestaw.totalCompensationExpectedValue);
                                    produktDoZestawuZkompensop.addRabatZkompensowanyList(rabatyZkompensowane);

                                    INumber totalRabat = obliczRabatZKopensacji(rabatyZkompensowane);
                                    if (totalRabat.compareTo(zestaw.totalCompensationExpectedValue) == 0) {
                                        break;
                                    }
                                }
                            }
                        }

                        //Druga proba - kompensacja rabatu na pozycjach wyzwalacza
                        List<TZestaw> zestawyPozostaleDrugaProbaList = kompensacjaPowtarzajaceSiePozycjeWyzwalaczaBuilder.getZestawPozostale();
                        if (zestawyPozostaleDrugaProbaList.size() > 0) {
                            TKompensacjaRabatuPrzezUnikalnePozycjeWyzwalacza kompensacjaUnikalnychPozycjiWyzwalaczaDrogaProba = new TKompensacjaRabatuPrzezUnikalnePozycjeWyzwalacza(zestawyPozostaleDrugaProbaList);
                            kompensacjaUnikalnychPozycjiWyzwalaczaDrogaProba.kompensuj(transacation);
                            if (kompensacjaUnikalnychPozycjiWyzwalaczaDrogaProba.getZestawZKompensacjaList().size() > 0) {
                                for (TZestawZKompensacja tZestawZKompensacja : kompensacjaUnikalnychPozycjiWyzwalaczaDrogaProba.getZestawZKompensacjaList()) {
                                    TRabatyDoRozdysponowania rabatyDodygnowaneZkompensacji = nalozRabatZKompensacji(rule, transacation, controller, tZestawZKompensacja.rabatyList);
                                    for (ProduktDoZestawu produktDoZestawuZkompensop : tZestawZKompensacja.zestaw.pozycjeWyzwalajaceList) {
                                        List<TRabatRozdysponowany> rabatyZkompensowane = rabatyDodygnowaneZkompensacji.pobierzRabat(produktDoZestawuZkompensop.key.toString(), tZestawZKompensacja.zestaw.totalCompensationExpectedValue);
                                        produktDoZestawuZkompensop.addRabatZkompensowanyList(rabatyZkompensowane);

                                        INumber totalRabat = obliczRabatZKopensacji(rabatyZkompensowane);
                                        if (totalRabat.compareTo(tZestawZKompensacja.zestaw.totalCompensationExpectedValue) == 0) {
                                            break;
                                        }
                                    }
                                }
                            }

                            // Sets left here keep their discounts but get no compensation entries,
                            // and the shortfall is only logged.
                            if (kompensacjaUnikalnychPozycjiWyzwalaczaDrogaProba.getZestawPozostale().size() > 0) {
                                journal.logEvent(Level.WARNING,
                                        "Reguła towary + gratis o identyfikatorze [" + rule.getRuleId() + "]"
                                        + " - nie skompensowano wartości rabatu ");
                            }
                        }
                    }
                }
            }
        }

//		Zestawy na oddzielne pozycje
        for (TZestaw zestaw : zestawyNaOddzielnePozycjeList) {
            INumber rabatdostepnyDoKompensacji = TNumbersFactory.ZERO;
            // rabatdostepnyDoKompensacji adds up the real discount given in this set.
            // sumaRabatuNaZestawie adds up the value of all discounted lines across the set's
            // products. Compensation mode uses their difference.
            INumber sumaRabatuNaZestawie = TNumbersFactory.ZERO;

            for (ProduktDoZestawu produktDoZestawu : zestaw.pozycjeRabatowaneList) {
                ArrayList<TPozycjaDoRabatuKwotowego> pozycjeDoRabatuKwotowego = new ArrayList<TPozycjaDoRabatuKwotowego>();

                INumber calkowitaIlosc = TNumbersFactory.ZERO;

                for (TPozycjaIlosc pozycjaIlosc : produktDoZestawu.pozycje) {
                    TPozycjaDoRabatuKwotowego pozycja = new TPozycjaDoRabatuKwotowego(transacation, true, pozycjaIlosc.pozycja);
                    calkowitaIlosc = calkowitaIlosc.add(pozycjaIlosc.quantity);
                    pozycjeDoRabatuKwotowego.add(pozycja);
                    sumaRabatuNaZestawie = sumaRabatuNaZestawie.add(transacation.getPrice(pozycjaIlosc.pozycja).multiply(pozycjaIlosc.quantity).round(2));
                }

//              Rabat kwotowy na sztuke
                if (int2 == 1) {
                    //Rabat = cena x ilosc
                    INumber rabatNaZestawie = produktDoZestawu.rulePrice.multiply(calkowitaIlosc).round(2);
                    ArrayList<TPositionDiscount> rabatyKwotoweList = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(pozycjeDoRabatuKwotowego, new ArrayList<TPozycjaDoRabatuKwotowego>(), rabatNaZestawie, transacation.getValueDiscountPriceRoundupMethod(), true);

                    for (TPositionDiscount rabatKwotowy : rabatyKwotoweList) {
                        INumber quantity = rabatKwotowy.getQuantity();

                        INumber price = transacation.getPrice(rabatKwotowy.getIndex()).round(2);
                        INumber priceNoDiscount = transacation.getItemBasePrice(rabatKwotowy.getIndex()).round(2);
                        // Recorded alongside the real value: the per-unit discount times the
                        // quantity, rounded to two places.
                        INumber value = rabatKwotowy.getValueDiscount().multiply(quantity).round(2);

                        IDiscount valueAdapter = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, rabatKwotowy.getValueDiscount());
                        TPCLDiscount discount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), rabatKwotowy.getValueDiscount(), valueAdapter, dodatkoweInformacje, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                        transacation.addDiscount(rabatKwotowy.getIndex(), discount, true, false, true);

                        INumber calculateRealDiscountedValue = TPCLoyaltyRuleTools.calculateRealDiscountedValue(transacation, rabatKwotowy.getIndex(), rabatKwotowy.getQuantity(), price, priceNoDiscount);

                        UUID itemTransaction = transacation.getItemUUID(rabatKwotowy.getIndex());

                        TPCLRuleUsedItem rulesUsed = TWebLoyaltyFactory.createPCLRuleUsedItem(rabatKwotowy.getIndex(), itemTransaction, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, IDiscount.DiscountType.VALUE, calculateRealDiscountedValue, value, quantity, TNumbersFactory.ZERO);
                        zestaw.addDiscount(rulesUsed);

                        rabatdostepnyDoKompensacji = rabatdostepnyDoKompensacji.add(calculateRealDiscountedValue);

                        controller.setAvailableQuantity(rabatKwotowy.getIndex(), TNumbersFactory.ZERO);
                    }
                } //      Rabat wartosciowy
                else if (int2 == 2) {
                    INumber qtyDarmowyTmp = TNumbersFactory.createNumber(calkowitaIlosc);
                    INumber valueBefore = TNumbersFactory.ZERO;
                    INumber rabatTmp = TNumbersFactory.ZERO;

                    for (TPozycjaDoRabatuKwotowego rabatKwotowy : pozycjeDoRabatuKwotowego) {
                        // Price and quantity come from the TPozycjaDoRabatuKwotowego built for
                        // each position, not from the set's quantities.
                        valueBefore = valueBefore.add(rabatKwotowy.price.multiply(rabatKwotowy.quantity));
                        if (qtyDarmowyTmp.compareTo(rabatKwotowy.quantity) >= 0) {
                            qtyDarmowyTmp = qtyDarmowyTmp.subtract(rabatKwotowy.quantity);
                            rabatTmp = rabatTmp.add(rabatKwotowy.quantity.multiply(produktDoZestawu.rulePrice)).round(2);
                        } else {
                            INumber qtyStandard = rabatKwotowy.quantity.subtract(qtyDarmowyTmp);
                            rabatTmp = rabatTmp.add(qtyDarmowyTmp.multiply(produktDoZestawu.rulePrice)).round(2).add(qtyStandard.multiply(rabatKwotowy.price)).round(2);
                            qtyDarmowyTmp = TNumbersFactory.ZERO;
                        }
                    }

                    INumber rabatWartosciowy = valueBefore.subtract(rabatTmp);
                    ArrayList<TPositionDiscount> rabatyKwotoweList = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(pozycjeDoRabatuKwotowego, new ArrayList<TPozycjaDoRabatuKwotowego>(), rabatWartosciowy, transacation.getValueDiscountPriceRoundupMethod(), true);

                    for (TPositionDiscount rabatKwotowy : rabatyKwotoweList) {
                        INumber quantity = rabatKwotowy.getQuantity();

                        INumber price = transacation.getPrice(rabatKwotowy.getIndex()).round(2);
                        INumber priceNoDiscount = transacation.getItemBasePrice(rabatKwotowy.getIndex()).round(2);
                        INumber value = rabatKwotowy.getValueDiscount().multiply(quantity).round(2);

                        IDiscount valueAdapter = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, rabatKwotowy.getValueDiscount());
                        TPCLDiscount discount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), rabatKwotowy.getValueDiscount(), valueAdapter, dodatkoweInformacje, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                        transacation.addDiscount(rabatKwotowy.getIndex(), discount, true, false, true);

                        INumber calculateRealDiscountedValue = TPCLoyaltyRuleTools.calculateRealDiscountedValue(transacation, rabatKwotowy.getIndex(), rabatKwotowy.getQuantity(), price, priceNoDiscount);

                        UUID itemTransaction = transacation.getItemUUID(rabatKwotowy.getIndex());
                        TPCLRuleUsedItem rulesUsed = TWebLoyaltyFactory.createPCLRuleUsedItem(rabatKwotowy.getIndex(), itemTransaction, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, IDiscount.DiscountType.VALUE, calculateRealDiscountedValue, value, quantity, TNumbersFactory.ZERO);
                        zestaw.addDiscount(rulesUsed);

                        rabatdostepnyDoKompensacji = rabatdostepnyDoKompensacji.add(calculateRealDiscountedValue);

                        controller.setAvailableQuantity(rabatKwotowy.getIndex(), TNumbersFactory.ZERO);
                    }
                } //      Rabat procentowy
                else if (int2 == 0) {
                    INumber totalRabat = TNumbersFactory.ZERO;
                    INumber quantity = TNumbersFactory.ZERO;
                    for (TPozycjaDoRabatuKwotowego rabatKwotowy : pozycjeDoRabatuKwotowego) {
                        quantity = quantity.add(rabatKwotowy.quantity);
                        // quantity and totalRabat add up the full quantity and value of the
                        // positions as held by TPozycjaDoRabatuKwotowego.
                        totalRabat = totalRabat.add(rabatKwotowy.value);
                    }
                    //Jezeli cala ilosc pozycji na paragonie nalezy do zestawu, to rabatu procentowego nie bedziemy rozrzucali po pozycjach
                    if (quantity.compareTo(calkowitaIlosc) == 0) {
                        for (TPozycjaDoRabatuKwotowego rabatKwotowy : pozycjeDoRabatuKwotowego) {
                            IDiscount rateAdapter = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE, produktDoZestawu.rulePrice);

                            TPCLDiscount discount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), TNumbersFactory.ZERO, rateAdapter, dodatkoweInformacje, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                            INumber valueBefore = transacation.getItemValue(rabatKwotowy.poz);
                            transacation.addDiscount(rabatKwotowy.poz, discount, true, false, true);
                            INumber valueAfter = transacation.getItemValue(rabatKwotowy.poz);

                            INumber discountValue = valueBefore.subtract(valueAfter);

                            UUID itemTransaction = transacation.getItemUUID(rabatKwotowy.poz);
                            // No quantity is passed for these entries; the rule price is recorded
                            // as the percent.
                            TPCLRuleUsedItem rulesUsed = TWebLoyaltyFactory.createPCLRuleUsedItem(rabatKwotowy.poz, itemTransaction, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, IDiscount.DiscountType.RATE, discountValue, produktDoZestawu.rulePrice, null, TNumbersFactory.ZERO);
                            zestaw.addDiscount(rulesUsed);

                            controller.setAvailableQuantity(rabatKwotowy.poz, TNumbersFactory.ZERO);
                        }
                    } else {
                        // Otherwise the percent is turned into a value discount from the average
                        // unit value. Example: 30.00 over 3 units at rulePrice 10 gives 1.00 per
                        // unit, which times the set's units is passed as the amount to spread.
                        INumber rabatNaIlosc = totalRabat.divideStd(quantity, 2);
                        rabatNaIlosc = produktDoZestawu.rulePrice.multiply(TNumbersFactory.createNumber("0.01")).multiply(rabatNaIlosc).round(2).multiply(calkowitaIlosc).round(2);
                        ArrayList<TPositionDiscount> rabatyKwotoweList = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(pozycjeDoRabatuKwotowego, new ArrayList<TPozycjaDoRabatuKwotowego>(), rabatNaIlosc, transacation.getValueDiscountPriceRoundupMethod(), true);

                        for (TPositionDiscount rabatKwotowy : rabatyKwotoweList) {
                            quantity = rabatKwotowy.getQuantity();

                            INumber price = transacation.getPrice(rabatKwotowy.getIndex()).round(2);
                            INumber priceNoDiscount = transacation.getItemBasePrice(rabatKwotowy.getIndex()).round(2);
                            INumber value = rabatKwotowy.getValueDiscount().multiply(quantity).round(2);

                            IDiscount valueAdapter = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, rabatKwotowy.getValueDiscount());

                            TPCLDiscount discount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), rabatKwotowy.getValueDiscount(), valueAdapter, dodatkoweInformacje, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                            transacation.addDiscount(rabatKwotowy.getIndex(), discount, true, false, true);

                            INumber calculateRealDiscountedValue = TPCLoyaltyRuleTools.calculateRealDiscountedValue(transacation, rabatKwotowy.getIndex(), rabatKwotowy.getQuantity(), price, priceNoDiscount);

                            UUID itemTransaction = transacation.getItemUUID(rabatKwotowy.getIndex());
                            TPCLRuleUsedItem rulesUsed = TWebLoyaltyFactory.createPCLRuleUsedItem(rabatKwotowy.getIndex(), itemTransaction, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, IDiscount.DiscountType.VALUE, calculateRealDiscountedValue, value, null, TNumbersFactory.ZERO);
                            zestaw.addDiscount(rulesUsed);

                            rabatdostepnyDoKompensacji = rabatdostepnyDoKompensacji.add(calculateRealDiscountedValue);
                            controller.setAvailableQuantity(rabatKwotowy.getIndex(), TNumbersFactory.ZERO);
                        }
                    }
                }
            }

            //Dla kazdego zestawu sprawdzamy czy udalo sie skompensowac wartosc rabatu na pozycjach wyzwalacza
            if (czyUzytoRabatuKwotowgo) {
                INumber rabatValue = sumaRabatuNaZestawie.subtract(rabatdostepnyDoKompensacji);

                ArrayList<TPositionDiscount> skompensowaneRabaty = new ArrayList<TPositionDiscount>();

                // Only an exact placement is tried here, with no nearest-value fallback. An empty
                // result leaves this set without compensation.
                skompensowaneRabaty = zestaw.sprobujUdzielicKompensatyNaWyzwalajacePozycje(rabatValue, transacation);

                if (skompensowaneRabaty.size() > 0) {
                    for (TPositionDiscount rabatKwotowy : skompensowaneRabaty) {
                        INumber quantity = rabatKwotowy.getQuantity();

                        INumber price = transacation.getPrice(rabatKwotowy.getIndex()).round(2);
                        INumber priceNoDiscount = transacation.getItemBasePrice(rabatKwotowy.getIndex()).round(2);
                        INumber rabat = rabatKwotowy.getValueDiscount().multiply(quantity).round(2);

                        IDiscount valueAdapter = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, rabatKwotowy.getValueDiscount());

                        TPCLDiscount discount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), rabatKwotowy.getValueDiscount(), valueAdapter, dodatkoweInformacje, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                        transacation.addDiscount(rabatKwotowy.getIndex(), discount, true, false, true);

                        INumber calculateRealDiscountedValue = TPCLoyaltyRuleTools.calculateRealDiscountedValue(transacation, rabatKwotowy.getIndex(), rabatKwotowy.getQuantity(), price, priceNoDiscount);

                        UUID itemTransaction = transacation.getItemUUID(rabatKwotowy.getIndex());
                        TPCLRuleUsedItem rulesUsed = TWebLoyaltyFactory.createPCLRuleUsedItem(rabatKwotowy.getIndex(), itemTransaction, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT_BY_COMPENSATION, IDiscount.DiscountType.VALUE, calculateRealDiscountedValue, rabat, null, TNumbersFactory.ZERO);
                        // Kept apart from the discount entries so the records below can list them
                        // after the triggers.
                        zestaw.addCompensation(rulesUsed);

                        controller.setAvailableQuantity(rabatKwotowy.index, TNumbersFactory.ZERO);
                    }
                }
            }
        }

//		Wpisy pozycji rabatowanych dla zestawow powtarzajacych sie i znajdujacych sie w mapie
        for (ArrayList<TZestaw> zest : zestawyDlaRabatuProcentowegoMap.values()) {
            for (TZestaw zestawZRabatowanymiPozycjami : zest) {
                INumber totalDiscount = TNumbersFactory.ZERO;
                ArrayList<TPCLRuleUsedItem> rulesUsed = new ArrayList<TPCLRuleUsedItem>();
                // The total discount of a set is the sum of its own shares, not the whole position
                // drop.
                for (TPCLRuleUsedItem tPCLRuleUsedItem : zestawZRabatowanymiPozycjami.getDiscountList()) {
                    rulesUsed.add(tPCLRuleUsedItem);
                    totalDiscount = totalDiscount.add(tPCLRuleUsedItem.getDiscountValue());
                }

                // Trigger entries carry no discount, only the quantity the set took from the
                // position. Marking the position with zero available quantity ends its use in the
                // controller.
                Iterator<ProduktDoZestawu> iterator = zestawZRabatowanymiPozycjami.pozycjeWyzwalajaceList.iterator();
                while (iterator.hasNext()) {
                    ProduktDoZestawu next = iterator.next();
                    for (TPozycjaIlosc pozycjaIlosc : next.pozycje) {
                        UUID itemTransaction = transacation.getItemUUID(pozycjaIlosc.pozycja);
                        TPCLRuleUsedItem item = TWebLoyaltyFactory.createPCLRuleUsedItem(pozycjaIlosc.pozycja, itemTransaction, TPCLRuleUsedItem.TPCLRuleUsedItemMode.TRIGGER, IDiscount.DiscountType.NONE, TNumbersFactory.ZERO, TNumbersFactory.ZERO, pozycjaIlosc.quantity, TNumbersFactory.ZERO);

                        controller.setAvailableQuantity(pozycjaIlosc.pozycja, TNumbersFactory.ZERO);
                        rulesUsed.add(item);
                    }
                }
                // Each set yields its own description with a count of 1.
                rulesDesc.add(TWebLoyaltyFactory.createRuleDescDiscount(rule, totalDiscount, null, null, TNumbersFactory.ZERO, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis, rulesUsed, 1));
            }
        }

//		Wpisy dla pozostalych zestawow powtarzajacych sie
        for (TZestaw zestaw : zestawyPozostaleList) {
            ArrayList<TPCLRuleUsedItem> rulesUsed = new ArrayList<TPCLRuleUsedItem>();

            INumber totalDiscount = TNumbersFactory.ZERO;
            for (ProduktDoZestawu produktDoZestawu : zestaw.pozycjeRabatowaneList) {
                for (TRabatRozdysponowany rabatRozdysponowany : produktDoZestawu.rabatUdzielonyList) {
                    UUID itemTransaction = transacation.getItemUUID(rabatRozdysponowany.pozycja);
                    TPCLRuleUsedItem item = TWebLoyaltyFactory.createPCLRuleUsedItem(rabatRozdysponowany.pozycja, itemTransaction, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, IDiscount.DiscountType.VALUE, rabatRozdysponowany.value, null, null, TNumbersFactory.ZERO);
                    rulesUsed.add(item);

                    totalDiscount = totalDiscount.add(rabatRozdysponowany.value);
                }
            }
            for (ProduktDoZestawu produktDoZestawu : zestaw.pozycjeWyzwalajaceList) {
                for (TPozycjaIlosc pozycjaIlosc : produktDoZestawu.pozycje) {
                    UUID itemTransaction = transacation.getItemUUID(pozycjaIlosc.pozycja);
                    TPCLRuleUsedItem item = TWebLoyaltyFactory.createPCLRuleUsedItem(pozycjaIlosc.pozycja, itemTransaction, TPCLRuleUsedItem.TPCLRuleUsedItemMode.TRIGGER, IDiscount.DiscountType.NONE, TNumbersFactory.ZERO, TNumbersFactory.ZERO, pozycjaIlosc.quantity, TNumbersFactory.ZERO);

                    controller.setAvailableQuantity(pozycjaIlosc.pozycja, TNumbersFactory.ZERO);
                    rulesUsed.add(item);
                }

                // Compensation shares come after the trigger entries of the same product and add
                // to the set's total.
                for (TRabatRozdysponowany rabatRozdysponowany : produktDoZestawu.rabatZkompensowanyList) {
                    UUID itemTransaction = transacation.getItemUUID(rabatRozdysponowany.pozycja);
                    TPCLRuleUsedItem item = TWebLoyaltyFactory.createPCLRuleUsedItem(rabatRozdysponowany.pozycja, itemTransaction, TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT_BY_COMPENSATION, IDiscount.DiscountType.VALUE, rabatRozdysponowany.value, null, null, TNumbersFactory.ZERO);

                    rulesUsed.add(item);

                    totalDiscount = totalDiscount.add(rabatRozdysponowany.value);
                }
            }
            rulesDesc.add(TWebLoyaltyFactory.createRuleDescDiscount(rule, totalDiscount, null, null, TNumbersFactory.ZERO, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis, rulesUsed, 1));
        }

//		Wpisy dla zestawow na oddzielne pozycje
        for (TZestaw zestaw : zestawyNaOddzielnePozycjeList) {
            INumber totalDiscount = TNumbersFactory.ZERO;
            ArrayList<TPCLRuleUsedItem> rulesUsed = new ArrayList<TPCLRuleUsedItem>();

            for (TPCLRuleUsedItem tPCLRuleUsedItem : zestaw.getDiscountList()) {
                rulesUsed.add(tPCLRuleUsedItem);
                totalDiscount = totalDiscount.add(tPCLRuleUsedItem.getDiscountValue());
            }

            //Wpisy dla pozycji wyzwalajacych
            for (ProduktDoZestawu produktDoZestawu : zestaw.pozycjeWyzwalajaceList) {
                for (TPozycjaIlosc pozycjaIlosc : produktDoZestawu.pozycje) {
                    UUID itemTransaction = transacation.getItemUUID(pozycjaIlosc.pozycja);
                    TPCLRuleUsedItem item = TWebLoyaltyFactory.createPCLRuleUsedItem(pozycjaIlosc.pozycja, itemTransaction, TPCLRuleUsedItem.TPCLRuleUsedItemMode.TRIGGER, IDiscount.DiscountType.NONE, TNumbersFactory.ZERO, TNumbersFactory.ZERO, pozycjaIlosc.quantity, TNumbersFactory.ZERO);

                    controller.setAvailableQuantity(pozycjaIlosc.pozycja, TNumbersFactory.ZERO);
                    rulesUsed.add(item);
                }
            }

            for (TPCLRuleUsedItem tPCLRuleUsedItem : zestaw.getCompensationList()) {
                rulesUsed.add(tPCLRuleUsedItem);
                totalDiscount = totalDiscount.add(tPCLRuleUsedItem.getDiscountValue());
            }
            rulesDesc.add(TWebLoyaltyFactory.createRuleDescDiscount(rule, totalDiscount, null, null, TNumbersFactory.ZERO, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis, rulesUsed, 1));
        }

        return new TLoyaltyRuleCalculated(rulesDesc, false);
    }

    /**
     * The three outcomes of comparing a set's trigger positions with another position set: all
     * equal, none shared, or some shared.
     */
    private enum POZYCJE_WYZWALACZA {

        IDENTYCZNE_POZYCJE,
        KTORAS_POZYCJA_JEST_INNA,
        WSZYSTKIE_INNE_POZYCJE,
    }

    /**
     * One set of trigger units and discounted units reserved by pobierzZestaw. It also carries the
     * discount and compensation entries and the compensation amount that calculate fills in.
     */
    private static class TZestaw {

        /**
         * Each entry names a product key and the receipt positions with the quantities this set
         * took from them.
         */
        private List<ProduktDoZestawu> pozycjeWyzwalajaceList = new ArrayList<ProduktDoZestawu>();
        private List<ProduktDoZestawu> pozycjeRabatowaneList = new ArrayList<ProduktDoZestawu>();
        /**
         * Filled by the percent split and by separate-set discounting. Each record loop reads it
         * to list and total discounts.
         */
        private List<TPCLRuleUsedItem> discountList = new ArrayList<TPCLRuleUsedItem>();
        /**
         * Filled only when a separate set in compensation mode gets its compensation placed.
         */
        private List<TPCLRuleUsedItem> compensationList = new ArrayList<TPCLRuleUsedItem>();
        /**
         * The amount this set expects to place on trigger positions. It stays zero outside
         * compensation mode.
         */
        private INumber totalCompensationExpectedValue = TNumbersFactory.ZERO;

        /**
         * Stores the lists given by pobierzZestaw as they are, replacing the empty defaults.
         */
        TZestaw(List<ProduktDoZestawu> pozycjeWyzwalajaceList, List<ProduktDoZestawu> pozycjeRabatowaneList) {
            this.pozycjeWyzwalajaceList = pozycjeWyzwalajaceList;
            this.pozycjeRabatowaneList = pozycjeRabatowaneList;
        }

        public List<TPCLRuleUsedItem> getDiscountList() {
            return discountList;
        }

        public void addDiscount(TPCLRuleUsedItem pclDiscountedItem) {
            discountList.add(pclDiscountedItem);
        }

        public List<TPCLRuleUsedItem> getCompensationList() {
            return compensationList;
        }

        public void addCompensation(TPCLRuleUsedItem pclDiscountedItem) {
            compensationList.add(pclDiscountedItem);
        }

        /**
         * True when any position of this set, trigger or discounted, is in pozSet. The grouping of
         * shared sets relies on this test.
         */
        public boolean sprawdzCzyZestawDzialaNaPozycje(Set<Integer> pozSet) {
            HashSet<Integer> pozycje = getPozycje();
            for (Integer poz : pozycje) {
                if (pozSet.contains(poz)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Example, for a set whose triggers are at {1,2}: pozSet {1,2} gives IDENTYCZNE_POZYCJE,
         * {3} gives WSZYSTKIE_INNE_POZYCJE and {2,3} gives KTORAS_POZYCJA_JEST_INNA. When both
         * sets are empty the sizes match and the result is IDENTYCZNE_POZYCJE.
         */
        public POZYCJE_WYZWALACZA sprawdzCzyWyzwalaczeDzialajaNaPozycje(Set<Integer> pozSet) {
            HashSet<Integer> pozycjeWyzwalacza = getPozycjeWyzwalacza();

            if (pozSet.size() == pozycjeWyzwalacza.size()) {
                boolean takieSameZestawy = true;
                for (Integer poz : pozycjeWyzwalacza) {
                    if (!pozSet.contains(poz)) {
                        takieSameZestawy = false;
                        break;
                    }
                }
                if (takieSameZestawy) {
                    return POZYCJE_WYZWALACZA.IDENTYCZNE_POZYCJE;
                }
            }

            boolean czyWszystkiePozycjeSa = true;
            for (Integer poz : pozycjeWyzwalacza) {
                if (pozSet.contains(poz)) {
                    czyWszystkiePozycjeSa = false;
                    break;
                }
            }

            if (czyWszystkiePozycjeSa) {
                return POZYCJE_WYZWALACZA.WSZYSTKIE_INNE_POZYCJE;
            }

            return POZYCJE_WYZWALACZA.KTORAS_POZYCJA_JEST_INNA;
        }

        /**
         * The union of discounted and trigger positions. A position used in both roles appears
         * once.
         */
        public HashSet<Integer> getPozycje() {
            HashSet<Integer> pozycje = new HashSet<Integer>();
            pozycje.addAll(getPozycjeRabatu());
            pozycje.addAll(getPozycjeWyzwalacza());
            return pozycje;
        }

        public HashSet<Integer> getPozycjeRabatu() {
            HashSet<Integer> pozycjeRabatowane = new HashSet<Integer>();
            Iterator<ProduktDoZestawu> iterator = pozycjeRabatowaneList.iterator();
            while (iterator.hasNext()) {
                ProduktDoZestawu next = iterator.next();
                Iterator<TPozycjaIlosc> iterator1 = next.pozycje.iterator();
                while (iterator1.hasNext()) {
                    TPozycjaIlosc pozycjaIlosc = iterator1.next();
                    pozycjeRabatowane.add(pozycjaIlosc.pozycja);
                }
            }

            return pozycjeRabatowane;
        }

        /**
         * Returns the first matching entry, or null when this set does not discount that position.
         */
        public TPozycjaIlosc getPozycjaRabatu(int pozProd) {
            Iterator<ProduktDoZestawu> iterator = pozycjeRabatowaneList.iterator();
            while (iterator.hasNext()) {
                ProduktDoZestawu next = iterator.next();
                Iterator<TPozycjaIlosc> iterator1 = next.pozycje.iterator();
                while (iterator1.hasNext()) {
                    TPozycjaIlosc next1 = iterator1.next();
                    if (next1.pozycja == pozProd) {
                        return next1;
                    }
                }
            }

            return null;
        }

        public HashSet<Integer> getPozycjeWyzwalacza() {
            HashSet<Integer> pozycjeWyzwalajace = new HashSet<Integer>();
            Iterator<ProduktDoZestawu> iterator = pozycjeWyzwalajaceList.iterator();
            while (iterator.hasNext()) {
                ProduktDoZestawu next = iterator.next();
                Iterator<TPozycjaIlosc> iterator1 = next.pozycje.iterator();
                while (iterator1.hasNext()) {
                    TPozycjaIlosc pozycjaIlosc = iterator1.next();
                    pozycjeWyzwalajace.add(pozycjaIlosc.pozycja);
                }
            }

            return pozycjeWyzwalajace;
        }

        /**
         * Builds the grouping key from trigger positions in list order, each followed by a comma,
         * e.g. "Wyzw: 4,7,". Sets holding the same positions in a different order therefore get
         * different keys.
         */
        private String getKluczWyzw() {
            String kluczWyzw = "Wyzw: ";
            for (ProduktDoZestawu poz : pozycjeWyzwalajaceList) {
                Iterator<TPozycjaIlosc> iterator = poz.pozycje.iterator();
                while (iterator.hasNext()) {
                    TPozycjaIlosc pozycjaIlosc = iterator.next();
                    String poz1 = String.valueOf(pozycjaIlosc.pozycja);
                    kluczWyzw = kluczWyzw + poz1 + ",";
                }
            }

            return kluczWyzw;
        }

        public void setTotalCompensationExpectedValue(INumber totalCompensationExpectedValue) {
            this.totalCompensationExpectedValue = totalCompensationExpectedValue;
        }

        /**
         * Linear search over all trigger entries. The compensation passes use it to find sets that
         * share a trigger position.
         */
        public boolean czyUzytaJestPozycjaWyzwalacza(int poz) {
            Iterator<ProduktDoZestawu> iterator = pozycjeWyzwalajaceList.iterator();
            while (iterator.hasNext()) {
                ProduktDoZestawu next = iterator.next();
                Iterator<TPozycjaIlosc> iterator1 = next.pozycje.iterator();
                while (iterator1.hasNext()) {
                    TPozycjaIlosc pozycjaIlosc = iterator1.next();
                    if (pozycjaIlosc.pozycja == poz) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Tries to place exactly rabatNieskompensowny on the single position poz. Returns the
         * helper's result, which is empty when no exact placement exists.
         */
        public ArrayList<TPositionDiscount> sprobujUdzielicKompensatyNaWyzwalajacaPozycje(INumber rabatNieskompensowny, int poz, ILoyaltyDiscountSetter ldr) throws ELoyaltyException {
            ArrayList<TPositionDiscount> rabatyKwotoweList = new ArrayList<TPositionDiscount>();

            ArrayList<TPozycjaDoRabatuKwotowego> listaPozDoRabatuKwotowego = new ArrayList<TPozycjaDoRabatuKwotowego>();
            TPozycjaDoRabatuKwotowego poz1 = new TPozycjaDoRabatuKwotowego(ldr, true, poz);
            listaPozDoRabatuKwotowego.add(poz1);

            rabatyKwotoweList = TPCLoyaltyRuleTools.sprawdzCzyMoznaNalozycRabatKwotowyODokladnejWartosci(rabatNieskompensowny, ldr.getValueDiscountPriceRoundupMethod(), listaPozDoRabatuKwotowego);

            return rabatyKwotoweList;
        }

        /**
         * Tries exact placement in growing candidate groups and returns the first non-empty
         * result. Example, with products A at {1,2} and B at {3}: pass 1 tries [1], [2], [3]; pass
         * 2 tries [1], [1,2], [3]; pass 3 tries [1], [1,2], [1,2,3]. If none fits, the empty
         * result of the last try is returned.
         */
        public ArrayList<TPositionDiscount> sprobujUdzielicKompensatyNaWyzwalajacePozycje(INumber rabatNieskompensowny, ILoyaltyDiscountSetter ldr) throws ELoyaltyException {
            ArrayList<TPositionDiscount> rabatyKwotoweList = new ArrayList<TPositionDiscount>();

            //Proba 1 - kazda pozycja wyzwalacza osobno
            for (ProduktDoZestawu wyzw : pozycjeWyzwalajaceList) {
                for (TPozycjaIlosc pozWyzw : wyzw.pozycje) {
                    ArrayList<TPozycjaDoRabatuKwotowego> listaPozDoRabatuKwotowego = new ArrayList<TPozycjaDoRabatuKwotowego>();
                    TPozycjaDoRabatuKwotowego poz1 = new TPozycjaDoRabatuKwotowego(ldr, true, pozWyzw.pozycja);
                    listaPozDoRabatuKwotowego.add(poz1);

                    rabatyKwotoweList = TPCLoyaltyRuleTools.sprawdzCzyMoznaNalozycRabatKwotowyODokladnejWartosci(rabatNieskompensowny, ldr.getValueDiscountPriceRoundupMethod(), listaPozDoRabatuKwotowego);
                    if (rabatyKwotoweList.size() > 0) {
                        return rabatyKwotoweList;
                    }
                }
            }

            //Proba 2 - pozycje wyzwalacza danego produktu rabatowane lacznie, kolejno dokladane
            for (ProduktDoZestawu poz : pozycjeWyzwalajaceList) {
                ArrayList<TPozycjaDoRabatuKwotowego> listaPozDoRabatuKwotowego = new ArrayList<TPozycjaDoRabatuKwotowego>();

                for (TPozycjaIlosc pozycjaIlosc : poz.pozycje) {
                    TPozycjaDoRabatuKwotowego poz1 = new TPozycjaDoRabatuKwotowego(ldr, true, pozycjaIlosc.pozycja);
                    listaPozDoRabatuKwotowego.add(poz1);

                    rabatyKwotoweList = TPCLoyaltyRuleTools.sprawdzCzyMoznaNalozycRabatKwotowyODokladnejWartosci(rabatNieskompensowny, ldr.getValueDiscountPriceRoundupMethod(), listaPozDoRabatuKwotowego);
                    if (rabatyKwotoweList.size() > 0) {
                        return rabatyKwotoweList;
                    }
                }
            }

            //Proba 3 - wszystkie pozycje wyzwalaczy razem
            ArrayList<TPozycjaDoRabatuKwotowego> listaPozDoRabatuKwotowego = new ArrayList<TPozycjaDoRabatuKwotowego>();
            for (ProduktDoZestawu poz : pozycjeWyzwalajaceList) {
                for (TPozycjaIlosc pozycjaIlosc : poz.pozycje) {
                    TPozycjaDoRabatuKwotowego poz1 = new TPozycjaDoRabatuKwotowego(ldr, true, pozycjaIlosc.pozycja);
                    listaPozDoRabatuKwotowego.add(poz1);
                    rabatyKwotoweList = TPCLoyaltyRuleTools.sprawdzCzyMoznaNalozycRabatKwotowyODokladnejWartosci(rabatNieskompensowny, ldr.getValueDiscountPriceRoundupMethod(), listaPozDoRabatuKwotowego);
                    if (rabatyKwotoweList.size() > 0) {
                        return rabatyKwotoweList;
                    }
                }
            }

            return rabatyKwotoweList;
        }

        /**
         * Uses the same candidates as the exact search, but spreads the amount with
         * obliczRabatKwotowyDoPozycji. It keeps the candidate whose total does not exceed the
         * target and leaves the smallest remainder, and returns at once when that remainder is
         * exactly 0.01. Example, target 4.00: totals 3.50, 4.20, 3.90, 3.99 give kept, rejected,
         * kept, returned.
         */
        public ArrayList<TPositionDiscount> sprobujUdzielicKompensatyJakNajblizszejOczekiwanej(INumber rabatNieskompensowny, ILoyaltyDiscountSetter ldr) throws ELoyaltyException {
            ArrayList<TPositionDiscount> rabatyKwotoweList = new ArrayList<TPositionDiscount>();
            ArrayList<TPositionDiscount> rabatyKwotoweListOptymalne = new ArrayList<TPositionDiscount>();
            // The best remainder starts at the full target and must be strictly beaten, so a
            // candidate whose discounts total zero is never chosen.
            INumber blizszeSumyRabatow = rabatNieskompensowny;

            //Proba 1 - kazda pozycja wyzwalacza osobno
            for (ProduktDoZestawu wyzw : pozycjeWyzwalajaceList) {
                for (TPozycjaIlosc pozWyzw : wyzw.pozycje) {
                    ArrayList<TPozycjaDoRabatuKwotowego> listaPozDoRabatuKwotowego = new ArrayList<TPozycjaDoRabatuKwotowego>();
                    TPozycjaDoRabatuKwotowego poz1 = new TPozycjaDoRabatuKwotowego(ldr, true, pozWyzw.pozycja);
                    listaPozDoRabatuKwotowego.add(poz1);

                    rabatyKwotoweList = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(listaPozDoRabatuKwotowego, new ArrayList<TPozycjaDoRabatuKwotowego>(), rabatNieskompensowny, ldr.getValueDiscountPriceRoundupMethod(), true);

                    INumber sumaRabatow = TPCLoyaltyRuleTools.sprawdzWartoscRabatu(rabatyKwotoweList);
                    if (rabatNieskompensowny.subtract(sumaRabatow).compareTo(TNumbersFactory.ZERO) >= 0) {
                        if (rabatNieskompensowny.subtract(sumaRabatow).compareTo(blizszeSumyRabatow) < 0) {
                            blizszeSumyRabatow = rabatNieskompensowny.subtract(sumaRabatow);
                            rabatyKwotoweListOptymalne = rabatyKwotoweList;
                        }
                    }

                    if (blizszeSumyRabatow.compareTo(TNumbersFactory.createNumber("0.01")) == 0) {
                        return rabatyKwotoweListOptymalne;
                    }
                }
            }

            //Proba 2 - pozycje wyzwalacza danego produktu rabatowane lacznie, kolejno dokladane
            for (ProduktDoZestawu poz : pozycjeWyzwalajaceList) {
                ArrayList<TPozycjaDoRabatuKwotowego> listaPozDoRabatuKwotowego = new ArrayList<TPozycjaDoRabatuKwotowego>();

                for (TPozycjaIlosc pozycjaIlosc : poz.pozycje) {
                    TPozycjaDoRabatuKwotowego poz1 = new TPozycjaDoRabatuKwotowego(ldr, true, pozycjaIlosc.pozycja);
                    listaPozDoRabatuKwotowego.add(poz1);

                    rabatyKwotoweList = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(listaPozDoRabatuKwotowego, new ArrayList<TPozycjaDoRabatuKwotowego>(), rabatNieskompensowny, ldr.getValueDiscountPriceRoundupMethod(), true);

                    INumber sumaRabatow = TPCLoyaltyRuleTools.sprawdzWartoscRabatu(rabatyKwotoweList);

                    if (rabatNieskompensowny.subtract(sumaRabatow).compareTo(TNumbersFactory.ZERO) >= 0) {
                        if (rabatNieskompensowny.subtract(sumaRabatow).compareTo(blizszeSumyRabatow) < 0) {
                            blizszeSumyRabatow = rabatNieskompensowny.subtract(sumaRabatow);
                            rabatyKwotoweListOptymalne = rabatyKwotoweList;
                        }
                    }

                    if (blizszeSumyRabatow.compareTo(TNumbersFactory.createNumber("0.01")) == 0) {
                        return rabatyKwotoweListOptymalne;
                    }
                }
            }

            //Proba 3 - wszystkie pozycje wyzwalaczy razem
            ArrayList<TPozycjaDoRabatuKwotowego> listaPozDoRabatuKwotowego = new ArrayList<TPozycjaDoRabatuKwotowego>();
            for (ProduktDoZestawu poz : pozycjeWyzwalajaceList) {
                for (TPozycjaIlosc pozycjaIlosc : poz.pozycje) {
                    TPozycjaDoRabatuKwotowego poz1 = new TPozycjaDoRabatuKwotowego(ldr, true, pozycjaIlosc.pozycja);
                    listaPozDoRabatuKwotowego.add(poz1);

                    rabatyKwotoweList = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(listaPozDoRabatuKwotowego, new ArrayList<TPozycjaDoRabatuKwotowego>(), rabatNieskompensowny, ldr.getValueDiscountPriceRoundupMethod(), true);

                    INumber sumaRabatow = TPCLoyaltyRuleTools.sprawdzWartoscRabatu(rabatyKwotoweList);

                    if (rabatNieskompensowny.subtract(sumaRabatow).compareTo(TNumbersFactory.ZERO) >= 0) {
                        if (rabatNieskompensowny.subtract(sumaRabatow).compareTo(blizszeSumyRabatow) < 0) {
                            blizszeSumyRabatow = rabatNieskompensowny.subtract(sumaRabatow);
                            rabatyKwotoweListOptymalne = rabatyKwotoweList;
                        }
                    }

                    if (blizszeSumyRabatow.compareTo(TNumbersFactory.createNumber("0.01")) == 0) {
                        return rabatyKwotoweListOptymalne;
                    }
                }
            }

            return rabatyKwotoweListOptymalne;
        }

        /**
         * Prints the set's trigger and discounted positions with their quantities to standard
         * output.
         */
        public void debug() {
            System.out.println("Zestaw:");
            System.out.println("  Pozycje wyzwalające:");
            Iterator<ProduktDoZestawu> iterator = pozycjeWyzwalajaceList.iterator();
            while (iterator.hasNext()) {
                ProduktDoZestawu next = iterator.next();
                Iterator<TPozycjaIlosc> iterator1 = next.pozycje.iterator();
                while (iterator1.hasNext()) {
                    TPozycjaIlosc pozycjaIlosc = iterator1.next();
                    System.out.println("     Poz = " + pozycjaIlosc.pozycja + " ilość = " + pozycjaIlosc.quantity);
                }
            }

            System.out.println("  Pozycje rabatowane:");
            Iterator<ProduktDoZestawu> iterator2 = pozycjeRabatowaneList.iterator();
            while (iterator2.hasNext()) {
                ProduktDoZestawu next = iterator2.next();
                Iterator<TPozycjaIlosc> iterator1 = next.pozycje.iterator();
                while (iterator1.hasNext()) {
                    TPozycjaIlosc pozycjaIlosc = iterator1.next();
                    System.out.println("     Poz = " + pozycjaIlosc.pozycja + " ilość = " + pozycjaIlosc.quantity);
                }
            }
        }
    }

    /**
     * Collects matched receipt positions per product in three lists (triggers, discounted,
     * dual-role) and turns their units into sets.
     */
    private static class TProductsForRule {

        ArrayList<TProduct> listaWyzwalajacych = new ArrayList<TProduct>();
        ArrayList<TProduct> listaDarmowych = new ArrayList<TProduct>();
        ArrayList<TProduct> listaDodatkowych = new ArrayList<TProduct>();

        public TProductsForRule() {
        }

        /**
         * Finds or creates the product by key and appends the position. A trigger product is
         * created with a rule price of zero.
         */
        public void addProductWyzwalajacy(String barcode, int pozPar, INumber qty, INumber priceDetail, Integer type, INumber availableQty) throws UdrException {
            TProduct prod = getProductById(barcode, listaWyzwalajacych);
            if (prod == null) {
                prod = new TProduct(barcode, availableQty, TNumbersFactory.ZERO);
                listaWyzwalajacych.add(prod);
            }

            prod.produktPozycjeList.add(new TProductPozycjeIlosc(pozPar, qty, priceDetail));
        }

        /**
         * The rule quantity and rule price are taken only when the product is first created. Later
         * positions with the same key reuse those values.
         */
        public void addProductDarmowy(String barcode, int pozPar, INumber priceDetail, INumber qty, int ruleProduct, INumber availableQty, INumber availableOfer) throws UdrException {
            TProduct prod = getProductById(barcode, listaDarmowych);
            if (prod == null) {
                prod = new TProduct(barcode, availableQty, availableOfer);
                listaDarmowych.add(prod);
            }

            prod.produktPozycjeList.add(new TProductPozycjeIlosc(pozPar, qty, priceDetail));
        }

        public void addProductDodatkowy(String barcode, int pozPar, INumber priceDetail, INumber qty, INumber availableOfer, Integer type, INumber availableQty) throws UdrException {
            TProduct prod = getProductById(barcode, listaDodatkowych);
            if (prod == null) {
                prod = new TProduct(barcode, availableQty, availableOfer);
                listaDodatkowych.add(prod);
            }

            prod.produktPozycjeList.add(new TProductPozycjeIlosc(pozPar, qty, priceDetail));
        }

        /**
         * The trigger list is not sorted and stays in receipt order.
         */
        public void sortByPriceAsceding() {
            Collections.sort(listaDarmowych, new Comparator<TProduct>() {
                @Override
                public int compare(TProduct t, TProduct t1) {
                    // Compares unweighted average unit prices, so a product's position count
                    // matters but its quantities do not.
                    return t.getSredniaCenaPozycji().compareTo(t1.getSredniaCenaPozycji());
                }
            });
            Collections.sort(listaDodatkowych, new Comparator<TProduct>() {
                @Override
                public int compare(TProduct t, TProduct t1) {
                    return t.getSredniaCenaPozycji().compareTo(t1.getSredniaCenaPozycji());
                }
            });
        }

        /**
         * Linear search by key. Returns null when the key is absent, so the caller creates a new
         * product.
         */
        private TProduct getProductById(String barcode, ArrayList<TProduct> list) throws UdrException {
            for (TProduct product : list) {
                if (product.key.equals(barcode)) {
                    return product;
                }
            }
            return null;
        }

        public ArrayList<TProduct> getListaDarmowych() {
            return listaDarmowych;
        }

        public ArrayList<TProduct> getListaDodatkowych() {
            return listaDodatkowych;
        }

        public ArrayList<TProduct> getListaWyzwalajacych() {
            return listaWyzwalajacych;
        }

        /**
         * Builds sets round by round until trigger slots cannot be filled or no discounted unit is
         * found. A set is added whenever at least one discounted unit was taken, so the last set
         * may hold fewer than quantityFree. Example, in unit mode with triggerQty 2, quantityFree
         * 1, three trigger units and two free units: one set is built, because the second round
         * finds only one trigger unit.
         */
        public ArrayList<TZestaw> pobierzZestaw(boolean czyCzterySilyIlosciWyzwalajacej, int triggerQtyInt, INumber quantityFree) {
            ArrayList<TZestaw> list = new ArrayList<TZestaw>();

            // Reserved units persist across rounds in TProductPozycjeIlosc, so each round sees
            // only what earlier rounds left. The loop ends only through break or return.
            while (true) {

                ArrayList<ProduktDoZestawu> listAktywatrow = new ArrayList<ProduktDoZestawu>();

                if (czyCzterySilyIlosciWyzwalajacej) {

                    // Unit mode: each slot is one unit, taken from trigger products in list order
                    // until triggerQtyInt slots are filled.
                    for (TProduct product1 : listaWyzwalajacych) {
                        while (listAktywatrow.size() < triggerQtyInt) {
                            ProduktDoZestawu pobierzSztuk = product1.pobierzSztuk(TNumbersFactory.ONE);
                            if (pobierzSztuk == null) {
                                break;
                            }
                            listAktywatrow.add(pobierzSztuk);
                        }
                        if (listAktywatrow.size() == triggerQtyInt) {
                            break;
                        }
                    }

                    if (listAktywatrow.size() < triggerQtyInt) {
                        // Dual-role products fill missing trigger slots starting from the highest
                        // average price, since the list is sorted ascending.
                        for (int i = listaDodatkowych.size() - 1; i >= 0; i--) {
                            TProduct prodDodatkowy = listaDodatkowych.get(i);
                            while (listAktywatrow.size() < triggerQtyInt) {
                                ProduktDoZestawu pobierzSztuk = prodDodatkowy.pobierzSztuk(TNumbersFactory.ONE);
                                if (pobierzSztuk == null) {
                                    break;
                                }
                                listAktywatrow.add(pobierzSztuk);
                            }
                            if (listAktywatrow.size() == triggerQtyInt) {
                                break;
                            }
                        }
                    }
                } else {
                    // Product mode: each trigger product fills at most one slot per round, holding
                    // its rule quantity. A product with too few units returns null and fills
                    // nothing, so here triggerQtyInt counts products rather than units.
                    for (TProduct product : listaWyzwalajacych) {
                        ProduktDoZestawu pobierzSztuk = product.pobierzSztuk(product.ruleProductQuantity);
                        if (pobierzSztuk != null) {
                            listAktywatrow.add(pobierzSztuk);
                        }
                        if (listAktywatrow.size() == triggerQtyInt) {
                            break;
                        }
                    }

                    if (listAktywatrow.size() < triggerQtyInt) {
                        for (int i = listaDodatkowych.size() - 1; i >= 0; i--) {
                            TProduct prod = listaDodatkowych.get(i);
                            // Availability is checked first, so a dual-role product without enough
                            // units reserves nothing.
                            if (prod.getIloscDostepna().compareTo(prod.ruleProductQuantity) >= 0) {
                                ProduktDoZestawu pobierzSztuk = prod.pobierzSztuk(prod.ruleProductQuantity);
                                if (pobierzSztuk != null) {
                                    listAktywatrow.add(pobierzSztuk);
                                }
                                if (listAktywatrow.size() == triggerQtyInt) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // A round that cannot fill every trigger slot ends the build. Units it already
                // reserved are placed in no set.
                if (listAktywatrow.size() != triggerQtyInt) {
                    break;
                }

                ArrayList<ProduktDoZestawu> listRabatowanych = new ArrayList<ProduktDoZestawu>();

                INumber qtyDarmowyTmp = TNumbersFactory.ZERO;
                // Discounted units come from the cheapest free products first, until quantityFree
                // units are taken.
                for (TProduct prodDarmowyTmp : listaDarmowych) {
                    while (true) {
                        if (prodDarmowyTmp.getIloscDostepna().isZero()) {
                            break;
                        }
                        INumber pobierzSztuk = TNumbersFactory.ZERO;
                        // The take is the quantity still needed, capped at what the product has
                        // left. Example: quantityFree 3 and a product with 2 left gives 2, and the
                        // next product supplies 1.
                        INumber qtyTmp = quantityFree.subtract(qtyDarmowyTmp);
                        if (prodDarmowyTmp.getIloscDostepna().compareTo(qtyTmp) < 0) {
                            qtyTmp = prodDarmowyTmp.getIloscDostepna();
                        }
                        ProduktDoZestawu pobierzSztuk1 = prodDarmowyTmp.pobierzSztuk(qtyTmp);
                        listRabatowanych.add(pobierzSztuk1);
                        qtyDarmowyTmp = qtyDarmowyTmp.add(qtyTmp);
                        if (qtyDarmowyTmp.compareTo(quantityFree) == 0) {
                            break;
                        }
                    }
                    if (qtyDarmowyTmp.compareTo(quantityFree) == 0) {
                        break;
                    }
                }
                if (qtyDarmowyTmp.compareTo(quantityFree) < 0) {
                    // Dual-role products top up the discounted units in ascending price order.
                    for (TProduct prodDodatkowyTmp : listaDodatkowych) {
                        while (true) {
                            // This limit counts units taken so far, and each take from an
                            // additional product is at most one unit.
                            if (qtyDarmowyTmp.compareTo(quantityFree) >= 0) {
                                break;
                            }
                            if (prodDodatkowyTmp.getIloscDostepna().isZero()) {
                                break;
                            }
                            INumber pobierzSztuk = TNumbersFactory.ONE;
                            if (prodDodatkowyTmp.getIloscDostepna().compareTo(TNumbersFactory.ONE) < 0) {
                                pobierzSztuk = prodDodatkowyTmp.getIloscDostepna();
                            }
                            ProduktDoZestawu pobierzSztuk1 = prodDodatkowyTmp.pobierzSztuk(pobierzSztuk);
                            if (pobierzSztuk1 == null) {
                                break;
                            }
                            qtyDarmowyTmp = qtyDarmowyTmp.add(TNumbersFactory.ONE);
                            listRabatowanych.add(pobierzSztuk1);
                        }
                        // Counts the collected entries rather than units, compared with
                        // quantityFree as an int.
                        if (listRabatowanych.size() == quantityFree.asInt()) {
                            break;
                        }
                    }
                }

                // A round with filled triggers but no discounted unit ends the build, and its
                // trigger units are placed in no set.
                if (qtyDarmowyTmp.isZero()) {
                    return list;
                }

                TZestaw zestaw = new TZestaw(listAktywatrow, listRabatowanych);
                list.add(zestaw);
            }

            return list;
        }
    }

    /**
     * One rule product matched on the receipt, with the receipt positions that carry it.
     */
    private static class TProduct {

        private String key = null;
        /**
         * For trigger products this is zero. For discounted and dual-role products it is the rule
         * price, later read as percent, amount or target price depending on the discount kind.
         */
        private INumber rulePrice = TNumbersFactory.ZERO;
        /**
         * In product mode pobierzZestaw requests exactly this many units per trigger slot.
         */
        private INumber ruleProductQuantity = TNumbersFactory.ZERO;
        private ArrayList<TProductPozycjeIlosc> produktPozycjeList = new ArrayList<TProductPozycjeIlosc>();

        public TProduct(String key, INumber ruleProductQuantity, INumber rulePrice) {
            this.key = key;
            this.ruleProductQuantity = ruleProductQuantity;
            this.rulePrice = rulePrice;
        }

        /**
         * Example: positions priced 4.00 and 6.00 give 5.00 whatever their quantities. A product
         * with no positions gives zero.
         */
        public INumber getSredniaCenaPozycji() {
            INumber totalCena = TNumbersFactory.ZERO;
            for (TProductPozycjeIlosc tProductPozycjeIlosc : produktPozycjeList) {
                totalCena = totalCena.add(tProductPozycjeIlosc.cena);
            }

            if (produktPozycjeList.size() > 0) {
                return totalCena.divideStd(TNumbersFactory.createNumber(produktPozycjeList.size()), 2);
            }

            return TNumbersFactory.ZERO;
        }

        /**
         * Takes qty units from the positions in the order they were added and reserves them. A
         * position holding at most the amount still needed is reserved fully, a larger one only
         * partly. Returns the touched positions once exactly qty is reached, or null if they run
         * out first; units reserved before a null stay reserved. Example: 1 and 3 left, qty 2
         * gives 1 from each.
         */
        public ProduktDoZestawu pobierzSztuk(INumber qty) {
            INumber quantity = TNumbersFactory.ZERO;
            INumber value = TNumbersFactory.ZERO;

            ArrayList<TPozycjaIlosc> listaPozScanow = new ArrayList<TPozycjaIlosc>();

            for (TProductPozycjeIlosc tProductPozycjeIlosc : produktPozycjeList) {
                INumber iloscDostepna = tProductPozycjeIlosc.getIloscDostepna();
                if (!iloscDostepna.isPositive()) {
                    continue;
                }
                INumber pobierzSztuk = qty.subtract(quantity);
                int compareTo = 0;
                INumber qtyRabatowanych = TNumbersFactory.ZERO;

                // The switch cases cover the compareTo results -1, 0 and 1.
                compareTo = iloscDostepna.compareTo(pobierzSztuk);
                switch (compareTo) {
                    case -1:
                    case 0:
                        quantity = quantity.add(tProductPozycjeIlosc.getIloscDostepna());
                        value = value.add(tProductPozycjeIlosc.obliczWartoscPozycji());

                        qtyRabatowanych = tProductPozycjeIlosc.getIloscDostepna();
                        tProductPozycjeIlosc.setZarezerwujMax();
                        break;
                    case 1:
                        quantity = quantity.add(pobierzSztuk);
                        value = value.add(tProductPozycjeIlosc.cena.multiply(pobierzSztuk).round(2));
                        qtyRabatowanych = pobierzSztuk;

                        tProductPozycjeIlosc.addZarezerwuj(pobierzSztuk);
                        break;
                }
                if (!tProductPozycjeIlosc.czyWzietaDoRabatu()) {
                    listaPozScanow.add(new TPozycjaIlosc(tProductPozycjeIlosc.pozycjaParagonu, qtyRabatowanych));
                }

                // The total must match qty exactly. Fractional quantities that never add up to qty
                // lead to a null result.
                if (quantity.compareTo(qty) == 0) {
                    if (listaPozScanow.size() > 0) {
                        return new ProduktDoZestawu(key, listaPozScanow, rulePrice);
                    } else {
                        return null;
                    }
                }
            }

            return null;
        }

        /**
         * Sum of the unreserved quantity over all positions. pobierzZestaw uses it to decide
         * whether more units can be taken.
         */
        public INumber getIloscDostepna() {
            INumber pozostalo = TNumbersFactory.ZERO;

            for (TProductPozycjeIlosc tProductPozycjeIlosc : produktPozycjeList) {
                pozostalo = pozostalo.add(tProductPozycjeIlosc.getIloscDostepna());
            }

            return pozostalo;
        }
    }

    /**
     * Tracks, for one receipt position of one product, how much of its quantity earlier takes have
     * reserved.
     */
    private static class TProductPozycjeIlosc {

        private int pozycjaParagonu = -1;
        private INumber ilosc = TNumbersFactory.ZERO;
        private INumber iloscZarezerwowana = TNumbersFactory.ZERO;
        private INumber cena = TNumbersFactory.ZERO;
        private boolean czyWzietaDoRabatu = false;

        TProductPozycjeIlosc(int pozycjaParagonu, INumber ilosc, INumber cena) {
            this.pozycjaParagonu = pozycjaParagonu;
            this.ilosc = ilosc;
            this.cena = cena;
        }

        /**
         * Values the still-unreserved units at this position's price, rounded to two places. It
         * must be called before setZarezerwujMax, which makes that quantity zero.
         */
        INumber obliczWartoscPozycji() {
            INumber iloscZestawu = ilosc.subtract(iloscZarezerwowana);
            return cena.multiply(iloscZestawu).round(2);
        }

        /**
         * Reserves the whole quantity, so getIloscDostepna becomes zero.
         */
        void setZarezerwujMax() {
            iloscZarezerwowana = TNumbersFactory.createNumber(ilosc);
        }

        void addZarezerwuj(INumber iloscZarezerwowana) {
            this.iloscZarezerwowana = this.iloscZarezerwowana.add(iloscZarezerwowana);
        }

        /**
         * Can only reach zero or below through reservations, because takes never exceed what is
         * available.
         */
        INumber getIloscDostepna() {
            return ilosc.subtract(iloscZarezerwowana);
        }

        boolean czyWzietaDoRabatu() {
            return czyWzietaDoRabatu;
        }
    }

    /**
     * One product's part of a set: the receipt positions and quantities taken, the rule price, and
     * the discount shares assigned later.
     */
    private static class ProduktDoZestawu {

        private String key = null;
        private ArrayList<TPozycjaIlosc> pozycje = new ArrayList<TPozycjaIlosc>();
        private INumber rulePrice = TNumbersFactory.ZERO;
        /**
         * Set for the remaining shared sets. It is the amount this product's part requests from
         * the product's pool.
         */
        private INumber discountExpectedValue = TNumbersFactory.ZERO;
        /**
         * Discount shares from the product pool. The record loop turns them into DISCOUNT entries.
         */
        private List<TRabatRozdysponowany> rabatUdzielonyList = new ArrayList<TRabatRozdysponowany>();
        /**
         * Compensation shares drawn under this trigger product's key. The record loop turns them
         * into DISCOUNT_BY_COMPENSATION entries.
         */
        private List<TRabatRozdysponowany> rabatZkompensowanyList = new ArrayList<TRabatRozdysponowany>();

        public ProduktDoZestawu(String key, ArrayList<TPozycjaIlosc> pozycje, INumber rulePrice) {
            this.key = key;
            this.pozycje = pozycje;
            this.rulePrice = rulePrice;
        }

        public INumber getDiscountExpectedValue() {
            return discountExpectedValue;
        }

        public void setDiscountExpectedValue(INumber discountExpectedValue) {
            this.discountExpectedValue = discountExpectedValue;
        }

        public void setRabatUdzielonyList(List<TRabatRozdysponowany> rabatUdzielonyList) {
            this.rabatUdzielonyList = rabatUdzielonyList;
        }

        /**
         * Replaces the stored list rather than appending to it, so only the last call for a
         * product is kept.
         */
        public void addRabatZkompensowanyList(List<TRabatRozdysponowany> rabatZkompensowanyList) {
            this.rabatZkompensowanyList = rabatZkompensowanyList;
        }
    }

    /**
     * A receipt position index and the quantity a set took from it, which can be less than the
     * position's full quantity.
     */
    private static class TPozycjaIlosc {

        INumber quantity = null;
        int pozycja;

        public TPozycjaIlosc(int pozycja, INumber quantity) {
            this.pozycja = pozycja;
            this.quantity = quantity;
        }
    }

    /**
     * Divides sets by whether they share receipt positions. This decides between a pooled discount
     * and a direct per-set discount.
     */
    private static class TGrupujZestawyWgPowtarzajacychSiePozycji {

        private List<TZestaw> zestawyOrgList = new ArrayList<TZestaw>();
        private ArrayList<TZestaw> zestawyNaPowtarzajaceSiePozycje = new ArrayList<TZestaw>();
        private ArrayList<TZestaw> zestawyNaOddzielnePozycje = new ArrayList<TZestaw>();

        public TGrupujZestawyWgPowtarzajacychSiePozycji(ArrayList<TZestaw> zestawy) {
            this.zestawyOrgList = zestawy;
        }

        public ArrayList<TZestaw> getZestawyNaPowtarzajaceSiePozycje() {
            return zestawyNaPowtarzajaceSiePozycje;
        }

        public ArrayList<TZestaw> getZestawyNaOddzielnePozycje() {
            return zestawyNaOddzielnePozycje;
        }

        //Grupowanie wedlug powtarzajacych sie pozycji
        public void grupuj() {
            // Each set is compared with every other set. Example: A {1,2}, B {2,3}, C {4,5} sends
            // A and B to the shared list and C to the separate list.
            for (int i = 0; i < zestawyOrgList.size(); i++) {
                TZestaw zestaw = zestawyOrgList.get(i);
                HashSet<Integer> pozycje = zestaw.getPozycje();

                boolean znalezionoZestawyDzialajaceNaTychSamychPozcyjach = false;
                for (int j = 0; j < zestawyOrgList.size(); j++) {
                    if (i == j) {
                        continue;
                    }
                    TZestaw zestawDocelowy = zestawyOrgList.get(j);

                    znalezionoZestawyDzialajaceNaTychSamychPozcyjach = zestawDocelowy.sprawdzCzyZestawDzialaNaPozycje(pozycje);
                    if (znalezionoZestawyDzialajaceNaTychSamychPozcyjach) {
                        break;
                    }
                }

                if (znalezionoZestawyDzialajaceNaTychSamychPozcyjach) {
                    zestawyNaPowtarzajaceSiePozycje.add(zestaw);
                } else {
                    zestawyNaOddzielnePozycje.add(zestaw);
                }
            }

        }
    }

    /**
     * In percent mode, picks the shared sets whose discounted positions can take one percent
     * discount covering their whole receipt quantity.
     */
    private static class TGrupujZestawyDlaRabatuProcentowego {

        private List<TZestaw> zestawyOrgList = new ArrayList<TZestaw>();
        private ArrayList<TZestaw> zestawyPozostale = new ArrayList<TZestaw>();
        private HashMap<String, ArrayList<TZestaw>> zestawyDlaRabatuProcentowegoMap = new HashMap<String, ArrayList<TZestaw>>();

        public TGrupujZestawyDlaRabatuProcentowego(ArrayList<TZestaw> zestawyNaPowtarzajaceSiePozycjeList) {
            this.zestawyOrgList = zestawyNaPowtarzajaceSiePozycjeList;
        }

        public ArrayList<TZestaw> getZestawyPozostale() {
            return zestawyPozostale;
        }

        public HashMap<String, ArrayList<TZestaw>> getZestawyDlaRabatuProcentowegoMap() {
            return zestawyDlaRabatuProcentowegoMap;
        }

        /**
         * Groups sets by the string of their discounted-position set. A group qualifies only if,
         * for every position, the quantities its sets take add up to the receipt quantity.
         * Example: position 7 with quantity 3, split 1 and 2 between two sets, qualifies; if
         * another group holds the third unit, this group sums to 2 and goes to zestawyPozostale.
         */
        public void grupuj(ISaleTransactionInfo transacation) throws ELoyaltyException {
            //Zestawy powtarzajace sie maja te same pozycje do rabatowania - tutaj je grupujemy wedlug owych pozycji
            HashMap<String, ArrayList<TZestaw>> zestawyDoRabatuWedleugPozWyzwaMap = new HashMap<String, ArrayList<TZestaw>>();
            for (TZestaw zestawyZId : zestawyOrgList) {
                HashSet<Integer> pozRabatowanychSet = zestawyZId.getPozycjeRabatu();
                ArrayList<TZestaw> zestawyZIdList = new ArrayList<TZestaw>();

                // Sets with equal discounted positions produce the same string and end up in one
                // list.
                if (zestawyDoRabatuWedleugPozWyzwaMap.containsKey(pozRabatowanychSet.toString())) {
                    zestawyZIdList = zestawyDoRabatuWedleugPozWyzwaMap.get(pozRabatowanychSet.toString());
                }
                zestawyZIdList.add(zestawyZId);
                zestawyDoRabatuWedleugPozWyzwaMap.put(pozRabatowanychSet.toString(), zestawyZIdList);
            }

            //Iterator po mapie - w mapie sa zestawy pogrupowane wedlug identycznych pozycji
            Iterator<ArrayList<TZestaw>> iterator1 = zestawyDoRabatuWedleugPozWyzwaMap.values().iterator();
            while (iterator1.hasNext()) {
                ArrayList<TZestaw> zestawyDoRabatuProcentowegoList = iterator1.next();

                boolean czyMoznaUdzielicRabatuProcentowego = true;

                HashMap<Integer, INumber> iloscDlaPoz = new HashMap<Integer, INumber>();
                for (TZestaw zestawStandardowy : zestawyDoRabatuProcentowegoList) {
                    for (ProduktDoZestawu produktDoZestawu : zestawStandardowy.pozycjeRabatowaneList) {
                        for (TPozycjaIlosc pozycjaIlosc : produktDoZestawu.pozycje) {
                            INumber iloscNaPozTmp = TNumbersFactory.ZERO;
                            if (iloscDlaPoz.containsKey(pozycjaIlosc.pozycja)) {
                                iloscNaPozTmp = iloscDlaPoz.get(pozycjaIlosc.pozycja);
                            }
                            INumber iloscNaPozNowa = iloscNaPozTmp.add(pozycjaIlosc.quantity);
                            iloscDlaPoz.put(pozycjaIlosc.pozycja, iloscNaPozNowa);
                        }
                    }
                }

                //Sprawdzamy czy na paragonie ilosc pozycji jest inna niz w zestawach
                //i w tym wypadku dajemy te zestawy do normalnej kompensacji
                Set<Map.Entry<Integer, INumber>> set = iloscDlaPoz.entrySet();
                // One mismatch sends the whole group to normal compensation, since a percent on
                // the position would also discount units outside the group.
                Iterator<Map.Entry<Integer, INumber>> iteratorQury = set.iterator();
                while (iteratorQury.hasNext()) {
                    Map.Entry<Integer, INumber> entry = iteratorQury.next();
                    INumber quantity = transacation.getItemQuantity(entry.getKey());
                    if (quantity.compareTo(entry.getValue()) != 0) {
                        czyMoznaUdzielicRabatuProcentowego = false;
                        break;
                    }
                }

                // Qualifying sets are stored under the same key, so each map entry holds sets with
                // identical discounted positions.
                Iterator<TZestaw> iteratorZestawyPoOgruRabatu = zestawyDoRabatuProcentowegoList.iterator();
                while (iteratorZestawyPoOgruRabatu.hasNext()) {
                    TZestaw zestaw = iteratorZestawyPoOgruRabatu.next();
                    if (!czyMoznaUdzielicRabatuProcentowego) {
                        zestawyPozostale.add(zestaw);
                    } else {
                        ArrayList<TZestaw> zestawdlaRabatuProcentowegolist = new ArrayList<TZestaw>();
                        if (zestawyDlaRabatuProcentowegoMap.containsKey(zestaw.getPozycjeRabatu().toString())) {
                            zestawdlaRabatuProcentowegolist = zestawyDlaRabatuProcentowegoMap.get(zestaw.getPozycjeRabatu().toString());
                        }
                        zestawdlaRabatuProcentowegolist.add(zestaw);
                        zestawyDlaRabatuProcentowegoMap.put(zestaw.getPozycjeRabatu().toString(), zestawdlaRabatuProcentowegolist);
                    }
                }
            }
        }
    }

    /**
     * Pools one product's positions and the summed expected discount of every set that uses the
     * product, so the discount is applied once per product.
     */
    private static class TProductDoRabatu {

        private String key = null;
        private HashSet<Integer> pozycjeSet = new HashSet<Integer>();
        private INumber expectedValue = TNumbersFactory.ZERO;

        TProductDoRabatu(String key) {
            this.key = key;
        }

        public HashSet<Integer> getPozycjeSet() {
            return pozycjeSet;
        }

        void addPozycje(Integer poz) {
            pozycjeSet.add(poz);
        }

        void addExpectedValue(INumber expectedValue) {
            this.expectedValue = this.expectedValue.add(expectedValue);
        }

        public INumber getExpectedValue() {
            return expectedValue;
        }
    }

    /**
     * The discount really applied to one position, plus how much of it has already been handed to
     * sets.
     */
    private static class TPozycjaRabatNalozony {

        private int pozycja = 0;
        private INumber value = TNumbersFactory.ZERO;
        private INumber usedValue = TNumbersFactory.ZERO;

        public TPozycjaRabatNalozony(int poz, INumber value) {
            this.pozycja = poz;
            this.value = value;
        }

        public INumber getAvailableValue() {
            return value.subtract(usedValue);
        }

        public INumber getUsedValue() {
            return usedValue;
        }

        public void setUsedValue(INumber usedValue) {
            this.usedValue = usedValue;
        }
    }

    /**
     * Holds applied discounts per key and hands them out in order of arrival, each set drawing up
     * to the amount it expects.
     */
    private static class TRabatyDoRozdysponowania {

        //Nalozone rabaty pogrupowane wedlug klucza produktu
        HashMap<String, ArrayList<TPozycjaRabatNalozony>> rabatyNalozoneMap = new HashMap<String, ArrayList<TPozycjaRabatNalozony>>();

        void addRabatNalozony(String wyzwalaczList, TPozycjaRabatNalozony rabatKwotowy) {
            ArrayList<TPozycjaRabatNalozony> rabatyDlaWyzwalaczyList = new ArrayList<TPozycjaRabatNalozony>();
            if (rabatyNalozoneMap.containsKey(wyzwalaczList)) {
                rabatyDlaWyzwalaczyList = rabatyNalozoneMap.get(wyzwalaczList);
            }
            rabatyDlaWyzwalaczyList.add(rabatKwotowy);
            rabatyNalozoneMap.put(wyzwalaczList, rabatyDlaWyzwalaczyList);
        }

        /**
         * Example, pool A 5.00 and B 3.00: a request for 6.00 gets 5.00 from A and 1.00 from B; a
         * later request for 2.00 gets 0.00 from A and 2.00 from B. A missing key gives an empty
         * list, and a short pool gives less than requested.
         */
        List<TRabatRozdysponowany> pobierzRabat(String wyzwalaczList, INumber oczekiwanyRabat) {
            ArrayList<TPozycjaRabatNalozony> rabatyDoRozdysponowaniaList = rabatyNalozoneMap.get(wyzwalaczList);
            ArrayList<TRabatRozdysponowany> rabatyUdzielone = new ArrayList<TRabatRozdysponowany>();
            if (rabatyDoRozdysponowaniaList == null) {
                return rabatyUdzielone;
            }

            INumber pozostaloDoRozdysponowania = TNumbersFactory.createNumber(oczekiwanyRabat);
            Iterator<TPozycjaRabatNalozony> iterator = rabatyDoRozdysponowaniaList.iterator();
            while (iterator.hasNext()) {
                TPozycjaRabatNalozony next = iterator.next();
                // The first entry that can cover the rest gives exactly that much and ends the
                // walk. Entries before it are drained completely.
                if (next.getAvailableValue().compareTo(pozostaloDoRozdysponowania) >= 0) {
                    next.setUsedValue(next.getUsedValue().add(pozostaloDoRozdysponowania));
                    rabatyUdzielone.add(new TRabatRozdysponowany(next.pozycja, pozostaloDoRozdysponowania));
                    break;
                } else {
                    INumber dostepne = next.getAvailableValue();
                    next.setUsedValue(next.getUsedValue().add(dostepne));
                    rabatyUdzielone.add(new TRabatRozdysponowany(next.pozycja, dostepne));
                    pozostaloDoRozdysponowania = pozostaloDoRozdysponowania.subtract(dostepne);
                }
            }

            return rabatyUdzielone;

        }
    }

    /**
     * One share of a discount: the receipt position and the amount credited to a set.
     */
    private static class TRabatRozdysponowany {

        private int pozycja = 0;
        private INumber value = TNumbersFactory.ZERO;

        public TRabatRozdysponowany(int pozycja, INumber value) {
            this.pozycja = pozycja;
            this.value = value;
        }
    }

    /**
     * Sorts the remaining shared sets into groups that can be compensated together and sets that
     * overlap others partly.
     */
    private static class TKompensacjaRabatuPrzezGrupowanie {

        private List<TZestaw> zestawyOrgList = new ArrayList<TZestaw>();
        private Map<String, ArrayList<TZestaw>> pogrupowane = new HashMap<String, ArrayList<TZestaw>>();
        private List<TZestaw> pozostale = new ArrayList<TZestaw>();

        public TKompensacjaRabatuPrzezGrupowanie(ArrayList<TZestaw> zestawyPozostaleList) {
            this.zestawyOrgList = zestawyPozostaleList;
        }

        public List<TZestaw> getPozostale() {
            return pozostale;
        }

        public Map<String, ArrayList<TZestaw>> getPogrupowane() {
            return pogrupowane;
        }

        /**
         * Takes the first set and scans the rest. A set is grouped with it only when its trigger
         * positions are identical and no partial overlap has been seen. Any partial overlap sends
         * the current set and every overlapping or identical set to pozostale. Example: A {1}, B
         * {1}, C {2} gives group [B, A] and leaves C for its own round.
         */
        public void pogrupujZestawy() {
            ArrayList<TZestaw> zestawyOrg = new ArrayList<TZestaw>();
            zestawyOrg.addAll(zestawyOrgList);
            while (zestawyOrg.size() > 0) {
                TZestaw zestawAktualny = zestawyOrg.get(0);
                zestawyOrg.remove(0);

                ArrayList<TZestaw> zestawyPogrupowaneList = new ArrayList<TZestaw>();
                ArrayList<TZestaw> zestawyInneList = new ArrayList<TZestaw>();

                HashSet<Integer> pozycjeWyzwalacza = zestawAktualny.getPozycjeWyzwalacza();
                Iterator<TZestaw> iterator = zestawyOrg.iterator();
                while (iterator.hasNext()) {
                    TZestaw next = iterator.next();
                    POZYCJE_WYZWALACZA sprawdzCzyWyzwalaczeDzialajaNaPozycje = next.sprawdzCzyWyzwalaczeDzialajaNaPozycje(pozycjeWyzwalacza);
                    // Sets with no trigger positions in common do not affect this round and stay
                    // for later rounds.
                    if (sprawdzCzyWyzwalaczeDzialajaNaPozycje == POZYCJE_WYZWALACZA.WSZYSTKIE_INNE_POZYCJE) {
                        continue;
                    }
                    if (sprawdzCzyWyzwalaczeDzialajaNaPozycje == POZYCJE_WYZWALACZA.IDENTYCZNE_POZYCJE && zestawyInneList.size() == 0) {
                        zestawyPogrupowaneList.add(next);
                        continue;
                    }

                    // A partial overlap also moves the identical sets already collected, so none
                    // of them is compensated as a group.
                    if (zestawyPogrupowaneList.size() > 0) {
                        zestawyInneList.addAll(zestawyPogrupowaneList);
                        zestawyPogrupowaneList.clear();
                    }

                    zestawyInneList.add(next);
                }

                // The current set joins the group only when nothing overlapped it partly.
                if (zestawyInneList.size() == 0) {
                    zestawyPogrupowaneList.add(zestawAktualny);
                } else {
                    zestawyInneList.add(zestawAktualny);
                }

                Iterator<TZestaw> iterator2 = zestawyPogrupowaneList.iterator();
                while (iterator2.hasNext()) {
                    TZestaw next = iterator2.next();
                    zestawyOrg.remove(next);

                    ArrayList<TZestaw> zestawyTmp = new ArrayList<TZestaw>();
                    if (pogrupowane.containsKey(next.getKluczWyzw())) {
                        zestawyTmp = pogrupowane.get(next.getKluczWyzw());
                    }
                    zestawyTmp.add(next);
                    pogrupowane.put(next.getKluczWyzw(), zestawyTmp);
                }

                Iterator<TZestaw> iterator3 = zestawyInneList.iterator();
                while (iterator3.hasNext()) {
                    TZestaw next = iterator3.next();
                    zestawyOrg.remove(next);

                    pozostale.add(next);
                }
            }
        }
    }

    /**
     * Compensates sets one by one on a trigger position that no other still-unprocessed set uses,
     * so each placement belongs to one set.
     */
    private static class TKompensacjaRabatuPrzezUnikalnePozycjeWyzwalacza {

        private List<TZestaw> zestawyOrgList = new ArrayList<TZestaw>();

        private List<TZestawZKompensacja> zestawZKompensacjaList = new ArrayList<TZestawZKompensacja>();
        private List<TZestaw> zestawPozostale = new ArrayList<TZestaw>();

        public TKompensacjaRabatuPrzezUnikalnePozycjeWyzwalacza(List<TZestaw> zestawyOrgList) {
            this.zestawyOrgList = zestawyOrgList;
        }

        public List<TZestaw> getZestawPozostale() {
            return zestawPozostale;
        }

        public List<TZestawZKompensacja> getZestawZKompensacjaList() {
            return zestawZKompensacjaList;
        }

        /**
         * The current set stays in the working list while the check runs, so a count of one means
         * only itself. Example: S1 {1,2} and S2 {2,3} first try S1 on position 1. S1 is then
         * removed, making position 2 unique to S2.
         */
        public void kompensuj(ILoyaltyDiscountSetter transacation) throws ELoyaltyException {
            ArrayList<TZestaw> zestawyOrg = new ArrayList<TZestaw>();
            zestawyOrg.addAll(zestawyOrgList);

            while (zestawyOrg.size() > 0) {
                TZestaw zestawAktualny = zestawyOrg.get(0);
                ArrayList<TPositionDiscount> sprobujUdzielicKompensatyNaWyzwalajacePozycje = new ArrayList<TPositionDiscount>();
                Iterator<ProduktDoZestawu> iterator3 = zestawAktualny.pozycjeWyzwalajaceList.iterator();
                boolean czktoUdzielonoKompensacji = false;
                while (iterator3.hasNext()) {
                    ProduktDoZestawu next = iterator3.next();
                    for (TPozycjaIlosc pozycjaIlosc : next.pozycje) {
                        // Only the set's own compensation amount is tried, and only as an exact
                        // placement on one position.
                        if (czyPozycjaWyzwalaczaUzytaJestTylkoWJednymZestawie(pozycjaIlosc.pozycja, zestawyOrg)) {
                            sprobujUdzielicKompensatyNaWyzwalajacePozycje = zestawAktualny.sprobujUdzielicKompensatyNaWyzwalajacaPozycje(zestawAktualny.totalCompensationExpectedValue, pozycjaIlosc.pozycja, transacation);
                            if (sprobujUdzielicKompensatyNaWyzwalajacePozycje.size() > 0) {
                                czktoUdzielonoKompensacji = true;

                                break;
                            }
                        }
                    }

                    if (czktoUdzielonoKompensacji) {
                        break;
                    }
                }

                // Every set is removed after one try, so the loop ends after at most one round per
                // set.
                zestawyOrg.remove(zestawAktualny);
                if (sprobujUdzielicKompensatyNaWyzwalajacePozycje.size() > 0) {
                    zestawZKompensacjaList.add(new TZestawZKompensacja(zestawAktualny, sprobujUdzielicKompensatyNaWyzwalajacePozycje));
                } else {
                    zestawPozostale.add(zestawAktualny);
                }
            }

        }

        /**
         * True when no more than one set in the list uses the position, including none.
         */
        public boolean czyPozycjaWyzwalaczaUzytaJestTylkoWJednymZestawie(int pozWyzw, ArrayList<TZestaw> zestawyList) {
            int zestawyZItnaPozycjaCount = 0;
            Iterator<TZestaw> iterator = zestawyList.iterator();
            while (iterator.hasNext()) {
                TZestaw next = iterator.next();
                if (next.czyUzytaJestPozycjaWyzwalacza(pozWyzw)) {
                    zestawyZItnaPozycjaCount++;
                }

                if (zestawyZItnaPozycjaCount > 1) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * One set and the exact discounts found for it on one trigger position.
     */
    private static class TZestawZKompensacja {

        private TZestaw zestaw = null;
        private ArrayList<TPositionDiscount> rabatyList = new ArrayList<TPositionDiscount>();

        public TZestawZKompensacja(TZestaw zestawAktualny, ArrayList<TPositionDiscount> sprobujUdzielicKompensatyNaWyzwalajacePozycje) {
            this.zestaw = zestawAktualny;
            this.rabatyList = sprobujUdzielicKompensatyNaWyzwalajacePozycje;
        }
    }

    /**
     * Compensates a set together with the later sets that share one of its trigger positions,
     * placing their combined amount on that position.
     */
    private static class TKompensacjaRabatuPrzezPowtarzajaceSiePozycjeWyzwalacza {

        private List<TZestaw> zestawyOrgList = new ArrayList<TZestaw>();

        private List<TZestawyZKompensacja> zestawZKompensacjaList = new ArrayList<TZestawyZKompensacja>();
        private List<TZestaw> zestawPozostale = new ArrayList<TZestaw>();

        public TKompensacjaRabatuPrzezPowtarzajaceSiePozycjeWyzwalacza(List<TZestaw> zestawyOrgList) {
            this.zestawyOrgList = zestawyOrgList;
        }

        public List<TZestawyZKompensacja> getZestawZKompensacjaList() {
            return zestawZKompensacjaList;
        }

        public List<TZestaw> getZestawPozostale() {
            return zestawPozostale;
        }

        /**
         * Example: S1, S2 and S3 all trigger on position 1 with 2.00 each. S1 gathers S2 and S3,
         * and 6.00 is tried exactly on position 1; success records one entry for all three and
         * removes them.
         */
        public void kompensuj(ILoyaltyDiscountSetter transacation) throws ELoyaltyException {
            ArrayList<TZestaw> zestawyOrg = new ArrayList<TZestaw>();
            zestawyOrg.addAll(zestawyOrgList);

            while (zestawyOrg.size() > 0) {
                TZestaw zestawAktualny = zestawyOrg.get(0);

                HashSet<Integer> pozycjeWyzwalace = zestawAktualny.getPozycjeWyzwalacza();

                ArrayList<TZestaw> zestawyPozostiaeKtoreMajaTePozycjeWyzwaaczList = new ArrayList<TZestaw>();
                ArrayList<TPositionDiscount> sprobujUdzielicKompensatyNaWyzwalajacePozycje = new ArrayList<TPositionDiscount>();

                Iterator<Integer> iterator1 = pozycjeWyzwalace.iterator();
                while (iterator1.hasNext()) {
                    Integer pozWyzw = iterator1.next();
                    zestawyPozostiaeKtoreMajaTePozycjeWyzwaaczList = new ArrayList<TZestaw>();

                    // Starts at 1 because index 0 holds the current set.
                    for (int i = 1 /* bo pierwszy zestaw jest zestawAktualny */; i < zestawyOrg.size(); i++) {
                        TZestaw zestawDoSprawdzenia = zestawyOrg.get(i);
                        if (zestawDoSprawdzenia.czyUzytaJestPozycjaWyzwalacza(pozWyzw)) {
                            zestawyPozostiaeKtoreMajaTePozycjeWyzwaaczList.add(zestawDoSprawdzenia);
                        }
                    }

                    if (zestawyPozostiaeKtoreMajaTePozycjeWyzwaaczList.size() <= 0) {
                        continue;
                    }

                    // The current set is added at the end of the group, so the combined amount
                    // covers it as well.
                    zestawyPozostiaeKtoreMajaTePozycjeWyzwaaczList.add(zestawAktualny);
                    INumber sumaRabatuNalozonego = TNumbersFactory.ZERO;
                    for (TZestaw tZestaw : zestawyPozostiaeKtoreMajaTePozycjeWyzwaaczList) {
                        sumaRabatuNalozonego = sumaRabatuNalozonego.add(tZestaw.totalCompensationExpectedValue);
                    }

                    sprobujUdzielicKompensatyNaWyzwalajacePozycje = zestawAktualny.sprobujUdzielicKompensatyNaWyzwalajacaPozycje(sumaRabatuNalozonego, pozWyzw, transacation);
                    if (sprobujUdzielicKompensatyNaWyzwalajacePozycje.size() > 0) {
                        break;
                    }
                }

                // The group removed here is the one built for the last position tried. It can be
                // empty when no position was shared.
                zestawyOrg.remove(zestawAktualny);
                for (TZestaw cdu : zestawyPozostiaeKtoreMajaTePozycjeWyzwaaczList) {
                    zestawyOrg.remove(cdu);
                }
                if (sprobujUdzielicKompensatyNaWyzwalajacePozycje.size() > 0) {
                    zestawZKompensacjaList.add(new TZestawyZKompensacja(zestawyPozostiaeKtoreMajaTePozycjeWyzwaaczList, sprobujUdzielicKompensatyNaWyzwalajacePozycje));
                } else {
                    // On failure the current set and the sets gathered for the last position go to
                    // zestawPozostale for the second unique-position pass.
                    zestawPozostale.add(zestawAktualny);
                    for (TZestaw cdu : zestawyPozostiaeKtoreMajaTePozycjeWyzwaaczList) {
                        if (cdu != zestawAktualny) {
                            zestawPozostale.add(cdu);
                        }
                    }
                }
            }

        }
    }

    /**
     * A group of sets sharing a trigger position, with the discounts placed for their combined
     * compensation.
     */
    private static class TZestawyZKompensacja {

        ArrayList<TZestaw> zestawyUzywajaceWyzwalaczaList = new ArrayList<TZestaw>();
        ArrayList<TPositionDiscount> rabatyList = new ArrayList<TPositionDiscount>();

        public TZestawyZKompensacja(ArrayList<TZestaw> zestawyPozostiaeKtoreMajaTePozycjeWyzwaaczList, ArrayList<TPositionDiscount> sprobujUdzielicKompensatyNaWyzwalajacePozycje) {
            this.zestawyUzywajaceWyzwalaczaList = zestawyPozostiaeKtoreMajaTePozycjeWyzwaaczList;
            this.rabatyList = sprobujUdzielicKompensatyNaWyzwalajacePozycje;
        }
    }

    /**
     * Total of the shares. calculate compares it with a set's compensation to stop at the first
     * trigger product that covers it fully.
     */
    private static INumber obliczRabatZKopensacji(List<TRabatRozdysponowany> rabatyZkompensowanelist) {
        INumber sumOfDiscount = TNumbersFactory.ZERO;
        for (TRabatRozdysponowany tRabatRozdysponowany : rabatyZkompensowanelist) {
            sumOfDiscount = sumOfDiscount.add(tRabatRozdysponowany.value);
        }
        return sumOfDiscount;
    }

    /**
     * Applies each placed discount as a value discount and records its real value per position in
     * a new pool, which calculate shares among the sets. Each touched position gets zero available
     * quantity.
     */
    private static TRabatyDoRozdysponowania nalozRabatZKompensacji(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter transacation, TPCLPruductUsedController controller, ArrayList<TPositionDiscount> sprobujUdzielicKompensatyNaWyzwalajacePozycje) throws ELoyaltyException {
        TRabatyDoRozdysponowania rabatyDodygnowaneZkompensacji = new TRabatyDoRozdysponowania();

        Iterator<TPositionDiscount> iterator2 = sprobujUdzielicKompensatyNaWyzwalajacePozycje.iterator();
        while (iterator2.hasNext()) {
            TPositionDiscount rabatKwotowy = iterator2.next();

            INumber price = transacation.getPrice(rabatKwotowy.getIndex()).round(2);
            INumber priceNoDiscount = transacation.getItemBasePrice(rabatKwotowy.getIndex()).round(2);

            IDiscount valueAdapter = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, rabatKwotowy.getValueDiscount());

            // These discounts carry an empty text, unlike the main discounts, which carry the
            // rule's text.
            TPCLDiscount discount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), rabatKwotowy.getValueDiscount(), valueAdapter, "", ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
            transacation.addDiscount(rabatKwotowy.getIndex(), discount, true, false, true);

            INumber calculateRealDiscountedValue = TPCLoyaltyRuleTools.calculateRealDiscountedValue(transacation, rabatKwotowy.getIndex(), rabatKwotowy.getQuantity(), price, priceNoDiscount);
            TPozycjaRabatNalozony rabatNalozony = new TPozycjaRabatNalozony(rabatKwotowy.getIndex(), calculateRealDiscountedValue);

            controller.setAvailableQuantity(rabatKwotowy.getIndex(), TNumbersFactory.ZERO);

            // The pool key is the item barcode when the rule uses codes, otherwise the item
            // product code's toString.
            rabatyDodygnowaneZkompensacji.addRabatNalozony(rule.useCode() ? transacation.getItemBarcode(rabatKwotowy.getIndex()) : transacation.getItemProductCode(rabatKwotowy.getIndex()).toString(), rabatNalozony);
        }

        return rabatyDodygnowaneZkompensacji;
    }
}
