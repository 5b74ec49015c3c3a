/*
 * Static helpers that support loyalty discount rules on a receipt. They pick eligible positions
 * out of an ILoyaltyDiscountSetter transaction, convert them into amount-discount inputs, and
 * spread a fixed discount amount over those positions. The spreading respects per-unit rounding
 * and a one-grosz floor, then hands out any rounding remainder in several passes. Other helpers
 * compute rule prices and transaction totals in which returns are netted only against packages,
 * and compare rule arrays by id. No fields exist, so calls share no state, but
 * obliczRabatKwotowyDoPozycji sorts the caller's extended list in place.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TWebProductDiscountRule;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLProductCheck;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPositionDiscount;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Holds only static methods, so it is used without creating an instance.
 */
public class TPCLoyaltyRuleTools {

    /**
     * Returns one TPositionDiscount per discountable position, each holding a per-unit discount. A
     * ratio of the discount to the discountable value is found first, and each position then gets
     * that share of its line value, capped so a floor remains. The rounding difference is then
     * spread: first onto quantity-one entries, then in whole grosz steps onto entries with
     * quantity of at least one, and finally onto listaRozszerzonejPozycji as new entries. That
     * last list is sorted in place.
     */
    public static ArrayList<TPositionDiscount> obliczRabatKwotowyDoPozycji(ArrayList<TPozycjaDoRabatuKwotowego> listaPozycji,
            ArrayList<TPozycjaDoRabatuKwotowego> listaRozszerzonejPozycji,
            INumber wartoscRabatu, TDiscountRoundup.ValueDiscountPriceRoundup zaokraglenieCeny,
            boolean stosujCenaMinimalna) throws ELoyaltyException {

        // funkcja ustala wartosc rabatu dla pozycji na paragonie zgodnie z ilością na paragonie. 
        // jesli ilość jest wieksza niż jeden rabat budowany jest na iloreakt bruttto
        ArrayList<TPositionDiscount> listaWynikowa = new ArrayList<TPositionDiscount>();

        // Running total of the value of positions that allow a discount; with poRabatowaWartosc it
        // forms the base for the ratio.
        INumber noRabatowaWartosc = TNumbersFactory.ZERO;
        // Running total of the value that must stay on the lines after discount (0.01 per unit on
        // lines with a minimum price).
        INumber poRabatowaWartosc = TNumbersFactory.ZERO;
        INumber iloraz = TNumbersFactory.ZERO;
        INumber wartoscDoPodzielenia = TNumbersFactory.ZERO;
        // The smallest amount that must remain per unit; it is also the step for the remainder
        // passes below.
        INumber minimalnaCena = TNumbersFactory.createNumber("0.01");

        for (TPozycjaDoRabatuKwotowego pozycjaDoRabatuKwotowego : listaPozycji) {
            // Positions flagged as not discountable add nothing to the base and get no entry in
            // the result.
            if (!pozycjaDoRabatuKwotowego.isAllowDiscount) {
                continue;
            }
            INumber minCena = pozycjaDoRabatuKwotowego.basePriceMin;
            // Only the presence of a positive minimum price matters here, not its amount. A
            // basePriceMin of 3.50 becomes 0.01, and null or zero becomes 0.
            if (minCena == null || !minCena.isPositive()) {
                minCena = TNumbersFactory.ZERO;
            } else {
                minCena = TNumbersFactory.createNumber(minimalnaCena);///udawaj że na minimalnej cenie jest wartosc 0.01
            }

            noRabatowaWartosc = noRabatowaWartosc.add(pozycjaDoRabatuKwotowego.value);
            // Reserves 0.01 per unit. For example, a quantity of 3 with a minimum price adds 0.03.
            poRabatowaWartosc = poRabatowaWartosc.add(minCena.multiply(pozycjaDoRabatuKwotowego.quantity));
        }

        INumber noRabatowaWartoscCeny = noRabatowaWartosc;
        // With a minimum price, the ratio is discount / (value − reserved floor). For example,
        // discount 10 over two lines of 60 and 40 that both have minimum prices at quantity 1
        // gives 10 / 99.98. Without a minimum price it is 10 / 100 = 0.1. The ratio stays 0 when
        // the discount is not positive or the value does not exceed the floor.
        if (stosujCenaMinimalna) {
            if (wartoscRabatu.isPositive()) {
                if (noRabatowaWartoscCeny.compareTo(poRabatowaWartosc) > 0) {
                    iloraz = wartoscRabatu.divideStd(noRabatowaWartoscCeny.subtract(poRabatowaWartosc), 6) ;
                }
            }
        } else {
            // Without the minimum-price mode, a negative discount also produces a ratio, which
            // then becomes negative.
            if ((!wartoscRabatu.isZero()) && (!noRabatowaWartoscCeny.isZero())) {
                iloraz = wartoscRabatu.divideStd(noRabatowaWartoscCeny, 6);
            }
        }

        wartoscDoPodzielenia = TNumbersFactory.ZERO;
        // A zero discount skips allocation entirely and the method returns an empty list.
        if (!wartoscRabatu.isZero()) {
            for (TPozycjaDoRabatuKwotowego pozycja : listaPozycji) {
                if (!pozycja.isAllowDiscount) {
                    continue;
                }
                // Once the assigned total matches the discount exactly, the remaining positions
                // get no entry at all.
                if (wartoscDoPodzielenia.compareTo(wartoscRabatu) == 0) {
                    break;
                }

                INumber wartoscRabatuKwotowegoDoPozycji = TNumbersFactory.ZERO;

                INumber ilosc = pozycja.quantity;
                INumber cenaBazowa = pozycja.basePrice;
                // The line value is rebuilt from the unit price times quantity, rounded to 2
                // places, instead of being read from pozycja.value.
                INumber realCena = pozycja.price.multiply(ilosc).round(2);

                INumber minCena = pozycja.basePriceMin;
                if (minCena == null || !minCena.isPositive()) {
                    minCena = TNumbersFactory.ZERO;
                } else {
                    minCena = TNumbersFactory.createNumber(minimalnaCena);///udawaj że na minimalnej cenie jest wartosc 0.01
                }
                // From here on minCena is a line amount, for example 0.03 for a quantity of 3, and
                // the cap check below compares against this line amount.
                minCena = minCena.multiply(ilosc).round(2);
                //jesli iloraz jest równy jeden to rabat ten sam

                INumber wartoscDoPodzielnaRabatuTest = stosujCenaMinimalna ? iloraz.multiply(realCena.subtract(minCena)).round(2) : iloraz.multiply(realCena).subtract(minCena).round(2);//jesli ilosc jest wieksza niż jeden to rabat wyznaczamy od ceny przemnozonej przez ilosc

                // Converts the line share into a per-unit discount at 2 places. A share of 1.00
                // over quantity 3 gives 0.33 with DOWN and 0.34 with UP. Any enum value not listed
                // leaves the discount at zero.
                switch (zaokraglenieCeny) {
                    case VDPR_STANDARD_WITH_SPLIT_ITEMS:
                        wartoscRabatuKwotowegoDoPozycji = wartoscDoPodzielnaRabatuTest.divideStd(ilosc, 2);
                        break;
                    case VDPR_STANDARD:
                        wartoscRabatuKwotowegoDoPozycji = wartoscDoPodzielnaRabatuTest.divideStd(ilosc, 2);
                        break;
                    case VDPR_ALWAYS_DOWN:
                        wartoscRabatuKwotowegoDoPozycji = wartoscDoPodzielnaRabatuTest.divide(ilosc, 2, INumber.ROUNDING_MODE.DOWN);
                        break;
                    case VDPR_ALWAYS_UP:
                        wartoscRabatuKwotowegoDoPozycji = wartoscDoPodzielnaRabatuTest.divide(ilosc, 2, INumber.ROUNDING_MODE.UP);
                        break;
                    default:
                        break;
                }

                // Lowers the discount when the price after discount would fall below the scaled
                // minCena, so that exactly minCena remains.
                INumber testWartosc = cenaBazowa.subtract(wartoscRabatuKwotowegoDoPozycji);
                if (testWartosc.compareTo(minCena) < 0) {
                    wartoscRabatuKwotowegoDoPozycji = cenaBazowa.subtract(minCena);
                }

                // A positive discount that reaches or exceeds the base price is cut to leave one
                // grosz. For example, basePrice 5.00 with a discount of 5.20 becomes 4.99.
                if (wartoscRabatuKwotowegoDoPozycji.compareTo(cenaBazowa) >= 0) {
                    if (wartoscRabatuKwotowegoDoPozycji.isPositive()) {
                        wartoscRabatuKwotowegoDoPozycji = cenaBazowa.subtract(TNumbersFactory.createNumber(0.01));
                    }
                }

                testWartosc = cenaBazowa.subtract(wartoscRabatuKwotowegoDoPozycji);

                // For a fractional quantity whose remaining line value rounds below 0.01, the
                // discount is lowered so each unit keeps 0.005/quantity, rounded up. For example,
                // quantity 0.25, basePrice 2.00 and discount 1.99 leave 0.0025, so the remainder
                // becomes 0.02 and the discount becomes 1.98.
                if ((ilosc.compareTo(TNumbersFactory.ONE) < 0) && (testWartosc.multiply(ilosc).round(2).compareTo(TNumbersFactory.createNumber("0.01"))) < 0) {
                    //jesli ilosc jest miejsza od jedynki to trzeba zrobic tak rabat by nie wyszedl rabat zerowy!!!
                    wartoscRabatuKwotowegoDoPozycji = cenaBazowa.subtract(TNumbersFactory.createNumber("0.005").divide(ilosc, 2, INumber.ROUNDING_MODE.UP));
                }

                wartoscRabatuKwotowegoDoPozycji = wartoscRabatuKwotowegoDoPozycji.round(2);

                // Adds the line total actually granted, per-unit discount times quantity rounded.
                // It drives both the early stop above and the remainder computed below.
                wartoscDoPodzielenia
                        = wartoscDoPodzielenia.add(wartoscRabatuKwotowegoDoPozycji.multiply(ilosc).round(2));

                TPositionDiscount tPositionDiscount = new TPositionDiscount(
                        pozycja.poz, wartoscRabatuKwotowegoDoPozycji, cenaBazowa, ilosc, pozycja.value, pozycja.basePrice);
                listaWynikowa.add(tPositionDiscount);

            }

        }

        // rozdzielenie roznicy powstalej po zaokragleniach rabatow na pozycjach
        if (!wartoscRabatu.isZero()) {
            // A non-zero difference comes from rounding and capping. A positive roznica means too
            // little was assigned and a negative one means too much.
            if (!wartoscRabatu.subtract(wartoscDoPodzielenia).isZero()) {

                INumber roznica = wartoscRabatu.subtract(wartoscDoPodzielenia);

                // Sorts ascending by getBasePriceMin, which fixes the order in which entries
                // receive corrections.
                Collections.sort(listaWynikowa, new Comparator<TPositionDiscount>() {
                    @Override
                    public int compare(TPositionDiscount pozycja1, TPositionDiscount pozycja2) {
                        INumber bazowapozycja1 = pozycja1.getBasePriceMin();
                        INumber bazowapozycja2 = pozycja2.getBasePriceMin();
                        return bazowapozycja1.compareTo(bazowapozycja2);
                    }
                });
                //korekta rabatu pojedynczych pozycji
                for (int i = 0; i < listaWynikowa.size(); i++) {
                    TPositionDiscount pozycjaDiscount = listaWynikowa.get(i);
                    boolean isQuantityEqualOne = pozycjaDiscount.isQuantityEqualOne();

                    // Only quantity-one entries are touched in this pass. An entry whose
                    // getBasePriceMin minus discount rounds to exactly 0.01 is skipped as already
                    // at the floor.
                    if (isQuantityEqualOne) {
                        if (pozycjaDiscount.getBasePriceMin().subtract(pozycjaDiscount.getValueDiscount()).round(2).compareTo(minimalnaCena) != 0) {
                            if (roznica.isPositive()) {
                                INumber cenaBazowa = pozycjaDiscount.basePrice;
                                // Room left on the unit is base price − discount − 0.01. For
                                // example, basePrice 10.00, discount 2.00 and roznica 0.03 give
                                // room 7.99, so the discount becomes 2.03 and the pass ends.
                                INumber cenaMaksymalnegoRabatu = cenaBazowa.subtract(pozycjaDiscount.getValueDiscount()).subtract(minimalnaCena);
                                if (cenaMaksymalnegoRabatu.compareTo(roznica) >= 0) {
                                    cenaBazowa = pozycjaDiscount.getValueDiscount();
                                    cenaBazowa = cenaBazowa.add(roznica);
                                    pozycjaDiscount.setValueDiscountInPrice(cenaBazowa);
                                    roznica = TNumbersFactory.ZERO;
                                    break;
                                } else {
                                    // The room is too small, so the discount is raised to
                                    // basePrice − 0.01 and only the increase is taken off roznica
                                    // before the next entry.
                                    INumber staraCena = pozycjaDiscount.getValueDiscount();
                                    INumber nowaCena = cenaBazowa.subtract(minimalnaCena);
                                    pozycjaDiscount.setValueDiscountInPrice(nowaCena);
                                    roznica = roznica.subtract(nowaCena.subtract(staraCena));
                                }
                            } else if (roznica.isNegative()) {
                                // Over-allocation is handed back by lowering discounts. If the
                                // discount covers |roznica| it is reduced and the loop ends.
                                INumber bazowapozycja = pozycjaDiscount.getValueDiscount();
                                bazowapozycja = pozycjaDiscount.getValueDiscount();
                                INumber cenaMaksymalnegoRabatu = bazowapozycja;
                                if (cenaMaksymalnegoRabatu.abs().compareTo(roznica.abs()) >= 0) {
                                    cenaMaksymalnegoRabatu = cenaMaksymalnegoRabatu.subtract(roznica.abs());
                                    pozycjaDiscount.setValueDiscountInPrice(cenaMaksymalnegoRabatu);
                                    roznica = TNumbersFactory.ZERO;
                                    break;
                                } else {
                                    // Otherwise the whole discount is removed and roznica moves
                                    // toward zero. For example, discount 0.02 with roznica −0.05
                                    // leaves discount 0 and roznica −0.03. Only a positive roznica
                                    // goes on to the later passes.
                                    roznica = roznica.add(cenaMaksymalnegoRabatu.abs());
                                    pozycjaDiscount.setValueDiscountInPrice(TNumbersFactory.ZERO);
                                }
                            }
                            if (roznica.isZero()) {
                                break;
                            }
                        }
                    }

                }

                // Second pass: raises per-unit discounts on entries with quantity of at least 1,
                // in whole grosz steps whose line total fits into roznica.
                if (roznica.isPositive()) {
                    for (int i = 0; i < listaWynikowa.size(); i++) {
                        TPositionDiscount pozycjaDiscount = listaWynikowa.get(i);
                        INumber ilosc = pozycjaDiscount.getQuantity();
                        if (ilosc.compareTo(TNumbersFactory.ONE) >= 0) {
                            // Entries already at the floor are skipped. Unlike the first pass,
                            // this difference is not rounded before comparing.
                            if (pozycjaDiscount.getBasePriceMin().subtract(pozycjaDiscount.getValueDiscount()).compareTo(minimalnaCena) != 0) {

                                // Room on the line is the item value minus the discount already
                                // granted on all units.
                                INumber rabatDotychczasowy = pozycjaDiscount.getValueDiscount().multiply(ilosc);
                                INumber rabatMaksymalny = pozycjaDiscount.itemValue.subtract(rabatDotychczasowy);

                                // One grosz per unit costs quantity × 0.01 on the line, so roznica
                                // must be at least this step and the room must exceed it.
                                INumber minimalnaWartoscGroszaNaIlosci = ilosc.multiply(minimalnaCena);

                                if (minimalnaWartoscGroszaNaIlosci.compareTo(roznica) > 0) {
                                    continue;
                                }

                                if (rabatMaksymalny.compareTo(minimalnaWartoscGroszaNaIlosci) <= 0) {
                                    continue;
                                }

                                // The step count is the smaller of the whole quotients
                                // roznica/step and room/step. For example, quantity 2 (step 0.02),
                                // roznica 0.07 and room 5.00 give min(3, 250) = 3. The raise is
                                // then 0.03 per unit and 0.06 per line, leaving 0.01.
                                INumber div1 = roznica.divideAndRemainder(minimalnaWartoscGroszaNaIlosci)[0];
                                INumber div2 = rabatMaksymalny.divideAndRemainder(minimalnaWartoscGroszaNaIlosci)[0];
                                INumber mnoznik = div1;
                                if (div2.compareTo(mnoznik) < 0) {
                                    mnoznik = div2;
                                }

                                INumber podwyzka = mnoznik.multiply(minimalnaCena);
                                INumber podwyzkaWartoscIlosc = podwyzka.multiply(ilosc);

                                // The raise must stay strictly below the room left, or the entry
                                // is skipped.
                                if (rabatMaksymalny.compareTo(podwyzkaWartoscIlosc) <= 0) {
                                    continue;
                                }

                                pozycjaDiscount.setValueDiscountInPrice(pozycjaDiscount.getValueDiscount().add(podwyzka));

                                roznica = roznica.subtract(podwyzkaWartoscIlosc);

                                if (roznica.isZero()) {
                                    break;
                                }

                            } else {
                                continue;
                            }
                        }

                    }
                }

                // Last resort for a remaining positive roznica: positions from the extended list
                // are added as new entries holding only the extra discount. isAllowDiscount is not
                // checked here, and a position may already have an entry from the first pass.
                if (roznica.isPositive()) {
                    Collections.sort(listaRozszerzonejPozycji, new TWebLoyalty.TPozycjaDoRabatuKwotowegoComparator());

                    for (TPozycjaDoRabatuKwotowego pozycja : listaRozszerzonejPozycji) {
                        INumber ilosc = pozycja.quantity;

                        INumber cena = pozycja.price;
                        INumber wartosc = pozycja.value;

                        // Same grosz step as above, but it is checked against the unit price
                        // rather than against room left on the line.
                        INumber minimalnaWartoscGroszaNaIlosci = ilosc.multiply(minimalnaCena);

                        if (minimalnaWartoscGroszaNaIlosci.compareTo(roznica) > 0) {
                            continue;
                        }
                        if (cena.compareTo(minimalnaWartoscGroszaNaIlosci) <= 0) {
                            continue;
                        }

                        // For example, quantity 1, price 4.00 and roznica 0.01 give min(1, 400) =
                        // 1, so a 0.01 entry is appended and roznica reaches 0.
                        INumber div1 = roznica.divideAndRemainder(minimalnaWartoscGroszaNaIlosci)[0];
                        INumber div2 = cena.divideAndRemainder(minimalnaWartoscGroszaNaIlosci)[0];

                        INumber mnoznik = div1;
                        if (div2.compareTo(mnoznik) < 0) {
                            mnoznik = div2;
                        }

                        INumber podwyzka = mnoznik.multiply(minimalnaCena);
                        // When the raise would equal the whole line value, it is reduced by one
                        // grosz so the line does not become free.
                        if (wartosc.compareTo(podwyzka) == 0) {
                            podwyzka = podwyzka.subtract(minimalnaCena);
                        }
                        INumber podwyzkaWartoscIlosc = podwyzka.multiply(ilosc);

                        // The entry is skipped when its line raise exceeds the unit price.
                        if (cena.compareTo(podwyzkaWartoscIlosc) < 0) {
                            continue;
                        }

                        TPositionDiscount tPositionDiscount = new TPositionDiscount(
                                pozycja.poz, podwyzka, wartosc, ilosc, pozycja.value, pozycja.basePrice);
                        listaWynikowa.add(tPositionDiscount);
                        roznica = roznica.subtract(podwyzkaWartoscIlosc);

                        if (roznica.isZero()) {
                            break;
                        }
                    }

                }

            }
        }
        return listaWynikowa;
    }

    /**
     * Copies each TProductPosition into a TPozycjaDoRabatuKwotowego in the same order, carrying
     * quantity, prices, minimum price, value, receipt index and uuid.
     */
    public static ArrayList<TPozycjaDoRabatuKwotowego> ustalPozycjeDoRabatuKwotowego(ArrayList<TWebLoyalty.TProductPosition> listaPozycjiPCL) {
        ArrayList<TPozycjaDoRabatuKwotowego> lista = new ArrayList();

        for (TWebLoyalty.TProductPosition productPosition : listaPozycjiPCL) {
            lista.add(new TPozycjaDoRabatuKwotowego(
                    productPosition.quantity,
                    productPosition.price,
                    productPosition.value, productPosition.basePrice, productPosition.basePriceMin, productPosition.indexOnReceipt, productPosition.uuid));
        }

        return lista;
    }

    /**
     * Returns the price left after the rule for one after-sale product, chosen by getInt3. In mode
     * 1 it is the product price minus the rule amount. In mode 0 the transaction price is lowered
     * by the rule percentage, for example 25.00 at 20 gives 20.00. In any other mode the rule
     * price is used directly.
     */
    public static INumber calculatePrice(IWebLoyaltyDiscountRule obecnaRegula, ILoyaltyDiscountSetter transakcja, ArrayList<TWebLoyalty.TLoyaltyProduct> listaPodSprzedazy, int indexPodSprzedazy) throws ELoyaltyException {
        // getInt3: 0 - rabat procentowy, 1 - rabat kwotowy, pozostale - cena z reguly
        INumber cenaDoRabatowania = TNumbersFactory.ZERO;

        switch (obecnaRegula.getInt3()) {
            case 1:
                cenaDoRabatowania = listaPodSprzedazy.get(indexPodSprzedazy).getPrice().subtract(listaPodSprzedazy.get(indexPodSprzedazy).getRulePrice());
                break;
            case 0:
                cenaDoRabatowania = transakcja.getPrice(listaPodSprzedazy.get(indexPodSprzedazy).getProductPosition());
                // Here the rule price holds a percentage, and the result is rounded to 2 places.
                cenaDoRabatowania = cenaDoRabatowania.multiply(TNumbersFactory.HUNDRED.subtract(listaPodSprzedazy.get(indexPodSprzedazy).getRulePrice())).divideStd(TNumbersFactory.HUNDRED, 2);
                break;

            default:
                cenaDoRabatowania = listaPodSprzedazy.get(indexPodSprzedazy).getRulePrice();
                break;
        }
        // A zero or negative result becomes 0.01. For example, price 25 with an amount rule of 30
        // gives −5 and is replaced.
        if (!cenaDoRabatowania.isPositive()) {//cena posprzedazy nie jest dodatnia
            cenaDoRabatowania = TNumbersFactory.createNumber(0.01);
        }
        return cenaDoRabatowania;
    }

    /**
     * Sums item values of non-storno items into three buckets: sales, packages and returns.
     * Returns do not reduce sales; they only offset packages. For example, sales 100, packages 5
     * and returns 2 give 103, while returns of 8 give 100.
     */
    public static INumber calculateTransactionValue(ILoyaltyDiscountSetter setter, TPCLPruductUsedController pruductUsedController) {

        ILoyaltyDiscountSetter transakcja = setter;

        INumber wartoscTransakcji = TNumbersFactory.ZERO;
        INumber wartoscPaczki = TNumbersFactory.ZERO;
        INumber wartoscRetur = TNumbersFactory.ZERO;

        for (int i = 0; i < transakcja.getItemsCount(); ++i) {
            try {
                if (!transakcja.isItemStorno(i)) {
                    INumber value = transakcja.getItemValue(i);

                    if (transakcja.isItemReturn(i)) {
                        wartoscRetur = wartoscRetur.add(value);
                    } else if (transakcja.isItemPackage(i)) {
                        wartoscPaczki = wartoscPaczki.add(value);
                    } else {
                        wartoscTransakcji = wartoscTransakcji.add(value);
                    }
                }
            } catch (ELoyaltyException ex) {
                // An item whose lookup throws is printed and adds nothing, and the loop goes on
                // with the next item.
                ex.printStackTrace();
            }

        }

        INumber bezPaczek = TNumbersFactory.ZERO;
        // Package value is added only when it is at least the return value, so an excess of
        // returns never lowers the total.
        if (wartoscPaczki.compareTo(wartoscRetur) >= 0) {
            bezPaczek = wartoscPaczki.subtract(wartoscRetur);
        }
        //jesli rurn value is gretter than package back is zero
        wartoscTransakcji = wartoscTransakcji.add(bezPaczek);
        return wartoscTransakcji;
    }

    /**
     * Works like calculateTransactionValue, but the checker decides per item which items count. It
     * receives the storno flag instead of storno items being dropped here, and also gets the code,
     * barcode, group and price-open flag.
     */
    public static INumber calculateTransactionValueWithChecker(ILoyaltyDiscountSetter setter, IPCLProductCheck iPCLProductCheck) {

        ILoyaltyDiscountSetter transakcja = setter;

        INumber wartoscTransakcji = TNumbersFactory.ZERO;
        INumber wartoscPaczki = TNumbersFactory.ZERO;
        INumber wartoscRetur = TNumbersFactory.ZERO;
        for (int i = 0; i < transakcja.getItemsCount(); ++i) {
            try {

                boolean isStorno = transakcja.isItemStorno(i);
                boolean isPriceTransactionOrOnlyDiscountFromCard = transakcja.isItemPriceOpenOrOnlyDiscountFromCard(i);
                UdrIdentifier identifier = transakcja.getItemProductCode(i);
                UdrIdentifier groupIdentifier = transakcja.getItemProductGroup(i).getId();
                String itemBarcode = transakcja.getItemBarcode(i);

                if (iPCLProductCheck.check(isStorno, identifier, itemBarcode, groupIdentifier, isPriceTransactionOrOnlyDiscountFromCard)) {
                    INumber value = transakcja.getItemValue(i);

                    if (transakcja.isItemReturn(i)) {
                        wartoscRetur = wartoscRetur.add(value);
                    } else if (transakcja.isItemPackage(i)) {
                        wartoscPaczki = wartoscPaczki.add(value);
                    } else {
                        wartoscTransakcji = wartoscTransakcji.add(value);
                    }
                }

            } catch (ELoyaltyException ex) {
                ex.printStackTrace();
            }

        }

        INumber bezPaczek = TNumbersFactory.ZERO;
        if (wartoscPaczki.compareTo(wartoscRetur) >= 0) {
            bezPaczek = wartoscPaczki.subtract(wartoscRetur);
        }
        //jesli rurn value is gretter than package back is zero
        wartoscTransakcji = wartoscTransakcji.add(bezPaczek);
        return wartoscTransakcji;
    }

    /**
     * Corrects the item's discounted value for the gap between the quantity actually on the item
     * and the one expected. For example, a discounted value of 30.00, price 10, expected 3 and
     * real 2 gives 30.00 − 10.00 = 20.00. Equal quantities return the stored value unchanged.
     */
    public static INumber calculateRealDiscountedValue(ILoyaltyDiscountSetter iLoyaltyDiscountSetter, int indexTransation,
            INumber price, INumber realQuantity, INumber expectedQuantity) throws ELoyaltyException {

        INumber zdyskontowanaWartoscPozycji = TNumbersFactory.ZERO;

        if (realQuantity.compareTo(expectedQuantity) == 0) {
            zdyskontowanaWartoscPozycji = iLoyaltyDiscountSetter.getItemDiscountedValue(indexTransation);
        } else if (realQuantity.compareTo(expectedQuantity) < 0) {
            zdyskontowanaWartoscPozycji = iLoyaltyDiscountSetter.getItemDiscountedValue(indexTransation).subtract(expectedQuantity.subtract(realQuantity).multiply(price).round(2));
        } else if (realQuantity.compareTo(expectedQuantity) > 0) {
            zdyskontowanaWartoscPozycji = iLoyaltyDiscountSetter.getItemDiscountedValue(indexTransation).add(realQuantity.subtract(expectedQuantity).multiply(price).round(2));
        }

        return zdyskontowanaWartoscPozycji;
    }

    /**
     * True when both arrays have the same length and every rule id in each one is found in the
     * other through compareUdr. Duplicate counts are not compared, so [A, A, B] and [A, B, B] are
     * equal. Two empty arrays are also equal.
     */
    public static boolean isPCLoyaltyRuleTabEquals(IWebLoyaltyDiscountRule[] left, IWebLoyaltyDiscountRule[] right) throws UdrException {
        boolean balance = false;
        if (left.length != right.length) {
            return balance;
        } else {
            for (IWebLoyaltyDiscountRule regula1 : left) {
                boolean regulaInRight = false;
                for (IWebLoyaltyDiscountRule regula2 : right) {
                    if ((regula1.getRuleId().compareUdr(regula2.getRuleId()) == 0)) {
                        regulaInRight = true;
                        break;
                    }

                }
                if (!regulaInRight) {
                    return balance;
                }
            }

            for (IWebLoyaltyDiscountRule regula1 : right) {
                boolean regulaInLeft = false;
                for (IWebLoyaltyDiscountRule regula2 : left) {
                    if ((regula2.getRuleId().compareUdr(regula1.getRuleId()) == 0)) {
                        regulaInLeft = true;
                        break;
                    }

                }
                if (!regulaInLeft) {
                    return balance;
                }
            }

        }

        return true;

    }

    /**
     * Runs the allocation in minimum-price mode with no extended positions. The resulting list is
     * returned only if some running sum of the rounded line discounts equals wartoscDokladna
     * exactly; otherwise an empty list is returned.
     */
    public static ArrayList<TPositionDiscount> sprawdzCzyMoznaNalozycRabatKwotowyODokladnejWartosci(
            INumber wartoscDokladna,
            TDiscountRoundup.ValueDiscountPriceRoundup zaokraglenieCeny,
            ArrayList<TPozycjaDoRabatuKwotowego> listaPozycji) throws ELoyaltyException {

        ArrayList<TPositionDiscount> listaDoNalania
                = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(listaPozycji,
                        new ArrayList<TPozycjaDoRabatuKwotowego>(),
                        wartoscDokladna,
                        zaokraglenieCeny,
                        true);

        ArrayList<TPositionDiscount> listaWynikowa = new ArrayList<TPositionDiscount>();

        INumber doNalania = TNumbersFactory.ZERO;
        for (TPositionDiscount pozycja : listaDoNalania) {
            // Line discount is the per-unit discount times quantity, rounded to 2 places, the same
            // way the allocation adds up its total.
            INumber wartoscRabatu = pozycja.getValueDiscount().multiply(pozycja.getQuantity()).round(2);

            doNalania = doNalania.add(wartoscRabatu);
            if (doNalania.compareTo(wartoscDokladna) == 0) {
                listaWynikowa = listaDoNalania;
            }
        }

        return listaWynikowa;
    }

    /**
     * Runs the allocation with the given arguments and returns the total of what was actually
     * granted. The caller can compare this total with the requested amount.
     */
    public static INumber sprawdzWartoscRabatu(ArrayList<TPozycjaDoRabatuKwotowego> listaPozycji,
            ArrayList<TPozycjaDoRabatuKwotowego> listaRozszerzonejPozycji,
            INumber wartoscRabatu, TDiscountRoundup.ValueDiscountPriceRoundup zaokraglenieCeny,
            boolean stosujCenaMinimalna) throws ELoyaltyException {

        ArrayList<TPositionDiscount> listaRabatowNalew = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(
                listaPozycji,
                listaRozszerzonejPozycji,
                wartoscRabatu,
                zaokraglenieCeny, stosujCenaMinimalna);

        return sprawdzWartoscRabatu(listaRabatowNalew);
    }

    /**
     * Adds getDiscountValueCalculated over all entries; an empty list gives zero.
     */
    public static INumber sprawdzWartoscRabatu(ArrayList<TPositionDiscount> listaRabatowNalew) throws ELoyaltyException {
        INumber wynik = TNumbersFactory.ZERO;

        for (TPositionDiscount pozycjaDiscount : listaRabatowNalew) {
            wynik = wynik.add(pozycjaDiscount.getDiscountValueCalculated());
        }

        return wynik;
    }

    /**
     * Collects positions that are still available in the controller and are not storno, return or
     * prepaid, with a true price-open-or-card flag and not a package. A position is kept only when
     * its code is a key in listaUzytychProduktow. The code is the barcode or the product-code
     * hash, depending on czyByloUzyteKodKreskowe.
     */
    public static ArrayList<TWebLoyalty.TProductPosition> prepareProductListFromTransaction(
            ILoyaltyDiscountSetter setter, TPCLPruductUsedController pruductUsedController, boolean czyByloUzyteKodKreskowe,
            HashMap<String, TWebProductDiscountRule> listaUzytychProduktow) throws ELoyaltyException {

        ArrayList<TWebLoyalty.TProductPosition> listaProduktow
                = new ArrayList<TWebLoyalty.TProductPosition>();

        for (int i = 0; i < setter.getItemsCount(); ++i) {
            if (pruductUsedController.isMoreThanZero(i)) {
                if (!setter.isItemStorno(i)) {//nie jest stornem
                    if (!setter.isItemReturn(i)) {//nie jest zwrotem
                        if (!setter.isItemPrepaid(i)) {//nie jest oplacone
                            if (setter.isItemPriceOpenOrOnlyDiscountFromCard(i)) {//cena pobrana z transakcji lub z podstawowej jesli karta kupionego produktu ustalono tylko rabat z karty

                                if (setter.isItemPackage(i)) {
                                    continue;
                                }

                                String code = czyByloUzyteKodKreskowe ? setter.getItemBarcode(i) : setter.getItemProductCode(i).getHashCode();

                                if (listaUzytychProduktow.containsKey(code)) {

                                    TWebLoyalty.TProductPosition productPosition = new TWebLoyalty.TProductPosition(
                                            code,
                                            i,
                                            setter.getItemQuantity(i),
                                            setter.getPrice(i),
                                            setter.getItemBasePrice(i),
                                            setter.getItemBasePriceMin(i),
                                            setter.getItemValue(i),
                                            setter.getItemBaseValue(i), setter.getItemUUID(i));
                                    listaProduktow.add(productPosition);
                                }

                            }

                        }
                    }

                }
            }
        }

        return listaProduktow;

    }

    /**
     * Same filters as the map-based variant except the package test, with inclusion decided by
     * iPCLProductCheck instead of a map.
     */
    public static ArrayList<TWebLoyalty.TProductPosition> prepareProductListFromTransaction(
            ILoyaltyDiscountSetter setter, TPCLPruductUsedController pruductUsedController, boolean czyByloUzyteKodKreskowe,
            IPCLProductCheck iPCLProductCheck) throws ELoyaltyException {

        ArrayList<TWebLoyalty.TProductPosition> listaProduktow
                = new ArrayList<TWebLoyalty.TProductPosition>();

        for (int i = 0; i < setter.getItemsCount(); ++i) {
            if (pruductUsedController.isMoreThanZero(i)) {
                if (!setter.isItemStorno(i)) {//nie jest stornem
                    if (!setter.isItemReturn(i)) {//nie jest zwrotem
                        if (!setter.isItemPrepaid(i)) {//nie jest oplacone
                            if (setter.isItemPriceOpenOrOnlyDiscountFromCard(i)) {//cena pobrana z transakcji lub z podstawowej jesli karta kupionego produktu ustalono tylko rabat z karty

                                String code = setter.getItemBarcode(i);
                                // The checker always receives the barcode. The storno flag it gets
                                // is the one the branch above already requires to be false.
                                boolean isOK = iPCLProductCheck.check(setter.isItemStorno(i), setter.getItemProductCode(i), code, setter.getItemProductGroup(i).getId(), setter.isItemPriceOpenOrOnlyDiscountFromCard(i));
                                if (isOK) {
                                    // The code switches to the product-code hash only after the
                                    // check, so the stored code follows czyByloUzyteKodKreskowe.
                                    if (!czyByloUzyteKodKreskowe) {
                                        code = setter.getItemProductCode(i).getHashCode();
                                    }

                                    TWebLoyalty.TProductPosition productPosition = new TWebLoyalty.TProductPosition(
                                            code,
                                            i,
                                            setter.getItemQuantity(i),
                                            setter.getPrice(i),
                                            setter.getItemBasePrice(i),
                                            setter.getItemBasePriceMin(i),
                                            setter.getItemValue(i),
                                            setter.getItemBaseValue(i), setter.getItemUUID(i));
                                    listaProduktow.add(productPosition);
                                }
                            }

                        }
                    }

                }
            }
        }

        return listaProduktow;

    }

    /**
     * Keeps positions matching any product of the given rule, with the code kind taken from the
     * rule's useCode. Packages are excluded here but returns are not.
     */
    public static ArrayList<TWebLoyalty.TProductPosition> prepareProductListFromTransaction(
            IWebLoyaltyDiscountRule obecnaRegula, ILoyaltyDiscountSetter setter, TPCLPruductUsedController pruductUsedController) throws ELoyaltyException {
        boolean czyByloUzyteKodKreskowe = obecnaRegula.useCode();
        ArrayList<TWebLoyalty.TProductPosition> listaProduktow
                = new ArrayList<TWebLoyalty.TProductPosition>();

        for (int i = 0; i < setter.getItemsCount(); ++i) {
            if (pruductUsedController.isMoreThanZero(i)) {
                if (!setter.isItemStorno(i)) {//nie jest stornem
                    if (!setter.isItemPackage(i)) {//nie jest opakowaniem
                        if (!setter.isItemPrepaid(i)) {//nie jest oplacone
                            if (setter.isItemPriceOpenOrOnlyDiscountFromCard(i)) {//cena pobrana z transakcji lub z podstawowej jesli karta kupionego produktu ustalono tylko rabat z karty

                                String code = czyByloUzyteKodKreskowe ? setter.getItemBarcode(i) : setter.getItemProductCode(i).getHashCode();
                                boolean dodajProdukt = false;
                                // Matching is case-insensitive: against the product-id hash when
                                // codes are not used, otherwise against the product code.
                                for (TWebProductDiscountRule productDiscountRule : obecnaRegula.getProductList()) {
                                    if (!czyByloUzyteKodKreskowe
                                            && productDiscountRule.getProductId().getHashCode().equalsIgnoreCase(code)) {
                                        dodajProdukt = true;
                                        break;
                                    } else if (czyByloUzyteKodKreskowe
                                            && productDiscountRule.getProductCode().equalsIgnoreCase(code)) {
                                        dodajProdukt = true;
                                        break;
                                    }
                                }

                                if (dodajProdukt) {
                                    TWebLoyalty.TProductPosition productPosition = new TWebLoyalty.TProductPosition(
                                            code,
                                            i,
                                            setter.getItemQuantity(i),
                                            setter.getPrice(i),
                                            setter.getItemBasePrice(i),
                                            setter.getItemBasePriceMin(i),
                                            setter.getItemValue(i),
                                            setter.getItemBaseValue(i), setter.getItemUUID(i));
                                    listaProduktow.add(productPosition);
                                }

                            }

                        }
                    }

                }
            }
        }

        return listaProduktow;

    }

    /**
     * Keeps positions of one product only, matched with case-sensitive equals on the barcode or
     * the product-id hash. Packages are excluded but returns are not.
     */
    public static ArrayList<TWebLoyalty.TProductPosition> prepareProductList(ILoyaltyDiscountSetter setter, TPCLPruductUsedController pruductUsedController, boolean kodKreskowy, TWebProductDiscountRule tWebProductDiscountRule) throws ELoyaltyException {

        ArrayList<TWebLoyalty.TProductPosition> listaProduktow
                = new ArrayList<TWebLoyalty.TProductPosition>();

        for (int i = 0; i < setter.getItemsCount(); ++i) {
            if (pruductUsedController.isMoreThanZero(i)) {
                if (!setter.isItemStorno(i)) {//nie jest stornem
                    if (!setter.isItemPackage(i)) {//nie jest opakowaniem
                        if (!setter.isItemPrepaid(i)) {//nie jest oplacone
                            if (setter.isItemPriceOpenOrOnlyDiscountFromCard(i)) {//cena pobrana z transakcji lub z podstawowej jesli karta kupionego produktu ustalono tylko rabat z karty

                                String code = null;
                                if (kodKreskowy) {
                                    code = setter.getItemBarcode(i);
                                    if (!tWebProductDiscountRule.getProductCode().equals(code)) {
                                        continue;
                                    }
                                } else {
                                    code = setter.getItemProductCode(i).getHashCode();
                                    if (!tWebProductDiscountRule.getProductId().getHashCode().equals(code)) {
                                        continue;
                                    }
                                }

                                TWebLoyalty.TProductPosition productPosition = new TWebLoyalty.TProductPosition(
                                        code,
                                        i,
                                        setter.getItemQuantity(i),
                                        setter.getPrice(i),
                                        setter.getItemBasePrice(i),
                                        setter.getItemBasePriceMin(i),
                                        setter.getItemValue(i),
                                        setter.getItemBaseValue(i), setter.getItemUUID(i));
                                listaProduktow.add(productPosition);

                            }

                        }
                    }

                }
            }
        }

        return listaProduktow;

    }

    /**
     * Returns every position passing the storno, return, package, prepaid and price-open filters
     * that is still available in the controller. No product matching is done.
     */
    public static ArrayList<TWebLoyalty.TProductPosition> prepareProductList(
            ILoyaltyDiscountSetter setter, TPCLPruductUsedController pruductUsedController, boolean czyByloUzyteKodKreskowe) throws ELoyaltyException {

        ArrayList<TWebLoyalty.TProductPosition> listaProduktow
                = new ArrayList<TWebLoyalty.TProductPosition>();

        for (int i = 0; i < setter.getItemsCount(); ++i) {

            if (!setter.isItemStorno(i)) {//nie jest stornem
                if (!setter.isItemReturn(i)) {//nie jest zwrotem
                    if (!setter.isItemPackage(i)) {
                        if (!setter.isItemPrepaid(i)) {//nie jest oplacone
                            if (setter.isItemPriceOpenOrOnlyDiscountFromCard(i)) {//cena pobrana z transakcji lub z podstawowej jesli karta kupionego produktu ustalono tylko rabat z karty
                                if (pruductUsedController.isMoreThanZero(i)) {
                                    String code = czyByloUzyteKodKreskowe ? setter.getItemBarcode(i) : setter.getItemProductCode(i).getHashCode();

                                    TWebLoyalty.TProductPosition productPosition = new TWebLoyalty.TProductPosition(
                                            code,
                                            i,
                                            setter.getItemQuantity(i),
                                            setter.getPrice(i),
                                            setter.getItemBasePrice(i),
                                            setter.getItemBasePriceMin(i),
                                            setter.getItemValue(i),
                                            setter.getItemBaseValue(i), setter.getItemUUID(i));
                                    listaProduktow.add(productPosition);
                                }

                            }
                        }
                    }

                }

            }
        }

        return listaProduktow;

    }

    /**
     * Keeps positions whose code equals cd exactly; cd must not be null, since equals is called on
     * it. Order is preserved.
     */
    public static ArrayList<TWebLoyalty.TProductPosition> filtrPrepareProductList(List<TWebLoyalty.TProductPosition> prepareProductList, String cd) {
        ArrayList<TWebLoyalty.TProductPosition> list = new ArrayList<>();

        for (TWebLoyalty.TProductPosition productPosition : prepareProductList) {
            if (cd.equals(productPosition.code)) {
                list.add(productPosition);
            }
        }

        return list;
    }

}
