/*
 * Tests TDatabasePcPosSQLite on an in-memory database from PosDbFixture, with the default time
 * zone set to Europe/Warsaw for each test and restored afterwards. It checks that dictionaries,
 * operators, products and customers read back, and it checks barcode lookup and barcode ranges. It
 * also covers product export and type codes, and a shift from opening through cash documents to
 * closing. Finally it covers document counters and number formats, and which receipts the header
 * and id filters select.
 */
package pl.com.galnolix.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pl.com.galnolix.android.db.PosDbFixture.num;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.db.IDatabase.DocType;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TBillerReceiptHeaderList;
import pl.com.galnolix.android.db.documents.TBillerReceiptItem;
import pl.com.galnolix.android.db.documents.TBillerReceiptPaymentPlan;
import pl.com.galnolix.android.db.documents.TDocCashInOut;
import pl.com.galnolix.android.db.documents.TOperatorShiftStatus;
import pl.com.galnolix.android.db.documents.TOperatorShiftStatus.EShiftStatus;
import pl.com.galnolix.android.db.documents.TOperatorShiftStatus.EShiftType;
import pl.com.galnolix.android.db.filters.TCommonFilter;
import pl.com.galnolix.android.db.filters.TDocumentFilter;
import pl.com.galnolix.android.db.filters.TProductItemFilter;
import pl.com.galnolix.android.db.product.TCustomer;
import pl.com.galnolix.android.db.product.TDocumentNumberFormat;
import pl.com.galnolix.android.db.product.TOperator;
import pl.com.galnolix.android.db.product.TOperatorProfile;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.android.db.product.TProductItemList;
import pl.com.galnolix.android.db.product.TUnitNameList;
import pl.com.galnolix.android.db.product.TVatRateList;
import pl.com.galnolix.retail.roundup.TDiscountRoundup.DiscountRoundupMethod;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDatePeriod;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * The SQLite POS database on the shipped schema: dictionaries and products, shifts with their
 * cash and document counters, and the receipt filters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DbTestApp.class)
public class TDatabasePcPosSQLiteTest {

    private TimeZone savedZone;
    private PosDbFixture fx;

    @Before
    public void setUp() throws Exception {
        savedZone = TimeZone.getDefault();
        // A fixed zone makes the local day bounds used by the date filters the same on every
        // machine. The previous default is kept for tearDown.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        fx = new PosDbFixture().withDictionaries();
    }

    @After
    public void tearDown() {
        fx.db.dispose();
        // Restoring the previous default keeps the zone change from reaching other tests that run
        // in the same JVM.
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void dictionariesAndProductsAreSavedReadBackAndFoundByBarcode() throws Exception {
        TVatRateList vats = fx.db.getVatRateList(false, true, false);
        // Exactly the two rates the fixture saved are read back.
        assertEquals(2, vats.getCount());
        assertEquals(0, vats.getById(fx.vat23.getId()).getValue().compareTo(num("23")));

        TUnitNameList units = fx.db.getUnitNameList(false, true, false);
        assertEquals(1, units.getCount());
        assertEquals("szt", units.get(0).getUnitName());

        TOperator read = fx.db.getOperator(fx.operator.getId());
        assertEquals(7, read.getNumber());
        assertEquals("Kowalski", read.getNameFamily());
        assertEquals("jan", read.getLoginName());
        // the role comes with the list, which joins the operator's profile
        assertEquals(TOperatorProfile.EAccessRole.Manager, fx.db.getOperatorList(false, true, false).get(0).getAccessRole());

        TProductItem found = fx.db.getProductItem("5900000000017", false);
        assertEquals(fx.bread.getProductId(), found.getProductId());
        assertEquals("Chleb", found.getName());
        assertEquals(0, found.getPrice1().compareTo(num("4.00")));
        assertEquals(fx.vat8.getId(), found.getVatRate().getId());
        // a range of ordinary 13-digit retail codes
        TProductItemList inRange = fx.db.getProductItemList(
                new IDatabase.EItemsFields[] { IDatabase.EItemsFields.ifAll, IDatabase.EItemsFields.ifDefaultBarcode },
                IDatabase.EItemsFields.ifProductId, false,
                TProductItemFilter.createProductBarcodeBetween("5901234123400", "5901234123499"));
        // Only the coffee's 5901234123457 lies between 5901234123400 and 5901234123499; the
        // bread's 5900000000017 is below that range.
        assertEquals(1, inRange.getCount());
        assertEquals("Kawa", inRange.get(0).getName());
        // An unknown barcode raises EDatabaseWarning rather than returning a value, and the
        // message ends with the code and a full stop.
        try {
            fx.db.getProductItem("5909999999999", false);
            fail("no product has this barcode");
        } catch (EDatabaseWarning expected) {
            assertTrue(expected.getMessage().endsWith("5909999999999."));
        }
    }

    @Test
    public void productExportCarriesItsGastroComments() throws Exception {
        fx.coffee.setGastroAttribs(new String[] { "bez cukru", "z mlekiem" });
        UdrStruct exported = fx.coffee.toUdrScserver(fx.db);
        // The two comments become a table field in the export, in the order they were set, so
        // index 1 holds the second one.
        assertEquals(2, exported.getFieldTableValue("GastroComments").getCount());
        assertEquals("z mlekiem", exported.getFieldTableValue("GastroComments").getValue(1));
    }

    @Test
    public void productsWithUnknownTypeCodesKeepTheirOwnCodeWhenSaved() throws Exception {
        // Codes 7 and 8 are written with raw SQL, bypassing the item's setters.
        fx.db.execSQL("UPDATE Product SET ProductType = 7 WHERE Name = 'Kawa'");
        fx.db.execSQL("UPDATE Product SET ProductType = 8 WHERE Name = 'Chleb'");
        TProductItem coffee = fx.db.getProductItem(fx.coffee.getProductId());
        // The bread, with code 8, is read between reading and saving the coffee, so a code shared
        // between reads would show up as 8 in the assertion.
        fx.db.getProductItem(fx.bread.getProductId());
        fx.db.saveProductItem(coffee, false);
        assertEquals(7, fx.db.getProductItem(fx.coffee.getProductId()).getProductType().getValue());
    }

    @Test
    public void customerExternalIdIsReadBack() throws Exception {
        TCustomer customer = new TCustomer();
        customer.setName("Jan Nowak");
        customer.setExternalId("K-17");
        int customerId = fx.db.saveRecord(customer, false);
        assertEquals("K-17", fx.db.getCustomer(customerId).getExternalId());
    }

    @Test
    public void shiftIsOpenedAndClosedWithItsCashValuesAndCounters() throws Exception {
        IDateTime start = TDateTimeFactory.createDateTime();
        // Shift id 0 with the open status; saveShiftStatus returns the id that the row is given.
        TOperatorShiftStatus open = new TOperatorShiftStatus(fx.operator.getId(), 0, start, start, EShiftStatus.st00_Open, EShiftType.tp00_Cashier);
        int shiftId = fx.db.saveShiftStatus(open);
        assertEquals(1, fx.db.getOpenShifts().size());

        // A cash-in of 100 and a cash-out of 30 are booked to the shift; the boolean sets the
        // direction, as the SumCashIn and SumCashOut checks below show.
        fx.db.saveCashInOut(new TDocCashInOut(fx.pos.getId(), fx.operator.getId(), shiftId, 1, "KP/1", true, num("100"), fx.pln, fx.cash, 0, "Pogotowie kasowe"));
        fx.db.saveCashInOut(new TDocCashInOut(fx.pos.getId(), fx.operator.getId(), shiftId, 2, "KW/1", false, num("30"), fx.pln, fx.cash, 0, ""));
        UdrStruct values = fx.db.getShiftValues(shiftId);
        // The sums come back as BigDecimal and are compared through num with compareTo, so their
        // scale does not matter.
        assertEquals(0, num("100").compareTo(num(values.getFieldBigDecimalValue("SumCashIn").toString())));
        assertEquals(0, num("30").compareTo(num(values.getFieldBigDecimalValue("SumCashOut").toString())));

        // Passing the existing shiftId updates that shift rather than adding one, so the same id
        // comes back and no shift remains open.
        TOperatorShiftStatus closed = new TOperatorShiftStatus(fx.operator.getId(), shiftId, start, TDateTimeFactory.createDateTime(), EShiftStatus.st04_DayClosed, EShiftType.tp00_Cashier);
        assertEquals(shiftId, fx.db.saveShiftStatus(closed));
        assertTrue(fx.db.getOpenShifts().isEmpty());
        assertEquals(EShiftStatus.st04_DayClosed, fx.db.getShiftStatusSid(shiftId).shiftStatus);

        // counters: none yet this month, then the saved value; number formats per document type
        assertEquals(0, fx.db.readDocCounter(DocType.dtReceipt));
        // The second save replaces the first, so 42 is read. The invoice counter stays 0 because
        // each document type has its own counter.
        fx.db.saveDocCounter(DocType.dtReceipt, 41);
        fx.db.saveDocCounter(DocType.dtReceipt, 42);
        assertEquals(42, fx.db.readDocCounter(DocType.dtReceipt));
        assertEquals(0, fx.db.readDocCounter(DocType.dtInvoice));
        fx.db.saveDocumentNumberFormat(new TDocumentNumberFormat(DocType.dtInvoice, "FV/%N/%Y"));
        assertEquals("FV/%N/%Y", fx.db.getDocumentNumberFormat(DocType.dtInvoice).getFormat());
        // No format was saved for receipts, so null comes back.
        assertEquals(null, fx.db.getDocumentNumberFormat(DocType.dtReceipt));
    }

    /**
     * Saves a one-coffee receipt of the given type, cancels it when active is false, and returns
     * its id.
     */
    private int saveReceipt(DocType type, boolean active) throws Exception {
        TBillerReceipt r = new TBillerReceipt(0, fx.pos.getId(), 3, fx.operator.getId(), 1, DiscountRoundupMethod.DISCOUNT_IN_VALUE_1, type);
        r.itemAdd(new TBillerReceiptItem(r, fx.coffee, "5901234123457"));
        int id = fx.db.saveBillerReceipt(r, true);
        if (!active)
            fx.db.cancelBillerReceipt(id, fx.pos.getId());
        return id;
    }

    @Test
    public void receiptFiltersSelectByDateAndState() throws Exception {
        int paid = saveReceipt(DocType.dtReceipt, true);
        int cancelled = saveReceipt(DocType.dtReceipt, false);
        int frozen = saveReceipt(DocType.dtFrozenReceipt, true);

        // Active plus the receipt type leaves only the paid receipt: the cancelled one is
        // inactive, and the frozen one has another type.
        TBillerReceiptHeaderList active = fx.db.getBillerReceiptHeaders(
                TBillerReceiptFilter.createIsActive(true), TBillerReceiptFilter.createDocType(DocType.dtReceipt));
        assertEquals(1, active.getCount());
        assertEquals(paid, active.get(0).getReceiptId());

        List<Integer> inactive = fx.db.getBillerReceiptIds(TCommonFilter.createIsActive(false, true));
        assertEquals(1, inactive.size());
        assertEquals(cancelled, (int) inactive.get(0));

        List<Integer> frozenIds = fx.db.getBillerReceiptIds(TDocumentFilter.createDocumentType(DocType.dtFrozenReceipt));
        assertEquals(frozen, (int) frozenIds.get(0));

        // whole days: today holds all three, the two days before hold none
        IDateTime today = TDateTimeFactory.createDateTime();
        // -2 x 24 x 3600 x 1000 = -172,800,000 ms, which is within int range; the period from two
        // days ago to yesterday ends before today.
        IDateTime twoDaysAgo = today.duplicate();
        twoDaysAgo.addMiliseconds(-2 * 24 * 3600 * 1000);
        IDateTime yesterday = today.duplicate();
        yesterday.addMiliseconds(-24 * 3600 * 1000);
        // A period from today to today covers the whole day, so all three receipts saved moments
        // earlier fall inside it.
        assertEquals(3, fx.db.getBillerReceiptHeaders(TBillerReceiptFilter.createDatePeriod(
                TDateTimeFactory.createDateTimePeriod(0, IDatePeriod.PeriodType.BEGIN_AND_END, today, today))).getCount());
        assertEquals(0, fx.db.getBillerReceiptHeaders(TBillerReceiptFilter.createDatePeriod(
                TDateTimeFactory.createDateTimePeriod(0, IDatePeriod.PeriodType.BEGIN_AND_END, twoDaysAgo, yesterday))).getCount());
        // The frozen receipt was saved last and so has the highest id, which means ids above it
        // match nothing; the range paid..paid matches exactly that one receipt.
        List<Integer> none = fx.db.getBillerReceiptIds(TCommonFilter.createIdRange(new Pair<Integer, Integer>(frozen + 1, frozen + 5)));
        assertTrue(none.isEmpty());
        assertFalse(fx.db.getBillerReceiptIds(TCommonFilter.createIdRange(new Pair<Integer, Integer>(paid, paid))).isEmpty());
    }

    @Test
    public void receiptWithPaymentPlanIsFoundByBothPaymentStates() throws Exception {
        TBillerReceipt r = new TBillerReceipt(0, fx.pos.getId(), 3, fx.operator.getId(), 1, DiscountRoundupMethod.DISCOUNT_IN_VALUE_1, DocType.dtReceipt);
        r.itemAdd(new TBillerReceiptItem(r, fx.coffee, "5901234123457"));
        // The plan's last argument is true here, and the filter built with (true, true) still
        // finds the receipt.
        r.setPaymentPlan(new TBillerReceiptPaymentPlan(r, TDateTimeFactory.createDateTime(), IDatabase.EPaymentType.pt05_Moneytransfer, true));
        int id = fx.db.saveBillerReceipt(r, true);

        TBillerReceiptHeaderList both = fx.db.getBillerReceiptHeaders(TBillerReceiptFilter.createPaymentCompleted(true, true));
        assertEquals(1, both.getCount());
        assertEquals(id, both.get(0).getReceiptId());
    }
}
