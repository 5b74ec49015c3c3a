package pl.com.galnolix.retail.loyalty.pcl.rule;

import java.util.ArrayList;

import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.TDefaultDiscountItemRule;
import pl.com.galnolix.retail.loyalty.TDefaultDiscountRuleFactory;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycji;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycjiFunction;
import pl.com.galnolix.retail.loyalty.TRoznicaWWartosciRabatu;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Spreads a value discount or a value markup over receipt positions through
 * ILoyaltyDiscountSetter.
 */
public class TPCLoyaltyDefaultFunction {

    /**
     * Wykonuje rabat kwotowy na paragon
     *
     * @param discountSetter ILoyaltyDiscountSetter - interfejs do nakładania
     * rabatu na paragon
     * @param kwotaRabatu INumber - wartość rabatu do rozlozenia
     */
    public static void wykonajRabatKwotowyNaCalyParagon(ILoyaltyDiscountSetter discountSetter, INumber kwotaRabatu, ArrayList<TWebLoyalty.TProductPosition> pozycjeParagonu, ArrayList<TWebLoyalty.TProductPosition> targetPositions, boolean przygotujRozbijanie) throws ELoyaltyException {
        // nie ma sensu liczyc nic jesli rabat kwotoyw to zero...
        if (kwotaRabatu.isZero()) {
            // A zero amount leaves the receipt untouched. Otherwise the loop below repeats until
            // calculateRabatKwotowy reports PRZELICZONO, splitting receipt positions on the way if
            // the setter and the caller allow it.
            return;
        }
        // tworze kopie pozycji paragonu
        ArrayList<TWebLoyalty.TProductPosition> pozycjeParagonuKopia = copy(pozycjeParagonu);
        // ustalanie wszystkich pozycji dla których istniej mozliwosc udzielenia rabatu kwotowego
        ArrayList<TPozycjaDoRabatuKwotowego> pozycje = TPCLoyaltyRuleTools.ustalPozycjeDoRabatuKwotowego(targetPositions);
        // rozbijanie pozycji musi byc dopuszczone w naglowku paragonu i dodatkowo jesli podyktowane to logika wykonanych promocji z kuponów
        boolean mozlwioscRozbijaniaDozwolona = ((discountSetter.isSplitItemsByDiscountValue()) && (przygotujRozbijanie));
        // wynik ostatniego przeliczenia
        TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType przeliczenie = null;
        // aktualnie przeliczane pozycje paragonu
        ArrayList<TWebLoyalty.TProductPosition> activatePozycjeParagonu = pozycjeParagonu;
        // liczenie wykonuje tyle razy ile uzyskamy informacje ze trzeba rozbic pozycje do konca
        while (true) {
            // tryb obslugi wystepuje wylacznie po ponownym przeliczeniu w kontekscie rozbijania pozycji
            boolean trybObslugi = ((mozlwioscRozbijaniaDozwolona) && (przeliczenie == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ));
            // jesli rozbicie sie nie udalo lub ilosc pozycji przekracza limit 30 to rabat kwotowy wykonuje bez rozbijania
            if ((przeliczenie == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI) || (TRozbiciePozycjiFunction.countVirtualItems(activatePozycjeParagonu) > 30)) {
                // Fallback: the last pass could not split, or the receipt would exceed 30 virtual
                // items. Work restarts from the snapshot taken before any split. With both flags
                // false, calculateRabatKwotowy skips the split logic and always returns
                // PRZELICZONO, so the loop ends on the next pass.
                activatePozycjeParagonu = pozycjeParagonuKopia;
                // wylaczam tryb rozbijania pozycji
                trybObslugi = false;
                mozlwioscRozbijaniaDozwolona = false;
            }
            // liczenie rabatów kwotowyhc
            przeliczenie = calculateRabatKwotowy(discountSetter, kwotaRabatu, activatePozycjeParagonu, pozycje, mozlwioscRozbijaniaDozwolona, trybObslugi);

            // odczytywanie wyniku przeliczenia
            if (przeliczenie == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO) {
                // Only PRZELICZONO ends the method. PRZELICZ_JESZCZE_RAZ and
                // NIE_UDALO_ROZBIC_SIE_POZYCJI just go round again.
                return;
            } else if (przeliczenie == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ) {
                // mechanizm rozbijania pozycji
                // zapamiętuje ile pozycji ma w tej chwili paragon
                int rozmiarListyTranzakcji = discountSetter.getItemsCount();
                // przekazuje pozycje rozbicia do interfejsu
                for (TRozbiciePozycji rozbijanaPozycja : TRozbiciePozycjiFunction.przygotujRozbiciePozycji(activatePozycjeParagonu).values()) {
                    // The splits are applied to the receipt itself. Any rows they create are
                    // appended after the count saved above.
                    discountSetter.rozbijPozycje(rozbijanaPozycja);
                }

                // The working list is rebuilt from the receipt's current data. First come the
                // original positions by their indexes from the snapshot, then the rows the splits
                // added.
                activatePozycjeParagonu = new ArrayList<TWebLoyalty.TProductPosition>();
                // przypadku kiedy zostaly zrobione rozbicia
                // wykonuje synchronizacjeparagonu
                for (TWebLoyalty.TProductPosition productPosition : pozycjeParagonuKopia) {
                    // Voided positions are left out so no discount lands on them.
                    if (discountSetter.isItemStorno(productPosition.indexOnReceipt)) {
                        continue;
                    }
                    // dane pozycji pobieram z paragonu
                    activatePozycjeParagonu.add(new TWebLoyalty.TProductPosition(discountSetter.getItemProductCode(productPosition.indexOnReceipt).getHashCode(), productPosition.indexOnReceipt, discountSetter.getItemQuantity(productPosition.indexOnReceipt), discountSetter.getPrice(productPosition.indexOnReceipt), discountSetter.getItemBasePrice(productPosition.indexOnReceipt), discountSetter.getItemBasePriceMin(productPosition.indexOnReceipt), discountSetter.getItemValue(productPosition.indexOnReceipt), discountSetter.getItemBaseValue(productPosition.indexOnReceipt), discountSetter.getItemUUID(productPosition.indexOnReceipt)));
                }
                // The count was taken before splitting, so this range covers exactly the rows
                // appended by the splits.
                for (int index = rozmiarListyTranzakcji; index < discountSetter.getItemsCount(); index++) {
                    if (discountSetter.isItemStorno(index)) {
                        continue;
                    }
                    activatePozycjeParagonu.add(new TWebLoyalty.TProductPosition(discountSetter.getItemProductCode(index).getHashCode(), index, discountSetter.getItemQuantity(index), discountSetter.getPrice(index), discountSetter.getItemBasePrice(index), discountSetter.getItemBasePriceMin(index), discountSetter.getItemValue(index), discountSetter.getItemBaseValue(index), discountSetter.getItemUUID(index)));
                }
            }
        }
    }

    private static TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType calculateRabatKwotowy(ILoyaltyDiscountSetter discountSetter, INumber kwotaRabatu, ArrayList<TWebLoyalty.TProductPosition> pozycjeParagonu, ArrayList<TPozycjaDoRabatuKwotowego> pozycje, boolean mozlwioscRozbijaniaDozwolona, boolean trybObslugi) throws ELoyaltyException {
        // ustalanie wszystkich pozycji dla których istniej mozliwosc udzielenia rabatu kwotowego
        ArrayList<TPozycjaDoRabatuKwotowego> pozycjeDoRabatu = TPCLoyaltyRuleTools.ustalPozycjeDoRabatuKwotowego(pozycjeParagonu);

        // obliczam podstawiony rabat kwotowy dla poszczególnych pozycji na paragonie
        ArrayList<TPositionDiscount> rabatyPozycji = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(pozycjeDoRabatu, pozycje, kwotaRabatu, discountSetter.getValueDiscountPriceRoundupMethod(), true);
        // zmienne pomocnicze kwot
        INumber wartoscPrzekazanychRabatow = TNumbersFactory.ZERO;
        // przygotowywanie przekazania rabatów
        ArrayList<TWebLoyalty.TRabatKwotowyDoNalozenia> przygotowaneValueDiscounts = new ArrayList<TWebLoyalty.TRabatKwotowyDoNalozenia>();

        // lecimy po tabicy do której wskazuje zmienna rabatyPozycji
        for (TPositionDiscount pozycjaRabatu : rabatyPozycji) {
            // Example: basePrice 3.33, quantity 3 and unit discount 0.10 give 9.99 before and 9.69
            // after, a difference of 0.30. Each value is rounded to 2 places before subtracting.
            // The sum of these differences is compared with the requested amount.
            INumber ilosc = pozycjaRabatu.getQuantity();
            INumber basePriceRabatu = pozycjaRabatu.basePrice;
            INumber oczekiwanaWartoscPozycja = basePriceRabatu.multiply(ilosc).round(2);
            INumber finalnaCenaPozycji = basePriceRabatu.subtract(pozycjaRabatu.discountInPrice);
            INumber uzyskanaWartoscPozycji = finalnaCenaPozycji.multiply(ilosc).round(2);

            INumber rabatNaPozycjiPrzekazywany = pozycjaRabatu.discountInPrice;
            INumber valueRabat = rabatNaPozycjiPrzekazywany.multiply(ilosc).round(2);
            INumber roznica = oczekiwanaWartoscPozycja.subtract(uzyskanaWartoscPozycji);
            // zmienne pomocnicze kwoty
            wartoscPrzekazanychRabatow = wartoscPrzekazanychRabatow.add(roznica);
            // dolaczam pozycje rabatu kwotowego do podzialu na paragonie
            przygotowaneValueDiscounts.add(new TWebLoyalty.TRabatKwotowyDoNalozenia(pozycjaRabatu, pozycjaRabatu.getValueDiscount(), ilosc));
        }

        // mechanizm rozbijanai pozycji uruchamiam tylko przy pierszym obielczeniu, potem rabaty sa finalne.
        if ((pozycjeParagonu.size() > 0) && (mozlwioscRozbijaniaDozwolona)) {
            // liczenie roznicy miedzy podstawioną wartoscią rabatov a wartoscią skalkulowaną przez ILoyaltyDiscountSetter
            TRoznicaWWartosciRabatu roznica = obliczRozniceWRabatachKwotowych(discountSetter.isSplitItemsByDiscountValue(), wartoscPrzekazanychRabatow, kwotaRabatu, pozycjeDoRabatu);
            // Non-null only when splitting is allowed and the summed discounts differ from the
            // requested amount. In that case nothing is applied in this pass.
            if (roznica != null) {
                // przygotowywanie informacji na temat polityki rozbijania pozycji na paragonie
                TRozbiciePozycji rozbicie = discountSetter.przygotujRozbiciePozycji(pozycjeDoRabatu, kwotaRabatu, TNumbersFactory.ZERO);
                // rozbicie moze nie zostac przygotowane
                if (rozbicie != null) {
                    // Synchronizacja struktury pozycji z rozbiciem na paragonie
                    TRozbiciePozycjiFunction.przygotujPozycjeDoRozbicia(pozycjeParagonu, new TWebLoyalty.TTRansactionProductGroupManager(TDiscountRoundup.ValueDiscountPriceRoundup.VDPR_STANDARD_WITH_SPLIT_ITEMS, pozycjeParagonu, discountSetter.getItemsCount()), rozbicie);
                    // flaga ze pozycja do rozbicia zostala przygotowana
                    return TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ;
                } else {
                    // The setter prepared no split. The caller then falls back to the unsplit
                    // snapshot.
                    return TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI;
                }
            }
        }

        // Sprawdzanie, czy nastąpiło rozbicie
        if (trybObslugi) {
            // Handling mode: no difference remains, but the prepared split is not on the receipt
            // yet. The caller applies it and recalculates, so discounts are only ever added on the
            // PRZELICZONO path.
            return TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ;
        }

        // przekazania rabatów kwotowych do interfejsu
        for (TWebLoyalty.TRabatKwotowyDoNalozenia wartPosRaabt : przygotowaneValueDiscounts) {
            // Each discount is applied by receipt index. The per-unit price discount is passed as
            // a VALUE discount.
            int indexPozycjiNaParagonie = wartPosRaabt.posDiscount.getIndex();
            // pobieram kwote rabatu
            INumber wartoscRabatuAdaptera = wartPosRaabt.posDiscount.getValueDiscount();

            IDiscount odpRabat = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, wartoscRabatuAdaptera);
            // nawet gdyby byl to rabat procentowy to i tak przekazuje go jako wartosciowy
            TDefaultDiscountItemRule rule = TDefaultDiscountRuleFactory.createItemRule(wartoscRabatuAdaptera, odpRabat, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_KWOTOWY_NA_CALY_PARAGON);
            // nakladam rabat
            discountSetter.addDiscount(indexPozycjiNaParagonie, rule, false, false, false);
        }
        return TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO;
    }

    /**
     * Builds a new list of duplicate() results. The working list, which przygotujPozycjeDoRozbicia
     * modifies, is therefore never the same list object as this fallback.
     */
    private static ArrayList<TWebLoyalty.TProductPosition> copy(ArrayList<TWebLoyalty.TProductPosition> pozycjeParagonu) {
        // allokuje zmienna bo za moment mam zamiar zapełnic
        ArrayList<TWebLoyalty.TProductPosition> kopia = new ArrayList<TWebLoyalty.TProductPosition>();
        // kopie pozycji w paragonie
        for (TWebLoyalty.TProductPosition pozycja : pozycjeParagonu) {
            kopia.add(pozycja.duplicate());
        }
        return kopia;
    }

    /**
     * Wykonuje narzut kwotowy na paragon
     *
     * @param discountSetter ILoyaltyDiscountSetter - interfejs do nakładania
     * rabatu na paragon
     * @param kwotaNarzutu INumber - wartość narzutu do rozlozenia
     */
    public static void wykonajNarzutKwotowyNaCalyParagon(ILoyaltyDiscountSetter discountSetter, INumber kwotaNarzutu, ArrayList<TWebLoyalty.TProductPosition> pozycjeParagonu, ArrayList<TWebLoyalty.TProductPosition> targetPositions) throws ELoyaltyException {
        // ustalanie wszystkich pozycji dla których istniej mozliwosc udzielenia rabatu kwotowego
        ArrayList<TPozycjaDoRabatuKwotowego> pozycje = TPCLoyaltyRuleTools.ustalPozycjeDoRabatuKwotowego(pozycjeParagonu);
        // ustalanie pozycji do których ma być nalozony naliczony narzut
        ArrayList<TPozycjaDoRabatuKwotowego> pozycjeDoNalozeniaNarzutu = TPCLoyaltyRuleTools.ustalPozycjeDoRabatuKwotowego(targetPositions);
        // ustalam rabaty w ujeciu wartosciowym
        ArrayList<TPositionDiscount> obliczoneNarzuty = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(pozycje, pozycjeDoNalozeniaNarzutu, kwotaNarzutu, discountSetter.getValueDiscountPriceRoundupMethod(), false);

        // wszystko przekazuje do ILoyaltyDiscountSetter
        for (TPositionDiscount obliczonyNarzut : obliczoneNarzuty) {
            // Markups go straight to the receipt as MARKUP_VALUE, with no splitting loop.
            IDiscount thisDiscountAdapter = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.MARKUP_VALUE, obliczonyNarzut.getValueDiscount());
            // stoworzenie elementu rabatu
            TDefaultDiscountItemRule rule = TDefaultDiscountRuleFactory.createItemRule(obliczonyNarzut.getValueDiscount(), thisDiscountAdapter, ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED, ILoyaltyDiscountSetter.DefaultDiscountFrom.RABAT_KWOTOWY_NA_CALY_PARAGON);
            // nakladam narzut

            discountSetter.addDiscount(obliczonyNarzut.getIndex(), rule, false, false, false);

            // Runs after addDiscount for the same index. Reversing the two calls changes which of
            // them the receipt sees last.
            discountSetter.setDiscount(obliczonyNarzut.getIndex(), TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.MARKUP_VALUE, TNumbersFactory.ZERO));
        }
    }

    /*
     * Funkcja oblicza roznice miedzy zleconych rabatami a faktycznie udzielonymi
     */

    public static TRoznicaWWartosciRabatu obliczRozniceWRabatachKwotowych(boolean mozlwioscRozbijaniaDozwolona, INumber sumaValueRabatów, INumber kwotaRabatu, ArrayList<TPozycjaDoRabatuKwotowego> pozycje) {
        // rozbicie dozwolone poprzez parametry wejsciowe
        if (!mozlwioscRozbijaniaDozwolona) {
            // Null means "no split needed" to calculateRabatKwotowy. It is returned when splitting
            // is disallowed or when the sums match.
            return null;
        }
        // wartosc rabatów zgodna ze wartoscia rabatu
        // czyli paragon rozbic nie wyamga
        if (sumaValueRabatów.compareTo(kwotaRabatu) == 0) {
            // Exact comparison: requested 10.00 against a summed 9.99 already produces a
            // difference object.
            return null;
        }
        // Receipt indexes of the candidate positions. With no candidates the list is empty, but a
        // difference is still returned.
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (TPozycjaDoRabatuKwotowego pozycja : pozycje) {
            positions.add(Integer.valueOf(pozycja.poz));
        }
        // finalne wyliczenie roznicy
        return new TRoznicaWWartosciRabatu(sumaValueRabatów, kwotaRabatu, positions);
    }

}
