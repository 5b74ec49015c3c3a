/*
 * Runs TDefaultLoyaltyService on Fakes-built data: one customer, one threshold discount rule and
 * one proportional points rule. A card session is opened with createCustomerSession, and then
 * calculateDiscount, createPointsSession or receiptCompleted act on a SaleFixture sale through its
 * setter proxy. The tests read back line discounts, points and the messages of refused calls.
 * TManyLoyaltyServiceTest reuses the public service factory.
 */
package pl.com.galnolix.retail.loyalty.def;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.retail.customers.ECustomerException;
import pl.com.galnolix.retail.customers.ICustomer;
import pl.com.galnolix.retail.customers.ICustomerCardFormatListEditor;
import pl.com.galnolix.retail.customers.ICustomerListEditor;
import pl.com.galnolix.retail.discount.IDiscount;
import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ELoyaltyFiscalPresentException;
import pl.com.galnolix.retail.loyalty.Fakes;
import pl.com.galnolix.retail.loyalty.IDefaultLoyaltyServiceDataProvider;
import pl.com.galnolix.retail.loyalty.ILoyaltyCustomerSession;
import pl.com.galnolix.retail.loyalty.ILoyaltyDiscountSetter;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsProportionalRule;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsRule;
import pl.com.galnolix.retail.loyalty.IPcmDiscountRule;
import pl.com.galnolix.retail.loyalty.SaleFixture;
import pl.com.galnolix.retail.loyalty.TDiscountCoupon;
import pl.com.galnolix.retail.storechainclient.IStoreChainSaleLimitInfo;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Default loyalty service: a card session on a sale, its discounts, points and refusals.
 */
public class TDefaultLoyaltyServiceTest {

    private static INumber n(String s) {
        return TNumbersFactory.createNumber(s);
    }

    /** Card 5%, 10% from a sale of 100.00; one point per full 10.00 paid; limits as given. */
    public static TDefaultLoyaltyService service(IStoreChainSaleLimitInfo limits, boolean pcLoyalty) {
        return service(limits, pcLoyalty, false);
    }

    /** As above; a permanent threshold rule must not be written: writing it fails the test. */
    static TDefaultLoyaltyService service(IStoreChainSaleLimitInfo limits, boolean pcLoyalty, boolean permanent) {
        // The card owner, with id 7. getDiscountRate gives the rate expected below the threshold.
        ICustomer customer = Fakes.of(ICustomer.class, "getName", "Jan Kowalski", "getDiscountRate", n("5"),
                "getId", TUdrIdFactory.createIdFactory().createFromInt(7));
        // isDiscountChangePermanent answers with the permanent argument, which is the only thing
        // that differs between the two factories.
        IPcmDiscountRule threshold = Fakes.of(IPcmDiscountRule.IPcmThresholdDiscountRule.class,
                "getThresholdValue", n("100"), "getDiscountRate", n("10"), "isDiscountChangePermanent", permanent);
        // Value 10 per point, offset 0, always rounded down; the first test expects 9 points from
        // 99.00 paid.
        ILoyaltyPointsRule points = Fakes.of(ILoyaltyPointsProportionalRule.class, "getValueForPoints", n("10"),
                "getPointsForValue", n("1"), "getPointsOffset", n("0"),
                "getRoundingMode", ILoyaltyPointsProportionalRule.LoyaltyPointsRoundingMode.lprmAlwaysDown);
        // Reads not named here return Fakes defaults such as null or an empty array.
        // writeDiscountRate throws an AssertionError, an Error that passes through the proxy
        // unchanged, so any attempt to store a rate fails the test.
        IDefaultLoyaltyServiceDataProvider data = Fakes.of(IDefaultLoyaltyServiceDataProvider.class,
                "readCustomerByCard", customer, "readDiscountRulesByCard", new IPcmDiscountRule[] { threshold },
                "readLoyaltyPointsRules", new ILoyaltyPointsRule[] { points }, "readPointsByCard", n("50"),
                "readSaleLimitInfo", limits, "writeDiscountRate", new AssertionError("writeDiscountRate"));
        // Every card format lookup throws CARD_NOT_FOUND.
        ICustomerCardFormatListEditor.ICustomerCardFormatDs formats = Fakes.of(ICustomerCardFormatListEditor.ICustomerCardFormatDs.class,
                "getCompatibleCustomerCardFormat", new ECustomerException(ECustomerException.CustomerExceptionType.CARD_NOT_FOUND));
        TLoyaltyServiceParams params = new TLoyaltyServiceParams(true, false, false, pcLoyalty, ILoyaltyDiscountSetter.LoyaltyPriceRoundup.NO, false);
        // The argument limits != null is true only when a limit source is passed. The other
        // positional arguments are the same for every test.
        return new TDefaultLoyaltyService(null, data, false, formats, Fakes.of(ICustomerListEditor.ICustomerDataSource.class),
                TNumbersFactory.ZERO, true, false, false, true, null, limits != null, false, false, false,
                Fakes.of(IEventJournal.class), null, null, params, 1);
    }

    private static SaleFixture sale() {
        // 2 x 30.00 + 1 x 50.00 = 110.00, which reaches the 100.00 threshold.
        return new SaleFixture().add("5900000000011", 1, "2", "30.00").add("5900000000028", 2, "1", "50.00");
    }

    @Test
    public void cardSessionGivesThresholdRateAndPointsOnTheSale() throws Exception {
        ILoyaltyCustomerSession session = service(null, false).createCustomerSession("1234567", false);
        SaleFixture sale = sale();

        // Discounts are written through sale.setter into the fixture's items, which the loop below
        // reads.
        session.calculateDiscount(sale.setter);

        assertTrue(session.isAccepted());
        assertEquals("Jan Kowalski", session.getCustomerName());
        for (SaleFixture.Item it : sale.items) {
            assertEquals(IDiscount.DiscountType.RATE, it.discount.getType());
            assertEquals(0, it.discount.getValue().compareTo(n("10")));
        }
        // 110.00 less 10% = 99.00 paid: 9 full tens, rounded down.
        INumber earned = session.createPointsSession(TUdrIdFactory.createIdFactory().createFromInt(1), sale.setter).getPoints()
                .getTransactionPoints();
        assertEquals(0, earned.compareTo(n("9")));
    }

    @Test
    public void belowThresholdTheCardRateStays() throws Exception {
        ILoyaltyCustomerSession session = service(null, false).createCustomerSession("1234567", false);
        // 99.99 is 0.01 short of the 100.00 threshold, so the customer's rate of 5 is expected.
        SaleFixture sale = new SaleFixture().add("5900000000011", 1, "1", "99.99");

        session.calculateDiscount(sale.setter);

        assertEquals(0, sale.items.get(0).discount.getValue().compareTo(n("5")));
    }

    @Test
    public void disabledCardDiscountGivesAddedLinesNoRate() throws Exception {
        ILoyaltyCustomerSession session = service(null, false).createCustomerSession("1234567", false);
        session.setIsCardDiscountDisabled(true);
        SaleFixture sale = new SaleFixture().add("5900000000011", 1, "1", "30.00");

        session.calculateDiscountChangedLines(sale.setter, new int[] { 0 });

        assertEquals(0, sale.items.get(0).discount.getValue().compareTo(n("0")));
    }

    @Test
    public void failedSaleKeepsNoPermanentThresholdRate() throws Exception {
        // With permanent set to true, the threshold rule answers true to
        // isDiscountChangePermanent. The test passes only if calculating and then closing the
        // receipt with false never calls writeDiscountRate.
        ILoyaltyCustomerSession session = service(null, false, true).createCustomerSession("1234567", false);
        SaleFixture sale = sale();
        session.calculateDiscount(sale.setter);

        session.receiptCompleted(false, sale.setter);
    }

    @Test
    public void discountCouponWithALetterInItsCodeIsNotRecognised() throws Exception {
        ILoyaltyCustomerSession session = service(null, false).createCustomerSession("1234567", false);

        // There is no assertion: the test passes if setCouponsList returns without throwing for a
        // code that contains a letter.
        session.setCouponsList(Fakes.of(ISaleTransactionInfo.ILoyaltyCouponInfo.class, "getCoupons",
                new ISaleTransactionInfo.ILoyaltyDiscountCoupon[] { new TDiscountCoupon("12A4567890123", n("0")) }));
    }

    @Test
    public void exceededDailyLimitRefusesTheSale() throws Exception {
        // 420.00 already sold against a 500.00 daily limit leaves 80.00, less than the 110.00
        // sale; the weekly and monthly limits are 0.
        IStoreChainSaleLimitInfo limits = Fakes.of(IStoreChainSaleLimitInfo.class, "getDailyLimit", n("500"),
                "getTodaysSale", n("420"), "getWeeklyLimit", n("0"), "getMonthlyLimit", n("0"));
        ILoyaltyCustomerSession session = service(limits, false).createCustomerSession("1234567", false);
        try {
            session.calculateDiscount(sale().setter);
            fail();
        } catch (ELoyaltyException e) {
            // The message carries the limit and today's sale, each with two decimals.
            assertEquals("Przekroczony limit dzienny, kwota limitu: 500.00, kwota sprzedaży: 420.00", e.getMessage());
        }
    }

    @Test
    public void noCardSessionAndFiscalGiftWithoutRuleAreRefused() throws Exception {
        try {
            // Asked for a session without a card, the default service is expected to throw
            // ELoyaltyException.
            service(null, false).createDefaultCustomerSession();
            fail();
        } catch (ELoyaltyException e) {
            assertEquals("Tryb pracy bez karty klienta nie jest obsługiwany", e.getMessage());
        }
        ILoyaltyCustomerSession session = service(null, false).createCustomerSession("1234567", false);
        // The override reaches the loyalty code because the setter proxy invokes methods on this
        // subclass instance. The data provider offers only the threshold and points rules, and its
        // other reads return Fakes defaults.
        SaleFixture gift = new SaleFixture() {
            @Override
            public boolean isEditorModeWydaniePrezentuFiskalnego() {
                return true;
            }
        }.add("5900000000011", 1, "1", "30.00");
        try {
            session.calculateDiscount(gift.setter);
            fail();
        } catch (ELoyaltyFiscalPresentException e) {
            assertEquals("Brak reguł lojalnościowych fiskalnego wydania prezentu", e.getMessage());
        }
    }
}
