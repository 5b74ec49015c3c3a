/*
 * Robolectric tests of gastro receipts on the fixture's SQLite database. The main test builds a
 * frozen order for table 5 with coffee at a 10% manual discount and bread, and checks item totals,
 * the receipt total and the VAT table. It then pays the order, saves it, reads it back, compares
 * it field by field, exports its currencies to UDR and cancels it. setUp gives each test a fresh
 * fixture and the Warsaw time zone; tearDown disposes the database and restores the zone. The
 * other tests cover repeated reads of a monitorable receipt, unknown product type codes surviving
 * a save, and netto from a fractional VAT rate.
 */
package pl.com.galnolix.android.db.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.db.PosDbFixture.num;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.db.DbTestApp;
import pl.com.galnolix.android.db.IDatabase.DocType;
import pl.com.galnolix.android.db.IDatabase.EPaymentType;
import pl.com.galnolix.android.db.PosDbFixture;
import pl.com.galnolix.android.db.documents.TBillerReceiptItem.EDiscountSource;
import pl.com.galnolix.android.db.documents.TBillerReceiptItem.EDiscountType;
import pl.com.galnolix.android.db.product.TVatRate;
import pl.com.galnolix.cashierevents.ICashierEventsReceipt;
import pl.com.galnolix.retail.roundup.TDiscountRoundup.DiscountRoundupMethod;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * A gastro order on the SQLite POS database: opened as a frozen receipt, items with a discount,
 * paid, frozen (saved), read back and cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DbTestApp.class)
public class TBillerReceiptTest {

    /**
     * Kept so tearDown can put back the JVM-wide default; otherwise later tests in the same JVM
     * would keep running in the Warsaw zone.
     */
    private TimeZone savedZone;
    private PosDbFixture fx;

    @Before
    public void setUp() throws Exception {
        savedZone = TimeZone.getDefault();
        // One fixed zone, so dates written to and read from the database don't depend on the
        // machine's own setting.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        // A fresh fixture per test, so every test starts on its own database; it supplies the POS,
        // operator, products, currency and payment form the tests use.
        fx = new PosDbFixture().withDictionaries();
    }

    @After
    public void tearDown() {
        // The database is disposed before the zone is restored, so anything it does while closing
        // still sees the test zone.
        fx.db.dispose();
        TimeZone.setDefault(savedZone);
    }

    /** Amounts to the grosz: SQLite hands numbers back as doubles. */
    private static void assertAmount(String expected, INumber actual) {
        // The actual value is rounded to two places before comparing, so a double read back as
        // 15.2999… still equals 15.30; the message shows both values.
        assertEquals(expected + " <> " + actual, 0, num(expected).compareTo(actual.round(2)));
    }

    /** 23% then 8%: brutto, netto and VAT of each rate. */
    private static void assertVatSummary(TBillerReceipt r) {
        // The table is expected with the 23% rate first and the 8% rate second.
        List<TBillerReceiptVat> vats = r.getVatTable(false, true);
        assertEquals(2, vats.size());
        assertAmount("23", vats.get(0).getVatRate().getValue());
        // 15.30 / 1.23 = 12.439…, so netto is 12.44 and VAT is 2.86; below, 4.00 / 1.08 = 3.703…,
        // giving netto 3.70 and VAT 0.30.
        assertAmount("15.30", vats.get(0).getvBrutto());
        assertAmount("12.44", vats.get(0).getvNetto());
        assertAmount("2.86", vats.get(0).getvVat());
        assertAmount("8", vats.get(1).getVatRate().getValue());
        assertAmount("4.00", vats.get(1).getvBrutto());
        assertAmount("3.70", vats.get(1).getvNetto());
        assertAmount("0.30", vats.get(1).getvVat());
    }

    @Test
    public void orderIsPaidFrozenReadBackAndCancelled() throws Exception {
        // The leading 5 is the gastro table number, checked after the read-back.
        TBillerReceipt r = new TBillerReceipt(5, fx.pos.getId(), 3, fx.operator.getId(), 1,
                DiscountRoundupMethod.DISCOUNT_IN_VALUE_1, DocType.dtFrozenReceipt);
        TBillerReceiptItem coffee = new TBillerReceiptItem(r, fx.coffee, "5901234123457");
        r.itemAdd(coffee);
        // The quantity is set before the discount, so the 10% applies to 2 × 8.50 = 17.00, which
        // gives a 1.70 discount.
        coffee.setQuantity(num("2"));
        coffee.setDiscount(EDiscountType.dt1_Rate, EDiscountSource.dsManual, num("10"), "Stały klient", true);
        r.itemAdd(new TBillerReceiptItem(r, fx.bread, "5900000000017"));

        // 2 x 8.50 less 10% = 15.30, plus 4.00
        assertAmount("15.30", coffee.getTotalBrutto());
        assertAmount("1.70", coffee.getTotalDiscount());
        assertAmount("19.30", r.getTotalBrt());
        assertVatSummary(r);

        // 20.00 in cash against a 19.30 total, with 0.70 as change; the single currency row
        // carries the 19.30 due in PLN.
        r.paymentSetAll(
                Arrays.asList(new TBillerReceiptPayment(r, fx.pln, fx.cash, num("20.00"), num("20.00"), num("0.70"), num("0.70"), "")),
                Arrays.asList(new TBillerReceiptCurrency(r, fx.pln, num("19.30"), num("19.30"))));
        assertAmount("20.00", r.getPmtVal(EPaymentType.pt00_Cash));
        // a frozen receipt gives no change whatever its payments hold
        assertAmount("0", r.getChange());

        // The save returns the new row id and clears the receipt's modified flag.
        int id = fx.db.saveBillerReceipt(r, true);
        assertTrue(id > 0);
        assertFalse(r.isModified());

        // Read back by id and POS id, so everything below comes from what the save stored.
        TBillerReceipt back = fx.db.getBillerReceipt(id, fx.pos.getId());
        assertEquals(DocType.dtFrozenReceipt, back.getDocType());
        assertEquals(5, back.getGastroTableNo());
        // The transaction UUID survives the round trip, so the stored receipt is linked to the one
        // built here.
        assertEquals(r.getTransactionUUID(), back.getTransactionUUID());
        assertEquals(2, back.itemGetCount());
        // Items come back in the order they were added, so index 0 is the coffee.
        TBillerReceiptItem coffeeBack = back.itemGet(0);
        assertEquals("Kawa", coffeeBack.getProductItem().getName());
        assertAmount("2", coffeeBack.getQuantity());
        assertEquals(EDiscountType.dt1_Rate, coffeeBack.getDiscountType());
        assertEquals("Stały klient", coffeeBack.getDiscountName());
        assertAmount("19.30", back.getTotalBrt());
        assertVatSummary(back);
        assertEquals(1, back.paymentGetAll().size());
        assertEquals("Gotówka", back.paymentGetAll().get(0).getPaymentForm().getName());
        assertAmount("0.70", back.paymentGetAll().get(0).getChange());
        assertAmount("19.30", back.currencyGetAll().get(0).getTotal());
        // export: one row per currency with the payments made in it
        UdrStruct pln = (UdrStruct) back.toUdrCurrencies().getValue(0);
        assertEquals("PLN", pln.getFieldStringValue("Code"));
        assertEquals(1, pln.getFieldTableValue("PaymentForms").getCount());
        assertTrue(back.getIsActive());

        // Cancelling only marks the receipt inactive: reading it again still returns it, with
        // getIsActive false.
        fx.db.cancelBillerReceipt(id, fx.pos.getId());
        assertFalse(fx.db.getBillerReceipt(id, fx.pos.getId()).getIsActive());
    }

    @Test
    public void monitoredItemsAreNotRepeated() throws Exception {
        // An ordinary receipt with table number 0.
        TBillerReceipt r = new TBillerReceipt(0, fx.pos.getId(), 3, fx.operator.getId(), 1,
                DiscountRoundupMethod.DISCOUNT_IN_VALUE_1, DocType.dtReceipt);
        r.itemAdd(new TBillerReceiptItem(r, fx.coffee, "5901234123457"));
        r.itemAdd(new TBillerReceiptItem(r, fx.bread, "5900000000017"));
        ICashierEventsReceipt monitored = r.getMonitorableReceipt(fx.pos.getId(), fx.db);
        assertEquals(2, monitored.getItems(false).length);
        // A second call must still give 2, so reading the items does not append them again.
        assertEquals(2, monitored.getItems(false).length);
    }

    @Test
    public void itemsOfProductsWithUnknownTypeCodesKeepTheirOwnCode() throws Exception {
        // Type codes 7 and 8 are written straight into the table; the products are then reloaded
        // from the database, so the items carry the changed codes and not the fixture's objects.
        fx.db.execSQL("UPDATE Product SET ProductType = 7 WHERE Name = 'Kawa'");
        fx.db.execSQL("UPDATE Product SET ProductType = 8 WHERE Name = 'Chleb'");
        TBillerReceipt r = new TBillerReceipt(0, fx.pos.getId(), 3, fx.operator.getId(), 1,
                DiscountRoundupMethod.DISCOUNT_IN_VALUE_1, DocType.dtReceipt);
        r.itemAdd(new TBillerReceiptItem(r, fx.db.getProductItem(fx.coffee.getProductId()), "5901234123457"));
        r.itemAdd(new TBillerReceiptItem(r, fx.db.getProductItem(fx.bread.getProductId()), "5900000000017"));
        // Saved and read back in one step, so the UDR export below works on the stored item.
        TBillerReceipt back = fx.db.getBillerReceipt(fx.db.saveBillerReceipt(r, true), fx.pos.getId());
        // The coffee item's export keeps 7 as stored.
        assertEquals(7, (int) back.itemGet(0).toUdr(fx.db).getFieldIntegerValue("ProductType"));
    }

    @Test
    public void fractionalVatRateGivesExactNetto() {
        // 5.5%: brutto 105.50 holds netto 100.00
        assertAmount("100.00", new TVatRate(num("5.5")).computeNettoFrom(num("105.50")));
    }
}
