/*
 * Validates and evaluates a "goods plus free item" loyalty rule over the receipt lines held by an
 * ILoyaltyDiscountSetter. check only inspects the rule definition and logs problems. calculate
 * matches receipt lines against the rule's products and builds qualifying sets. It does this
 * either by assembling distinct products (int1 other than 1) or by counting packages (int1 equal
 * to 1), then hands out free units cheapest first and writes rate or value discounts back through
 * the setter. Touched positions are marked used and zeroed in the shared
 * TPCLPruductUsedController, so a later call that filters on isMoreThanZero, as this one does,
 * skips them.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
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
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty.TLoyaltyProduct;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscountFactory;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLoyaltyDefaultFunction;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPositionDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TWebLoyaltyFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

//
// Reguła: towary plus gratis (stara wersja)
// obsługiwane opcje:
// typ produktu w regule: wyzwalający, uczestniczący, wyzwalający i uczestniczący
//
class TRuleTowaryPlusGratisOld {

    //
    // Sprawdza poprawność reguły.
    //
    public static boolean check(IWebLoyaltyDiscountRule rule, IEventJournal eventJournal) {
        // sprawdzenie poprawności komórek
        boolean result = true;
        // Both numeric cells must be present and non-zero. number1 is the count needed to complete
        // a set and number2 the count of free units, and calculate uses both as divisors.
        if (rule.getNumber1() == null || rule.getNumber1().isZero() || rule.getNumber2() == null || rule.getNumber2().isZero()) {
            eventJournal.logEvent(Level.SEVERE, "Błędna definicja reguły o id = " + rule.getRuleId());
            result = false;
        }
        // sprawdzenie czy jest zdefiniowana przynajmniej 1 produkt
        if (rule.getProductList().size() == 0) {
            // Logged at WARNING rather than SEVERE. The first check does not return early, so a
            // rule failing both checks produces both log entries.
            eventJournal.logEvent(Level.WARNING, "Brak zdefiniowanych towarów dla reguły o id: " + rule.getRuleId());
            result = false;
        }
        // True only when both checks passed.
        return result;
    }

    //
    // Oblicza rabaty wynikające z reguły.
    //
    public static TLoyaltyRuleCalculated calculate(IWebLoyaltyDiscountRule rule, final ILoyaltyDiscountSetter ds, TPCLPruductUsedController freeController, IEventJournal eventJournal) throws UdrException, ELoyaltyException {
        // roznice collects value-discount differences found when sum mode is off. rulesUsed
        // receives at most one entry describing this rule, and only when some position got a
        // discount.
        ArrayList<TRoznicaWWartosciRabatu> roznice = new ArrayList<TRoznicaWWartosciRabatu>();
        ArrayList<IPCLRuleUsed> rulesUsed = new ArrayList<IPCLRuleUsed>();
        // tryb naliczania reguły: 0 - kompletowanie reguły z produktów, 1 - liczenie paczek produktów
        int par0 = rule.getInt1() == 1 ? 1 : 0;
        // 0 - roznica       1 - sumuj
        boolean par1 = rule.getInt2() == 1;
        // ilość produktów darmowych
        INumber parI1 = rule.getNumber2();
        // ilość produktów wymaganych w regule
        INumber parN1 = rule.getNumber1();
        //
        ArrayList<TWebProductDiscountRule> productsList = rule.getProductList();
        // wyłączenie sumowania przy liczeniu ceny z róznicy
        if (rule.getInt3() == 0) {
            // int3 also picks the discount kind later (0 rate, 1 value, 2 promotion in the
            // switches below). A rate rule never runs in sum mode, whatever int2 says.
            par1 = false;
        }
        //
        //lista produktów, które wyzwalają
        ArrayList<TLoyaltyProduct> productsTriggering = new ArrayList<TLoyaltyProduct>();
        //lista produktów, które wyzwalają i uczestnicza
        ArrayList<TLoyaltyProduct> productsTriggeringAndNaliczane = new ArrayList<TLoyaltyProduct>();
        //lista produktów, ktore zostana obnizone, a nie wyzwalają.
        ArrayList<TLoyaltyProduct> productsNaliczane = new ArrayList<TLoyaltyProduct>();
        
        //listy produktów, które maja zostac obniżone
        for (int i = 0; i < ds.getItemsCount(); i++) {
            //sprawdzenie czy pozycja ma jeszcze dostępną ilość
            if (freeController.isMoreThanZero(i) == false)
            //brak dostępnej ilości, więc nie uwzględniamy jej w regule
            {
                // Lines whose remaining quantity in the shared controller is not above zero are
                // left out of every list below.
                continue;
            }
            //sprawdzenie czy pozycja jest stornem
            if (ds.isItemStorno(i)) {
                // Lines the setter reports as storno take no part, neither as triggers nor as
                // discounted items.
                continue;
            }
            // A receipt line is checked against every product definition. A line whose code
            // appears in several definitions therefore yields several entries, one per matching
            // definition.
            for (int j = 0; j < productsList.size(); j++) {
                //sprawdzenie czy kod produktu sie zgadza
                if (ds.getItemProductCode(i).compareUdr(productsList.get(j).getProductId()) == 0) {
                    TLoyaltyProduct paraProduktów;
                    TWebProductDiscountRule product = productsList.get(j);
                    INumber basePrice = ds.getItemBasePrice(i);
                    // A definition without a required quantity counts as zero. The entry's own
                    // quantity comes from the controller's remaining amount for the line, not from
                    // the receipt quantity.
                    INumber ilosc = TNumbersFactory.ZERO;
                    if (product.getQuantity() != null) {
                        ilosc = product.getQuantity();
                    }
                    // The definition type routes the line. Triggers always go to
                    // productsTriggering with a zero rule price. Discounted lines are kept only
                    // when the setter reports an open price or card-only discount. BOTH lines land
                    // in productsTriggeringAndNaliczane only under that same condition and are
                    // otherwise demoted to plain triggers.
                    switch (product.getType()) {
                        //triggering product
                        case LoyaltyProductType.TRIGER:
                            productsTriggering.add(new TLoyaltyProduct(product.getProductId(),
                                    i, basePrice, TNumbersFactory.createNumber(freeController.get(i)), TNumbersFactory.ZERO, product.getType(), ilosc));
                            break;
                        //discounted product
                        case LoyaltyProductType.DISCOUNTED:
                            // A discounted-only line that fails this condition is dropped
                            // altogether; it neither triggers nor receives a free unit.
                            if (ds.isItemPriceOpenOrOnlyDiscountFromCard(i)) {
                                productsNaliczane.add(new TLoyaltyProduct(product.getProductId(),
                                        i, basePrice, TNumbersFactory.createNumber(freeController.get(i)), product.getPrice(), product.getType(), ilosc));
                            }
                            break;
                        // triggering and discounted product
                        case LoyaltyProductType.BOTH:
                            // A missing rule price becomes zero for BOTH entries, while DISCOUNTED
                            // entries keep whatever getPrice returns.
                            INumber paramOfPrice = TNumbersFactory.ZERO;
                            if (product.getPrice() != null) {
                                paramOfPrice = product.getPrice();
                            }
                            paraProduktów = new TLoyaltyProduct(product.getProductId(), i, basePrice,
                                    TNumbersFactory.createNumber(freeController.get(i)), paramOfPrice, product.getType(), ilosc);
                            if (ds.isItemPriceOpenOrOnlyDiscountFromCard(i)) {
                                productsTriggeringAndNaliczane.add(paraProduktów);
                            } else {
                                // The demoted copy is typed TRIGER, so every later type check
                                // treats it like a trigger-only line, and its rule price is zero.
                                productsTriggering.add(new TLoyaltyProduct(product.getProductId(),
                                        i, basePrice, TNumbersFactory.createNumber(freeController.get(i)), TNumbersFactory.ZERO, LoyaltyProductType.TRIGER, ilosc));
                            }
                            break;
                    }
                }
            }
        }
        //brak produktow ktore mają zostac obniżone, albo brak produktów, ktore wyzwalają
        if (productsTriggeringAndNaliczane.isEmpty()) {
            if (productsNaliczane.isEmpty()) {
                return new TLoyaltyRuleCalculated();
            }
            if (productsTriggering.isEmpty()) {
                return new TLoyaltyRuleCalculated();
            }
        }
        // All three maps are keyed by the product's UDR hash code string, so quantities from
        // different lines of the same product add up. hdarmowe holds free units chosen, btowary
        // trigger units consumed by sets, and hrabaty free units actually placed on lines.
        HashMap<String, INumber> hrabaty = new HashMap<String, INumber>(); //ilosc ile bedzie rabatowane
        HashMap<String, INumber> btowary = new HashMap<String, INumber>(); // towary ktore zostaly zuzyte przez regule
        HashMap<String, INumber> hdarmowe = new HashMap<String, INumber>(); //ilosc ile ma byc darmowe

        //lista produktów, które beda brac udzial w naliacaniu ceny - odpowiednik: productsNaliczane + productsTriggeringAndNaliczane
        ArrayList<TLoyaltyProduct> ldostepne = new ArrayList<TLoyaltyProduct>();

        // Mode 0 assembles sets of distinct products. A set is complete when parN1 different
        // product codes each supply their required quantity, and every set earns up to parI1 free
        // units. For example, parN1 2 with products A and B each required once means one A plus
        // one B per set.
        if (par0 == 0) {
            // tworzenie mapy, która zawiera sume ilości produktu wyzwalającego
            HashMap<String, TLoyaltyProduct> hproduktyWyzwalające = new HashMap<String, TLoyaltyProduct>();
            // The aggregation map keeps the first list entry itself and adds later quantities to
            // it. That entry's quantity therefore becomes the code's total and is reduced in place
            // as sets are consumed.
            for (int i = 0; i < productsTriggering.size(); i++) {
                TLoyaltyProduct prod = productsTriggering.get(i);
                dodajIloscDoMapy(hproduktyWyzwalające, prod, prod.getProductId().getHashCode());
            }
            //tworzenie mapy, która zawiera produkty:dostepne
            HashMap<String, TLoyaltyProduct> hproduktyRabatowane = new HashMap<String, TLoyaltyProduct>();
            // ldostepne gets a copy made right after each entry is merged, before any later entry
            // of the same code is added. It thus keeps one record per receipt position with that
            // position's own quantity, while the map keeps the per-code total.
            for (int i = 0; i < productsNaliczane.size(); i++) {
                TLoyaltyProduct prod = productsNaliczane.get(i);
                dodajIloscDoMapy(hproduktyRabatowane, prod, prod.getProductId().getHashCode());
                ldostepne.add(new TLoyaltyProduct(prod.getProductId(),
                        prod.getProductPosition(), prod.getPrice(), prod.quantity, prod.rulePrice, prod.getType(), prod.getQuantityRequired()));
            }
            // BOTH entries join the same discounted map and ldostepne, so in mode 0 one product
            // can act as a set member and as a free item.
            for (int i = 0; i < productsTriggeringAndNaliczane.size(); i++) {
                TLoyaltyProduct prod = productsTriggeringAndNaliczane.get(i);
                dodajIloscDoMapy(hproduktyRabatowane, prod, prod.getProductId().getHashCode());
                ldostepne.add(new TLoyaltyProduct(prod.getProductId(),
                        prod.getProductPosition(), prod.getPrice(), prod.quantity, prod.rulePrice, prod.getType(), prod.getQuantityRequired()));
            }
            // sortowanie produktow malejąco po cenie
            ArrayList<TLoyaltyProduct> lposortowane = new ArrayList<TLoyaltyProduct>();
            // lposortowane holds fresh per-code copies built without a position. Units taken for
            // sets or awarded here change these copies, not hproduktyRabatowane or ldostepne.
            for (TLoyaltyProduct prod : hproduktyRabatowane.values()) {
                lposortowane.add(new TLoyaltyProduct(prod.getProductId(), prod.getPrice(), prod.quantity, prod.rulePrice, prod.getType(), prod.getQuantityRequired()));

            }
            // Descending by price. The free-unit loops below walk from the end, so they pick the
            // cheapest product first, while set filling walks from the start.
            Collections.sort(lposortowane, new Comparator<TLoyaltyProduct>() {
                @Override
                public int compare(TLoyaltyProduct o1, TLoyaltyProduct o2) {
                    return o2.getPrice().compareTo(o1.getPrice());
                }
            });

            //wybor produktów do reguły
            while (true) {
                // Each pass builds one candidate set from scratch, mapping product code to the
                // quantity the set takes from it. The pass either consumes the set and awards free
                // units and then continues, or breaks out of the loop.
                HashMap<String, INumber> hpreguła = new HashMap<String, INumber>();
                //wybor produktów z wymaganowymi ilościami
                for (TLoyaltyProduct prod : hproduktyWyzwalające.values()) {
                    //gdy produkt jest do wyzwalania, albo wyzwalajacy i dostepny
                    if (prod.checkPozycjaSpelniona(LoyaltyProductType.TRIGER) == true) {
                        hpreguła.put(prod.getProductId().getHashCode(), prod.getQuantityRequired());
                    } else {
                        continue;
                    }
                    //rozmiar hpreguła wskazuje na ilość produktów w regule, gdy uzyskamy liczbę z parametru tzn. regułe mamy skompletowaną
                    if (hpreguła.size() == parN1.asInt()) {
                        break;
                    }
                }
                // Only when triggers alone cannot fill the set are discounted products asked, most
                // expensive first, whether they can complete it as BOTH participants.
                if (hpreguła.size() != parN1.asInt()) {
                    //dobieranie produktow dopóki nie ma reguły, wybieranie z produktów wyzwalających i uczestniczących
                    for (TLoyaltyProduct prod : lposortowane) {
                        if (prod.checkPozycjaSpelniona(LoyaltyProductType.BOTH) == true) {
                            hpreguła.put(prod.getProductId().getHashCode(), prod.getQuantityRequired());
                        } else {
                            continue;
                        }
                        if (hpreguła.size() == parN1.asInt()) {
                            break;
                        }
                    }
                    if (hpreguła.size() == parN1.asInt()) {
                        //sprawdzanie czy cos jest w darmowe
                        boolean jestCoDodarmowe = false;
                        // Before consuming, the code makes sure a free unit would remain. A BOTH
                        // product must hold more than the quantity the set takes from it, while
                        // any DISCOUNTED product with stock is enough. Example: a BOTH product
                        // with 2 units that gives 1 to the set still leaves 1 to be free.
                        for (int i = lposortowane.size() - 1; i >= 0; i--) {
                            TLoyaltyProduct prod = lposortowane.get(i);
                            if (prod.getQuantity().isPositive()) {
                                //produkt do naliczania wciąz jest dostępny
                                if (prod.getType() == LoyaltyProductType.BOTH) {
                                    INumber iloscPrzyjeta = hpreguła.get(prod.getProductId().getHashCode());
                                    if (iloscPrzyjeta == null) {
                                        iloscPrzyjeta = TNumbersFactory.ZERO;
                                    }
                                    if (prod.getQuantity().subtract(iloscPrzyjeta).isPositive()) {
                                        jestCoDodarmowe = true;
                                        break;
                                    }
                                } else if (prod.getType() == LoyaltyProductType.DISCOUNTED) {
                                    //jeżeli wiecej niz zero na stanie produktó do rabatowania to jestCoDarmowe = true;
                                    jestCoDodarmowe = true;
                                    break;

                                }
                            }
                        }
                        //dostepny produkt 
                        if (jestCoDodarmowe) {
                            //zużycie produktów skompletowanej reguły
                            for (Map.Entry<String, INumber> it : hpreguła.entrySet()) {
                                String sload = it.getKey();
                                // A code is looked up among triggers first and then in
                                // lposortowane. BOTH products that joined the set therefore lose
                                // the units they contributed before free units are chosen, and
                                // those units cannot be picked as free in the same pass.
                                TLoyaltyProduct p = hproduktyWyzwalające.get(sload);
                                //szukanie wśród produktów posortowanych
                                if (p == null) {
                                    for (TLoyaltyProduct prodTried : lposortowane) {
                                        UdrIdentifier pr = prodTried.getProductId();
                                        if (pr.getHashCode().compareTo(sload) == 0) {
                                            p = prodTried;
                                            break;
                                        }
                                    }
                                }
                                if (p != null) {
                                    p.substractQuantity(it.getValue());
                                }
                                // btowary counts the required units for every code in the set,
                                // whether they came from a trigger or from a BOTH product.
                                dodajIloscDoMapy(btowary, it.getValue(), it.getKey());
                            }
                            //dodaj produkty do rabatowania
                            //W taki sposób produkty beda dostepne tylko raz.
                            INumber iRabatFreeSetsNumber = TNumbersFactory.createNumber(parI1);
                            //Posiada produkty ktore mogą zostac rabatowane, produkty rabatowane juz zostaly ujete w reguele
                            for (int i = lposortowane.size() - 1; i >= 0; i--) {
                                TLoyaltyProduct produkt = lposortowane.get(i);
                                INumber produkilosc = produkt.getQuantity();
                                if (produkilosc.isPositive()) {
                                    if (produkilosc.compareTo(iRabatFreeSetsNumber) >= 0) {
                                        dodajIloscDoMapy(hdarmowe, iRabatFreeSetsNumber, produkt.getProductId().getHashCode());
                                        produkt.substractQuantity(iRabatFreeSetsNumber);
                                        iRabatFreeSetsNumber = TNumbersFactory.ZERO;
                                        break;
                                    } else {
                                        dodajIloscDoMapy(hdarmowe, produkilosc, produkt.getProductId().getHashCode());
                                        iRabatFreeSetsNumber = iRabatFreeSetsNumber.subtract(produkilosc);
                                        produkt.setQuantity(TNumbersFactory.ZERO);
                                    }
                                }
                            }
                            //reguła spełniona - szukanie kolejnej
                            continue;
                        }
                    }

                    //nie udało się skompletować reguły - koniec wyboru
                    break;
                }
                //sprawdzanie czy cos jest w darmowe
                boolean jestCoDodarmowe = false;
                // Reached when triggers alone filled the set. Free units are chosen first, and the
                // set is consumed only if at least one unit could be awarded, so trigger stock is
                // not spent on an empty reward. The awarded count can be below parI1.
                INumber iRabatFreeSetsNumber = TNumbersFactory.createNumber(parI1);
                //Posiada produkty ktore mogą zostac rabatowane, produkty rabatowane juz zostaly ujete w reguele 
                for (int i = lposortowane.size() - 1; i >= 0; i--) {
                    TLoyaltyProduct produkt = lposortowane.get(i);
                    INumber produkilosc = produkt.getQuantity();
                    if (produkilosc.isPositive() == true) {
                        //produkt do naliczania wciąz jest dostępny                     
                        if (produkilosc.compareTo(iRabatFreeSetsNumber) >= 0) {
                            dodajIloscDoMapy(hdarmowe, iRabatFreeSetsNumber, produkt.getProductId().getHashCode());
                            produkt.substractQuantity(iRabatFreeSetsNumber);
                            iRabatFreeSetsNumber = TNumbersFactory.ZERO;
                            jestCoDodarmowe = true;
                            break;
                        } else {
                            dodajIloscDoMapy(hdarmowe, produkilosc, produkt.getProductId().getHashCode());
                            iRabatFreeSetsNumber = iRabatFreeSetsNumber.subtract(produkilosc);
                            produkt.setQuantity(TNumbersFactory.ZERO);
                            jestCoDodarmowe = true;
                        }
                    }
                }
                if (jestCoDodarmowe) {
                    //zużycie produktów skompletowanej reguły
                    for (Map.Entry<String, INumber> it : hpreguła.entrySet()) {
                        dodajIloscDoMapy(btowary, it.getValue(), it.getKey());
                        // Every key here came from hproduktyWyzwalające, so the lookup finds the
                        // trigger entry, whose quantity is lowered in place.
                        hproduktyWyzwalające.get(it.getKey()).substractQuantity(it.getValue());
                    }
                    continue;
                }
                // No free unit could be placed, so the assembly loop ends.
                break;
            }
        } else {
            //tworzenie mapy, która zawiera sume ilości produktu wyzwalającego
            HashMap<String, TLoyaltyProduct> hproduktyWyzwalające = new HashMap<String, TLoyaltyProduct>();
            for (int i = 0; i < productsTriggering.size(); i++) {
                TLoyaltyProduct prod = productsTriggering.get(i);
                dodajIloscDoMapy(hproduktyWyzwalające, prod, prod.getProductId().getHashCode());
            }
            //dodawanie produktów, które wyzwalają i uczestnicza z produkatmi, które tylko wyzwalają
            for (int i = 0; i < productsTriggeringAndNaliczane.size(); i++) {
                // From here on productsTriggering also holds the BOTH entries. That is why the
                // later BOTH consumption loop runs only in mode 0.
                productsTriggering.add(productsTriggeringAndNaliczane.get(i));
            }
            //produktów, które nie zostały jeszcze wyzwolone
            LinkedHashMap<String, TProduktyJeszczeNieWyzwolone> lSpisProduktowJBW = new LinkedHashMap<String, TProduktyJeszczeNieWyzwolone>();
            //sprawdznie ile paczek do wyzwolenia w regule mamy
            INumber iloscPaczekDoWyzwolenia = TNumbersFactory.ZERO;
            // Counts every free unit actually awarded in this mode; it later decides how many
            // packages to consume.
            INumber iloscDaPoSprzedaniuProdRule = TNumbersFactory.ZERO;
            // Only aggregated trigger entries whose own type is TRIGER and whose code has a
            // definition are counted. Demoted BOTH lines carry TRIGER type and count too.
            for (TLoyaltyProduct produkt : hproduktyWyzwalające.values()) {
                //sprawdz czy do danej regały jest przypisany towar
                for (int j = 0; j < productsList.size(); j++) {
                    // porównujemy kody produktów, tylko produkty wyzwalające
                    if (produkt.getProductId().getHashCode().equals(productsList.get(j).getProductId().getHashCode())
                            && produkt.getType() == LoyaltyProductType.TRIGER) {
                        //ilość produktu wymagana w regule
                        INumber iloscProd = TNumbersFactory.createNumber(productsList.get(j).getQuantity());
                        //liczba pełnych paczek produktu
                        INumber[] jedzenieCyfr = produkt.getQuantity().divideAndRemainder(iloscProd);
                        // Example: 7 units with 3 required per package give 2 packages and a
                        // remainder of 1. The record stores 2 packages, 6 units and 3 units per
                        // package, and the loose unit is ignored.
                        iloscPaczekDoWyzwolenia = iloscPaczekDoWyzwolenia.add(jedzenieCyfr[0]);
                        lSpisProduktowJBW.put(produkt.getProductId().getHashCode(),
                                new TProduktyJeszczeNieWyzwolone(produkt.getProductId().getHashCode(), jedzenieCyfr[0], jedzenieCyfr[0].multiply(iloscProd), iloscProd));
                        break;
                    }
                }
            }
            //ile jest nagród do zabrania
            INumber[] iloscTag = iloscPaczekDoWyzwolenia.divideAndRemainder(parN1);
            // Example: 5 packages with parN1 2 and parI1 1 give 2 complete groups, so 2 free
            // units. The one left-over package in iloscTag[1] waits for BOTH packages to complete
            // a group.
            INumber nagrodyDoZabrania = iloscTag[0].multiply(parI1);
            //iloscTag[1] - reszta paczek, które nie dały jeszcze nagrody
            HashMap<String, TLoyaltyProduct> hproduktyRabatowane = new HashMap<String, TLoyaltyProduct>();
            ArrayList<TLoyaltyProduct> lposortowane = new ArrayList<TLoyaltyProduct>();
            // ldostepne is rebuilt here just as in mode 0, with one copy per position for
            // discounted and BOTH entries.
            ldostepne = new ArrayList<TLoyaltyProduct>();
            for (int i = 0; i < productsNaliczane.size(); i++) {
                TLoyaltyProduct prod = productsNaliczane.get(i);
                dodajIloscDoMapy(hproduktyRabatowane, prod, prod.getProductId().getHashCode());
                //
                ldostepne.add(new TLoyaltyProduct(prod.getProductId(), prod.getProductPosition(), prod.getPrice(), prod.quantity, prod.rulePrice, prod.getType(), prod.getQuantityRequired()));
            }
            //
            for (int i = 0; i < productsTriggeringAndNaliczane.size(); i++) {
                TLoyaltyProduct prod = productsTriggeringAndNaliczane.get(i);
                dodajIloscDoMapy(hproduktyRabatowane, prod, prod.getProductId().getHashCode());
                ldostepne.add(new TLoyaltyProduct(prod.getProductId(), prod.getProductPosition(), prod.getPrice(), prod.quantity, prod.rulePrice, prod.getType(), prod.getQuantityRequired()));
            }
            // As in mode 0, lposortowane holds per-code copies sorted by price descending, and it
            // contains only DISCOUNTED and BOTH products.
            for (TLoyaltyProduct prod : hproduktyRabatowane.values()) {
                lposortowane.add(new TLoyaltyProduct(prod.getProductId(), prod.getPrice(), prod.quantity, prod.rulePrice, prod.getType(), prod.getQuantityRequired()));
            }
            //
            // sortowanie produktow malejąco po cenie
            Collections.sort(lposortowane, new Comparator<TLoyaltyProduct>() {
                @Override
                public int compare(TLoyaltyProduct o1, TLoyaltyProduct o2) {
                    return o2.getPrice().compareTo(o1.getPrice());
                }
            });

            // iloscNie starts from the packages that did not complete a group, so BOTH packages
            // keep counting toward the next group.
            INumber iloscNie = iloscTag[1];
            // Free units owed by trigger packages are placed first, cheapest product first. If
            // stock runs out the shortfall is dropped, and only placed units are added to the
            // award counter.
            if (nagrodyDoZabrania.isZero() == false) {
                //rabatowanie produktów od najtańszego
                for (int i = lposortowane.size() - 1; i >= 0; i--) {
                    TLoyaltyProduct produkt = lposortowane.get(i);
                    // Example: 2 units owed, with cheapest stocks of 1 then 4. The first product
                    // gives 1 and the second the remaining 1.
                    if (produkt.quantity.compareTo(nagrodyDoZabrania) >= 0) {
                        produkt.setQuantity(produkt.getQuantity().subtract(nagrodyDoZabrania));
                        dodajIloscDoMapy(hdarmowe, nagrodyDoZabrania, produkt.getProductId().getHashCode());
                        iloscDaPoSprzedaniuProdRule = iloscDaPoSprzedaniuProdRule.add(nagrodyDoZabrania);
                        nagrodyDoZabrania = TNumbersFactory.ZERO;
                        break;
                    } else {
                        INumber iloscPom = TNumbersFactory.createNumber(produkt.getQuantity());
                        dodajIloscDoMapy(hdarmowe, iloscPom, produkt.getProductId().getHashCode());
                        iloscDaPoSprzedaniuProdRule = iloscDaPoSprzedaniuProdRule.add(iloscPom);
                        produkt.setQuantity(TNumbersFactory.ZERO);
                        nagrodyDoZabrania = nagrodyDoZabrania.subtract(iloscPom);
                    }
                }

            }
            //mapa definicji produktów reguły
            HashMap<String, TWebProductDiscountRule> ldodatkowe = new HashMap<String, TWebProductDiscountRule>();
            // Keyed by code, so when a product appears in several definitions the last one's
            // required quantity becomes its package size.
            for (int i = 0; i < productsList.size(); i++) {
                ldodatkowe.put(productsList.get(i).getProductId().getHashCode(), productsList.get(i));
            }
            // dodawanie paczek z produktów wyzwalających i uczestniczących
            for (int i = 0; i < lposortowane.size(); i++) {
                TLoyaltyProduct produkt = lposortowane.get(i);
                if (produkt.getQuantity().isZero() == false) {
                    if (produkt.getType() == LoyaltyProductType.TRIGER) {
                    //produkty tylko wyzwalające są pomijane
                    } else if (produkt.getType() == LoyaltyProductType.BOTH) {
                        if (ldodatkowe.containsKey(produkt.getProductId().getHashCode())) {
                            //ilość produktu wymagana w regule
                            INumber potrzebaDodatkowo = ldodatkowe.get(produkt.getProductId().getHashCode()).getQuantity();
                            //
                            while (true) {
                                // Packages are cut while at least one full package remains; a
                                // quantity exactly equal to the package size still counts. Each
                                // package is recorded as one more unconsumed package of that code.
                                if ((produkt.getQuantity().subtract(potrzebaDodatkowo).isPositive() == true) | (produkt.getQuantity().subtract(potrzebaDodatkowo).isZero())) {
                                    //zużycie paczki produktu

                                    produkt.setQuantity(produkt.getQuantity().subtract(potrzebaDodatkowo));
                                    iloscNie = iloscNie.add(TNumbersFactory.ONE);
                                    dodajProduktyDoMapyJeszczeNieWyzwolonych(lSpisProduktowJBW, produkt, TNumbersFactory.ONE, potrzebaDodatkowo);
                                    //
                                    if (iloscNie.asInt() != 0 && iloscNie.asInt() % parN1.asInt() == 0) {
                                        //przydzielenie nagród
                                        INumber pomocK = TNumbersFactory.createNumber(parI1);
                                        // Because iloscNie resets to zero after each award, the
                                        // test fires exactly when parN1 packages have been
                                        // gathered. Example: one left-over trigger package and
                                        // parN1 2 mean the first BOTH package completes a group
                                        // and earns parI1 free units.
                                        for (int j = lposortowane.size() - 1; j >= 0; j--) {
                                            TLoyaltyProduct prod = lposortowane.get(j);
                                            if (prod.getQuantity().isZero() == false) {
                                                // Same cheapest-first spill as elsewhere, tracked in
                                                // pomocK, with every placed unit added to the award
                                                // total.
                                                if (prod.getQuantity().compareTo(pomocK) >= 0) {
                                                    dodajIloscDoMapy(hdarmowe, TNumbersFactory.createNumber(pomocK), prod.getProductId().getHashCode());
                                                    prod.setQuantity(prod.getQuantity().subtract(pomocK));
                                                    iloscDaPoSprzedaniuProdRule = iloscDaPoSprzedaniuProdRule.add(pomocK);
                                                    pomocK = TNumbersFactory.ZERO;
                                                } else {
                                                    pomocK = pomocK.subtract(prod.getQuantity());
                                                    dodajIloscDoMapy(hdarmowe, prod.getQuantity(), prod.getProductId().getHashCode());
                                                    iloscDaPoSprzedaniuProdRule = iloscDaPoSprzedaniuProdRule.add(prod.getQuantity());
                                                    prod.setQuantity(TNumbersFactory.ZERO);
                                                }
                                                if (pomocK.isZero()) {
                                                    break;
                                                }
                                            }
                                        }
                                        // Counting restarts for the next group whether or not all
                                        // parI1 units could be placed.
                                        iloscNie = TNumbersFactory.ZERO;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Packages are consumed only when at least one free unit was awarded. If nothing was
            // given, btowary stays empty for this mode.
            if (iloscDaPoSprzedaniuProdRule.isPositive() == true) {
                // completeSets, iloscreszty
                INumber[] pulkazane = iloscDaPoSprzedaniuProdRule.divideAndRemainder(parI1);
                if (pulkazane[0].isPositive()) {
                    if (pulkazane[1].isPositive()) {
                        parN1 = pulkazane[0].add(TNumbersFactory.ONE).multiply(parN1);
                    } else if (pulkazane[1].isZero()) {
                        parN1 = pulkazane[0].multiply(parN1);
                    } else {
                        //should not happend
                        parN1 = TNumbersFactory.ZERO;
                    }
                } else if (pulkazane[0].isZero() == false) {
                    parN1 = TNumbersFactory.ZERO;
                }
                //zużycie paczek produktów wyzwalających
                for (TProduktyJeszczeNieWyzwolone it : lSpisProduktowJBW.values()) {
                    if (it.getIloscPaczek().compareTo(parN1) >= 0) {
                        // Example: a record with 3 packages of 2 units and 2 packages still
                        // needed. 4 units go to btowary and 1 package remains in the record.
                        INumber iloscSztuk = parN1.multiply(it.getQuantityFromRule());
                        it.setIloscPaczek(it.getIloscPaczek().subtract(parN1));
                        it.setQuantity(it.getQuantity().subtract(iloscSztuk));
                        dodajIloscDoMapy(btowary, iloscSztuk, it.getHashCode());
                        break;
                    } else {
                        INumber iloscSztuk = it.getIloscPaczek().multiply(it.getQuantityFromRule());
                        parN1 = parN1.subtract(it.getIloscPaczek());
                        dodajIloscDoMapy(btowary, iloscSztuk, it.getHashCode());
                        it.setQuantity(TNumbersFactory.ZERO);
                        it.setIloscPaczek(TNumbersFactory.ZERO);
                    }
                }
            }
        }
        // zuzywanie produktów, które mają zostać obnizone
        productsNaliczane.clear();
        // The list is reused for the entries that actually receive free units. Each awarded code
        // is spread over its positions in ldostepne order, taking at most what a position holds.
        // Example: 3 free units over positions holding 2 and 5 take 2 and then 1.
        for (Map.Entry<String, INumber> ev5ItHdarmowe : hdarmowe.entrySet()) {
            String hashDarmowe = ev5ItHdarmowe.getKey();
            INumber iDarmowe = ev5ItHdarmowe.getValue();
            //
            for (int i = 0; i < ldostepne.size(); i++) {
                if (hashDarmowe.equals(ldostepne.get(i).getProductId().getHashCode())) {
                    TLoyaltyProduct infoProd = ldostepne.get(i);
                    INumber zabraćIle;
                    // When the position holds exactly the remaining free count, the else branch
                    // takes the position's quantity, which is the same amount.
                    if (ldostepne.get(i).getQuantity().subtract(iDarmowe).isPositive()) {
                        zabraćIle = iDarmowe;
                    } else {
                        zabraćIle = ldostepne.get(i).getQuantity();
                    }
                    // The ldostepne record itself is stored, so quantityDiscounted is set on that
                    // record and read back in the discount loop.
                    infoProd.setQuantityDiscounted(zabraćIle);
                    productsNaliczane.add(infoProd);
                    dodajIloscDoMapy(hrabaty, zabraćIle, hashDarmowe);
                    iDarmowe = iDarmowe.subtract(zabraćIle);
                    if (iDarmowe.isZero() || iDarmowe.isNegative()) {
                        break;
                    }
                }
            }
        }
        //NALICZANIE RABATOW
        INumber result1 = TNumbersFactory.ZERO;
        // Each position holds one discount; a later put for the same position replaces the earlier
        // one.
        HashMap<Integer, IDiscount> hparPozycjaDoRabatu = new HashMap<Integer, IDiscount>();
        //wartości nagród do rozliczenia przy sumowaniu
        HashMap<String, INumber> wyliczonaNagroda = new HashMap<String, INumber>();
        // lista pozycji, które dostaną rabat
        HashSet<Integer> positionDoRabatu = new HashSet<Integer>();
        // Collects the parts of value discounts that the splitting helper could not place, to be
        // settled on trigger lines in sum mode.
        INumber limitTowarowPremrabatowanie = TNumbersFactory.ZERO;
        // Every entry here was just added to hrabaty, so quantityFree is the free amount placed on
        // that position. Entries with zero are skipped.
        for (int i = 0; i < productsNaliczane.size(); i++) {
            //jeżeli dla productCode jest darmowy towar to coś obniżam (produkt wyzwalajacy i uczestniczący)
            INumber quantityFree = TNumbersFactory.ZERO;
            if (hrabaty.containsKey(productsNaliczane.get(i).getProductId().getHashCode())) {
                quantityFree = productsNaliczane.get(i).getQuantityDiscounted();
            }
            //
            if (quantityFree.isZero() == false) {
                //
                if (quantityFree.subtract(ds.getItemQuantity(productsNaliczane.get(i).getProductPosition())).isZero()) {
                    //rabatem objęta jest cała ilość do rabatowania
                    IDiscount dyskonto;
                    // Whole-line case: the free amount equals the receipt quantity of the
                    // position. The target price comes from TPCLoyaltyRuleTools.calculatePrice for
                    // this entry.
                    INumber difference = TNumbersFactory.ZERO;
                    INumber cena = TPCLoyaltyRuleTools.calculatePrice(rule, ds, productsNaliczane, i);
                    //regularny rabat, rabat kwotowy oraz promocja
                    switch (rule.getInt3()) {
                        // Rate mode uses the definition's rule price directly as the rate value.
                        case 0:
                            // regularny rabat
                            INumber wartoscRabatu = productsNaliczane.get(i).getRulePrice();
                            dyskonto = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE, wartoscRabatu);
                            hparPozycjaDoRabatu.put(productsNaliczane.get(i).getProductPosition(), dyskonto);
                            break;
                        // Value and promotion modes both discount base price minus target price,
                        // times the entry's quantity. Example: base 10, target 0 and 2 units give
                        // 20.
                        case 1:
                            // rabat kwotowy
                            INumber value = productsNaliczane.get(i).getPrice().subtract(cena).multiply(productsNaliczane.get(i).getQuantity());
                            dyskonto = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, value);
                            hparPozycjaDoRabatu.put(productsNaliczane.get(i).getProductPosition(), dyskonto);
                            break;
                        case 2:
                            // promocja
                            INumber wartoscPromocji = productsNaliczane.get(i).getPrice().subtract(cena).multiply(productsNaliczane.get(i).getQuantity());
                            dyskonto = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, wartoscPromocji);
                            hparPozycjaDoRabatu.put(productsNaliczane.get(i).getProductPosition(), dyskonto);
                            break;
                    }
                    //sumowanie do mapy
                    if (par1) {
                        // In sum mode the reward, target price times free units, is kept per code
                        // for settlement, while result1 collects the base value of the free units.
                        dodajIloscDoMapy(wyliczonaNagroda, cena.multiply(quantityFree), productsNaliczane.get(i).getProductId().getHashCode());
                        result1 = result1.add(productsNaliczane.get(i).getPrice().multiply(quantityFree));
                    }
                    //ustawiam dostepna ilosc pozycji na 0
                    freeController.setAvailableQuantity(productsNaliczane.get(i).getProductPosition(), TNumbersFactory.ZERO);
                } else {
                    // Partial case: only part of the line is free, so one per-unit price for the
                    // whole line is derived and turned into a discount.
                    boolean isProductOriginal = productsNaliczane.get(i).getType() == LoyaltyProductType.BOTH ? true : false;
                    //rabatem objęta jest część ilości do rabatowania
                    IDiscount dyskonto;
                    INumber difference = TNumbersFactory.ZERO;
                    INumber cena = TPCLoyaltyRuleTools.calculatePrice(rule, ds, productsNaliczane, i);
                    INumber priceFromPosition = ds.getPrice(productsNaliczane.get(i).getProductPosition());
                    INumber zakupionaIlosc = ds.getItemQuantity(productsNaliczane.get(i).getProductPosition());
                    // produkt wyzwalający i uczestniczący przy sumowaniu, kupiony w większej ilości niż darmowa
                    if (par1 == true && isProductOriginal == true && zakupionaIlosc.compareTo(quantityFree) > 0) {
                        // A BOTH line bought beyond its free amount in sum mode takes the current
                        // line price as its target in value and promotion modes, and zero in rate
                        // mode.
                        if (rule.getInt3() == 1 || rule.getInt3() == 2) {
                            // rabat kwotowy lub promocja - cena z pozycji
                            cena = TNumbersFactory.createNumber(priceFromPosition);
                        } else if (rule.getInt3() == 0) {
                            // regularny rabat
                            cena = TNumbersFactory.ZERO;
                        }
                    }
                    //liczenie ceny
                    INumber xCenaCena = priceFromPosition.multiply(zakupionaIlosc);
                    // xCenaCena is the new per-unit price: line value minus the reduction on the
                    // free units, spread over the whole quantity and truncated to cents. Example:
                    // price 10, 3 units, base 10, target 0, 1 free unit gives (30 - 10) / 3 =
                    // 6.66.
                    xCenaCena = xCenaCena.subtract(productsNaliczane.get(i).getPrice().subtract(cena).multiply(quantityFree));
                    xCenaCena = xCenaCena.divide(ds.getItemQuantity(productsNaliczane.get(i).getProductPosition()), 2, INumber.ROUNDING_MODE.DOWN);
                    //wyliczenie rabatu rabatu
                    switch (rule.getInt3()) {
                        case 0:
                            // regularny rabat
                            difference = TNumbersFactory.ZERO;
                            INumber base = ds.getItemBasePrice(productsNaliczane.get(i).getProductPosition());
                            // The rate is the relative drop from the base price, rounded to 4
                            // places before scaling to percent. Continuing the example, (10 -
                            // 6.66) / 10 = 0.334, giving 33.40.
                            INumber wartoscRabatu = base.subtract(xCenaCena).divide(base, 4, INumber.ROUNDING_MODE.HALF_UP).multiply(TNumbersFactory.HUNDRED);
                            dyskonto = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE, wartoscRabatu);
                            hparPozycjaDoRabatu.put(productsNaliczane.get(i).getProductPosition(), dyskonto);
                            break;
                        case 1:
                            // rabat kwotowy
                            // Example for the other branch: base 10, cena 0 and one free unit give
                            // a value of 10.
                            if (par1 && isProductOriginal && zakupionaIlosc.compareTo(quantityFree) > 0) {
                                //wartość rabatu przemnożona przez darmową ilość
                                wartoscRabatu = quantityFree.multiply(xCenaCena);
                            } else {
                                // Otherwise only the free units are discounted, each by base price
                                // minus target price.
                                wartoscRabatu = productsNaliczane.get(i).getPrice().subtract(cena).multiply(TNumbersFactory.createNumber(quantityFree));
                            }
                            // In the sum branch the value is free units times the new per-unit
                            // price: 1 x 6.66 = 6.66 in the example above.
                            dyskonto = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, wartoscRabatu);
                            hparPozycjaDoRabatu.put(productsNaliczane.get(i).getProductPosition(), dyskonto);
                            break;
                        case 2:
                            // promocja
                            INumber wartoscPromocji;
                            if (par1 && isProductOriginal && zakupionaIlosc.compareTo(quantityFree) > 0) {
                                //wartość rabatu przemnożona przez darmową ilość
                                wartoscPromocji = quantityFree.multiply(xCenaCena);
                            } else {
                                // Without that case the promotion value is base price minus the
                                // new per-unit price, times the entry's quantity. In the example,
                                // (10 - 6.66) on 3 units gives 10.02.
                                wartoscPromocji = productsNaliczane.get(i).getPrice().subtract(xCenaCena).multiply(productsNaliczane.get(i).getQuantity());
                            }
                            dyskonto = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, wartoscPromocji);
                            hparPozycjaDoRabatu.put(productsNaliczane.get(i).getProductPosition(), dyskonto);
                            break;
                    }
                    //sumowanie do mapy
                    if (par1 && isProductOriginal == false) {
                        // Only non-BOTH lines feed the settlement map here, but result1 adds the
                        // rounded base value of the free units for every line.
                        dodajIloscDoMapy(wyliczonaNagroda, cena.multiply(quantityFree), productsNaliczane.get(i).getProductId().getHashCode());
                    }
                    if (par1) {
                        result1 = result1.add(productsNaliczane.get(i).getPrice().multiply(quantityFree).round(2));
                    }
                    //ustawić mniejszą ilość w mapie
                    if (btowary.containsKey(productsNaliczane.get(i).getProductId().getHashCode())) {
                        // The quantity still to be consumed for this code drops by the line's paid
                        // units (receipt quantity minus free units), and the later trigger loops
                        // see the smaller figure.
                        odejmijIlosciZMapy(btowary, ds.getItemQuantity(productsNaliczane.get(i).getProductPosition()).subtract(quantityFree), productsNaliczane.get(i).getProductId().getHashCode());
                    }
                    //ustawiam dostepna ilosc pozycji na 0
                    freeController.setAvailableQuantity(productsNaliczane.get(i).getProductPosition(), TNumbersFactory.ZERO);
                }
                // Both cases end here: the position is marked as used by a web rule and recorded.
                // Its controller quantity was already zeroed, so the whole line is spent even when
                // only part of it was free.
                int pozycjaDoUsunięcia = productsNaliczane.get(i).getProductPosition();
                ds.setUsedWebRule(pozycjaDoUsunięcia, true);
                positionDoRabatu.add(pozycjaDoUsunięcia);
            }
        }
        boolean czyUzytoReguly = false;
        if (positionDoRabatu.isEmpty() == false) {
            czyUzytoReguly = true;
        }
        // Drops the trigger entry that shares a discounted position, so that position is not
        // processed again as a trigger. The removal inside the for-each is followed at once by
        // break, so the modified list is not iterated further.
        for (Integer ite : positionDoRabatu) {
            for (TLoyaltyProduct ite2 : productsTriggering) {
                if (ite.compareTo(ite2.getProductPosition()) == 0) {
                    productsTriggering.remove(ite2);
                    break;
                }
            }
        }
        //REBATOWANIE  PRODUKTÓW WYZWALAJĄCY
        for (TLoyaltyProduct itmap : productsTriggering) {
            // Trigger lines pay for the consumed sets. Each line with stock and an outstanding
            // need for its code is marked used, btowary drops by what the line can cover, and the
            // line's controller quantity is set to zero even when only part of it was needed.
            if (btowary.containsKey(itmap.getProductId().getHashCode())) {
                INumber iDoRabatowania = btowary.get(itmap.getProductId().getHashCode());
                INumber iLimits = freeController.get(itmap.getProductPosition());
                if (!iDoRabatowania.isPositive() || !iLimits.isPositive()) {
                    continue;
                }
                //ile da się rabatować, a ile jest wymagananych
                ds.setUsedWebRule(itmap.getProductPosition(), true);
                // Example: a need of 4 and a line limit of 3 leave a need of 1 for the next line
                // of the same code.
                if (iLimits.compareTo(iDoRabatowania) >= 0) {
                    odejmijIlosciZMapy(btowary, iDoRabatowania, itmap.getProductId().getHashCode());
                } else {
                    odejmijIlosciZMapy(btowary, iLimits, itmap.getProductId().getHashCode());
                }
                freeController.setAvailableQuantity(itmap.getProductPosition(), TNumbersFactory.ZERO);
            }
        }
        //rabbatowaniu produktów BOTH zuzyte
        if (par0 == 0) {
            // BOTH entries are handled separately only in mode 0; in mode 1 they were appended to
            // productsTriggering and handled above.
            for (TLoyaltyProduct itmap : productsTriggeringAndNaliczane) {
                if (btowary.containsKey(itmap.getProductId().getHashCode())) {
                    INumber iDoRabatowania = btowary.get(itmap.getProductId().getHashCode());
                    INumber iLimits = freeController.get(itmap.getProductPosition());
                    if (!iDoRabatowania.isPositive() || !iLimits.isPositive()) {
                        //nie ma produktów oraz ilosc na stanie wynosi 0
                        continue;
                    }
                    //ile da się rabatować, a ile jest wymagananych
                    ds.setUsedWebRule(itmap.getProductPosition(), true);
                    if (iLimits.compareTo(iDoRabatowania) >= 0) {
                        odejmijIlosciZMapy(btowary, iDoRabatowania, itmap.getProductId().getHashCode());
                    } else {
                        odejmijIlosciZMapy(btowary, iLimits, itmap.getProductId().getHashCode());
                    }
                    freeController.setAvailableQuantity(itmap.getProductPosition(), TNumbersFactory.ZERO);
                }
            }
        }

        // Total money actually discounted. It becomes the reported amount unless the sum-mode
        // correction keeps result1.
        INumber sumaRabatów = TNumbersFactory.ZERO;
        for (Map.Entry<Integer, IDiscount> item : hparPozycjaDoRabatu.entrySet()) {
            Integer pozycja = item.getKey();
            IDiscount rabat = item.getValue();
            switch (rabat.getType()) {
                // A rate discount is added with all three flags set. Its money effect is read back
                // as the line's base value minus its value after the discount.
                case RATE:
                    // zpis pozycji rabatu
                    TPCLDiscount itemRule = TPCLDiscountFactory.createItemRule(rule.getRuleId(),
                            TNumbersFactory.ZERO, rabat, "",
                            ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                    boolean addPositionPromotions = true;
                    boolean addLoyaltyDiscounts = true;
                    boolean setUsedLoyaltyDiscounts = true;
                    ds.addDiscount(pozycja, itemRule, addPositionPromotions, addLoyaltyDiscounts, setUsedLoyaltyDiscounts);
                    sumaRabatów = sumaRabatów.add(ds.getItemBaseValue(pozycja).subtract(
                            ds.getItemValue(pozycja)));
                    break;
                case VALUE:
                    // lista pozycji do rabatowania
                    ArrayList<TPozycjaDoRabatuKwotowego> lposDoRab = new ArrayList<TPozycjaDoRabatuKwotowego>();
                    // tylko jedna pozycja
                    lposDoRab.add(new TPozycjaDoRabatuKwotowego(ds, true, pozycja));
                    // The value is split by TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji over a
                    // one-line list, using the setter's price rounding method. Each non-zero share
                    // becomes its own item rule on the returned index.
                    ArrayList<TPositionDiscount> lwyliczonyRabatKwotowy = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(lposDoRab, new ArrayList<>(),
                            rabat.getValue(), ds.getValueDiscountPriceRoundupMethod(), true);
                    INumber wyliczowyRabat_PomockaDoZNiewyliczonwgoRabatu = TNumbersFactory.ZERO;
                    for (TPositionDiscount itemRabatu : lwyliczonyRabatKwotowy) {
                        // Price and base price are captured, rounded to cents, before addDiscount,
                        // so calculateRealDiscountedValue works from the values that held before
                        // this discount.
                        INumber konverter1 = ds.getPrice(itemRabatu.getIndex()).round(2);
                        INumber konverter2 = ds.getItemBasePrice(itemRabatu.getIndex()).round(2);
                        if (itemRabatu.getValueDiscount().isZero() == false) {
                            IDiscount rabatKalkulacji = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, itemRabatu.getValueDiscount());
                            TPCLDiscount itemRule1 = TPCLDiscountFactory.createItemRule(rule.getRuleId(),
                                        itemRabatu.getValueDiscount(), rabatKalkulacji, "",
                                        ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                            // Value discounts are added with the second flag false, unlike the
                            // rate discount above.
                            ds.addDiscount(itemRabatu.getIndex(), itemRule1, true, false, true);
                            // The share is per unit, so it is multiplied by the line quantity and
                            // rounded to cents for the total.
                            sumaRabatów = sumaRabatów.add(itemRabatu.getValueDiscount().multiply(ds.getItemQuantity(itemRabatu.getIndex())).round(2));
                            wyliczowyRabat_PomockaDoZNiewyliczonwgoRabatu = wyliczowyRabat_PomockaDoZNiewyliczonwgoRabatu.add(TPCLoyaltyRuleTools.calculateRealDiscountedValue(ds, itemRabatu.getIndex(), itemRabatu.getQuantity(), konverter1, konverter2));   
                        }
                    }
                    // Outside sum mode, the gap between the requested and the realised value is
                    // recorded in roznice whenever the helper reports one.
                    if (par1 == false) {
                        TRoznicaWWartosciRabatu pomkaDoBadniaRoznic = TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(ds.isSplitItemsByDiscountValue(), wyliczowyRabat_PomockaDoZNiewyliczonwgoRabatu, rabat.getValue(), lposDoRab);
                        if (pomkaDoBadniaRoznic != null) {
                            roznice.add(pomkaDoBadniaRoznic);
                        }
                    }
                    // niewyliczona część rabatu przechodzi do rozliczenia

                    if (rabat.getValue().subtract(wyliczowyRabat_PomockaDoZNiewyliczonwgoRabatu).isPositive()) {
                        // Any part of the requested value that the split did not realise is added
                        // to the amount settled later in sum mode; an over-realised value adds
                        // nothing.
                        limitTowarowPremrabatowanie = limitTowarowPremrabatowanie.add(rabat.getValue().subtract(wyliczowyRabat_PomockaDoZNiewyliczonwgoRabatu));
                    }
                    break;
            }
        }
        // Sum mode settles the collected rewards plus the unplaced value on the remaining trigger
        // entries whose line has an open price or card-only discount.
        if (par1) {
            INumber sumaDoRozliczenia = TNumbersFactory.ZERO;
            for (INumber iloscWsumowaniu : wyliczonaNagroda.values()) {
                sumaDoRozliczenia = sumaDoRozliczenia.add(iloscWsumowaniu);
            }
            sumaDoRozliczenia = sumaDoRozliczenia.add(limitTowarowPremrabatowanie);
            ArrayList<TPozycjaDoRabatuKwotowego> lkontrolaKodowRabatowanych = new ArrayList<TPozycjaDoRabatuKwotowego>();
            if (sumaDoRozliczenia.isPositive()) {
                // lista pozycji do rabatowania
                // odpalenie obliczeń z rabatem kwotowym
                for (TLoyaltyProduct pary : productsTriggering) {
                    if (ds.isItemPriceOpenOrOnlyDiscountFromCard(pary.getProductPosition())) {
                        lkontrolaKodowRabatowanych.add(new TPozycjaDoRabatuKwotowego(ds, true, pary.getProductPosition()));
                    }
                }
                // With no eligible trigger line the settlement amount is dropped, and the reported
                // total is the money already discounted.
                if (lkontrolaKodowRabatowanych.size() > 0) {
                    ArrayList<TPositionDiscount> lwyliczonyRabatKwotowy = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(lkontrolaKodowRabatowanych, new ArrayList<>(), sumaDoRozliczenia,
                            ds.getValueDiscountPriceRoundupMethod(), true);
                    INumber pozostawionaSuma = TNumbersFactory.ZERO;
                    for (TPositionDiscount liject : lwyliczonyRabatKwotowy) {
                        if ((liject.getValueDiscount().isZero()) == false) {
                            IDiscount rabatKalkulacji = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, liject.getValueDiscount());
                            TPCLDiscount itemRule = TPCLDiscountFactory.createItemRule(rule.getRuleId(),
                                    liject.getValueDiscount(), rabatKalkulacji, "",
                                    ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                            ds.addDiscount(liject.getIndex(), itemRule, true, false, true);
                            // Again a per-unit share times the line quantity, rounded to cents.
                            pozostawionaSuma = pozostawionaSuma.add(liject.getValueDiscount().multiply(ds.getItemQuantity(liject.getIndex())).round(2));
                        }
                    }
                    sumaRabatów = sumaRabatów.add(pozostawionaSuma);
                    // With int3 non-zero every discount in the map is a value discount, so their
                    // values add up as money. The sum plus the settled amount is compared with the
                    // nominal reward in result1.
                    if (rule.getInt3() != 0) {
                        INumber liczbaAGrupowa = TNumbersFactory.ZERO;
                        for (IDiscount it : hparPozycjaDoRabatu.values()) {
                            liczbaAGrupowa = liczbaAGrupowa.add(it.getValue());
                        }
                        liczbaAGrupowa = liczbaAGrupowa.add(pozostawionaSuma);
                        if (result1.compareTo(liczbaAGrupowa) != 0) {
                            // korekta rozbieżności pomiędzy sumą nagród a naliczonymi rabatami
                            HashMap<Integer, TProductInfo> lpozDoZmiany = new HashMap<Integer, TProductInfo>();
                            for (Map.Entry<Integer, IDiscount> it : hparPozycjaDoRabatu.entrySet()) {
                                Integer pozycja = it.getKey();
                                if (!czyTowarJestWyzwalajacyIRabatowany(productsTriggeringAndNaliczane, pozycja)) {
                                    INumber iloscI = ds.getItemQuantity(pozycja);
                                    INumber pric = ds.getPrice(pozycja);
                                    INumber pricbase = ds.getPriceChanged(pozycja);
                                    lpozDoZmiany.put(pozycja, new TProductInfo(pozycja, iloscI, pric, pricbase));
                                }
                            }
                            // Negative when more was discounted than the nominal reward, positive
                            // when less.
                            INumber wyliczenieZmniejszenia = result1.subtract(liczbaAGrupowa);
                            boolean czyDoLewejStrony = wyliczenieZmniejszenia.isPositive();                        
                            boolean czyZmienionoRabat = false;
                            // Trigger lines that are not BOTH entries are tried in turn until one
                            // correction has been written.
                            for (TPositionDiscount it : lwyliczonyRabatKwotowy) {
                                int pozycja = it.getIndex();
                                if (!czyTowarJestWyzwalajacyIRabatowany(productsTriggeringAndNaliczane, pozycja)) {
                                    INumber iCzynWyliczowyPom = TNumbersFactory.createNumber(wyliczenieZmniejszenia);
                                    INumber cena = ds.getPrice(pozycja);
                                    INumber ilosc = ds.getItemQuantity(pozycja);
                                    INumber valueDiscount = it.getValueDiscount();
                                    INumber xValRabat = ds.getItemDiscountedValue(pozycja);
                                    if (czyDoLewejStrony || !iCzynWyliczowyPom.isZero()) {
                                        // If the line already has a discount and the negative
                                        // mismatch is larger than it, that discount is reset to
                                        // zero, its amount is folded into the mismatch, and the
                                        // line price is read again.
                                        if (xValRabat.isPositive() && iCzynWyliczowyPom.add(xValRabat).isNegative()) {
                                            IDiscount rabatKalkulacji = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, TNumbersFactory.ZERO);
                                            TPCLDiscount itemRule = TPCLDiscountFactory.createItemRule(rule.getRuleId(),
                                                    TNumbersFactory.ZERO, rabatKalkulacji, "",
                                                    ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                                            ds.addDiscount(it.getIndex(), itemRule, true, true, true);
                                            iCzynWyliczowyPom = iCzynWyliczowyPom.add(xValRabat);
                                            valueDiscount = TNumbersFactory.ZERO;
                                            cena = ds.getPrice(it.getIndex());
                                        }
                                        for (TProductInfo j : lpozDoZmiany.values()) {
                                            INumber cenaPoprzenia = TNumbersFactory.createNumber(j.price);
                                            INumber cenaMyśl = TNumbersFactory.createNumber(j.price);
                                            INumber myslOdejmnik = TNumbersFactory.createNumber(j.basePrice.subtract(TNumbersFactory.createNumber("0.01")));
                                            // The candidate's price rises one cent at a time, up
                                            // to one cent below its changed price. Each step moves
                                            // the increase times the candidate quantity, plus the
                                            // mismatch, onto the trigger line. The search stops
                                            // once the increase reaches the trigger line's price.
                                            while (cenaMyśl.compareTo(myslOdejmnik) < 0) {
                                                cenaMyśl = cenaMyśl.add(TNumbersFactory.createNumber("0.01"));
                                                INumber nowariożnica = cenaMyśl.subtract(cenaPoprzenia);
                                                INumber rabPrz = nowariożnica.multiply(j.quantity);
                                                rabPrz = rabPrz.add(iCzynWyliczowyPom);
                                                if (nowariożnica.compareTo(cena) >= 0) {
                                                    break;
                                                }
                                                // A step is accepted only when the moved amount
                                                // splits into whole cents over the trigger line's
                                                // units. Example: mismatch -0.03, candidate quantity
                                                // 1, trigger quantity 2. The first step gives -0.02,
                                                // which is -2 cents over 2 units. The trigger
                                                // discount therefore changes by -0.01, and the
                                                // candidate gets its changed price minus its raised
                                                // price.
                                                INumber[] tak = rabPrz.multiply(TNumbersFactory.HUNDRED).divideAndRemainder(ilosc);
                                                if (tak[1].isZero()) {
                                                    INumber nowarabat = j.basePrice.subtract(cenaMyśl);
                                                    IDiscount rabatKalkulacji = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, nowarabat);
                                                    TPCLDiscount itemRule = TPCLDiscountFactory.createItemRule(rule.getRuleId(),
                                                      rabatKalkulacji.getValue(), rabatKalkulacji, "",
                                                      ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                                                    ds.addDiscount(j.position, itemRule, true, true, true);
                                                    // do this also for original
                                                    INumber rabatOriginalu = valueDiscount.add(rabPrz.divideStd(ilosc, 2));
                                                    rabatKalkulacji = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, rabatOriginalu);
                                                    itemRule = TPCLDiscountFactory.createItemRule(rule.getRuleId(),
                                                      rabatKalkulacji.getValue(), rabatKalkulacji, "",
                                                      ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                                                    ds.addDiscount(pozycja, itemRule, true, true, true);
                                                    czyZmienionoRabat = true;
                                                    break;
                                                }
                                            }

                                            // One accepted step ends both the candidate loop and
                                            // the trigger loop.
                                            if (czyZmienionoRabat) {
                                                break;
                                            }
                                        }
                                        if (czyZmienionoRabat) {
                                            break;
                                        }
                                    } else {
                                       xValRabat = xValRabat.add(iCzynWyliczowyPom);
                                       IDiscount rabatKalkulacji = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, TNumbersFactory.ZERO);
                                       TPCLDiscount itemRule = TPCLDiscountFactory.createItemRule(rule.getRuleId(),
                                               TNumbersFactory.ZERO, rabatKalkulacji, "",
                                               ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis);
                                       ds.addDiscount(pozycja, itemRule, true, true, true);
                                       czyZmienionoRabat = true;
                                       break;    
                                    }
                                }
                            }
                            // If no step was accepted, result1 falls back to the money actually
                            // discounted; after a correction it keeps the nominal reward.
                            if (!czyZmienionoRabat) {
                                result1 = sumaRabatów;
                            }
                        } else {
                            result1 = sumaRabatów;
                        }
                    } else {
                        result1 = sumaRabatów;
                    }
                } else {
                    result1 = sumaRabatów;
                }
            } else {
                result1 = sumaRabatów;
            }
        } else {
            result1 = sumaRabatów;
        }

        // The rule is reported only when at least one position received a free-unit discount;
        // consuming triggers alone does not count.
        if (czyUzytoReguly) {
            rulesUsed.add(TWebLoyaltyFactory.createRuleDescDiscount(rule, result1, null, null,
                    TNumbersFactory.ZERO, IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Towary_plus_gratis, new ArrayList<>(), 1));
        }
        // The returned result holds only the rule description; the discounts themselves were
        // already written through the setter.
        return new TLoyaltyRuleCalculated(rulesUsed, false);
    }

    // czy towar o danej pozycji jest wyzwalającym oraz rabatowanym
    private static boolean czyTowarJestWyzwalajacyIRabatowany(ArrayList<TLoyaltyProduct> lproductsTriggeringAndNaliczane, int pozycja) {
        // Linear scan by receipt position, used to keep BOTH entries out of the sum-mode
        // correction.
        for (TLoyaltyProduct it : lproductsTriggeringAndNaliczane) {
            if (it.getProductPosition() == pozycja) {
                return true;
            }
        }
        return false;
    }

    //dodanie paczek produktu do mapy jeszcze nie wyzwolonych
    private static void dodajProduktyDoMapyJeszczeNieWyzwolonych(LinkedHashMap<String, TProduktyJeszczeNieWyzwolone> toTriger, TLoyaltyProduct prod, INumber iloscPaczek, INumber quantity) {
        // Adds packages cut from a BOTH product to its record. A new record takes the given
        // quantity as the size of one package, which matches the caller here because it passes one
        // package at a time.
        if (toTriger.containsKey(prod.getProductId().getHashCode())) {
            TProduktyJeszczeNieWyzwolone produkty = toTriger.get(prod.getProductId().getHashCode());
            produkty.setIloscPaczek(produkty.getIloscPaczek().add(iloscPaczek));
            produkty.setQuantity(produkty.getQuantity().add(quantity));
        } else {
            toTriger.put(prod.getProductId().getHashCode(),
                    new TProduktyJeszczeNieWyzwolone(prod.getProductId().getHashCode(), iloscPaczek, quantity, quantity));
        }
    }

    //paczki produktu jeszcze nie wyzwolone
    private static class TProduktyJeszczeNieWyzwolone {

        /**
         * Per product code, holds the packages not yet consumed, their unit count and the units
         * per package. quantityFromRule turns packages back into units when they are consumed.
         */
        public TProduktyJeszczeNieWyzwolone(String hashCode, INumber iloscPaczek, INumber quantity, INumber quantityFromRule) {
            this.code = hashCode;
            this.iloscPaczek = iloscPaczek;
            this.quantity = quantity;
            this.quantityFromRule = quantityFromRule;
        }

        public String getHashCode() {
            return code;
        }

        public INumber getIloscPaczek() {
            return iloscPaczek;
        }

        public INumber getQuantity() {
            return quantity;
        }

        public INumber getQuantityFromRule() {
            return quantityFromRule;
        }

        public void setIloscPaczek(INumber iloscPaczek) {
            this.iloscPaczek = iloscPaczek;
        }

        public void setQuantity(INumber quantity) {
            this.quantity = quantity;
        }
        /**
         * Callers change packages and quantity together, so quantity stays equal to packages times
         * quantityFromRule.
         */
        private INumber iloscPaczek;
        private INumber quantity;
        private INumber quantityFromRule;
        private String code;
    }

    /**
     * Adds to the stored amount for a code, or stores the amount when the code is new.
     */
    private static void dodajIloscDoMapy(HashMap<String, INumber> map, INumber inumber, String hash) {
        if (map.containsKey(hash)) {
            map.put(hash, map.get(hash).add(inumber));
        } else {
            map.put(hash, inumber);
        }
    }

    /**
     * Subtracts from the stored amount for a code; an absent code gets the given amount itself as
     * its value.
     */
    private static void odejmijIlosciZMapy(HashMap<String, INumber> map, INumber inumber, String hash) {
        if (map.containsKey(hash)) {
            map.put(hash, map.get(hash).subtract(inumber));
        } else {
            map.put(hash, inumber);
        }
    }

    /**
     * Merges receipt entries of one code into the first entry stored for it. Quantities are summed
     * on that object, and a missing required quantity is taken from a later entry. The stored
     * object is the caller's list element itself, so the caller's list sees the summed quantity.
     */
    private static void dodajIloscDoMapy(HashMap<String, TLoyaltyProduct> map, TLoyaltyProduct loyaltyProduct, String hash) {
        if (map.containsKey(hash)) {
            TLoyaltyProduct toRebate = map.get(hash);
            if (toRebate.getQuantityRequired() == null && loyaltyProduct.getQuantityRequired() != null) {
                toRebate.settQuantityRequired(loyaltyProduct.getQuantityRequired());
            }
            toRebate.setQuantity(toRebate.getQuantity().add(loyaltyProduct.getQuantity()));
        } else {
            map.put(hash, loyaltyProduct);
        }
    }
    
    /**
     * Integer codes compared with the type of each TWebProductDiscountRule and TLoyaltyProduct.
     */
    private static class LoyaltyProductType {
        // 0 - triggering
        public static final int TRIGER = 0;     
        // 1 - discounted
        public static final int DISCOUNTED = 1; 
        // 2 - both
        public static final int BOTH = 2;       
    }    
    
    /**
     * Record of a receipt position taken for the sum-mode correction: quantity, current price, and
     * changed price. The changed price is the upper bound when the price is raised.
     */
    private static class TProductInfo{
        private Integer position;
        private INumber quantity;
        private INumber price;
        private INumber basePrice;

        public TProductInfo(Integer position, INumber quantity, INumber price, INumber basePrice) {
            this.position = position;
            this.quantity = quantity;
            this.price = price;
            this.basePrice = basePrice;
        }
    }
}
