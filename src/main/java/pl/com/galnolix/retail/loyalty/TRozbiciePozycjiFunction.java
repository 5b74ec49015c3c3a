/*
 * Searches receipt lines for a quantity split that makes the amount discount computed by
 * TPCLoyaltyRuleTools.sprawdzWartoscRabatu exactly equal to a requested value, then applies that
 * split to the receipt model. przygotujRozbiciePozycji returns the split found as a
 * TRozbiciePozycji, or null. przygotujPozycjeDoRozbicia writes a split into TProductPosition
 * objects, appends virtual lines and asks for the rule to be calculated again. The HashMap
 * overload rebuilds splits per UUID from the flags left on positions, and log reports failed
 * splits or too many virtual lines.
 */
package pl.com.galnolix.retail.loyalty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty.TProductPosition;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty.TTRansactionProductGroupManager;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TRozbiciePozycjiFunction {

    /**
     * Runs the same unit-by-unit search as the second phase of przygotujRozbiciePozycji, without
     * the single-line kwotaMin shortcut.
     */
    public static TRozbiciePozycji przygotujRozbiciePozycjiOld(ArrayList<TPozycjaDoRabatuKwotowego> pozycjeKwotowe, INumber wartoscPoRabacieKwotowa, boolean isLastItem) throws
            ELoyaltyException {

        TDiscountRoundup.ValueDiscountPriceRoundup pricingRounding = TDiscountRoundup.ValueDiscountPriceRoundup.VDPR_STANDARD_WITH_SPLIT_ITEMS;

        ArrayList<TPozycjaDoRabatuKwotowego> poprzednieSprawdzonePozycjeList = new ArrayList<TPozycjaDoRabatuKwotowego>();

        for (int licznik = 0; licznik < pozycjeKwotowe.size(); licznik++) {
            TPozycjaDoRabatuKwotowego bufor = pozycjeKwotowe.get(licznik);
            TPozycjaDoRabatuKwotowego pozycja = bufor.duplicate();

            INumber wynikIlosc = pozycja.quantity;

            if (wynikIlosc.compareTo(TNumbersFactory.ONE) > 0) {

                List<TPozycjaDoRabatuKwotowego> pozycjeSprawdzaneSubListList = new ArrayList<TPozycjaDoRabatuKwotowego>();
                if (licznik < pozycjeKwotowe.size()) {
                    pozycjeSprawdzaneSubListList = pozycjeKwotowe.subList(licznik + 1, pozycjeKwotowe.size());
                }

                ArrayList<TPozycjaDoRabatuKwotowego> nowePozycjeList = new ArrayList<TPozycjaDoRabatuKwotowego>();
                ArrayList<TPozycjaDoZmiany> nowePozZmianamiIlosciList = new ArrayList<TPozycjaDoZmiany>();

                while (wynikIlosc.compareTo(TNumbersFactory.ONE) > 0) {
                    wynikIlosc = wynikIlosc.subtract(TNumbersFactory.ONE);

                    INumber nowaKwotaPodatku = pozycja.price.multiply(TNumbersFactory.ONE);
                    TPozycjaDoRabatuKwotowego nowaPozycja1 = new TPozycjaDoRabatuKwotowego(
                            TNumbersFactory.ONE, pozycja.price, nowaKwotaPodatku, pozycja.basePrice, pozycja.basePriceMin,
                            pozycja.poz, pozycja.uuId
                    );
                    nowePozycjeList.add(nowaPozycja1);
                    nowePozZmianamiIlosciList.add(new TPozycjaDoZmiany(pozycja.poz, pozycja.uuId, TNumbersFactory.ONE, true));

                    nowaKwotaPodatku = pozycja.price.multiply(wynikIlosc);
                    TPozycjaDoRabatuKwotowego nowaPozycja2 = new TPozycjaDoRabatuKwotowego(
                            wynikIlosc, pozycja.price, nowaKwotaPodatku, pozycja.basePrice, pozycja.basePriceMin,
                            pozycja.poz, pozycja.uuId
                    );
                    ArrayList<TPozycjaDoRabatuKwotowego> listaPozycjiSprawdzanychDy = new ArrayList<TPozycjaDoRabatuKwotowego>();
                    listaPozycjiSprawdzanychDy.addAll(poprzednieSprawdzonePozycjeList);
                    listaPozycjiSprawdzanychDy.addAll(nowePozycjeList);
                    listaPozycjiSprawdzanychDy.add(nowaPozycja2);
                    listaPozycjiSprawdzanychDy.addAll(pozycjeSprawdzaneSubListList);

                    INumber wynik = TPCLoyaltyRuleTools.sprawdzWartoscRabatu(listaPozycjiSprawdzanychDy, new ArrayList<TPozycjaDoRabatuKwotowego>(), wartoscPoRabacieKwotowa, pricingRounding, true);
                    if (wartoscPoRabacieKwotowa.compareTo(wynik) == 0) {
                        return new TRozbiciePozycji(pozycja, wynikIlosc, nowePozZmianamiIlosciList, isLastItem);
                    }

                    if (wynikIlosc.compareTo(TNumbersFactory.ONE) <= 0) {
                        break;
                    }
                }
                // Once every split of a line has failed, the original entry is kept as it was, so
                // later lines are tested against it.
                poprzednieSprawdzonePozycjeList.add(bufor);
            } else {
                // Jeżeli ilosc jest mniejsza to nie rozbijay
                poprzednieSprawdzonePozycjeList.add(pozycja);
            }

        }

        return null;
    }

    /**
     * First tries to split a single line into a group of kwotaMin units and a remainder. If that
     * does not apply or does not match, it splits off one unit at a time across all lines,
     * returning at the first exact match or null.
     */
    public static TRozbiciePozycji przygotujRozbiciePozycji(ArrayList<TPozycjaDoRabatuKwotowego> pozycjeKwotowe, INumber wartoscPoRabacieKwotowa, INumber kwotaMin,
            boolean isLastItem) throws ELoyaltyException {

        // The shortcut needs exactly one line with an integral quantity, a positive kwotaMin, and
        // a quantity greater than kwotaMin.
        if (pozycjeKwotowe.size() == 1 && pozycjeKwotowe.get(0).quantity.isIntegral() && kwotaMin.isPositive()
                && pozycjeKwotowe.get(0).quantity.compareTo(kwotaMin) > 0) {
            INumber[] division = wartoscPoRabacieKwotowa.divideAndRemainder(kwotaMin);
            // Goes on only when the remainder returned by divideAndRemainder, multiplied by 100,
            // is integral, that is, when it has at most two decimal places.
            if (division[1].multiply(TNumbersFactory.HUNDRED).isIntegral()){
                TPozycjaDoRabatuKwotowego bufor = pozycjeKwotowe.get(0);
                TPozycjaDoRabatuKwotowego pozycja = bufor.duplicate();

                INumber nowaKwotaPodatku = pozycja.price.multiply(kwotaMin);
                TPozycjaDoRabatuKwotowego nowaPozycja1 = new TPozycjaDoRabatuKwotowego(kwotaMin, pozycja.price, nowaKwotaPodatku, pozycja.basePrice, pozycja.basePriceMin, pozycja.poz, pozycja.uuId);
                // Example: quantity 5 and kwotaMin 2 give a test line of 2 units and a remainder
                // of 3.
                INumber wynikIlosc = pozycja.quantity.subtract(kwotaMin);
                ArrayList<TPozycjaDoRabatuKwotowego> listaPozycjiSprawdzanychDy = new ArrayList<TPozycjaDoRabatuKwotowego>();
                listaPozycjiSprawdzanychDy.add(nowaPozycja1);

                TDiscountRoundup.ValueDiscountPriceRoundup pricingRounding = TDiscountRoundup.ValueDiscountPriceRoundup.VDPR_STANDARD_WITH_SPLIT_ITEMS;
                // Only the single test line of kwotaMin units is checked. If the discount on it
                // equals the target, the line is split and the remainder becomes a new line.
                if (wartoscPoRabacieKwotowa.compareTo(TPCLoyaltyRuleTools.sprawdzWartoscRabatu(listaPozycjiSprawdzanychDy, new ArrayList<TPozycjaDoRabatuKwotowego>(), wartoscPoRabacieKwotowa, pricingRounding, true)) == 0) {
                    ArrayList<TPozycjaDoZmiany> nowePozZmianamiIlosciList = new ArrayList<TPozycjaDoZmiany>();
                    nowePozZmianamiIlosciList.add(new TPozycjaDoZmiany(pozycja.poz, pozycja.uuId, wynikIlosc, true));
                    // Here the original is kept or re-added with kwotaMin units, and the new line
                    // gets the rest; with quantity 5 and kwotaMin 2, that is 2 on the original and
                    // 3 on the new line.
                    return new TRozbiciePozycji(pozycja, kwotaMin, nowePozZmianamiIlosciList, isLastItem);
                }
            }
        }

        TDiscountRoundup.ValueDiscountPriceRoundup pricingRounding = TDiscountRoundup.ValueDiscountPriceRoundup.VDPR_STANDARD_WITH_SPLIT_ITEMS;

        ArrayList<TPozycjaDoRabatuKwotowego> poprzednieSprawdzonePozycjeList = new ArrayList<TPozycjaDoRabatuKwotowego>();

        for (int licznik = 0; licznik < pozycjeKwotowe.size(); licznik++) {
            TPozycjaDoRabatuKwotowego bufor = pozycjeKwotowe.get(licznik);
            // The copy is changed as the search runs, while bufor, the original entry, is what
            // later candidate lists see.
            TPozycjaDoRabatuKwotowego pozycja = bufor.duplicate();

            INumber wynikIlosc = pozycja.quantity;

            if (wynikIlosc.compareTo(TNumbersFactory.ONE) > 0) {

                List<TPozycjaDoRabatuKwotowego> pozycjeSprawdzaneSubListList = new ArrayList<TPozycjaDoRabatuKwotowego>();
                if (licznik < pozycjeKwotowe.size()) {
                    // subList is a view of the lines after the current one and is empty for the
                    // last line; those lines go into every candidate unchanged.
                    pozycjeSprawdzaneSubListList = pozycjeKwotowe.subList(licznik + 1, pozycjeKwotowe.size());
                }

                ArrayList<TPozycjaDoRabatuKwotowego> nowePozycjeList = new ArrayList<TPozycjaDoRabatuKwotowego>();
                ArrayList<TPozycjaDoZmiany> nowePozZmianamiIlosciList = new ArrayList<TPozycjaDoZmiany>();

                // With quantity 4, the passes leave remainders of 3, 2 and 1 next to one, two and
                // three one-unit lines, then the loop breaks. A quantity of 2.5 is tried as 1 plus
                // 1.5, then as 1, 1 and 0.5, so the remainder can be fractional.
                while (wynikIlosc.compareTo(TNumbersFactory.ONE) > 0) {
                    wynikIlosc = wynikIlosc.subtract(TNumbersFactory.ONE);

                    INumber nowaKwotaPodatku = pozycja.price.multiply(TNumbersFactory.ONE);
                    TPozycjaDoRabatuKwotowego nowaPozycja1 = new TPozycjaDoRabatuKwotowego(
                            TNumbersFactory.ONE, pozycja.price, nowaKwotaPodatku, pozycja.basePrice, pozycja.basePriceMin,
                            pozycja.poz, pozycja.uuId
                    );
                    nowePozycjeList.add(nowaPozycja1);
                    nowePozZmianamiIlosciList.add(new TPozycjaDoZmiany(pozycja.poz, pozycja.uuId, TNumbersFactory.ONE, true));

                    nowaKwotaPodatku = pozycja.price.multiply(wynikIlosc);
                    TPozycjaDoRabatuKwotowego nowaPozycja2 = new TPozycjaDoRabatuKwotowego(
                            wynikIlosc, pozycja.price, nowaKwotaPodatku, pozycja.basePrice, pozycja.basePriceMin,
                            pozycja.poz, pozycja.uuId
                    );
                    // Candidates keep receipt order: lines already passed, the one-unit lines
                    // split off so far, the remainder, then the lines that follow.
                    ArrayList<TPozycjaDoRabatuKwotowego> listaPozycjiSprawdzanychDy = new ArrayList<TPozycjaDoRabatuKwotowego>();
                    listaPozycjiSprawdzanychDy.addAll(poprzednieSprawdzonePozycjeList);
                    listaPozycjiSprawdzanychDy.addAll(nowePozycjeList);
                    listaPozycjiSprawdzanychDy.add(nowaPozycja2);
                    listaPozycjiSprawdzanychDy.addAll(pozycjeSprawdzaneSubListList);

                    INumber wynik = TPCLoyaltyRuleTools.sprawdzWartoscRabatu(listaPozycjiSprawdzanychDy, new ArrayList<TPozycjaDoRabatuKwotowego>(), wartoscPoRabacieKwotowa, pricingRounding, true);
                    // A split is accepted only when the recomputed discount equals
                    // wartoscPoRabacieKwotowa exactly; a near match does not count.
                    if (wartoscPoRabacieKwotowa.compareTo(wynik) == 0) {
                        return new TRozbiciePozycji(pozycja, wynikIlosc, nowePozZmianamiIlosciList, isLastItem);
                    }

                    if (wynikIlosc.compareTo(TNumbersFactory.ONE) <= 0) {
                        break;
                    }
                }
                poprzednieSprawdzonePozycjeList.add(bufor);
            } else {
                // Jeżeli ilosc jest mniejsza to nie rozbijay
                poprzednieSprawdzonePozycjeList.add(pozycja);
            }

        }

        return null;
    }

    /**
     * Counts the lines marked virtual, which przygotujPozycjeDoRozbicia appends for split-off
     * parts; log compares this count with maxRozbic.
     */
    public static int countVirtualItems(ArrayList<TProductPosition> sourceReceipt) {

        int result = 0;
        for (TProductPosition position : sourceReceipt) {
            if (position.isVirtual)
                result++;
        }

        return result;
    }

    /**
     * Changes the positions that transactionGroups returns for each index and appends new ones to
     * sourceReceipt. It then returns PRZELICZ_JESZCZE_RAZ so that the rule is calculated again on
     * the changed receipt.
     */
    public static TLoyaltyRuleCalculated przygotujPozycjeDoRozbicia(ArrayList<TProductPosition> sourceReceipt, TTRansactionProductGroupManager transactionGroups,
                                                                    TRozbiciePozycji rozbicie) {
        // Zmiana ilości
        for (TPozycjaDoZmiany pozycja : rozbicie.pozycjeDoZmianyIlosciList) {
            TProductPosition transactionPos = transactionGroups.getProduct(pozycja.index);
            transactionPos.quantity = pozycja.quantity;
            // Value and base value are recomputed from the new quantity and rounded to two
            // decimals; for example, quantity 3 at price 1.99 gives 5.97.
            transactionPos.value = transactionPos.quantity.multiply(transactionPos.price).round(2);
            transactionPos.baseValue = transactionPos.quantity.multiply(transactionPos.basePrice).round(2);
            transactionPos.isQuantityChanged = true;

        }

        // Storno
        for (TPozycjaDoZmiany pozycja : rozbicie.pozycjeDoStornowaniaList) {
            TProductPosition transactionPos = transactionGroups.getProduct(pozycja.index);
            // A cancelled line keeps its quantity and values; only the storno flag is set.
            transactionPos.forceStorno = true;
        }

        // Dodanie atrybutów dla nie wydzielonych jako nowe
        for(TPozycjaDoZmiany pozycja 
                : rozbicie.pozycjeDoDodaniaList) {
            // This pass updates existing lines in place for entries not marked as new, such as the
            // remainder re-added by TRozbiciePozycji; new entries are handled in the next loop.
            if (pozycja.isWydzielonaJakoNowa) {
                continue;
            }
            TProductPosition transactionPos = transactionGroups.getProduct(pozycja.index);
            transactionPos.quantity = pozycja.quantity;
            transactionPos.value = transactionPos.quantity.multiply(transactionPos.price).round(2);
            transactionPos.baseValue = transactionPos.quantity.multiply(transactionPos.basePrice).round(2);
            transactionPos.isQuantityChanged = true;
        }

        int offset = 0;
        for(TPozycjaDoZmiany pozycja 
                : rozbicie.pozycjeDoDodaniaList) {
            if (! pozycja.isWydzielonaJakoNowa) {
                continue;
            }

            // Each new line is built from a duplicate of the source position and then given its
            // own quantity and values.
            TProductPosition transactionPos = transactionGroups.getProduct(pozycja.index).duplicate();
            transactionPos.quantity = pozycja.quantity;
            transactionPos.value = transactionPos.quantity.multiply(transactionPos.price).round(2);
            transactionPos.baseValue = transactionPos.quantity.multiply(transactionPos.basePrice).round(2);
            transactionPos.isVirtual = true;
            // New lines are numbered after the current product count in order, for example 6, 7
            // and 8 when the count is 6.
            transactionPos.indexOnReceipt = transactionGroups.getProductCount() + offset++; // dopisuję na końcu
            // The flag is cleared because the storno pass above may have marked the source
            // position before it was duplicated.
            transactionPos.forceStorno = false;
            sourceReceipt.add(transactionPos);
        }

        return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ);
    }

    /**
     * Rebuilds one TRozbiciePozycji per item UUID from the flags left on positions by
     * przygotujPozycjeDoRozbicia, so all the parts of one original item end up in the same object.
     */
    public static HashMap<String, TRozbiciePozycji> przygotujRozbiciePozycji(ArrayList<TProductPosition> transaction) {
        HashMap<String, TRozbiciePozycji> itemsToSplitHash = new HashMap<String, TRozbiciePozycji>();

        for(TProductPosition pozycja: transaction) {
            // Pozycje wirtualne , anulowanie rabatu i ilość
            if (!pozycja.isVirtual && pozycja.isQuantityChanged == false  && ! pozycja.forceStorno){
                continue;
            }

            TRozbiciePozycji rozbieniePozycji = itemsToSplitHash.get(pozycja.uuid.toString());

            if (rozbieniePozycji == null) {
                rozbieniePozycji = new TRozbiciePozycji();
            }

            // The branches exclude each other in this order: storno, then virtual, then quantity
            // change. A cancelled position produces both a cancel entry with zero and a non-new
            // add entry with its current quantity.
            if (pozycja.forceStorno) {
                TPozycjaDoZmiany pozSrornowana = new TPozycjaDoZmiany(pozycja.indexOnReceipt, pozycja.uuid, TNumbersFactory.ZERO, false);
                rozbieniePozycji.pozycjeDoStornowaniaList.add(pozSrornowana);

                TPozycjaDoZmiany pozdNowaRabatowana = new TPozycjaDoZmiany(pozycja.indexOnReceipt, pozycja.uuid, pozycja.quantity, false);
                rozbieniePozycji.pozycjeDoDodaniaList.add(pozdNowaRabatowana);
            }
            else if (pozycja.isVirtual) {
                TPozycjaDoZmiany pozZmianaIlosci1 = new TPozycjaDoZmiany(pozycja.indexOnReceipt, pozycja.uuid, pozycja.quantity, true);
                rozbieniePozycji.pozycjeDoDodaniaList.add(pozZmianaIlosci1);
            } else if (pozycja.isQuantityChanged) {
                TPozycjaDoZmiany pozZmianaIlosci2 = new TPozycjaDoZmiany(pozycja.indexOnReceipt, pozycja.uuid, pozycja.quantity, false);
                rozbieniePozycji.pozycjeDoZmianyIlosciList.add(pozZmianaIlosci2);
            }
            itemsToSplitHash.put(pozycja.uuid.toString(), rozbieniePozycji);
        }

        return itemsToSplitHash;
    }

    /**
     * Writes only warnings. It always warns for NIE_UDALO_ROZBIC_SIE_POZYCJI; for any other type
     * it warns only when the virtual line count exceeds maxRozbic, and otherwise logs nothing.
     */
    public static void log(IEventJournal eventJournal, IWebLoyaltyDiscountRule rule, TLoyaltyRuleCalculatedType infoDoPrzewalania, ArrayList<TProductPosition> sourceReceipt) {

        String description = AWebLoyaltyDiscountRule.getRuleTypeName(rule.getType()).toLowerCase() + " [ruleId ="+rule.getRuleId()+"] ";
        Level level;

        if (infoDoPrzewalania == TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI) {
            level = Level.WARNING;
            description = "Nie udało rozbić się rabatu w regule: "+description;
            eventJournal.logEvent(level, description);
        } else {
            // Wydudlić info o ilości rozbić
            int maxRozbic = TRozbiciePozycji.maxRozbic;
            int ile = countVirtualItems(sourceReceipt);
            if (maxRozbic < ile) {
                description = "Nie udało rozbić się rabatu w regule: " + description + ". "+"Ilość pozycji wprowadzonych z rozbicia "+ile+" przekracza dopuszczalną ilość: "+maxRozbic;
                level = Level.WARNING;
                eventJournal.logEvent(level, description);
            }
        }
    }

}
