package pl.com.galnolix.retail.loyalty.pcl.offline.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.retail.loyalty.pcl.PcLoyaltyKit.journal;
import static pl.com.galnolix.retail.loyalty.pcl.PcLoyaltyKit.n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.IUsedNotifyRuleDesc;
import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.retail.loyalty.TLoyaltyRuleCalculated;
import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.TRozbiciePozycjiFunction;
import pl.com.galnolix.retail.loyalty.pcl.PcLoyaltyKit;
import pl.com.galnolix.retail.loyalty.pcl.PcLoyaltyKit.PclSale;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLPruductUsedController;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPositionDiscount;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.standin.pcloyalty.PcLoyaltyStandIn;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * The offline rule engine on rules the offline thread downloaded from the server stand-in into
 * the POS: each rule kind on a sale of products A, B, C.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TPCLoyaltyRuleOfflineTest {

    /**
     * Fails with the expected text as the message when the values differ; compareTo ignores scale,
     * so "1.00" equals 1.
     */
    private static void assertValue(String expected, INumber actual) {
        assertEquals(expected, 0, actual.compareTo(n(expected)));
    }

    @Test
    public void eachRuleKindDiscountsTheSale() throws Exception {
        PcLoyaltyStandIn server = PcLoyaltyKit.startStandIn();
        PcLoyaltyKit.TPosData pos = new PcLoyaltyKit.TPosData();
        try {
            // three different triggers, the cheapest down to 1.00
            PcLoyaltyStandIn.Rule r = server.addRule(11, 1000, "Trzeci za 1 zł");
            r.number[0] = "3";
            r.number[1] = "2";
            r.intv[0] = 0;
            r.intv[2] = 2;
            for (String code : new String[] { "A", "B", "C" }) {
                r.towary.add(new String[] { code, "2", "1", "1.00", null });
            }
            // two units of A, B for 1.00
            r = server.addRule(12, 1001, "Gratis");
            r.number[0] = "2";
            r.number[1] = "1";
            r.intv[0] = 1;
            r.intv[1] = 0;
            r.intv[2] = 2;
            r.towary.add(new String[] { "A", "0", "1", null, null });
            r.towary.add(new String[] { "B", "1", "1", "1.00", null });
            // 1.00 off each pack of two A
            r = server.addRule(13, 1003, "Wielopak");
            r.intv[0] = 2;
            r.number[0] = "1.00";
            r.towary.add(new String[] { "A", "1", null, null, null });
            // 10.00 off a receipt of at least 100.00
            r = server.addRule(14, 1010, "Od wartości paragonu");
            r.number[0] = "100";
            r.number[2] = "10.00";
            r.intv[2] = 1;
            // 0.50 off each A when at least three are bought
            r = server.addRule(15, 1020, "Od ilości");
            r.number[0] = "0";
            r.intv[1] = 0;
            r.intv[2] = 1;
            r.towary.add(new String[] { "A", "1", "3", "0.50", null });
            // A and B together for 15.00
            r = server.addRule(16, 1030, "Zestaw");
            r.number[0] = "2";
            r.number[2] = "15.00";
            r.towary.add(new String[] { "A", "1", null, null, null });
            r.towary.add(new String[] { "B", "1", null, null, null });
            // a question for the cashier from 50.00 up
            r = server.addRule(17, 1500, "Komunikat");
            r.number[0] = "50";
            r.params.add(new String[] { "50", null, "Zaproponuj kartę" });

            // The catalogue ids 1, 2 and 3 are the same ids the sales below pass for A, B and C.
            pos.catalogue.put("A", 1);
            pos.catalogue.put("B", 2);
            pos.catalogue.put("C", 3);
            PcLoyaltyKit.importRules(PcLoyaltyKit.client(server), pos);
        } finally {
            server.stop();
        }
        // The import makes exactly two requests, a ping and then the rule download, in this order.
        assertEquals(Arrays.asList("GET ping", "downlrule"), server.getReceived());
        // All seven rules arrive, and the key order follows the rule ids.
        assertEquals(Arrays.asList(11, 12, 13, 14, 15, 16, 17), new ArrayList<Integer>(pos.rules.keySet()));

        // Rule 11 on a 60.00 receipt of one A, one B and one C: the cheapest, A at 10.00, falls to
        // 1.00, while B and C keep 20.00 + 30.00.
        PclSale s = new PclSale().add("A", 1, "1", "10.00").add("B", 2, "1", "20.00").add("C", 3, "1", "30.00");
        TLoyaltyRuleCalculated rc = TPCLoyaltyRuleOffline.rabatNaNajtansze(pos.rules.get(11), s.pcl, false, controller(s), journal());
        assertEquals(1, rc.getUsedRuleList().size());
        assertValue("1.00", s.getItemValue(0));
        assertValue("50.00", s.getItemValue(1).add(s.getItemValue(2)));

        // Two A at 10.00 trigger rule 12, so the single B at 8.00 drops to 1.00 and the A line
        // stays 20.00.
        s = new PclSale().add("A", 1, "2", "10.00").add("B", 2, "1", "8.00");
        rc = TPCLoyaltyRuleOffline.towaryPlusGratis(pos.rules.get(12), s.pcl, controller(s), journal());
        assertEquals(1, rc.getUsedRuleList().size());
        assertValue("20.00", s.getItemValue(0));
        assertValue("1.00", s.getItemValue(1));

        // Four A at 5.00 form two packs of two, so the rule expects 2 × 1.00 off and each per-item
        // discount entry carries 0.50.
        s = new PclSale().add("A", 1, "4", "5.00");
        rc = TPCLoyaltyRuleOffline.calculateWielopak(pos.rules.get(13), s.pcl, controller(s), false, journal());
        assertEquals(IWebLoyaltyDiscountRule.WebLoyaltyRuleType.Regula_Wielopak, rc.getUsedRuleList().get(0).getRuleType());
        assertValue("2.00", rc.getUsedRuleList().get(0).getDiscountExpected());
        for (ILoyaltyDiscountSetter.IDiscountItemRule d : s.items.get(0).ruleDiscounts) {
            assertValue("0.50", d.getDiscount().getValue());
        }
        // the discount is added once: 20.00 less 2.00
        assertValue("18.00", s.getItemValue(0));

        // A receipt of 60.00 + 50.00 = 110.00 passes the 100.00 threshold; the 10.00 is split by
        // value into 5.46 for A and 4.54 for B, which together make 10.00.
        s = new PclSale().add("A", 1, "2", "30.00").add("B", 2, "1", "50.00");
        rc = TPCLoyaltyRuleOffline.rabatOdWartosciParagonu(pos.rules.get(14), s.pcl, false, controller(s), journal());
        assertEquals(1, rc.getUsedRuleList().size());
        assertValue("54.54", s.getItemValue(0));
        assertValue("45.46", s.getItemValue(1));
        // 99.99 is below the threshold, so the rule is not used at all.
        s = new PclSale().add("A", 1, "1", "99.99");
        rc = TPCLoyaltyRuleOffline.rabatOdWartosciParagonu(pos.rules.get(14), s.pcl, false, controller(s), journal());
        assertEquals(0, rc.getUsedRuleList().size());

        // Four A reach the three-unit minimum, so 4 × 0.50 = 2.00 comes off the 20.00 line; B is
        // not in the rule's product list and stays 50.00.
        s = new PclSale().add("A", 1, "4", "5.00").add("B", 2, "1", "50.00");
        rc = TPCLoyaltyRuleOffline.rabatOdIlosci(pos.rules.get(15), s.pcl, controller(s), false, journal());
        assertEquals(1, rc.getUsedRuleList().size());
        assertValue("18.00", s.getItemValue(0));
        assertValue("50.00", s.getItemValue(1));
        // Two A are below the minimum, so the 10.00 line is untouched.
        s = new PclSale().add("A", 1, "2", "5.00");
        rc = TPCLoyaltyRuleOffline.rabatOdIlosci(pos.rules.get(15), s.pcl, controller(s), false, journal());
        assertValue("10.00", s.getItemValue(0));

        // A and B at 10.00 each make 20.00; selling the set for 15.00 takes 5.00, split as 2.50
        // per line because both lines have the same value.
        s = new PclSale().add("A", 1, "1", "10.00").add("B", 2, "1", "10.00");
        // The rule passes its own check before it is applied.
        assertTrue(TPCLoyaltyRuleOffline.checkZestawZaKwote(pos.rules.get(16)));
        rc = TPCLoyaltyRuleOffline.zestawZaKwote(pos.rules.get(16), s.pcl, controller(s), new ArrayList<>(), journal());
        assertEquals(1, rc.getUsedRuleList().size());
        assertValue("7.50", s.getItemValue(0));
        assertValue("7.50", s.getItemValue(1));

        // Six A at 10.00 make 60.00, above the 50.00 parameter, so the cashier gets the rule's
        // text as a question; four A make 40.00 and give no notice.
        s = new PclSale().add("A", 1, "6", "10.00");
        IUsedNotifyRuleDesc notice = TPCLoyaltyRuleOffline.komunikatDlaKasjera(pos.rules.get(17), s.pcl, new ArrayList<>());
        assertEquals("Zaproponuj kartę", notice.getMessage());
        assertEquals(IUsedNotifyRuleDesc.NotifyRuleShowMode.QUESTION, notice.getMode());
        s = new PclSale().add("A", 1, "4", "10.00");
        assertNull(TPCLoyaltyRuleOffline.komunikatDlaKasjera(pos.rules.get(17), s.pcl, new ArrayList<>()));
    }

    @Test
    public void cheapestRuleMakesEverySetTheUnitsAllow() throws Exception {
        PcLoyaltyKit.TPosData pos = importRules(server -> {
            // two different triggers, the cheaper down to 1.00
            PcLoyaltyStandIn.Rule r = server.addRule(22, 1000, "Drugi za 1 zł");
            r.number[0] = "2";
            r.number[1] = "1";
            r.intv[0] = 0;
            r.intv[2] = 2;
            for (String code : new String[] { "A", "B", "C" }) {
                r.towary.add(new String[] { code, "2", "1", "1.00", null });
            }
        });
        // Two units of C let the rule form two sets instead of one, so both cheaper products fall
        // to 1.00 while C keeps 2 × 30.00.
        PclSale s = new PclSale().add("A", 1, "1", "10.00").add("B", 2, "1", "20.00").add("C", 3, "2", "30.00");
        TPCLoyaltyRuleOffline.rabatNaNajtansze(pos.rules.get(22), s.pcl, false, controller(s), journal());
        // sets C+A and C+B: A and B down to 1.00
        assertValue("1.00", s.getItemValue(0));
        assertValue("1.00", s.getItemValue(1));
        assertValue("60.00", s.getItemValue(2));
    }

    @Test
    public void giftsTakeNoMoreUnitsThanTheFreeQuantity() throws Exception {
        PcLoyaltyKit.TPosData pos = importRules(server -> {
            // two units of A, three units of B or C for 1.00 each
            PcLoyaltyStandIn.Rule r = server.addRule(21, 1001, "Gratis");
            r.number[0] = "2";
            r.number[1] = "3";
            r.intv[0] = 1;
            r.intv[1] = 0;
            r.intv[2] = 2;
            r.towary.add(new String[] { "A", "0", "1", null, null });
            r.towary.add(new String[] { "B", "1", "1", "1.00", null });
            r.towary.add(new String[] { "C", "2", "1", "1.00", null });
        });
        // Two A meet the trigger, and the three gift units are both B and one of the two C.
        PclSale s = new PclSale().add("A", 1, "2", "10.00").add("B", 2, "2", "8.00").add("C", 3, "2", "9.00");
        TPCLoyaltyRuleOffline.towaryPlusGratis(pos.rules.get(21), s.pcl, controller(s), journal());
        // both B and one C for 1.00: 20.00 + 2.00 + 1.00 + 9.00
        assertValue("32.00", s.getTransactionValue());
    }

    @Test
    public void amountDiscountOverPositionsWithAMinimumPriceIsSplitByValue() throws Exception {
        // Two one-unit positions worth 60.00 and 40.00 share a 10.00 discount in proportion:
        // 60/100 × 10.00 = 6.00 and 40/100 × 10.00 = 4.00.
        ArrayList<TPozycjaDoRabatuKwotowego> positions = new ArrayList<>();
        positions.add(new TPozycjaDoRabatuKwotowego(n("1"), n("60.00"), n("60.00"), n("60.00"), n("1.00"), 0, UUID.randomUUID()));
        positions.add(new TPozycjaDoRabatuKwotowego(n("1"), n("40.00"), n("40.00"), n("40.00"), n("1.00"), 1, UUID.randomUUID()));
        ArrayList<TPositionDiscount> shares = TPCLoyaltyRuleTools.obliczRabatKwotowyDoPozycji(positions, new ArrayList<>(), n("10.00"),
                TDiscountRoundup.ValueDiscountPriceRoundup.VDPR_STANDARD, true);
        assertValue("6.00", shares.get(0).getValueDiscount());
        assertValue("4.00", shares.get(1).getValueDiscount());
    }

    @Test
    public void singlePositionNotAboveTheMinimumQuantityIsNotSplit() throws Exception {
        ArrayList<TPozycjaDoRabatuKwotowego> one = new ArrayList<>();
        // A single one-unit position at 10.00 gives null, meaning no split is prepared.
        one.add(new TPozycjaDoRabatuKwotowego(n("1"), n("10.00"), n("10.00"), n("10.00"), n("0"), 0, UUID.randomUUID()));
        assertNull(TRozbiciePozycjiFunction.przygotujRozbiciePozycji(one, n("5.00"), n("2"), false));
    }

    /** The POS data after importing the rules that define adds to a fresh stand-in; A, B and C are in the catalogue. */
    private static PcLoyaltyKit.TPosData importRules(Consumer<PcLoyaltyStandIn> define) throws Exception {
        PcLoyaltyStandIn server = PcLoyaltyKit.startStandIn();
        PcLoyaltyKit.TPosData pos = new PcLoyaltyKit.TPosData();
        try {
            define.accept(server);
            pos.catalogue.put("A", 1);
            pos.catalogue.put("B", 2);
            pos.catalogue.put("C", 3);
            PcLoyaltyKit.importRules(PcLoyaltyKit.client(server), pos);
        } finally {
            server.stop();
        }
        return pos;
    }

    private static TPCLPruductUsedController controller(PclSale s) throws Exception {
        // A new controller is built for each call, so no controller is shared between sales.
        return new TPCLPruductUsedController(s.pcl);
    }
}
