/*
 * Calculates an offline loyalty discount that groups qualifying cart positions into sets and
 * discounts a number of units, taken in ascending order of each entry's getPrice. check validates
 * the rule's two numeric parameters. calculate filters cart positions and counts complete sets per
 * product with the private Pare holder. Depending on int1, it forms sets either from distinct
 * products or from the combined units of all listed products. The units to discount (set count
 * times number1 minus number2) are spread over the sorted positions as rate or value discounts
 * according to int3. Used positions are marked in the controller and setter, the discounts are
 * applied through the setter, and the realised total is reported as one rule description.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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

/**
 * Holds only static methods and keeps no state between calls; all working data lives in locals of
 * calculate.
 */
class TRuleRabatNaNajtanszeOld {

    /**
     * Returns false and logs a SEVERE event with the rule id when number1 is null or zero or when
     * number2 is null; number2 may be zero. calculate reads both values with asInt and subtract
     * without null checks of its own.
     */
    public static boolean check(IWebLoyaltyDiscountRule rule, IEventJournal eventJournal) {
        boolean correct = true;
        if (rule.getNumber1() == null || rule.getNumber1().isZero() || rule.getNumber2() == null) {
            correct = false;
            eventJournal.logEvent(Level.SEVERE, "Błędna definicja reguły o id = " + rule.getRuleId());
        }

        return correct;
    }

    /**
     * The stages must stay in this order: collect eligible positions, count sets per product,
     * decide how many units to discount, then assign and apply per-position discounts. It changes
     * the setter (discounts, used-rule flags) and the controller (available quantity set to zero).
     * The returned result holds zero or one description.
     */
    public static TLoyaltyRuleCalculated calculate(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter setter,
            TPCLPruductUsedController pclProductController, IEventJournal eventJournal)
            throws ELoyaltyException, UdrException {

        final ArrayList<TWebLoyalty.TLoyaltyProduct> actualLoyaltyRuleList = new ArrayList<>();

        final ArrayList<TWebProductDiscountRule> productList = rule.getProductList();

        // Keyed by the product id hash code string. If the rule lists the same product twice, the
        // later entry overwrites the earlier one, so only its quantity and price are used.
        HashMap<String, TWebProductDiscountRule> hashProductList = new HashMap<>();
        for (TWebProductDiscountRule tWebProductDiscountRule : productList) {
            hashProductList.put(tWebProductDiscountRule.getProductId().getHashCode(), tWebProductDiscountRule);
        }

        // int1 == 1 selects the branch that fills sets from the combined units of all listed
        // products; any other value fills each set with distinct products.
        final boolean type = (rule.getInt1() == 1);

        // Visits positions in index order, so actualLoyaltyRuleList starts in cart order, and that
        // order later decides which products fill sets first.
        for (int i = 0; i < setter.getItemsCount(); i++) {
            //sprawdzenie czy produkt moze brac udzial w naliczaniu rabatu
            boolean ok = pclProductController.isMoreThanZero(i) && !setter.isItemStorno(i) && !setter.isItemReturn(i)
                    && !setter.isItemPrepaid(i) && !setter.isItemPackage(i)
                    && setter.isItemPriceOpenOrOnlyDiscountFromCard(i);

            if (ok) {
                UdrIdentifier prodId = setter.getItemProductCode(i);
                if (hashProductList.containsKey(prodId.getHashCode())) {
                    TWebProductDiscountRule pd = hashProductList.get(prodId.getHashCode());
                    UdrIdentifier uId = pd.getProductId();
                    INumber quantityTmp = pd.getQuantity();
                    boolean ok2 = true;
                    // The top-up loop below skips only storno positions, not returns, prepaid or
                    // package ones, and it reads the setter's item quantity, not the controller's
                    // available quantity.
                    if (quantityTmp.compareTo(setter.getItemQuantity(i)) == 1) {
                        // jezeli ilosc w regule jest wieksza od ilosci w transakcji, to sprawdzam, czy
                        // razem z innymi pozycjami to produktu tez wystarcza, jezeli nie, nie brac pod uwage tej pozycji
                        INumber addQuantity = setter.getItemQuantity(i);
                        for (int j = 0; j < setter.getItemsCount(); j++) {
                            if (!setter.isItemStorno(j)) {
                                if (j != i) {
                                    if (setter.getItemProductCode(j).compareUdr(uId) == 0) {
                                        addQuantity = addQuantity.add(setter.getItemQuantity(j));
                                    }
                                }
                            }
                        }
                        //ponowne porownanie
                        if (quantityTmp.compareTo(addQuantity) == 1) {
                            ok2 = false;
                        }
                    }
                    if (ok2) {
                        //mozna dodac do naliczenia
                        INumber basePrice = setter.getItemBasePrice(i);
                        INumber price = pd.getPrice();

                        // Stores the controller's available quantity for position i as the entry
                        // quantity, which can differ from the setter's item quantity read
                        // elsewhere in this method.
                        actualLoyaltyRuleList.add(new TWebLoyalty.TLoyaltyProduct(prodId, i, basePrice,
                                TNumbersFactory.createNumber(pclProductController.get(i)), price));
                    }
                }
            }
        }

        // Holds one Pare per distinct product, in order of first appearance, with the summed entry
        // quantities of its positions; the linear search matches ids with compareUdr, not by hash
        // code.
        ArrayList<Pare> paraProduktow = new ArrayList<>();

        for (int i = 0; i < actualLoyaltyRuleList.size(); i++) {
            int indexProduct = -1;
            for (int j = 0; j < paraProduktow.size(); j++) {
                UdrIdentifier uId = paraProduktow.get(j).getId();
                if (uId.compareUdr(actualLoyaltyRuleList.get(i).getProductId()) == 0) {
                    indexProduct = j;
                    break;
                }
            }
            if (indexProduct != -1) {
                paraProduktow.get(indexProduct).setQuantity(
                        paraProduktow.get(indexProduct).getQuantity().add(actualLoyaltyRuleList.get(i).getQuantity()));
            } else {
                paraProduktow.add(new Pare(actualLoyaltyRuleList.get(i).getProductId(),
                        actualLoyaltyRuleList.get(i).getQuantity()));
            }
        }

        //podzielic ilosc towarow przez ilosc z reguly
        for (Pare pare : paraProduktow) {
            String hashCode = pare.getId().getHashCode();
            if (!hashProductList.containsKey(hashCode)) {
                continue;
            }
            TWebProductDiscountRule twpdr = hashProductList.get(hashCode);
            // Turns units into complete sets by integer division of asInt values. For example, 7
            // units with a rule quantity of 3 become 2 sets and the spare unit is dropped. The
            // rule quantity must be at least 1 as a whole number, or the division throws
            // ArithmeticException.
            int quant = twpdr.getQuantity().asInt();
            pare.setQuantity(TNumbersFactory.createNumber(pare.getQuantity().asInt() / quant));

        }

        // logika naliczania rabatu
        INumber rabat = TNumbersFactory.ZERO;

        // Maps product hash code to the units the formed sets consume of that product. It is
        // counted in sets first, then multiplied by the rule quantity, and finally used to pick
        // the positions to mark as used.
        HashMap<String, INumber> produktyNaWejsciu = new HashMap<>();

        final INumber liczbaWszystkichProduktow0 = rule.getNumber1();
        final boolean wszystkieRoznych = type == false;
        final INumber liczbaRoznych0 = rule.getNumber2();

        // Number of formed sets or groups; both branches assign it before it is multiplied below.
        INumber iloscRozna;

        if (wszystkieRoznych) {

            iloscRozna = TNumbersFactory.ZERO;

            // Sets of distinct products can only be formed while at least number1 products still
            // have sets left.
            boolean wDopuszczalnymRozmiarze = liczbaWszystkichProduktow0.asInt() <= paraProduktow.size();
            
            while (wDopuszczalnymRozmiarze) {
                // nalicz 1 opust z listy na parach produktow
                // jezeli po naliczeniu ilosc produktu sie wyrowna do 0, pomin go
                if (liczbaWszystkichProduktow0.asInt() <= paraProduktow.size()) {
                    // Each round takes one set from each of the first number1 pairs in list order,
                    // not from those with the most sets left. Example with number1 2 and pairs
                    // A:2, B:1, C:1: round one leaves A:1 and B:0, and B is dropped. Round two
                    // empties A and C. Fewer than 2 pairs then remain, so 2 rounds are counted,
                    // with A used twice and B and C once.
                    for (int j = 0; j < liczbaWszystkichProduktow0.asInt(); j++) {

                        paraProduktow.get(j).getOne();
                        String productHashcode = paraProduktow.get(j).getId().getHashCode();
                        if (produktyNaWejsciu.containsKey(productHashcode)) {
                            produktyNaWejsciu.put(productHashcode, produktyNaWejsciu.get(productHashcode).add(TNumbersFactory.ONE));
                        } else {
                            produktyNaWejsciu.put(productHashcode, TNumbersFactory.ONE);
                        }
                    }
                    iloscRozna = iloscRozna.add(TNumbersFactory.ONE);

                    // usuniecie z listy pare o ilosci 0
                    ArrayList<Pare> paraProduktowTmp = new ArrayList<>();
                    // Rebuilding the list drops pairs whose quantity is zero or negative, so the
                    // size test on the next pass counts only products that can still contribute.
                    for (int j = 0; j < paraProduktow.size(); j++) {
                            if (paraProduktow.get(j).getQuantity().isPositive()) {
                            paraProduktowTmp.add(paraProduktow.get(j));
                        }
                    }
                    paraProduktow.clear();
                    paraProduktow = paraProduktowTmp;
                } else {
                    wDopuszczalnymRozmiarze = false;
                }
            }
            //produkty NaWejsciu factor ile byly przeliczone
            for (String productHashcode : produktyNaWejsciu.keySet()) {
                if (!hashProductList.containsKey(productHashcode)) {
                    continue;
                }
                // Converts sets back to units: with A used twice and a rule quantity of 3 for A, A
                // needs 6 units.
                INumber howManyTimes = TNumbersFactory.createNumber(hashProductList.get(productHashcode).getQuantity());
                produktyNaWejsciu.put(productHashcode, produktyNaWejsciu.get(productHashcode).multiply(howManyTimes));
            }

        } else { // zestawy takich samych

            //ile  aktualnie mamy z takich samych produktów
            // przelicznik takich samych:
            INumber takichSamych = liczbaWszystkichProduktow0;
            // Total complete sets across all pairs, regardless of which product they come from.
            final int takichSamych2 = countPossibleProducts(paraProduktow);

            // Rounds down to a multiple of number1: 7 sets with number1 3 give 6 to distribute.
            int rabatDomyslnyTakichSamych = takichSamych2 / takichSamych.asInt() * takichSamych.asInt();

            int pozycjaNaProduktach = 0;
            while (rabatDomyslnyTakichSamych > 0) {
                // biore pierwszy z listy produkt z wystarczajacej ilosci
                // i odejmuje go z listy

                UdrIdentifier id = paraProduktow.get(pozycjaNaProduktach).getId();
                String productHashCode = id.getHashCode();
                // Takes a pair's whole quantity while more is needed than it holds; the pair that
                // meets or exceeds the remainder gives just the remainder. With A:4, B:3 and 6 to
                // distribute, A gives 4 and B gives 2. The amount to distribute never exceeds the
                // total, so the index stays in range. The pairs themselves are not changed here.
                if (rabatDomyslnyTakichSamych > paraProduktow.get(pozycjaNaProduktach).getQuantity().asInt()) {
                    if (produktyNaWejsciu.containsKey(productHashCode)) {
                        produktyNaWejsciu.put(productHashCode, produktyNaWejsciu.get(productHashCode).add(paraProduktow.get(pozycjaNaProduktach).getQuantity()));
                    } else {
                        produktyNaWejsciu.put(productHashCode, paraProduktow.get(pozycjaNaProduktach).getQuantity());
                    }
                    rabatDomyslnyTakichSamych = rabatDomyslnyTakichSamych - paraProduktow.get(pozycjaNaProduktach).getQuantity().asInt();
                } else {
                    if (produktyNaWejsciu.containsKey(productHashCode)) {
                        produktyNaWejsciu.put(productHashCode, produktyNaWejsciu.get(productHashCode).add(TNumbersFactory.createNumber(rabatDomyslnyTakichSamych)));
                    } else {
                        produktyNaWejsciu.put(productHashCode, TNumbersFactory.createNumber(rabatDomyslnyTakichSamych));
                    }
                    rabatDomyslnyTakichSamych = 0;
                }
                pozycjaNaProduktach++;
            }

            //produkty NaWejsciu factor ile byly przeliczone
            for (String productHashcode : produktyNaWejsciu.keySet()) {
                if (!hashProductList.containsKey(productHashcode)) {
                    continue;
                }
                INumber howManyTimes = hashProductList.get(productHashcode).getQuantity();
                produktyNaWejsciu.put(productHashcode, produktyNaWejsciu.get(productHashcode).multiply(howManyTimes));
            }
            INumber all = TNumbersFactory.ZERO;
            for (int i = 0; i < paraProduktow.size(); i++) {
                all = all.add(paraProduktow.get(i).getQuantity());
            }

            // Because the loop above left the pairs unchanged, this is the total set count divided
            // by number1 and rounded down, e.g. 7 / 3 = 2 groups.
            all = all.divide(takichSamych, 0, INumber.ROUNDING_MODE.DOWN);
            iloscRozna = all;
        }

        // Units to discount equal groups times (number1 minus number2); e.g. 2 groups with number1
        // 3 and number2 2 give 2 units.
        final INumber ruleQuantity = iloscRozna.multiply((liczbaWszystkichProduktow0.subtract(liczbaRoznych0)));

        final int ilePrzedRabatowac = ruleQuantity.asInt();

        final int iloscDoRabatu = ilePrzedRabatowac;

        // Sorts ascending by getPrice. Collections.sort is stable, so entries with equal prices
        // keep cart order. This order decides both which positions get discounts and which are
        // marked as used afterwards.
        Collections.sort(actualLoyaltyRuleList, new Comparator<TWebLoyalty.TLoyaltyProduct>() {
            @Override
            public int compare(TWebLoyalty.TLoyaltyProduct o1, TWebLoyalty.TLoyaltyProduct o2) {
                return o1.getPrice().compareTo(o2.getPrice());
            }
        });

        //nalicznie rabatu na produktach
        boolean naliczonoChoc1Rabat = iloscDoRabatu > 0;

        // Units still to assign; shrinks as whole positions are consumed.
        int pozycjaOgonka = iloscDoRabatu;

        int i = 0;

        // Holds the discount chosen per cart position index; each position occurs at most once in
        // the sorted list, so no entry is overwritten.
        HashMap<Integer, IDiscount> positionDiscountList = new HashMap<>();

        while (i < actualLoyaltyRuleList.size()) {

            // Stops once all units are assigned. The exact and partial branches set the counter to
            // 0, so the next pass exits here.
            if (pozycjaOgonka == 0) {
                break;
            }

            final int idPozycji = actualLoyaltyRuleList.get(i).getProductPosition();
            // The tests below use the setter's item quantity, while the counter is reduced by the
            // entry's stored controller quantity.
            final INumber ilosc = setter.getItemQuantity(idPozycji);
            // More units remain than this position holds, so the whole position is discounted and
            // the loop moves on to the next entry.
            if (pozycjaOgonka - ilosc.asInt() > 0) {

                //dla reguł kwotowych
                final INumber cenaPoRegulCoIleKomu = TPCLoyaltyRuleTools.calculatePrice(rule, setter, actualLoyaltyRuleList, i);

                // With int3 0 the position gets a RATE discount equal to the entry's getRulePrice.
                // With 1 or 2 it gets the same VALUE discount, (getPrice minus the calculated
                // price) times the entry quantity. Any other value records no discount, but the
                // position's units are still consumed.
                switch (rule.getInt3()) {
                    case 0: {
                        //rabatu procentowy - to co juz dodaje pozniej nie ruszam

                        INumber numer1 = actualLoyaltyRuleList.get(i).getRulePrice();

                        IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE, numer1);
                        positionDiscountList.put(idPozycji, discount);

                    }
                    break;

                    case 1: {
                        //rabat wartoscowy
                        INumber numer1 = actualLoyaltyRuleList.get(i).getPrice().subtract(cenaPoRegulCoIleKomu);
                        // For example, price 10, calculated price 6 and quantity 2 give a value
                        // discount of 8.
                        numer1 = numer1.multiply(actualLoyaltyRuleList.get(i).getQuantity());
                        IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, numer1);
                        positionDiscountList.put(idPozycji, discount);
                    }
                    break;

                    case 2: {
                        //rabat kwotowy

                        INumber numer1 = actualLoyaltyRuleList.get(i).getPrice().subtract(cenaPoRegulCoIleKomu);
                        numer1 = numer1.multiply(actualLoyaltyRuleList.get(i).getQuantity());
                        IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, numer1);
                        positionDiscountList.put(idPozycji, discount);
                    }
                    break;
                }

                i++;
                // i has already been advanced, so i - 1 is the entry just handled.
                pozycjaOgonka = pozycjaOgonka - actualLoyaltyRuleList.get(i - 1).getQuantity().asInt();

            } else {
                // Remaining units exactly match the position's quantity, so it is treated like a
                // whole position and the counter drops straight to 0.
                if (pozycjaOgonka - ilosc.asInt() == 0) {
                    // idealnie - dla takijego produktu dajemy caly
                    i++;
                    pozycjaOgonka = 0;

                    //dla reguł kwotowych
                    final INumber cenaPoRegulCoIleKomu = TPCLoyaltyRuleTools.calculatePrice(rule, setter, actualLoyaltyRuleList, i - 1);

                    //tutaj dajemy takie samo rozwiazanie takie jakby to byla calosc
                     {
                        switch (rule.getInt3()) {
                            case 0: {
                                IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE, actualLoyaltyRuleList.get(i - 1).getRulePrice());
                                positionDiscountList.put(idPozycji, discount);
                            }
                            break;

                            case 1: {
                                INumber numer1 = actualLoyaltyRuleList.get(i - 1).getPrice().subtract(cenaPoRegulCoIleKomu);
                                numer1 = numer1.multiply(actualLoyaltyRuleList.get(i - 1).getQuantity());
                                IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, numer1);
                                positionDiscountList.put(idPozycji, discount);
                            }
                            break;

                            case 2: {

                                INumber numer1 = actualLoyaltyRuleList.get(i - 1).getPrice().subtract(cenaPoRegulCoIleKomu);
                                numer1 = numer1.multiply(actualLoyaltyRuleList.get(i - 1).getQuantity());
                                IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, numer1);
                                positionDiscountList.put(idPozycji, discount);
                            }
                            break;
                        }
                    }
                } else {

                    //pozycje do zastosowania rabatu - nuemr ozycji, ilosc do zastosowania wartoscee przed dodaniem rabatu,  wartosc po dodaniu rabatu do pozycji (obliczyc)
                    final INumber cenaPrzedRegula = setter.getPrice(idPozycji);
                    final INumber cenaPoRegulCoIleKomu = TPCLoyaltyRuleTools.calculatePrice(rule, setter, actualLoyaltyRuleList, i);
                    final INumber roznica = actualLoyaltyRuleList.get(i).getPrice().subtract(cenaPoRegulCoIleKomu);
                    INumber cenaPoRegula = roznica.multiply(TNumbersFactory.createNumber(pozycjaOgonka));

                    final INumber valueAll = cenaPrzedRegula.multiply(ilosc);
                    final INumber newPriceAll = valueAll.subtract(cenaPoRegula);
                    // Example: price 10, quantity 3, difference 4, one unit left: 30 - 4 = 26, and
                    // 26 / 3 rounds up to 8.67.
                    final INumber newPrice = newPriceAll.divide(ilosc, 2, INumber.ROUNDING_MODE.UP);

                    switch (rule.getInt3()) {
                        case 0: {
                            // w rabacie %
                            INumber iloscRabatu = newPrice;
                            final INumber procentRabatu = TNumbersFactory.HUNDRED.subtract(iloscRabatu.multiply(TNumbersFactory.HUNDRED));
                            final INumber cenaBazowa = setter.getItemBasePrice(idPozycji);
                            iloscRabatu = cenaBazowa.subtract(iloscRabatu);
                            // Continuing the example with base price 10: (10 - 8.67) / 10 = 0.1330
                            // at 4 decimals HALF_UP, which becomes a rate of 13.30 after the
                            // multiplication by 100.
                            iloscRabatu = iloscRabatu.divide(cenaBazowa, 4, INumber.ROUNDING_MODE.HALF_UP);
                            iloscRabatu = iloscRabatu.multiply(TNumbersFactory.HUNDRED);

                             {
                                IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE, iloscRabatu);
                                positionDiscountList.put(idPozycji, discount);
                            }
                        }
                        break;

                        case 1: {
                            //rabat wartoscowy
                            INumber numer1 = actualLoyaltyRuleList.get(i).getPrice().subtract(cenaPoRegulCoIleKomu);
                            // Value variants discount only the remaining units: a difference of 4
                            // with one unit left gives 4.
                            numer1 = numer1.multiply(TNumbersFactory.createNumber(pozycjaOgonka));
                            IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, numer1);
                            positionDiscountList.put(idPozycji, discount);
                        }
                        break;

                        case 2: {
                            //rabat kwotowy

                            INumber numer1 = actualLoyaltyRuleList.get(i).getPrice().subtract(cenaPoRegulCoIleKomu);
                            numer1 = numer1.multiply(TNumbersFactory.createNumber(pozycjaOgonka));
                            IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, numer1);
                            positionDiscountList.put(idPozycji, discount);
                        }
                        break;
                    }
                }
                //KONIEC WYKONYWANIA
                pozycjaOgonka = 0;

            }
        }
        // wykonanie dopisania rabatu na pozycjach
        for (i = 0; i < actualLoyaltyRuleList.size(); i++) {
            TWebLoyalty.TLoyaltyProduct TLoyaltyProduct = actualLoyaltyRuleList.get(i);
            if (produktyNaWejsciu.containsKey(TLoyaltyProduct.getProductId().getHashCode())) {

                pclProductController.setAvailableQuantity(TLoyaltyProduct.getProductPosition(), TNumbersFactory.ZERO);
                setter.setUsedWebRule(TLoyaltyProduct.getProductPosition(), true);
                //usuniecie wykorzystywanych
                if (TLoyaltyProduct.getQuantity().compareTo(produktyNaWejsciu.get(TLoyaltyProduct.getProductId().getHashCode())) >= 0) {
                    produktyNaWejsciu.remove(TLoyaltyProduct.getProductId().getHashCode());
                } else if (TLoyaltyProduct.getQuantity().compareTo(produktyNaWejsciu.get(TLoyaltyProduct.getProductId().getHashCode())) == -1) {
                    produktyNaWejsciu.put(TLoyaltyProduct.getProductId().getHashCode(), produktyNaWejsciu.get(TLoyaltyProduct.getProductId().getHashCode()).subtract(TLoyaltyProduct.getQuantity()));
                }
            }
        }

        // Sums discounts measured on the items after each one is added, not the requested amounts.
        INumber sumaRabatow = TNumbersFactory.ZERO;

        //nalicznie na pozycjach: TPCLDiscount
        ArrayList<TRoznicaWWartosciRabatu> roznicaWWartosciRabatuList = new ArrayList<>();

        ArrayList<IPCLRuleUsed> listaNaliczen = new ArrayList<>();

        // Iterates a HashMap, so the order in which positions receive discounts does not follow
        // price or cart order.
        for (Map.Entry<Integer, IDiscount> entry : positionDiscountList.entrySet()) {
            try {
                Integer key = entry.getKey();
                IDiscount discount = entry.getValue();
                INumber discountValue = discount.getValue();

                switch (discount.getType()) {

                    case RATE: {
                        //rabat procentowy, jak go podalem tak uzywam, bez nalicznia go wartosciowo
                        final TPCLDiscount pCLDiscount = TPCLDiscountFactory.createItemRule(rule.getRuleId(),
                                TNumbersFactory.ZERO, discount,
                                "", ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED,
                                IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Rabat_na_najtansze);

                        // The setter applies the rate. The realised amount is read back as the
                        // item's base value minus its current value.
                        setter.addDiscount(key, pCLDiscount, true, true, true);
                        INumber rabatTmp = setter.getItemBaseValue(key).subtract(setter.getItemValue(key));
                        sumaRabatow = sumaRabatow.add(rabatTmp);
                    }
                    break;

                    case VALUE: {
                        //rabat wartosciowy
                        final ArrayList<TPozycjaDoRabatuKwotowego> listaPozycji = new ArrayList<>();
                        listaPozycji.add(new TPozycjaDoRabatuKwotowego(setter, true, key));

                        // Distributes the requested value over the single listed position, using
                        // the setter's rounding method for value discounts; resulting entries with
                        // a zero value are skipped below.
                        final ArrayList<TPositionDiscount> listaPozycjiZrabatowanych = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(listaPozycji, new ArrayList<>(), discountValue, setter.getValueDiscountPriceRoundupMethod(), true);

                        INumber sumaRabatowKwotowych = TNumbersFactory.ZERO;
                        //dopisanie wynikow
                        for (TPositionDiscount tmpPd : listaPozycjiZrabatowanych) {
                            // Both prices are read and rounded to 2 decimals before addDiscount
                            // changes the position. They are then passed to
                            // calculateRealDiscountedValue to measure what was actually taken off.
                            INumber afterWartosc = setter.getPrice(tmpPd.getIndex()).round(2);
                            INumber beforeWartosc = setter.getItemBasePrice(tmpPd.getIndex()).round(2);

                            if (tmpPd.getValueDiscount().isZero()) {
                                continue;
                            }
                            //dla rabatu kwotowego
                            final IDiscount discountTemp = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, tmpPd.getValueDiscount());

                            final TPCLDiscount pCLDiscount = TPCLDiscountFactory.createItemRule(rule.getRuleId(),
                                    tmpPd.getValueDiscount(), discountTemp,
                                    "", ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED,
                                    IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Rabat_na_najtansze);
                            int idPozycji = tmpPd.getIndex();
                            setter.addDiscount(idPozycji, pCLDiscount, true, false, true);
                            INumber rabatTmp = TPCLoyaltyRuleTools.calculateRealDiscountedValue(setter, tmpPd.getIndex(),
                                    tmpPd.getQuantity(), afterWartosc, beforeWartosc);
                            sumaRabatowKwotowych = sumaRabatowKwotowych.add(rabatTmp);
                            sumaRabatow = sumaRabatow.add(rabatTmp);
                        }
                        //wpiswanie reznicy i rabatu ktorego powinienem uzyskac a uzyskalem
                        final TRoznicaWWartosciRabatu roznica = TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(
                                setter.isSplitItemsByDiscountValue(), sumaRabatowKwotowych, discountValue, listaPozycji);
                        if (roznica != null) {
                            roznicaWWartosciRabatuList.add(roznica);
                        }

                    }
                    break;

                    default:
                        break;
                }
            } catch (ELoyaltyException ex) {
                throw ex;
            }
        }
        // Produces one summary description only when some units were due a discount and the
        // realised total is positive. Its percent argument is passed as zero.
        if (naliczonoChoc1Rabat && sumaRabatow.isPositive()) {
            INumber rabatProc = TNumbersFactory.ZERO;

            listaNaliczen.add(TWebLoyaltyFactory.createRuleDescDiscount(rule, sumaRabatow, null, null, rabatProc,
                    IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Rabat_na_najtansze, new ArrayList<>(), 1));
        }

        // Returns the list of zero or one description together with a false flag.
        return new TLoyaltyRuleCalculated(listaNaliczen, false);
    }

    /**
     * Pairs a product id with a mutable quantity. The quantity first holds summed units, then
     * complete sets, and in the distinct-products branch it is decremented once per round.
     */
    private static class Pare {

        private UdrIdentifier id = null;
        private INumber quantity = null;

        public Pare(UdrIdentifier id, INumber quantity) {
            setId(id);
            setQuantity(quantity);
        }

        public UdrIdentifier getId() {
            return id;
        }

        public void setId(UdrIdentifier id) {
            this.id = id;
        }

        public INumber getQuantity() {
            return quantity;
        }

        public void setQuantity(INumber quantity) {
            this.quantity = quantity;
        }

        /**
         * Removes one set; the quantity can reach zero or go below, after which the caller's
         * rebuild drops the pair.
         */
        public void getOne() {
            this.quantity = this.quantity.subtract(TNumbersFactory.ONE);
        }

    }
    
    /**
     * Adds up the asInt value of every pair's quantity; an empty list gives 0.
     */
    private static int countPossibleProducts(ArrayList<Pare> paraProduktow) {

        int howMany = 0;

        for (int i = 0; i < paraProduktow.size(); i++) {
            INumber ilosc = paraProduktow.get(i).getQuantity();

            howMany = howMany + ilosc.asInt();
        }

        return howMany;
    }

}
