/*
 * Works out a loyalty rule that discounts the cheapest units on a receipt once enough trigger
 * products are present. check validates the rule definition. calculate repeatedly rebuilds the
 * candidate positions from the transaction and runs calculateRule. When a value discount cannot be
 * matched exactly, it has the setter split receipt positions and tries again. Splitting is turned
 * off after a failed split or once more than 30 virtual items exist. calculateRule forms trigger
 * sets, takes discounted units from the price-ordered positions, and applies rate or value
 * discounts through the setter. It marks those indexes unavailable in the shared
 * TPCLPruductUsedController and returns one rule-usage description per set.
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
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

// Reguła: rabat na najtańsze produkty
class TRuleRabatNaNajtansze {

    /**
     * Returns false when number1 is null or zero, when number2 is null, or when the product list
     * is empty. The definition check only clears the flag while the empty-list check returns at
     * once, so a rule with both problems logs both messages.
     */
    public static boolean check(IWebLoyaltyDiscountRule rule, IEventJournal journal) {
        boolean result = true;

        if (rule.getNumber1() == null || rule.getNumber1().isZero() || rule.getNumber2() == null) {
            journal.logEvent(Level.SEVERE, "Błędna definicja reguły o id = " + rule.getRuleId());
            result = false;
        }

        if (rule.getProductList().size() == 0) {
            journal.logEvent(Level.WARNING, "Brak zdefiniowanych towarów dla reguły o id: " + rule.getRuleId());
            return false;
        }
        return result;
    }

    /**
     * Runs calculateRule pass after pass until it reports PRZELICZONO. That return is the loop's
     * only exit besides an exception from one of the calls. zezwolNaRozbijanie lets the caller
     * forbid splitting even when the setter allows it.
     */
    public static TLoyaltyRuleCalculated calculate(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter setter,
            boolean zezwolNaRozbijanie, TPCLPruductUsedController pclPruductUsedController, IEventJournal journal)
            throws ELoyaltyException, UdrException {
        // Keys are product codes when the rule uses codes, otherwise the hash-code string of the
        // product id. calculateRule looks up rule quantities and prices by the same keys, so every
        // key must follow rule.useCode().
        java.util.HashMap<String, TWebProductDiscountRule> productDiscountRuleMap = new java.util.HashMap<>();
        for (TWebProductDiscountRule prod : rule.getProductList()) {
            productDiscountRuleMap.put(
                    rule.useCode() ? prod.getProductCode() : prod.getProductId().getHashCode(),
                    prod);
        }
        // Positions are derived from the current transaction together with the controller's
        // available quantities. The list is rebuilt after every split or availability change so
        // that it matches the receipt.
        ArrayList<TWebLoyalty.TProductPosition> productPositionList
                = TPCLoyaltyRuleTools.prepareProductListFromTransaction(
                        setter, pclPruductUsedController,
                        rule.useCode(), productDiscountRuleMap);
        TLoyaltyRuleCalculated rc = null;
        // czy zezwolić na rozbijanie
        boolean rozbijaj = setter.isSplitItemsByDiscountValue() && zezwolNaRozbijanie;
        // czy rozbijać dalej czy tylko przeliczać?
        boolean przeliczJeszczeRaz = false;
        // A result other than PRZELICZONO or ROZBIJ simply starts another pass. For example,
        // NIE_UDALO_ROZBIC_SIE_POZYCJI is then handled by the reset below.
        do {
            // Jeżeli zezwala na rozbijanie i czy ma jeszcze przeliczyć (po wykonanym rozbiciu)
            przeliczJeszczeRaz = (rozbijaj && rc != null && rc.getCalculatedType() == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ);
            // After a failed split, or once the list holds more than 30 virtual items, the
            // situation is logged and splitting is switched off for the rest of the loop. The list
            // is also rebuilt from the transaction, so every later pass calculates without splits.
            if ((rc != null
                    && rc.getCalculatedType() == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI)
                    || TRozbiciePozycjiFunction.countVirtualItems(productPositionList) > 30) {
                // nie rozbijaj dalej
                TRozbiciePozycjiFunction.log(journal, rule, rc != null ? rc.getCalculatedType() : null, productPositionList);
                // Przywróć listę towarów biorących udział w regule
                productPositionList
                        = TPCLoyaltyRuleTools.prepareProductListFromTransaction(
                                setter, pclPruductUsedController,
                                rule.useCode(), productDiscountRuleMap);
                przeliczJeszczeRaz = false;
                rozbijaj = false;
            }
            // przelicz regułę
            rc = calculateRule(rule, setter, pclPruductUsedController,
                    setter.getValueDiscountPriceRoundupMethod(),
                    productDiscountRuleMap,
                    productPositionList,
                    rozbijaj, przeliczJeszczeRaz
            );
            // jak się udało to koniec
            if (rc.getCalculatedType() == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO) {
                return rc;
            }
            // są pozycje które trzeba rozbić
            if (rc.getCalculatedType() == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ) {
                // przygotuj rozbicie pozycji, dodaj wirtualne pozycje i storna
                for (TRozbiciePozycji rozbijane : TRozbiciePozycjiFunction.przygotujRozbiciePozycji(productPositionList).values()) {
                    // The setter applies the split to the receipt. The controller then gets one
                    // availability entry per stornoed position with zero quantity, followed by one
                    // per added position with its full quantity. Each entry goes to index
                    // getSize(), the controller's size at the time of the call.
                    setter.rozbijPozycje(rozbijane);
                    // stornowane pozycje: 0 dostępnych do przeliczania
                    for (int i = 0; i < rozbijane.pozycjeDoStornowaniaList.size(); i++) {
                        pclPruductUsedController.setAvailableQuantity(
                                pclPruductUsedController.getSize(),
                                TNumbersFactory.ZERO);
                    }
                    for (TPozycjaDoZmiany poz : rozbijane.pozycjeDoDodaniaList) {
                        // dodane pozycje: wszystkie dostępne do przeliczania
                        pclPruductUsedController.setAvailableQuantity(
                                pclPruductUsedController.getSize(),
                                poz.quantity);
                    }

                }
                // nowa lista
                productPositionList = TPCLoyaltyRuleTools.prepareProductListFromTransaction(
                        setter, pclPruductUsedController,
                        rule.useCode(), productDiscountRuleMap);
            }
        } while (true);
    }

    /**
     * Works in stages: how many rule multiples each product supports, trigger sets, discounted
     * units, per-index discount amounts, and only then writing discounts to the setter. Every
     * early return happens before any setter.addDiscount call, so calculate can split positions
     * and call again. The quantityUsed of the passed positions is still changed along the way.
     */
    private static TLoyaltyRuleCalculated calculateRule(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter setter,
            TPCLPruductUsedController pclPruductUsedController,
            TDiscountRoundup.ValueDiscountPriceRoundup valueDiscountPriceRoundup,
            HashMap<String, TWebProductDiscountRule> productDiscountRuleMap,
            ArrayList<TWebLoyalty.TProductPosition> productPositionList,
            boolean zezwolNaRozbijanie, boolean przeliczJeszczeRaz
    ) throws ELoyaltyException {
        // 1 - zestaw wyzwalaczy może składać się z kilku sztuk tego samego produktu
        boolean czyPojedyncza = rule.getInt1() == 1;
        INumber k = rule.getNumber1(); // ilość wyzwalaczy
        INumber m = rule.getNumber2();
        // k and m are taken as integers, and each trigger set gets k minus m discounted units. For
        // example, k=3 and m=1 give ilosc=2.
        int ilosc = (k.asInt() - m.asInt()); // ilość rabatowana na zestaw

        TWebLoyalty.TTRansactionProductGroupManager productGroupManager;
        // Tworzymy managera grup produktowych
        productGroupManager = new TWebLoyalty.TTRansactionProductGroupManager(
                valueDiscountPriceRoundup,
                productPositionList,
                setter.getItemsCount());
        // Maps each key to how many whole rule quantities its available stock covers. These counts
        // are used up while trigger sets are built.
        HashMap<String, Integer> ileWPCLMoże = new HashMap<>();
        HashSet<String> doUsunięcia = new HashSet<>();
        // sprawdź czy w liście jest wymagana ilość
        for (Map.Entry<String, TWebLoyalty.TProductList> listaProduktow : productGroupManager.getProductMap().entrySet()) {
            INumber dostępnaIlosc = TNumbersFactory.ZERO;
            TWebProductDiscountRule productRule = productDiscountRuleMap.get(listaProduktow.getKey());
            // The rule's per-key quantity is how many units one trigger occurrence of that product
            // requires.
            INumber ilosWPCL = TNumbersFactory.createNumber(productRule.getQuantity());
            // dostępna ilość
            dostępnaIlosc = listaProduktow.getValue().getTotalQuantity();
            // A key is dropped when its rule quantity exceeds the available total. Otherwise the
            // integer quotient is stored, for example rule quantity 2 with 5 units available gives
            // 2.
            if (ilosWPCL.compareTo(dostępnaIlosc) == 1) {
                // mniej niż wymagana ilość
                doUsunięcia.add(listaProduktow.getKey());
            } else {
                INumber ilosc2 = dostępnaIlosc.divideAndRemainder(ilosWPCL)[0];
                ileWPCLMoże.put(listaProduktow.getKey(), ilosc2.asInteger());
            }
        }
        // Keys are removed after the entrySet loop has finished, because removing from the map
        // during that loop would throw ConcurrentModificationException.
        for (String uuid : doUsunięcia) {
            productGroupManager.getProductMap().remove(uuid);
        }
        // No product reaches its rule quantity, so an empty default result is returned and nothing
        // is discounted.
        if (productGroupManager.productMap.size() == 0) {
            return new TLoyaltyRuleCalculated();
        }
        // za mało różnych produktów na jeden zestaw
        if (czyPojedyncza == false && k.compareTo(TNumbersFactory.createNumber(productGroupManager.getProductMap().size())) > 0) {
            // Mixed sets need k distinct keys, so with fewer keys left than k not even one set can
            // form.
            return new TLoyaltyRuleCalculated();
        }

        ArrayList<TLocZestawWyzwalaczy> zestawWyzwalaczyList = new ArrayList<>();
        // czyPojedyncza = false - zestawy z różnych produktów
        // czyPojedyncza = true  - zestawy z kolejnych sztuk produktów
        if (czyPojedyncza == false) {
            TLocZestawWyzwalaczy wyzwalaczy;
            // Each pass takes one unit of each product, those with the most units left first,
            // until the set holds k keys. Keys used up are dropped, and the loop stops on the
            // first pass that cannot fill a set. Example: A:2, B:1, C:1, k=2 gives two sets.
            do {
                wyzwalaczy = new TLocZestawWyzwalaczy();
                HashSet<String> przerobione = new HashSet<>();
                // bierzemy po jednym z każdego produktu, aż zestaw ma k elementów
                List<Map.Entry<String, Integer>> wgIlosci = new ArrayList<>(ileWPCLMoże.entrySet());
                // Sorting by remaining count, largest first, spreads the sets over the
                // best-stocked keys. The list holds the map's own entries, so setValue below
                // writes each decrement back into ileWPCLMoże for the next pass.
                Collections.sort(wgIlosci, new Comparator<Map.Entry<String, Integer>>() {
                    @Override
                    public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                        return b.getValue().compareTo(a.getValue());
                    }
                });
                for (Map.Entry<String, Integer> listaProduktow : wgIlosci) {
                    wyzwalaczy.prodList.add(listaProduktow.getKey());
                    int ileMozeakreactualize = listaProduktow.getValue();
                    ileMozeakreactualize--;
                    if (ileMozeakreactualize == 0) {
                        przerobione.add(listaProduktow.getKey());
                    }
                    listaProduktow.setValue(ileMozeakreactualize);
                    // Keys after the k-th in a pass keep their counts. A set that never reaches k
                    // is not added, and the loop condition then ends set building.
                    if (wyzwalaczy.prodList.size() == k.asInt()) {
                        zestawWyzwalaczyList.add(wyzwalaczy);
                        break;
                    }
                }
                // Exhausted keys are dropped only after the pass so they are not offered to the
                // next set.
                for (String zmianaElement : przerobione) {
                    // usuń ten element na stałe
                    ileWPCLMoże.remove(zmianaElement);
                }
            } while (wyzwalaczy.prodList.size() >= k.asInt());
        } else {
            // Slots of all keys are laid out one after another in map iteration order and cut into
            // sets of k, so a set may span two keys. A trailing partial set is discarded. For
            // example, A:2, B:3, k=2 gives [A,A] and [B,B], and the last B is dropped.
            TLocZestawWyzwalaczy wyzwalaczy;
            wyzwalaczy = new TLocZestawWyzwalaczy();
            for (Map.Entry<String, Integer> listaProduktow : ileWPCLMoże.entrySet()) {
                int ile = listaProduktow.getValue();
                while (ile > 0) {
                    wyzwalaczy.prodList.add(listaProduktow.getKey());
                    ile--;
                    // dobiłem do k
                    if (wyzwalaczy.prodList.size() == k.asInt()) {
                        zestawWyzwalaczyList.add(wyzwalaczy);
                        wyzwalaczy = new TLocZestawWyzwalaczy();
                    }
                }
            }
        }
        // łączna ilość do rabatu dla wszystkich zestawów
        INumber sumaRabatow = TNumbersFactory.ZERO;
        // Total discounted units needed is ilosc times the number of sets, for example 3 sets with
        // ilosc 2 need 6.
        for (int i = 0; i < zestawWyzwalaczyList.size(); i++) {
            sumaRabatow = sumaRabatow.add(TNumbersFactory.createNumber(ilosc));
        }

        // grupy: wyzwalacze i pozycje rabatowane
        List<TLocGrupaProduktow> positionList = new ArrayList<TLocGrupaProduktow>();
        // pozycje posortowane po cenie
        List<TWebLoyalty.TProductPosition> najtanszeList = productGroupManager.getProductPositionListOrderByPrice();
        boolean czysciZDiety = false;
        // The first entry of the price-ordered list is taken as the cheapest, and only positions
        // with that entry's code are scanned. The first such position whose unused quantity equals
        // the whole sumaRabatow supplies every set.
        Iterator<TWebLoyalty.TProductPosition> iterator = najtanszeList.iterator();

        while (iterator.hasNext()) {
            TWebLoyalty.TProductPosition position1 = iterator.next();
            // tylko pozycje tego samego produktu co najtańsza
            if (!position1.code.equals(najtanszeList.get(0).code)) {
                break;
            }
            INumber qr = position1.quantityUsed;
            if (position1.quantity.subtract(qr).compareTo(sumaRabatow) == 0) {
                czysciZDiety = true;
                // dokładna ilość z najtańszych
                TWebLoyalty.TProductPosition dietkeDoDodania = position1.duplicate();
                for (TLocZestawWyzwalaczy wyzwalaczy : zestawWyzwalaczyList) {
                    List<TWebLoyalty.TProductPosition> prList = new ArrayList<>();    // wyzwalacze
                    List<TWebLoyalty.TProductPosition> diet = new ArrayList<>();    // rabatowane
                    TWebLoyalty.TProductPosition dietka = dietkeDoDodania.duplicate();
                    dietka.quantityUsed = TNumbersFactory.createNumber(ilosc);
                    diet.add(dietka);
                    // ilość użyta w najtańszej pozycji jest powiększona
                    position1.quantityUsed = position1.quantityUsed.add(TNumbersFactory.createNumber(ilosc));
                    for (String search : wyzwalaczy.prodList) {
                        // Triggers are fetched at each key's rule quantity. A key that repeats in
                        // a set, as in single-product mode, is fetched once per occurrence.
                        prList.addAll(productGroupManager.getProductByQuantity(search, TNumbersFactory.createNumber(productDiscountRuleMap.get(search).getQuantity())));
                    }
                    positionList.add(new TLocGrupaProduktow(prList, diet));
                }
                break;
            }
        }
        // jak nie znaleziono dokładnej ilości, rozdziel po najtańszych pozycjach
        if (!czysciZDiety) {
            // Without one exact position, each set gathers its ilosc units on its own. The
            // quantityUsed updates let later sets see what earlier sets already took.
            for (TLocZestawWyzwalaczy wyzwalaczy : zestawWyzwalaczyList) {
                List<TWebLoyalty.TProductPosition> prList = new ArrayList<>();    // wyzwalacze
                List<TWebLoyalty.TProductPosition> diet = new ArrayList<>();    // rabatowane
                INumber troszkaIloscDoPodbicia = TNumbersFactory.createNumber(ilosc);
                for (TWebLoyalty.TProductPosition position1 : najtanszeList) {
                    if (!position1.code.equals(najtanszeList.get(0).code)) {
                        break;
                    }

                    // A leading position of the cheapest code whose unused quantity equals ilosc
                    // exactly covers the whole set. Raising its quantityUsed leaves it with
                    // nothing unused, so later sets pass over it.
                    if (position1.quantity.subtract(position1.quantityUsed).compareTo(TNumbersFactory.createNumber(ilosc)) == 0) {
                        TWebLoyalty.TProductPosition positionDiet = position1.duplicate();
                        positionDiet.quantityUsed = TNumbersFactory.createNumber(troszkaIloscDoPodbicia);
                        position1.quantityUsed = position1.quantityUsed.add(troszkaIloscDoPodbicia);
                        diet.add(positionDiet);
                        troszkaIloscDoPodbicia = TNumbersFactory.ZERO;
                        break;
                    }
                }
                // bierz z kolejnych najtańszych pozycji
                if (troszkaIloscDoPodbicia.isPositive()) {
                    // Units are drawn along the whole price-ordered list, whatever the code,
                    // taking the smaller of the unused quantity and the amount still needed. For
                    // example, needing 2 with unused 1 and then 3 takes 1 and 1. If the list runs
                    // out, the set keeps fewer than ilosc discounted units.
                    for (TWebLoyalty.TProductPosition position2 : najtanszeList) {
                        INumber ileCoStarczy = position2.quantity.subtract(position2.quantityUsed);
                        if (ileCoStarczy.isZero() == false) {
                            TWebLoyalty.TProductPosition positionDiet = position2.duplicate();
                            if (ileCoStarczy.compareTo(troszkaIloscDoPodbicia) >= 0) {
                                positionDiet.quantityUsed = TNumbersFactory.createNumber(troszkaIloscDoPodbicia);
                                position2.quantityUsed = position2.quantityUsed.add(troszkaIloscDoPodbicia);
                            } else {
                                positionDiet.quantityUsed = ileCoStarczy;
                                // Taking everything that was left marks the position as fully used
                                // for the following sets.
                                position2.quantityUsed = TNumbersFactory.createNumber(position2.quantity);
                            }
                            diet.add(positionDiet);
                            troszkaIloscDoPodbicia = troszkaIloscDoPodbicia.subtract(positionDiet.quantityUsed);
                            if (troszkaIloscDoPodbicia.isZero()) {
                                break;
                            }
                        }
                    }
                }

                // Triggers are added after the discounted units, as in the exact-quantity branch,
                // with one fetch per key in the set.
                for (String search : wyzwalaczy.prodList) {
                    // tylko tyle towarów ile wymagane
                    prList.addAll(productGroupManager.getProductByQuantity(search, TNumbersFactory.createNumber(productDiscountRuleMap.get(search).getQuantity())));
                }
                positionList.add(new TLocGrupaProduktow(prList, diet));
            }
        }
        // indeks pozycji rabatowanej -> lista grup, w których występuje
        java.util.HashMap<Integer, List<TLocGrupaProduktow>> rabaty = new java.util.HashMap<>();
        // Maps each discounted receipt index to every group that discounts it. A position shared
        // by several sets gets several groups, and these later divide its discount between them.
        for (TLocGrupaProduktow wpis : positionList) {
            for (TWebLoyalty.TProductPosition rabat : wpis.rabatyList) {
                List<TLocGrupaProduktow> locgrupaProduktowList = new ArrayList<>();
                if (rabaty.containsKey(rabat.indexOnReceipt)) {
                    locgrupaProduktowList.addAll(rabaty.get(rabat.indexOnReceipt));
                }
                locgrupaProduktowList.add(wpis);
                rabaty.put(rabat.indexOnReceipt, locgrupaProduktowList);
            }
        }
        ArrayList<TWebLoyalty.TRabatKwotowyDoNalozenia> rabatKwotowyDoNalozeniaList = new ArrayList<>();
        ArrayList<TWebLoyalty.TRabatProcentowyDoNalozenia> rabatProcentowyDoNalozeniaList = new ArrayList<>();
        String nazwaReguly = rule.getTextDiscount() != null ? rule.getTextDiscount() : "";
        // indeksy pozycji z rabatem procentowym
        HashSet<Integer> indexProcentowych = new HashSet<>();
        for (Map.Entry<Integer, List<TLocGrupaProduktow>> klucz : rabaty.entrySet()) {

            Integer key = klucz.getKey();
            // basePrice is the rule's price for the product at this index. Its meaning depends on
            // int3: a rate for 0, a per-unit discount for 1, and a target price for 2.
            INumber basePrice = TNumbersFactory.createNumber(productDiscountRuleMap.get(productGroupManager.getCode(key)).getPrice());
            List<TLocGrupaProduktow> groupPositionList = klucz.getValue();

            TPositionDiscount posDiscount;
            INumber rabatAbsoluty = TNumbersFactory.ZERO;
            boolean zmianaPrzelicz = false;
            // ilość rabatowanego towaru
            INumber ilosc2 = TNumbersFactory.ZERO;
            for (TLocGrupaProduktow wybrane : groupPositionList) {
                for (TWebLoyalty.TProductPosition rabatPromocja : wybrane.rabatyList) {
                    // A group can list discounted units at other indexes, so only entries at the
                    // current key count toward this index.
                    if (rabatPromocja.indexOnReceipt != key.intValue()) {
                        continue;
                    }

                    INumber zamawReal = TNumbersFactory.ZERO;
                    // With int3 1 the discount is quantity times the rule price, rounded to 2
                    // places. With int3 2 it is quantity times (position price minus rule price),
                    // for example 2 × (10.00 − 7.50) = 5.00. Other int3 values add nothing here.
                    if (rule.getInt3() == 1) {
                        // rabat kwotowy
                        rabatAbsoluty = rabatAbsoluty.add(rabatPromocja.quantityUsed.multiply(basePrice).round(2));
                        zmianaPrzelicz = true;
                    } else if (rule.getInt3() == 2) {
                        // rabat do ceny z reguły
                        rabatAbsoluty = rabatAbsoluty.add(rabatPromocja.quantityUsed.multiply(productGroupManager.getPrice(key).subtract(basePrice)).round(2));
                        zmianaPrzelicz = true;
                    }

                    // ilość rabatowanych produktów
                    ilosc2 = ilosc2.add(rabatPromocja.quantityUsed);
                }

            }

            // The position's full quantity is compared with the group count to choose between a
            // whole-position rate and a value discount.
            INumber ile = productGroupManager.getQuantity(key);

            boolean czyRabatProcentowy = false;
            // With int3 0, the rate covers the whole position when the number of groups
            // referencing the index equals that full quantity. Otherwise the rate is turned into a
            // value discount on just ilosc2 units through calculateDiscountedBrutto.
            if (rule.getInt3() == 0) {
                // rabat procentowy
                if (TNumbersFactory.createNumber(groupPositionList.size()).compareTo(ile) == 0) {
                    czyRabatProcentowy = true;
                } else {
                    rabatAbsoluty = TDiscountRoundup.calculateDiscountedBrutto(basePrice, productGroupManager.getPrice(key),
                            TNumbersFactory.createNumber("0.01"), ilosc2,
                            TDiscountRoundup.DiscountRoundupMethod.DISCOUNT_IN_PRICE).getTotalDiscountedValue();
                    zmianaPrzelicz = true;
                }

            }

            // With int3 outside 0 to 2 neither flag is set, so this index gets no discount.
            if (czyRabatProcentowy) {
                // The rule price becomes the rate, and the entry carries the full position
                // quantity ile.
                IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE, basePrice);
                TPCLDiscount pclDiscount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), basePrice, discount, nazwaReguly, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Rabat_na_najtansze);
                rabatProcentowyDoNalozeniaList.add(new TWebLoyalty.TRabatProcentowyDoNalozenia(key, pclDiscount, ile));
            } else if (zmianaPrzelicz) {
                // The expected value is spread over a one-element list describing the whole
                // position, and the first calculated entry is that position's discount.
                ArrayList<TPozycjaDoRabatuKwotowego> posList = new ArrayList<>();
                TWebLoyalty.TProductPosition dacPositon = productGroupManager.getProduct(key);
                posList.add(new TPozycjaDoRabatuKwotowego(dacPositon.quantity, dacPositon.price, dacPositon.value, dacPositon.basePrice, dacPositon.basePriceMin, key, dacPositon.uuid));
                posDiscount = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(posList, new ArrayList<>(), rabatAbsoluty, productGroupManager.getValueDiscountPriceRoundupMethod(), true).get(0);
                rabatKwotowyDoNalozeniaList.add(new TWebLoyalty.TRabatKwotowyDoNalozenia(posDiscount, rabatAbsoluty, ilosc2));

                // rabat wyliczony różni się od oczekiwanego - trzeba rozbić pozycję
                if (TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(
                        zezwolNaRozbijanie,
                        posDiscount.getDiscountValueCalculated(),
                        rabatAbsoluty,
                        posList
                ) != null) {
                    // When obliczRozniceWRabatachKwotowych reports a difference between calculated
                    // and expected value, the setter prepares a split. A null split becomes
                    // NIE_UDALO_ROZBIC_SIE_POZYCJI, which makes calculate stop splitting.
                    // Otherwise the prepared result goes back to calculate, and no discount of
                    // this pass is applied.
                    TRozbiciePozycji rozbijane = setter.przygotujRozbiciePozycji(
                            posList,
                            rabatAbsoluty,
                            ilosc2);
                    if (rozbijane == null) {
                        // nie udało się
                        return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI);
                    }
                    return TRozbiciePozycjiFunction.przygotujPozycjeDoRozbicia(productPositionList, productGroupManager, rozbijane);
                }
            }
        }
        // On a recalculation pass, ROZBIJ is returned once every index has passed the difference
        // check. calculate then performs the splits prepared from the position list rather than
        // applying discounts now.
        if (przeliczJeszczeRaz) {
            return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ);
        }
        // Discounts are written to the setter only from here on. Each discounted index is then set
        // to zero availability so the controller keeps other rules off it.
        HashMap<Integer, TLocRabatUstawiony> mapaRabatowUstawionych = new HashMap<>();
        for (TWebLoyalty.TRabatProcentowyDoNalozenia rabat : rabatProcentowyDoNalozeniaList) {
            indexProcentowych.add(rabat.index);
            INumber cenaryczalt = productGroupManager.getPrice(rabat.index);
            INumber bbasePrice = productGroupManager.getBasePrice(rabat.index);

            // Price and base price are rounded to 2 places before calculateRealDiscountedValue
            // finds the discount the setter actually produced. That real value, not the planned
            // one, is what gets divided among groups.
            cenaryczalt = cenaryczalt.round(2);
            bbasePrice = bbasePrice.round(2);
            setter.addDiscount(rabat.index, rabat.discount, true, false, true);
            // pozycja nie jest już dostępna dla innych rabatów
            pclPruductUsedController.setAvailableQuantity(rabat.index, TNumbersFactory.ZERO);

            INumber bp = TPCLoyaltyRuleTools.calculateRealDiscountedValue(setter, rabat.index, rabat.quantity, cenaryczalt, bbasePrice);
            // For rate discounts the expected value holds the rate itself, and the quantity is
            // zero.
            mapaRabatowUstawionych.put(rabat.index, new TLocRabatUstawiony(bp, rabat.discount.getDiscount().getValue(), TNumbersFactory.ZERO));
        }

        for (TWebLoyalty.TRabatKwotowyDoNalozenia rabat : rabatKwotowyDoNalozeniaList) {
            IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, rabat.posDiscount.getValueDiscount());
            TPCLDiscount pclDiscount = TPCLDiscountFactory.createItemRule(rule.getRuleId(), rabat.posDiscount.getValueDiscount(), discount, nazwaReguly, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Rabat_na_najtansze);
            INumber cenaryczalt = productGroupManager.getPrice(rabat.posDiscount.getIndex());
            INumber bbasePrice = productGroupManager.getBasePrice(rabat.posDiscount.getIndex());

            cenaryczalt = cenaryczalt.round(2);
            bbasePrice = bbasePrice.round(2);
            setter.addDiscount(rabat.posDiscount.getIndex(), pclDiscount, true, false, true);
            // pozycja nie jest już dostępna dla innych rabatów
            pclPruductUsedController.setAvailableQuantity(rabat.posDiscount.getIndex(), TNumbersFactory.ZERO);

            // Value discounts measure the real discount over the position's full quantity, while
            // the recorded quantity is the discounted ilosc2.
            INumber bp = TPCLoyaltyRuleTools.calculateRealDiscountedValue(setter, rabat.posDiscount.getIndex(), productGroupManager.getQuantity(rabat.posDiscount.getIndex()), cenaryczalt, bbasePrice);
            mapaRabatowUstawionych.put(rabat.posDiscount.getIndex(), new TLocRabatUstawiony(bp, rabat.expectedValue, rabat.quantity));
        }
        HashMap<Integer, Boolean> mutliProduktGrupa = new HashMap<>();
        for (Map.Entry<Integer, List<TLocGrupaProduktow>> rabat : rabaty.entrySet()) {
            mutliProduktGrupa.put(rabat.getKey(), rabat.getValue().size() > 1);
        }
        // rozdziel ustawione rabaty na grupy produktowe
        for (Map.Entry<Integer, TLocRabatUstawiony> poz : mapaRabatowUstawionych.entrySet()) {
            TLocRabatUstawiony rabat = poz.getValue();
            List<TLocGrupaProduktow> lista = rabaty.get(poz.getKey());

            boolean czyMutli = lista.size() > 1;

            if (indexProcentowych.contains(poz.getKey())) {
                INumber wartoscRabsat = rabat.getDiscountValue();
                // Even share rounded down to 2 places, with the remainder going to the last group.
                // For example, 10.00 over 3 groups gives 3.33, 3.33 and 3.34.
                INumber wartoscRabsatDzielisz = wartoscRabsat.divide(TNumbersFactory.createNumber(lista.size()), 2, INumber.ROUNDING_MODE.DOWN);
                INumber wartoscRabatDoDodania = TNumbersFactory.ZERO;
                for (int i = 0; i < lista.size(); i++) {
                    INumber ile = TNumbersFactory.ZERO;
                    // Rate shares always report quantity one and the rate as the expected value.
                    INumber przekazDoUzycia = TNumbersFactory.ONE;
                    // ostatnia grupa dostaje resztę
                    if (i == lista.size() - 1) {
                        ile = wartoscRabsat.subtract(wartoscRabatDoDodania);

                        wartoscRabatDoDodania = wartoscRabsat;
                    } else {
                        wartoscRabatDoDodania = wartoscRabatDoDodania.add(wartoscRabsatDzielisz);
                        ile = wartoscRabsatDzielisz;
                    }
                    UUID uuid = productGroupManager.getUUID(poz.getKey());
                    TPCLRuleUsedItem rabatUzyty = TWebLoyaltyFactory.createPCLRuleUsedItem(
                            poz.getKey(),
                            uuid,
                            TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT,
                            IDiscount.DiscountType.RATE,
                            ile,
                            rabat.getDiscountExpected(),
                            przekazDoUzycia,
                            TNumbersFactory.ZERO);
                    // dodaj do grupy produktowej
                    lista.get(i).addRabat(rabatUzyty);
                }
            } else {
                // A single group receives the whole real value along with the expected value and
                // the quantity.
                if (czyMutli == false) {
                    // tylko 1 grupa - cały rabat do niej
                    TLocGrupaProduktow wybrane = lista.get(0);
                    INumber wartoscRabatDoDodania;

                    wartoscRabatDoDodania = rabat.getDiscountValue();
                    INumber ile = rabat.getDiscountExpected();
                    UUID uuid = productGroupManager.getUUID(poz.getKey());
                    TPCLRuleUsedItem rabatUzyty = TWebLoyaltyFactory.createPCLRuleUsedItem(
                            poz.getKey(),
                            uuid,
                            TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT,
                            IDiscount.DiscountType.VALUE,
                            wartoscRabatDoDodania,
                            ile,
                            rabat.getQuantity(),
                            TNumbersFactory.ZERO);
                    // dodaj do grupy produktowej
                    wybrane.addRabat(rabatUzyty);
                } else {
                    // dziel wartość i ilość równo między grupy
                    INumber wartoscRabsat = rabat.getDiscountValue();
                    INumber wartoscIlosc = rabat.getQuantity();
                    // Value and quantity are both divided evenly, rounded down to 2 places, with
                    // the remainder going to the last group. For example, 5.01 and 3 units over 2
                    // groups give 2.50 with 1.50 units, then 2.51 with 1.50 units. Each share
                    // reports its own value as the expected value.
                    INumber wartoscRabsatDzielisz = wartoscRabsat.divide(TNumbersFactory.createNumber(lista.size()), 2, INumber.ROUNDING_MODE.DOWN);
                    INumber wartoscIloscDzielisz = wartoscIlosc.divide(TNumbersFactory.createNumber(lista.size()), 2, INumber.ROUNDING_MODE.DOWN);
                    INumber wartoscRabatDoDodania = TNumbersFactory.ZERO;
                    INumber wartoscIloscDoDodania = TNumbersFactory.ZERO;
                    for (int i = 0; i < lista.size(); i++) {
                        INumber rabatCzesc;
                        INumber iloscCzesc;
                        // ostatnia grupa dostaje resztę
                        if (i == lista.size() - 1) {
                            rabatCzesc = wartoscRabsat.subtract(wartoscRabatDoDodania);
                            iloscCzesc = wartoscIlosc.subtract(wartoscIloscDoDodania);
                            wartoscIloscDoDodania = wartoscIlosc;
                            wartoscRabatDoDodania = wartoscRabsat;
                        } else {
                            wartoscRabatDoDodania = wartoscRabatDoDodania.add(wartoscRabsatDzielisz);
                            wartoscIloscDoDodania = wartoscIloscDoDodania.add(wartoscIloscDzielisz);
                            rabatCzesc = wartoscRabsatDzielisz;
                            iloscCzesc = wartoscIloscDzielisz;
                        }
                        UUID uuid = productGroupManager.getUUID(poz.getKey());
                        TPCLRuleUsedItem rabatUzyty = TWebLoyaltyFactory.createPCLRuleUsedItem(
                                poz.getKey(),
                                uuid,
                                TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT,
                                IDiscount.DiscountType.VALUE,
                                rabatCzesc,
                                rabatCzesc,
                                iloscCzesc,
                                TNumbersFactory.ZERO);
                        // dodaj do grupy produktowej
                        lista.get(i).addRabat(rabatUzyty);
                    }
                }
            }

        }

        List<IPCLRuleUsed> arr = new ArrayList<IPCLRuleUsed>();

        // Builds one rule-usage description per group: first its trigger items, then the discount
        // shares assigned above.
        for (TLocGrupaProduktow loc : positionList) {
            ArrayList<TPCLRuleUsedItem> usedList = new ArrayList<>();
            for (TWebLoyalty.TProductPosition posyWyzwalacz : loc.wyzwalaczeList) {
                // pozycja z paragonu
                UUID uuid = productGroupManager.getUUID(posyWyzwalacz.indexOnReceipt);
                // Trigger items carry zero value and the trigger quantity that was used.
                TPCLRuleUsedItem rabatUzyty = TWebLoyaltyFactory.createPCLRuleUsedItem(posyWyzwalacz.indexOnReceipt, uuid,
                        TPCLRuleUsedItem.TPCLRuleUsedItemMode.TRIGGER,
                        IDiscount.DiscountType.VALUE,
                        TNumbersFactory.ZERO /*to jest wartosc rabatu*/,
                        TNumbersFactory.ZERO /*to jest wartosc oczekiwana z rabatem*/,
                        posyWyzwalacz.quantityUsed, TNumbersFactory.ZERO
                );
                usedList.add(rabatUzyty);
            }

            INumber sumWDschodz = TNumbersFactory.ZERO;
            // przy rabatach procentowych brak wartości oczekiwanej
            INumber sumWOczekw = indexProcentowych.size() == 0 ? TNumbersFactory.ZERO : null;
            for (TPCLRuleUsedItem wAt : loc.pclRabatyList) {
                sumWDschodz = sumWDschodz.add(wAt.getDiscountValue());
                if (sumWOczekw != null) {
                    sumWOczekw = sumWOczekw.add(wAt.getDiscountExpected());
                }

                usedList.add(wAt);
            }
            // Each description carries the summed real discount and the expected total for its
            // group.
            arr.add(TWebLoyaltyFactory.createRuleDescDiscount(rule,
                    sumWDschodz, sumWOczekw, null, TNumbersFactory.ZERO,
                    IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Rabat_na_najtansze, usedList, 1));
        }

        // Reaching this point means discounts were applied, and calculate treats the result as
        // final.
        return new TLoyaltyRuleCalculated(arr, false);
    }

    /**
     * One trigger set, holding one product key per slot and k slots in total. In single-product
     * mode the same key can repeat.
     */
    private static class TLocZestawWyzwalaczy {

        ArrayList<String> prodList = new ArrayList<String>();
    }

    /**
     * The discount actually applied at one receipt index, kept so it can be divided among that
     * index's groups. The quantity is zero for rate discounts.
     */
    static class TLocRabatUstawiony {

        private INumber discountValue = TNumbersFactory.ZERO;     // wartosc rabatu
        private INumber discountExpected = TNumbersFactory.ZERO;  // oczekiwana wartość rabatu
        private INumber quantity = TNumbersFactory.ZERO;          // ilosc rabatowanych towarów

        public TLocRabatUstawiony(INumber discountValue, INumber discountExpected, INumber quantity) {
            this.discountValue = discountValue;
            this.discountExpected = discountExpected;
            this.quantity = quantity;
        }

        public INumber getDiscountValue() {
            return discountValue;
        }

        public INumber getDiscountExpected() {
            return discountExpected;
        }

        public INumber getQuantity() {
            return quantity;
        }
    }

    /**
     * One trigger set with the positions that trigger it and the positions it discounts, plus the
     * discount shares given to it during distribution. Each instance becomes one rule description.
     */
    private static class TLocGrupaProduktow {

        private List<TWebLoyalty.TProductPosition> wyzwalaczeList = new ArrayList<TWebLoyalty.TProductPosition>(); // wyzwalacze
        private List<TWebLoyalty.TProductPosition> rabatyList = new ArrayList<TWebLoyalty.TProductPosition>(); // pozycje rabatowane
        private List<TPCLRuleUsedItem> pclRabatyList = new ArrayList<>(); // rabaty przypisane do grupy

        /**
         * The lists passed in are stored as given, in place of the empty defaults, and both are
         * read later without copying.
         */
        public TLocGrupaProduktow(List<TWebLoyalty.TProductPosition> wyzwalaczeList, List<TWebLoyalty.TProductPosition> rabatyList) {
            this.wyzwalaczeList = wyzwalaczeList;
            this.rabatyList = rabatyList;
        }

        public void addRabat(TPCLRuleUsedItem rabat) {
            pclRabatyList.add(rabat);
        }

        /**
         * Prints the group's triggers and assigned discount shares to standard output.
         */
        private void debug() {
            System.out.println("Grupa produktów");
            System.out.println("  wyzwalacze");
            for (TWebLoyalty.TProductPosition position : wyzwalaczeList) {
                System.out.println("    index = " + position.indexOnReceipt + " productId = " + position.code + " ilość do wyzwalacza = " + position.quantityUsed);
            }
            System.out.println("  rabaty");
            for (TPCLRuleUsedItem rabat : pclRabatyList) {
                System.out.println("    index = " + rabat.getKolejnosc() + " wartość = " + rabat.getDiscountValue() + " typ " + rabat.getDiscountType() + " ilość do rabatu = " + rabat.getQuantity());
            }
        }
    }
}
