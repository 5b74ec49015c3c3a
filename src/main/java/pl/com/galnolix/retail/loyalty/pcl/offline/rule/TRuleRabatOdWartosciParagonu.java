/*
 * Evaluates a loyalty rule that grants a discount once the receipt value reaches a lower
 * threshold, either as a rate on each eligible item or as an amount spread across items. calculate
 * filters by that threshold and by an optional upper limit from the parameter list, then picks one
 * of two discount tiers. It then loops, calling calculateRule until that reports a finished
 * result. Between passes it may split transaction items through the engine and rebuild the product
 * list. calculateRule decides whether a split is needed before it applies any discount to the
 * engine or to the shared TPCLPruductUsedController, and the TLoyaltyRuleCalculated type it
 * returns steers the loop.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.rule;

import java.util.ArrayList;
import java.util.List;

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
import pl.com.galnolix.retail.loyalty.TWebParamDiscountRule;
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
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Holds only static methods; check is the precondition for calculate, which is the entry point.
 */
class TRuleRabatOdWartosciParagonu {

    /**
     * Sprawdza czy mo¿liwe wykonanie regu³y
     *
     * @param rule - obiekt z konfiguracj¹ jednej regu³y
     */
    public static boolean check(IWebLoyaltyDiscountRule rule) {
        // The lower threshold number1 and the first-tier discount number3 are required because
        // calculate falls back to them whenever the second tier does not apply; number2 and
        // number4 are optional.
        return rule.getNumber1() != null && rule.getNumber3() != null;
    }

    /**
     * Liczenie regu³y; jesli trzeba rozbic pozycje, to pozycje sa rozbijane
     * i regula jest liczona ponownie
     *
     * @param rule
     * @param offlineEngine
     * @param splitAllowed - czy mo¿na rozbiç pozycjê
     * @param pcpc
     * @param elj
     * @throws ELoyaltyException
     */
    public static TLoyaltyRuleCalculated calculate(IWebLoyaltyDiscountRule rule, ILoyaltyDiscountSetter offlineEngine
            , boolean splitAllowed
            , TPCLPruductUsedController pcpc, IEventJournal elj) throws ELoyaltyException {
        //ustalam wartoœæ paragonu do porownania
        INumber transactionValue = TPCLoyaltyRuleTools.calculateTransactionValueWithChecker(offlineEngine,
                TPCLProductCheck.createCheckerTreshold(rule));
        // Below the lower threshold the rule yields an empty result without touching the engine;
        // the receipt value here comes from a threshold checker, separate from the item checker
        // built later.
        if (transactionValue.compareTo(rule.getNumber1()) < 0) {
            //mniejsza wartoœæ jak limit dolny
            return new TLoyaltyRuleCalculated();
        }
        // The default of -1 is not positive, so without a type 10 parameter the upper-limit check
        // below is skipped.
        INumber limitHP = TNumbersFactory.ONE.negate();
        // Only the first type 10 parameter with a non-null param2 sets the upper limit; later ones
        // are ignored.
        for (TWebParamDiscountRule param : rule.getParamList()) {
            if (param.getParamType() == 10) {
                if (param.getParam2() != null) {
                    limitHP = TNumbersFactory.createNumber(param.getParam2());
                    break;
                }
            }
        }
        // A receipt above a positive upper limit gets no discount; a value equal to the limit
        // still qualifies.
        if (limitHP.isPositive() && transactionValue.compareTo(limitHP) == 1) {
            //wartosc paragonu wiêksza jak HP
            return new TLoyaltyRuleCalculated();
        }
        //ustalam czy trzeba uwzglêdnic HP
        INumber valueDiscount = TNumbersFactory.ZERO;
        INumber limitDiscount = TNumbersFactory.ZERO;

        // The second tier applies only when number2 and number4 are both set and non-zero and the
        // receipt strictly exceeds number2. Example: number1=100, number3=5, number2=200,
        // number4=10; a receipt of 250 uses 10 against limit 200, while 200 or 150 uses 5 against
        // limit 100.
        if (rule.getNumber2() != null && !rule.getNumber2().isZero()
                && rule.getNumber4() != null && !rule.getNumber4().isZero()
                && transactionValue.compareTo(rule.getNumber2()) > 0) {
            valueDiscount = rule.getNumber4();
            limitDiscount = rule.getNumber2();
        } else {
            valueDiscount = rule.getNumber3();
            limitDiscount = rule.getNumber1();
        }
        //inicjuje checker
        IPCLProductCheck poslusnySprzedawca = TPCLProductCheck.createChecker(rule, true);
        // Starts null, so the first pass neither requests a split nor resets the list.
        TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType ruleCalculatedType = null;
        // The product list is built with the item checker and the controller's available
        // quantities; it is rebuilt after every split so its indexes match the engine's current
        // items.
        ArrayList<TWebLoyalty.TProductPosition> lista = TPCLoyaltyRuleTools.prepareProductListFromTransaction(
                offlineEngine, pcpc, rule.useCode(), poslusnySprzedawca);
        TDiscountRoundup.ValueDiscountPriceRoundup valueDiscountPriceRoundupMethod = offlineEngine.getValueDiscountPriceRoundupMethod();
        boolean allowSplit = false;
        boolean needSplit = false;
        // Splitting is allowed only when the engine splits items by discount value and the caller
        // also permits it.
        if (offlineEngine.isSplitItemsByDiscountValue()
                && splitAllowed) {
            allowSplit = true;
        } else {
            //nie mo¿na rozbiæ pozycji
            allowSplit = false;
        }
        // The loop exits only on PRZELICZONO. A PRZELICZ_JESZCZE_RAZ result turns needSplit on for
        // the next pass, which makes calculateRule answer ROZBIJ, and the ROZBIJ branch below then
        // performs the split.
        while (true) {
            if (allowSplit && ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZ_JESZCZE_RAZ) {
                needSplit = true;
            } else {
                //nie wiadomo czy da sie rozbiæ
                needSplit = false;
            }
            //jeœli to by³o wywolanie po nie uda³o mi siê rozbiæ pozycji
            //lub jest za duzo pozycji wirtualnych
            //to wywalam wszystkie rozbite pozycje
            //i liczê regule bez si³y
            if (ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI
                    || TRozbiciePozycjiFunction.countVirtualItems(lista) > 30) {
                // After a failed split, or with more than 30 virtual items, the list is rebuilt
                // from the transaction and splitting is switched off, so later passes compute the
                // rule without requesting splits.
                TRozbiciePozycjiFunction.log(elj, rule, ruleCalculatedType, lista);
                lista = TPCLoyaltyRuleTools.prepareProductListFromTransaction(
                        offlineEngine, pcpc, rule.useCode(), poslusnySprzedawca);
                //wy³aczam flage rozbijania bo mia³o byæ to jako ostatnie
                //podejœcie
                allowSplit = false;
                needSplit = false;
            }
            TLoyaltyRuleCalculated tlrc = calculateRule(rule, transactionValue,
                    valueDiscount, limitDiscount, offlineEngine, lista,
                    poslusnySprzedawca, pcpc, valueDiscountPriceRoundupMethod
                    , allowSplit, needSplit);
            // The type is kept across passes because the next pass reads it to set needSplit or to
            // reset the list.
            ruleCalculatedType = tlrc.getCalculatedType();
            if (ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.PRZELICZONO) {
                //pozycja policzona - przerzucam wynik i koñcze
                return tlrc;
            }

            if (ruleCalculatedType == TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ) {
                // Each prepared split is applied to the engine. Each controller update then
                // addresses index pcpc.getSize(), storno lines first with zero quantity, then
                // added lines with their new quantity.
                for (TRozbiciePozycji rp : TRozbiciePozycjiFunction.przygotujRozbiciePozycji(lista).values()) {
                    offlineEngine.rozbijPozycje(rp);
                    for (int ii = 0; ii < rp.pozycjeDoStornowaniaList.size(); ii++) {
                        pcpc.setAvailableQuantity(pcpc.getSize(), TNumbersFactory.ZERO);
                    }
                    for(TPozycjaDoZmiany poz: rp.pozycjeDoDodaniaList){
                        pcpc.setAvailableQuantity(pcpc.getSize(), poz.quantity);
                    }
                }
                // Rebuilt so the next pass works on the split items.
                lista = TPCLoyaltyRuleTools.prepareProductListFromTransaction(
                        offlineEngine, pcpc, rule.useCode(), poslusnySprzedawca);
            }
        }
    }

    /**
     * Computes one pass for the chosen tier. When a split is needed it returns a split-related
     * type without changing the engine. Otherwise it applies rate or amount discounts to the
     * listed items, records them, zeroes their available quantity in pcpc and returns the
     * used-rule description, or an empty result when nothing was discounted.
     */
    private static TLoyaltyRuleCalculated calculateRule(IWebLoyaltyDiscountRule rule
            , INumber transactionValue
            , INumber valueDiscount
            , INumber limitDiscount
            , ILoyaltyDiscountSetter offlineEngine
            , ArrayList<TWebLoyalty.TProductPosition> lista
            , IPCLProductCheck poslusnySprzedawca
            , TPCLPruductUsedController pcpc
            , TDiscountRoundup.ValueDiscountPriceRoundup valueDiscountPriceRoundupMethod
            , boolean allowSplit
            , boolean needSplit) throws ELoyaltyException {
        INumber discountValue = valueDiscount;
        //teraz grupy
        TWebLoyalty.TTRansactionProductGroupManager productGroup = new TWebLoyalty.TTRansactionProductGroupManager(
                valueDiscountPriceRoundupMethod, lista, offlineEngine.getItemsCount());

        // Missing discount text becomes an empty string in the created item rules.
        String wording = (rule.getTextDiscount() != null ? rule.getTextDiscount() : "");

        // With int4 equal to 1 the discount is tied to the excess of the receipt over the tier
        // limit: a rate is taken of that excess, and an amount is capped by it.
        boolean refundVisible = rule.getInt4() == 1;
        INumber discountedValue = TNumbersFactory.ZERO;
        //suma wyliczonych rabatow kwotowych
        INumber calculatedDiscount = TNumbersFactory.ZERO;
        ArrayList<TPCLRuleUsedItem> pozDiscountedList = new ArrayList<TPCLRuleUsedItem>();
        List<TWebLoyalty.TRabatKwotowyDoNalozenia> rabatDoNalozeniaList = new ArrayList<TWebLoyalty.TRabatKwotowyDoNalozenia>();
        List<TWebLoyalty.TRabatProcentowyDoNalozenia> rabatProcentowyDoNalozeniaList = new ArrayList<TWebLoyalty.TRabatProcentowyDoNalozenia>();
        ArrayList<TPozycjaDoRabatuKwotowego> pozycjeDoRabatuKwotowegoList = new ArrayList<TPozycjaDoRabatuKwotowego>();
        INumber percentDiscHP = null;
        INumber valueHP;
        switch (rule.getInt3()) {//typ rabatu 0-% 1-kwotowy
            case 0:
                // Example: receipt 250, limit 200 and rate 10 give (250-200)*10/100 = 5.00, which
                // is then spread as an amount over the items, so no rate rule reaches the items.
                if (refundVisible) {
                    //procent liczony od nadwyzki ponad limit zamieniam na rabat kwotowy
                    discountValue = TNumbersFactory.createNumber(transactionValue.subtract(limitDiscount)).multiply(valueDiscount)
                            .divideStd(TNumbersFactory.HUNDRED, 2);
                    // A non-positive result leaves every discount list empty, so nothing is
                    // discounted in this pass.
                    if (discountValue.isPositive()) {
                        //najpierw przygotowuje kolekcjê na pozycje do rabatu kwoto
                        pozycjeDoRabatuKwotowegoList = TPCLoyaltyRuleTools.ustalPozycjeDoRabatuKwotowego(lista);
                        //teraz liczê rabat
                        for (TPositionDiscount p : TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(pozycjeDoRabatuKwotowegoList
                                , new ArrayList<>()
                                , discountValue, valueDiscountPriceRoundupMethod, true)) {
                            INumber pozQuantity = p.getQuantity();
                            // calculatedDiscount sums what the distribution actually achieves; it
                            // is later compared with discountValue to detect an uneven spread.
                            calculatedDiscount = calculatedDiscount.add(p.getDiscountValueCalculated());
                            rabatDoNalozeniaList.add(new TWebLoyalty.TRabatKwotowyDoNalozenia(p, p.getValueDiscount(), pozQuantity));
                        }
                        percentDiscHP = discountValue;
                    } else {
                        percentDiscHP = null;
                    }
                    valueHP = null;
                } else {
                    //rabat procentowy na kazda pozycje
                    for (TPozycjaDoRabatuKwotowego p : TPCLoyaltyRuleTools.ustalPozycjeDoRabatuKwotowego(lista)) {
                        // Every eligible item gets the same rate rule with a zero amount;
                        // pozycjeDoRabatuKwotowegoList stays empty in this branch, so the split
                        // check below never fires.
                        IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.RATE, valueDiscount);
                        TPCLDiscount pclRule = TPCLDiscountFactory.createItemRule(
                                rule.getRuleId()
                                , TNumbersFactory.ZERO
                                , discount
                                , wording
                                , ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED
                                , IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_RabatOdWartosciPar);
                        rabatProcentowyDoNalozeniaList.add(new TWebLoyalty.TRabatProcentowyDoNalozenia(p.poz, pclRule, p.quantity));
                    }
                    // valueHP carries the rate into the rule description, while percentDiscHP
                    // stays null.
                    valueHP = discountValue;
                }
                break;
            case 1:
                if (refundVisible) {
                    //rabat nie wiekszy jak nadwyzka ponad limit
                    INumber overLimit = TNumbersFactory.createNumber(transactionValue.subtract(limitDiscount));
                    // Example: receipt 230, limit 200 and amount 50 give an excess of 30, so only
                    // 30 is distributed; an excess of 60 would leave 50.
                    if (overLimit.compareTo(valueDiscount) < 0) {
                        discountValue = TNumbersFactory.createNumber(overLimit);
                    }
                }
                //najpierw przygotowuje kolekcjê na pozycje do rabatu kwoto
                pozycjeDoRabatuKwotowegoList = TPCLoyaltyRuleTools.ustalPozycjeDoRabatuKwotowego(lista);
                //teraz liczê rabat
                for (TPositionDiscount p : TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(pozycjeDoRabatuKwotowegoList
                        , new ArrayList<>()
                        , discountValue, valueDiscountPriceRoundupMethod, true)) {
                    INumber pozQuantity = p.getQuantity();
                    INumber cena = p.basePrice;
                    // The achieved discount is the rounded line total before minus after: price
                    // 3.33, discountInPrice 1.11 and quantity 3 give 9.99 - 6.66 = 3.33.
                    INumber cenaIlosc = cena.multiply(pozQuantity).round(2);
                    INumber cenaZRabatem = cena.subtract(p.discountInPrice).multiply(pozQuantity).round(2);
                    p.discountInPrice.multiply(pozQuantity).round(2);
                    calculatedDiscount = calculatedDiscount.add(cenaIlosc.subtract(cenaZRabatem));
                    rabatDoNalozeniaList.add(new TWebLoyalty.TRabatKwotowyDoNalozenia(p, p.getValueDiscount(), pozQuantity));
                }
                valueHP = null;
                // For amount discounts percentDiscHP holds the distributed amount and valueHP is
                // null.
                percentDiscHP = discountValue;
                break;
            default:
                // Any other discount type builds no discounts, so the pass returns either a split
                // request or an empty result.
                valueHP = null;
                break;
        }
        // When splitting is allowed and the distributed total differs from discountValue, the
        // engine is asked how to split items so that the amount spreads exactly; no discount is
        // applied in this case.
        if (pozycjeDoRabatuKwotowegoList.size() > 0 && allowSplit
                && TPCLoyaltyDefaultFunction.obliczRozniceWRabatachKwotowych(true, calculatedDiscount, discountValue, pozycjeDoRabatuKwotowegoList) != null) {
            //rabat nie rozklada sie rowno - trzeba rozbic pozycje
            TRozbiciePozycji rozbiciePozycji = offlineEngine.przygotujRozbiciePozycji(pozycjeDoRabatuKwotowegoList, discountValue, TNumbersFactory.ZERO);
            if (rozbiciePozycji != null) {
                return TRozbiciePozycjiFunction.przygotujPozycjeDoRozbicia(lista, productGroup, rozbiciePozycji);
            }
            // With no possible split, calculate rebuilds the list and retries with splitting
            // disabled.
            return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.NIE_UDALO_ROZBIC_SIE_POZYCJI);
        }
        // On a pass flagged for splitting, the request returns before any discount reaches the
        // engine, so the items are split while still undiscounted.
        if (needSplit) {
            return new TLoyaltyRuleCalculated(TLoyaltyRuleCalculated.TLoyaltyRuleCalculatedType.ROZBIJ);
        }
        for (TWebLoyalty.TRabatProcentowyDoNalozenia r : rabatProcentowyDoNalozeniaList) {
            // Rounded prices are captured before addDiscount and passed with the post-discount
            // engine state to calculateRealDiscountedValue.
            INumber price = offlineEngine.getPrice(r.index).round(2);
            INumber basePrice = offlineEngine.getItemBasePrice(r.index).round(2);
            offlineEngine.addDiscount(r.index, r.discount, true, false, true);
            INumber rabatRealny = TPCLoyaltyRuleTools.calculateRealDiscountedValue(offlineEngine, r.index, r.quantity, price, basePrice);
            pozDiscountedList.add(TWebLoyaltyFactory.createPCLRuleUsedItem(
                    r.index, offlineEngine.getItemUUID(r.index)
                    , TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT
                    , IDiscount.DiscountType.RATE
                    , rabatRealny
                    , discountValue
                    , r.quantity
                    , TNumbersFactory.ZERO
            ));
            // discountedValue sums the real discounts read back from the engine, not the planned
            // ones; it decides at the end whether the rule counts as used.
            discountedValue = discountedValue.add(rabatRealny);
            pcpc.setAvailableQuantity(r.index, TNumbersFactory.ZERO);
        }
        //najpierw nakladam rabaty
        for (TWebLoyalty.TRabatKwotowyDoNalozenia r : rabatDoNalozeniaList) {
            TPositionDiscount posDiscount = r.posDiscount;
            //jaka cena
            INumber price = offlineEngine.getPrice(posDiscount.getIndex()).round(2);
            INumber basePrice = offlineEngine.getItemBasePrice(posDiscount.getIndex()).round(2);
            // Each item gets its own value rule carrying the amount computed for it, and
            // addDiscount is told to overwrite any existing discount there.
            IDiscount discount = TDiscountFactory.createDiscountAdapter(IDiscount.DiscountType.VALUE, posDiscount.getValueDiscount());
            TPCLDiscount pclRule = TPCLDiscountFactory.createItemRule(
                    rule.getRuleId()
                    , posDiscount.getValueDiscount() //rabat
                    , discount
                    , wording
                    , ILoyaltyDiscountSetter.DiscountModeType.DISCOUNTED
                    , IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_RabatOdWartosciPar);
            offlineEngine.addDiscount(posDiscount.getIndex(), pclRule,
                    true, //czy nadpisac istniaj¹cy rabat
                    false, //czy dodac wielokrotnoœæ dla rabatu
                    true//deleteBadRule
            );
            INumber rabatRealny = TPCLoyaltyRuleTools.calculateRealDiscountedValue(
                    offlineEngine, posDiscount.getIndex(), r.quantity, price, basePrice);
            pozDiscountedList.add(TWebLoyaltyFactory.createPCLRuleUsedItem(
                    posDiscount.getIndex().intValue()
                    , offlineEngine.getItemUUID(posDiscount.getIndex().intValue())
                    , TPCLRuleUsedItem.TPCLRuleUsedItemMode.DISCOUNT
                    , IDiscount.DiscountType.VALUE
                    , rabatRealny
                    , discountValue
                    , r.quantity
                    , TNumbersFactory.ZERO
            ));//uuid
            discountedValue = discountedValue.add(rabatRealny);
            pcpc.setAvailableQuantity(posDiscount.getIndex(), TNumbersFactory.ZERO);
        }
        // Only a positive real total produces a used-rule entry; returnProforma depends solely on
        // the checker's concrete class.
        if (discountedValue.isPositive()) {
            boolean returnProforma = poslusnySprzedawca instanceof TPCLProductCheck.TLocCheckProductStornoAndPriceNotClosed;
            ArrayList<IPCLRuleUsed> ruleUsedList = new ArrayList<IPCLRuleUsed>();
            ruleUsedList.add(TWebLoyaltyFactory.createRuleDescDiscount(
                    rule,
                    discountedValue,
                    percentDiscHP,
                    valueHP,
                    TNumbersFactory.ZERO,
                    IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_RabatOdWartosciPar, pozDiscountedList, 1
            ));
            return new TLoyaltyRuleCalculated(ruleUsedList, returnProforma);
        }
        // Nothing was discounted, so the result is empty.
        return new TLoyaltyRuleCalculated();
    }
}
