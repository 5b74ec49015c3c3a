/*
 * Issues and redeems value coupons for an online loyalty rule. emission checks the qualifying
 * basket value against the rule thresholds and, if a bonus results, creates one coupon plus its
 * rule-usage record. realization first keeps only coupons whose rule id matches the rule and caps
 * how many may be used by the basket value. It then loops over realizationRule, rebuilding the
 * eligible item list and splitting transaction items through the setter until the pass reports
 * PRZELICZONO. The setter, the used-product controller and the coupon objects are shared and
 * changed in place, so coupon statuses and item availability persist for later rules.
 */
package pl.com.galnolix.retail.loyalty.pcl.online.coupon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.coupons.ICouponsPmtCouponAddionalInfo;
import pl.com.galnolix.coupons.TFactoryCouponsPmt;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.discount.TDiscountFactory;
import pl.com.galnolix.retail.loyalty.AWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyCouponCalculated;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TPozycjaDoZmiany;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycji;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycjiFunction;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLCouponCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.coupon.TPCLCouponEmissionCalculated;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TPCLoyaltyRuleTools;
import pl.com.galnolix.retail.loyalty.pcl.offline.rule.TWebLoyalty;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLProductCheck;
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
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Stateless holder of static helpers; every call works only on the objects passed in, mutating
 * coupons, the discount setter and the product controller rather than keeping its own state.
 */
class TRuleCouponOnline {

    /**
     * class pomocniczy do realizacji bonu
     */
    static class TLocRabatUstawiony {

        private int index = 0;

        /**
         * Part of discountValue already assigned to coupons; starts at zero and only grows, so
         * discountValue minus usedValue is what is still free on the item.
         */
        private INumber usedValue = TNumbersFactory.ZERO;
        private INumber discountValue = TNumbersFactory.ZERO;       // wartosc rabatu
        private INumber discountExpected = TNumbersFactory.ZERO;    // spodziewana wartosc rabatu


        /**
         * usedValue is not taken here, so every new record starts with nothing assigned to
         * coupons.
         */
        public TLocRabatUstawiony(int index, INumber discountValue, INumber discountExpected) {
            this.index = index;
            this.discountValue = discountValue;
            this.discountExpected = discountExpected;
        }

        public INumber getDiscountValue() {
            return discountValue;
        }

        public INumber getDiscountExpected() {
            return discountExpected;
        }

        public int getIndex() {
            return index;
        }

        public INumber getUsedValue() {
            return usedValue;
        }

        public void setUsedValue(INumber usedValue) {
            this.usedValue = usedValue;
        }
    }

    /**
     * emisja kuponu kwotowego
     * @param rule regula bonu
     * @param setter dodawanie rabatu pozycji
     * @param toAccount konto do ktorego przypisany zostanie kupon
     * @return wyliczona emisja kuponu
     */
    static TPCLCouponEmissionCalculated emission(IWebLoyaltyDiscountRule rule,
                                                ILoyaltyDiscountSetter setter,
                                                String toAccount) throws UdrException {
        // tworze pomocniczy obiekt
        TPCLoyaltyRuleOnlineCoupon.RabatEmisjaBonuKwotowego rabatEmisjaBonuKwotowego =
            new TPCLoyaltyRuleOnlineCoupon.RabatEmisjaBonuKwotowego(rule);

        // Stays zero unless one of the threshold branches below picks a rule amount, and a zero
        // bonus means no coupon is issued.
        INumber bonus = TNumbersFactory.ZERO;       // bonus przypisany do kuponu
        INumber wartoscTransakcji = TNumbersFactory.ZERO;
        // Zero also when the second threshold or the extra bonus is unset or zero, which sends the
        // code to the basic-bonus branch.
        INumber q = TNumbersFactory.ZERO;

        // Only items accepted by the threshold checker count towards the basket value compared
        // against the thresholds.
        wartoscTransakcji = TPCLoyaltyRuleTools.calculateTransactionValueWithChecker(setter,
                TPCLProductCheck.createCheckerTreshold(rule));

        // ile razy przekroczony prog dodatkowego bonu (tylko gdy prog i bonus dodatkowy ustawione)
        if (rule.getNumber2() != null && !rule.getNumber2().isZero()
                && rule.getNumber4() != null && !rule.getNumber4().isZero()) {
            // Whole number of times the higher threshold fits in the basket, rounded down; with
            // Number2 = 200, a value of 450 gives 2 and 150 gives 0.
            q = wartoscTransakcji.divide(rule.getNumber2(),
                    0, INumber.ROUNDING_MODE.DOWN);
        }

        // Example with Number1 = 50, Number2 = 200, Number3 = 10, Number4 = 25: value 120 gives q
        // 0 and 120/50 = 2, so bonus 10; value 40 gives 40/50 = 0, so no bonus; value 250 gives q
        // 1, so bonus 25.
        if (q.isZero()) {
            // bon podstawowy, gdy brak progu minimalnego lub osiagniety
            if (rule.getNumber1().isZero()) {
                bonus = rule.getNumber3();
            } else if (wartoscTransakcji.divide(rule.getNumber1(), 0, INumber.ROUNDING_MODE.DOWN).isPositive()) {
                bonus = rule.getNumber3();
            }
        } else {
            // Number4 is used as a flat amount; it is not multiplied by how many times the higher
            // threshold was passed.
            bonus = rule.getNumber4();
        }

        // zadnego bonu z ta regula
        if (!bonus.isPositive()) {
            // An empty result tells the caller this rule issues nothing for the current basket.
            return new TPCLCouponEmissionCalculated();
        }

        String kupon_reguly = rule.getExternalId();
        // The rule id is converted to an int and the rule type to its numeric definition type
        // because the coupon additional info takes those forms.
        int rule_id_int = TUdrIdFactory.createIdFactory().getIntFromId(rule.getRuleId());
        int ruleDefType = AWebLoyaltyDiscountRule.convertFromType(rule.getType());

        ICouponsPmtCouponAddionalInfo addionalInfo = TFactoryCouponsPmt.createAddtionalInfo(rule_id_int, rule.getName(),
                kupon_reguly, rabatEmisjaBonuKwotowego.getImgName1(), rabatEmisjaBonuKwotowego.getImgName2(), ruleDefType);

        // A random UUID string is passed for every issued coupon, so two emissions for the same
        // rule still produce distinct coupons.
        ICouponsPmtCoupon kupon = TFactoryCouponsPmt.createBon(ICouponsPmtCoupon.CouponType.kupon,
                bonus,
                UUID.randomUUID().toString(),
                rabatEmisjaBonuKwotowego.getInfo(), toAccount,
                addionalInfo);

        // Tworze regule
        IPCLRuleUsed regula = TWebLoyaltyFactory.createRuleDescCouponEmission(
                rule.getRuleId(),
                kupon.getBarcode(),
                kupon.getAmount(),
                rule.getType()
        );

        // The usage record is built from the created coupon's barcode and amount, so it matches
        // the coupon returned alongside it.
        return new TPCLCouponEmissionCalculated(regula, kupon);

    }

    /**
     * Sprawdzenie wstepnie kuponow podanych w realizacji
     * @param kupony do weryfikacji
     * @param rule przypisana do bonu
     * @return kupony pasujace do reguly, posortowane wg wartosci
     */
    private static ArrayList<TPCLCouponCalculated> checkCoupons(TPCLCouponCalculated[] kupony,
                                                                IWebLoyaltyDiscountRule rule) {
        // Collects only coupons claimed by this rule; the input array itself is left in its order.
        ArrayList<TPCLCouponCalculated> coupons_verified = new ArrayList<>();

        for (TPCLCouponCalculated k : kupony) {
            // czy polecenia dotyczy bonu
            if (k.isCouponVerified()) {
                // Coupons already claimed while evaluating an earlier rule are skipped, so a
                // coupon is redeemed by at most one rule per pass.
                continue;
            }

            // The coupon's numeric rule id is compared as text with the rule's external id.
            if (!(rule.getExternalId().equals(String.valueOf(k.getCoupon().getRuleId())))) {
                // A mismatching coupon stays unverified, so a later call with another rule can
                // still claim it and replace this status.
                k.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.RULE_NOT_FIND);
                continue;
            }

            // Marked before any threshold check, so even coupons later rejected as too low remain
            // claimed by this rule.
            k.setCouponVerified(true);

            coupons_verified.add(k);
        }

        // Ascending by value, so when the count is capped below, the lowest-value coupons are the
        // ones used.
        Collections.sort(coupons_verified, new Comparator<TPCLCouponCalculated>() {
            @Override
            public int compare(TPCLCouponCalculated o1, TPCLCouponCalculated o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });

        return coupons_verified;

    }

    /**
     * realizacja bonu
     * @param rule realizacja bonu
     * @param setter interfejs do pozycji
     * @return wynik realizacji bonu
     * @throws ELoyaltyException
     */
    static TLoyaltyRuleCalculated realization(IWebLoyaltyDiscountRule rule,
                                              ILoyaltyDiscountSetter setter,
                                              TPCLPruductUsedController productList,
                                              TPCLCouponCalculated[] coupons,
                                              boolean splitItemsByDiscount,
                                              IEventJournal eventJournal)
            throws ELoyaltyException {
        // weryfikuje kupony
        ArrayList<TPCLCouponCalculated> coupons_for_rule =
                checkCoupons(coupons, rule);

        // nie ma kuponow
        if (coupons_for_rule.size() == 0) {
            // No matching coupon means no discount and no status changes beyond those set during
            // the check.
            return new TLoyaltyRuleCalculated();
        }

        // sprawdzam minimalna wartosc transkacji
        INumber transaction = TPCLoyaltyRuleTools.calculateTransactionValueWithChecker(setter,
                TPCLProductCheck.createCheckerTreshold(rule));

        // Strict comparison: a basket exactly equal to the minimum passes, and a zero minimum
        // never rejects.
        if(transaction.compareTo(rule.getNumber1()) == -1) {
            // ustawiam info
            for(TPCLCouponCalculated k : coupons_for_rule) {
                k.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.TRANSACTIONVALUE_IS_TOO_LOW);
            }

            return new TLoyaltyRuleCalculated();
        }

        // ile kuponow mozna
        int ilosci_kuponow = coupons_for_rule.size();
        // With no minimum every matching coupon may be used; otherwise one coupon is allowed per
        // full multiple of the minimum.
        if(!rule.getNumber1().isZero()) {
            // Example: minimum 100, basket 250 and three coupons give 2, so the two lowest coupons
            // are used and the third is rejected.
            INumber ilosc_kupnow_VAR = transaction.divide(rule.getNumber1(), 0, INumber.ROUNDING_MODE.DOWN);

            // The computed count only ever lowers the limit; it never raises it above the number
            // of matching coupons.
            if(ilosc_kupnow_VAR.asInt() <= ilosci_kuponow) {
                ilosci_kuponow = ilosc_kupnow_VAR.asInt();
            }
        }

        // Total face value of the coupons that will be spread as discounts over the eligible
        // items.
        INumber wartosc_kuponow = TNumbersFactory.ZERO;
        ArrayList<TPCLCouponCalculated> coupons_used = new ArrayList<>();

        // iteruj kupony
        for (int i = 0 ; i < coupons_for_rule.size(); i++) {
            // pobieram kupon
            TPCLCouponCalculated cupon_local = coupons_for_rule.get(i);
            // sprawdzam czy mozna wykorzystac
            if(i < ilosci_kuponow) {
                // Because the list is sorted, the first ilosci_kuponow entries are the cheapest
                // coupons.
                wartosc_kuponow = wartosc_kuponow.add(cupon_local.getValue());
                coupons_used.add(cupon_local);

            } else {
                // info ze bez sensu
                cupon_local.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.TRANSACTIONVALUE_IS_TOO_LOW);
                // Coupons past the limit get a too-low status and add nothing to the total.
                continue;
            }
        }

        // pozycje do realizacji bonu
        IPCLProductCheck checker_pozycje_do_rabatu =
            TPCLProductCheck.createChecker(rule, true);

        // Result type of the previous pass; null on the first pass so neither the split-failure
        // branch nor the already-split flag applies.
        TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType realization_prepare = null;

        boolean rozbijac_pozycje = false;

        // Splitting requires both the setter's own setting and the caller's flag.
        if(setter.isSplitItemsByDiscountValue() && splitItemsByDiscount) {
            // rozbijanie pozycji dla realizacjii bonu
            rozbijac_pozycje = true;
        }

        // Items eligible for the discount, built from the transaction through the product
        // controller and the rule's product checker; rebuilt after every split.
        ArrayList<TWebLoyalty.TProductPosition> ab = TPCLoyaltyRuleTools.prepareProductListFromTransaction(
                setter, productList, rule.useCode(), checker_pozycje_do_rabatu);

        // Repeats the redemption attempt, splitting items when asked, and ends only by returning a
        // PRZELICZONO result.
        while (true) {
            // Set only on the pass after PRZELICZ_JESZCZE_RAZ while splitting is still enabled,
            // telling realizationRule that items were already divided.
            boolean rozbito_pozycje = (rozbijac_pozycje
                && realization_prepare == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ);

            // nieudane rozbicie lub zbyt wiele pozycji wirtualnych (ponad 30) - liczymy bez rozbijania
            if ((realization_prepare == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI) ||
                (TRozbiciePozycjiFunction.countVirtualItems(ab) > 30)) {

                // Failed splits or more than 30 virtual items are logged, then the item list is
                // rebuilt and splitting is turned off for all later passes.
                TRozbiciePozycjiFunction.log(eventJournal, rule, realization_prepare, ab);

                // odtworz
                ab = TPCLoyaltyRuleTools.prepareProductListFromTransaction(setter, productList, rule.useCode(), checker_pozycje_do_rabatu);
                rozbijac_pozycje = false;
                rozbito_pozycje = false;
            }

            // Passes the capped coupon total and the used coupons; the returned type decides
            // whether to finish, split or retry.
            TLoyaltyRuleCalculated resp = realizationRule(rule, setter,
                    ab, productList, transaction, wartosc_kuponow, coupons_used,
                    checker_pozycje_do_rabatu, rozbijac_pozycje, rozbito_pozycje);

            realization_prepare = resp.getCalculatedType();
            // zrobione, OK
            if(realization_prepare == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO) {
                return resp;
            }

            // ROZBIJ means items must actually be divided through the setter before the discount
            // can be placed evenly.
            if(realization_prepare == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ) {
                // rozbicie pozycji
                for(TRozbiciePozycji rozbite_pozycje : TRozbiciePozycjiFunction.przygotujRozbiciePozycji(ab).values()) {
                    // dziele
                    setter.rozbijPozycje(rozbite_pozycje);

                    // skasuj pozycje
                    for(int i = 0 ;i < rozbite_pozycje.pozycjeDoStornowaniaList.size() ; i++) {
                        // Each call addresses the index equal to the controller's current size,
                        // adding zero availability once for every reversed position.
                        productList.setAvailableQuantity(productList.getSize(), TNumbersFactory.ZERO);
                    }

                    // dodaj pozycje
                    for( TPozycjaDoZmiany pozycja_do_zmiany : rozbite_pozycje.pozycjeDoDodaniaList) {
                        // Then one entry per added position is addressed the same way, carrying
                        // that position's quantity.
                        productList.setAvailableQuantity(productList.getSize(), pozycja_do_zmiany.quantity);
                    }
                }

                // przygotowuje wiec mozna kontynuowac
                ab = TPCLoyaltyRuleTools.prepareProductListFromTransaction(
                        setter, productList, rule.useCode(), checker_pozycje_do_rabatu);
                // The next pass works on the rebuilt list; the previous type stays ROZBIJ, so the
                // already-split flag is false.
                continue;
            }
        }
    }

    /**
     * realizacja bonu
     * @param rule rozpoznanie bonu
     * @param setter pozycje transkacji w IL
     * @param productList pozycje do realizacji bonu
     * @param productPositionsList kontroler dostepnych ilosci pozycji transakcji
     * @param wartoscTransakcji koszyka
     * @param wartoscKuponow calowita wartosc kuponow w regule
     * @param costInitial listac kupnow
     * @param checkerMozliweProdukty sprawdzanie produktow reguly
     * @param rozbijac_pozycje pozycje rozbijac
     * @param pozycje_rozkladane_przez_bonusy
     * @return realizacja bonu
     * @throws ELoyaltyException
     */
    private static TLoyaltyRuleCalculated realizationRule(
            IWebLoyaltyDiscountRule rule,
            ILoyaltyDiscountSetter setter,
            ArrayList<TWebLoyalty.TProductPosition> productList,
            TPCLPruductUsedController productPositionsList,
            INumber wartoscTransakcji,
            INumber wartoscKuponow, ArrayList<TPCLCouponCalculated> costInitial,
            IPCLProductCheck checkerMozliweProdukty,
            boolean rozbijac_pozycje, boolean pozycje_rozkladane_przez_bonusy) throws ELoyaltyException {

        // pozycje do rabatu globalnego
        ArrayList<TPozycjaDoRabatuKwotowego> pozycjeDoRabatuGlobalnego =
                TPCLoyaltyRuleTools.ustalPozycjeDoRabatuKwotowego(productList);

        // pozycje zostaja te same, rabaty rozlozone
        ArrayList<TPositionDiscount> pozycjeZmianyCeny =
                TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(pozycjeDoRabatuGlobalnego, new ArrayList<>(),
                        wartoscKuponow, setter.getValueDiscountPriceRoundupMethod(), true);

        // Sum of the amounts the distribution actually placed on items, compared with the coupon
        // total to detect a rounding gap.
        INumber wartosc_rabatow_ustawiona = TNumbersFactory.ZERO;

        for(TPositionDiscount poz : pozycjeZmianyCeny) {
            wartosc_rabatow_ustawiona = wartosc_rabatow_ustawiona.add(poz.getDiscountValueCalculated());
        }

        // jest roznica w wartosciach rabatu i wczesniej kupionych kuponach
        // czyli mozna rozbijac pozycje
        if(TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(
                rozbijac_pozycje,
                wartosc_rabatow_ustawiona, wartoscKuponow, pozycjeDoRabatuGlobalnego) != null) {
            // Reached only when the gap helper returns non-null for this splitting flag, set
            // amounts and coupon total.
            TWebLoyalty.TTRansactionProductGroupManager groups = new TWebLoyalty.TTRansactionProductGroupManager(
                    setter.getValueDiscountPriceRoundupMethod(),
                    productList,
                    setter.getItemsCount()
            );

            // The setter proposes which items to divide so the coupon total fits; null means no
            // workable split was found.
            TRozbiciePozycji pozycje_do_rozbicia = setter.przygotujRozbiciePozycji(pozycjeDoRabatuGlobalnego,
                    wartoscKuponow, TNumbersFactory.ZERO);
            if(pozycje_do_rozbicia != null) {
                // przygotuj pozycje do rozbicia po ile na pozycje
                return TRozbiciePozycjiFunction.przygotujPozycjeDoRozbicia(productList,
                        groups, pozycje_do_rozbicia);
            } else {
                // Makes the caller rebuild the item list and retry without splitting.
                return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI);
            }
        }

        // Set when the caller passes the already-split flag; the split is applied by the caller
        // and the next pass recomputes the distribution.
        if(pozycje_rozkladane_przez_bonusy) {
            // kasuje pozycje, bedzie rozbicie w nastepnym podejsciu
            return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ);
        }

        // ustawiam rabat -------------------------------------
        ArrayList<TLocRabatUstawiony> rabaty_ustawione = new ArrayList<>();

        // suma rzeczywiscie ustawionych rabatow
        INumber wartosc_sumy_rabatow = TNumbersFactory.ZERO;

        // Applies each planned per-item discount through the setter and records the discount the
        // item really got.
        for(TPositionDiscount czesc_rabatu : pozycjeZmianyCeny) {

            INumber cena = setter.getPrice(czesc_rabatu.getIndex());
            // Price and base price are read and rounded to two places before the discount is
            // added, so the real discount is measured against the state before this rule.
            cena = cena.round(2);

            INumber cenaOrginalna = setter.getItemBasePrice(czesc_rabatu.getIndex()).round(2);
            INumber rabatKwotowy = czesc_rabatu.getValueDiscount();
            INumber rabatKwotowyPlusIle = czesc_rabatu.getQuantity();

            // dodaj rabat
            IDiscount discountAdapter =
                    TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, rabatKwotowy);
            TPCLDiscount rabatCzlonowy = TPCLDiscountFactory.createItemRule(
                    TUdrIdFactory.createIdFactory().createNullIdentifier(),
                    rule.getExternalId(),
                    rabatKwotowy,
                    discountAdapter,
                    ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED,
                    IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KuponKwotowyOnlineRealizacja);

            // Adds the per-unit value discount built for this rule to the item at this index.
            setter.addDiscount(
                    czesc_rabatu.getIndex(), rabatCzlonowy,
                    true,
                    false,
                    true
            );

            // uwaga, jak rabat zostal przypisany tego to nie dostepne
            productPositionsList.setAvailableQuantity(czesc_rabatu.getIndex(), TNumbersFactory.ZERO);

            // po przypisani rabatu sprawdzenie wartosci
            INumber rabaRealny = TPCLoyaltyRuleTools.calculateRealDiscountedValue(setter,
                    czesc_rabatu.getIndex(), czesc_rabatu.getQuantity(), cena, cenaOrginalna);

            // Expected discount is the per-unit value times the quantity; for example 1.25 on 3
            // units gives 3.75.
            INumber wartosc_rabatu_przypisana = czesc_rabatu.getValueDiscount().multiply(rabatKwotowyPlusIle);

            // przygotuj obiekt rabaty ustawione

            TLocRabatUstawiony rabatUstawiony = new TLocRabatUstawiony(
                    czesc_rabatu.getIndex(),
                    rabaRealny,
                    wartosc_rabatu_przypisana.round(2)
            );

            // Records keep the distribution order, which is the order coupons consume them in
            // below.
            rabaty_ustawione.add(rabatUstawiony);

            // Summing the real discounts, not the planned ones, makes coupon usage reflect what
            // the setter actually applied.
            wartosc_sumy_rabatow = wartosc_sumy_rabatow.add(rabaRealny);
        }

        // Coupon objects prepared from the used coupons, the real discount total and the coupon
        // total; their statuses are set here.
        ArrayList<TPCLCouponCalculated> bonusy_w_bazie_kupnow = TPCLoyaltyRuleOnlineCouponTools.prepareCoupons(costInitial.toArray(new TPCLCouponCalculated[costInitial.size()]),
                wartosc_sumy_rabatow, wartoscKuponow);

        // wstepny status kuponow
        for(TPCLCouponCalculated x : bonusy_w_bazie_kupnow) {

            // Every coupon first gets a status for the whole rule: no discountable items if
            // nothing was applied, otherwise partly used until proven full.
            if(wartosc_sumy_rabatow.isZero()) {
                x.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.NO_ITEMS_TO_DISCOUNT);
            } else {
                x.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.OK_NOT_FULL_USED);
            }
        }

        // Usage descriptions, one per coupon that consumed some discount; empty when nothing was
        // applied.
        ArrayList<IPCLRuleUsed> description = new ArrayList<>();

        // Example with coupons 20 and 30 and item discounts 15, 25, 10: the first coupon takes 15
        // and 5, the second takes the remaining 20 and then 10.
        if (wartosc_sumy_rabatow.isPositive()) {
            //---------------------- bon kwotowy ----------------------
            for (TPCLCouponCalculated bon : bonusy_w_bazie_kupnow) {
                INumber wartosc_bonu = bon.getValue();
                ArrayList<TPCLRuleUsedItem> pozycje_uzyte = new ArrayList<>();

                // Amount of this coupon covered so far by item discounts.
                INumber wykorzystanie_bonu = TNumbersFactory.ZERO;
                for (TLocRabatUstawiony rabat_ustawiony : rabaty_ustawione) {
                    // czy mozna przekazac dalej
                    INumber wartosc_rabatu = rabat_ustawiony.getDiscountValue();
                    // Remaining free discount of the item after earlier coupons took their parts.
                    INumber wartosc_rabatu_obliczana = wartosc_rabatu.subtract(rabat_ustawiony.getUsedValue());
                    INumber wartosc_wykorzstana = TNumbersFactory.ZERO;

                    // sprawdz czy mozna jeszze coe polaczyc
                    if (!wartosc_rabatu_obliczana.isPositive()) {
                        // Fully consumed items are passed over, so no amount is assigned twice.
                        continue;
                    }

                    UUID uuid = setter.getItemUUID(rabat_ustawiony.getIndex());
                    // Despite its name, this variable holds the item quantity, which the usage
                    // item records.
                    INumber cena_poczatkowa = setter.getItemQuantity(rabat_ustawiony.getIndex());

                    // Part of this coupon still uncovered.
                    INumber wartosc_wykorzystywana = wartosc_bonu.subtract(wykorzystanie_bonu);

                    // If the item can cover the rest of the coupon, only that rest is taken and
                    // the search stops; otherwise the whole remaining item discount is taken and
                    // the next item is tried.
                    if (wartosc_rabatu_obliczana.compareTo(wartosc_wykorzystywana) >= 0) {
                        // reszta bonu miesci sie w rabacie pozycji
                        wykorzystanie_bonu = wykorzystanie_bonu.add(wartosc_wykorzystywana);
                        wartosc_wykorzstana = wartosc_wykorzystywana;

                        rabat_ustawiony.setUsedValue(rabat_ustawiony.getUsedValue().add(wartosc_wykorzstana));
                        pozycje_uzyte.add(
                                TWebLoyaltyFactory.createPCLRuleUsedItem(rabat_ustawiony.getIndex(), uuid,
                                        TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, IDiscount.DiscountType.VALUE, wartosc_wykorzstana, wartosc_wykorzstana, cena_poczatkowa,
                                        TNumbersFactory.ZERO));
                        break;
                    } else {
                        wykorzystanie_bonu = wykorzystanie_bonu.add(wartosc_rabatu_obliczana);
                        wartosc_wykorzstana = wartosc_rabatu_obliczana;

                        rabat_ustawiony.setUsedValue(rabat_ustawiony.getUsedValue().add(wartosc_wykorzstana));

                        pozycje_uzyte.add(TWebLoyaltyFactory.createPCLRuleUsedItem(rabat_ustawiony.getIndex(), uuid,
                                TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT, IDiscount.DiscountType.VALUE, wartosc_wykorzstana, wartosc_wykorzstana, cena_poczatkowa,
                                TNumbersFactory.ZERO));
                    }
                }

                // Value used may end lower than the coupon value when item discounts run out.
                bon.setValueUsed(wykorzystanie_bonu);

                // Exact match marks the coupon fully used; a partial use keeps the earlier
                // not-fully-used status.
                if (wykorzystanie_bonu.compareTo(bon.getValue()) == 0) {
                    bon.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.OK);
                } else if (wykorzystanie_bonu.isZero()) {
                    bon.setStatus(ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus.NO_ITEMS_TO_DISCOUNT);
                }

                // Coupons that consumed nothing get no description and so are not recorded as
                // redeemed.
                if (wykorzystanie_bonu.isPositive()) {
                    description.add(
                            TWebLoyaltyFactory.createRuleDescCouponRealization(
                                    rule, bon.getCoupon().getCouponCode(), bon.getCoupon(),
                                    IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_KuponKwotowyOnlineRealizacja,
                                    wykorzystanie_bonu, null, null,
                                    wartosc_bonu,
                                    pozycje_uzyte
                            )
                    );
                }
            }
        }

        // Returns the collected descriptions with a false flag; the discounts themselves were
        // already added to the setter.
        return new TLoyaltyRuleCalculated(description, false);
    }
}
