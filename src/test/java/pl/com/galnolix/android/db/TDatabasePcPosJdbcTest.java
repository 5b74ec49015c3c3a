/*
 * Runs TDatabasePcPosJdbc against a local PostgreSQL database. For each test, setUp rewrites the
 * SQLite schema script as PostgreSQL DDL, rebuilds the pcpos schema from it and inserts the
 * dictionary rows directly with fixed ids. It then points the JDBC database at that schema through
 * shared preferences and connects; tearDown disposes of it. Each test builds a three-coffee cash
 * receipt with coffeeReceipt, saves it and checks what the database returns.
 */
package pl.com.galnolix.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.db.PosDbFixture.num;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.db.IDatabase.DocType;
import pl.com.galnolix.android.db.IDatabase.EPaymentType;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TBillerReceiptCurrency;
import pl.com.galnolix.android.db.documents.TBillerReceiptHeaderList;
import pl.com.galnolix.android.db.documents.TBillerReceiptItem;
import pl.com.galnolix.android.db.documents.TBillerReceiptPayment;
import pl.com.galnolix.android.db.documents.TBillerReceiptPaymentPlan;
import pl.com.galnolix.android.db.product.TCurrency;
import pl.com.galnolix.android.db.product.TPaymentForm;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.android.db.product.TVatRate;
import pl.com.galnolix.retail.roundup.TDiscountRoundup.DiscountRoundupMethod;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * TDatabasePcPosJdbc on PostgreSQL (127.0.0.1, role galnolix, database galnolix_test): a receipt
 * saved and read back. The tables are the shipped POS schema put into the schema "pcpos" with
 * PostgreSQL's serial keys and timestamps, plus GETDATE(); the dictionaries are written directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DbTestApp.class)
public class TDatabasePcPosJdbcTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/galnolix_test";
    private TDatabasePcPosJdbc db;

    @Before
    public void setUp() throws Exception {
        String schema;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                TDatabasePcPosSQLite.class.getResourceAsStream("TDatabasePcPosSQLite.sql"), StandardCharsets.UTF_8))) {
            // The whole script is read as one string so that the regexes below can work across
            // lines.
            schema = in.lines().collect(Collectors.joining("\n"));
        }
        // Block comments are stripped first (non-greedy, across lines). Then the auto-increment
        // key becomes SERIAL, and TEXT becomes TIMESTAMP for a column at the start of a line whose
        // name ends in one of the listed words. For example, "  SaleDate TEXT" becomes "  SaleDate
        // TIMESTAMP", while "Name TEXT" stays as it is.
        schema = schema.replaceAll("(?s)/\\*.*?\\*/", "")
                .replace("INTEGER PRIMARY KEY AUTOINCREMENT", "SERIAL PRIMARY KEY")
                .replaceAll("(?m)^(\\s*\\w*(Date|Creation|LastUpdate|ShiftStart|ShiftStop|DateFrom|DateTo|DateStart|DateStop|FirstSale|LastSale)) TEXT", "$1 TIMESTAMP");
        Class.forName("org.postgresql.Driver"); // registers it in this (Robolectric) class loader
        try (Connection c = DriverManager.getConnection(URL, "galnolix", "galnolix"); Statement st = c.createStatement()) {
            // CASCADE drops every table from an earlier run, so each test starts from empty
            // tables.
            st.execute("DROP SCHEMA IF EXISTS pcpos CASCADE");
            st.execute("CREATE SCHEMA pcpos");
            // This search path holds only for this connection; it makes the unqualified DDL and
            // inserts below land in pcpos.
            st.execute("SET search_path TO pcpos");
            // the code's SQL takes the server time from GETDATE(), as on MS SQL
            st.execute("CREATE FUNCTION getdate() RETURNS timestamp LANGUAGE sql AS 'SELECT localtimestamp'");
            // The script separates statements with lines that hold only "go"; blank pieces, such
            // as the one after the last separator, are skipped.
            for (String ddl : schema.split("(?m)^go$"))
                if (!ddl.trim().isEmpty())
                    st.execute(ddl);
            // The ids here are fixed because coffeeReceipt and the tests refer to them by number,
            // such as PosId 7 and currency 1.
            st.execute("INSERT INTO Pos (PosId, Number, Name, Type, IsActive) VALUES (7, 3, 'Kasa 3', 0, 1)");
            st.execute("INSERT INTO VatRate (VatRateId, IsActive, Value) VALUES (1, 1, 2300), (2, 1, 800)");
            st.execute("INSERT INTO Currency (CurrencyId, IsActive, Name, Code, Rate, IsDefault) VALUES (1, 1, 'Złoty', 'PLN', 1, 1)");
            st.execute("INSERT INTO PaymentForm (PaymentFormId, IsActive, Name, Type, IsChangeAllowed) VALUES (1, 1, 'Gotówka', 0, 1)");
            // Product 11 uses VAT rate 1 and unit 1, and the next row gives it the default barcode
            // that the receipt item uses.
            st.execute("INSERT INTO Product (ProductId, IsActive, GroupId, UnitNameId, VatRateId, Name, AbbrevName, Price1) VALUES (11, 1, 0, 1, 1, 'Kawa', 'Kawa', 8.50)");
            st.execute("INSERT INTO Barcode (Code, ProductId, IsDefault) VALUES ('5901234123457', 11, 1)");
        }

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pcposjdbc", 0);
        // These are the keys the database reads its connection from. currentSchema in the database
        // name points its own connections at pcpos, because the search path set above held only
        // for the setup connection.
        prefs.edit()
                .putString("pl.com.galnolix.android.db.dbase.pcposjdbc.engine", "PostgreSQL")
                .putString("pl.com.galnolix.android.db.dbase.pcposjdbc.host", "127.0.0.1:5432")
                .putString("pl.com.galnolix.android.db.dbase.pcposjdbc.dbname", "galnolix_test?currentSchema=pcpos")
                .putString("pl.com.galnolix.android.db.dbase.pcposjdbc.login", "galnolix")
                .putString("pl.com.galnolix.android.db.dbase.pcposjdbc.password", "galnolix")
                .commit();
        db = new TDatabasePcPosJdbc(prefs, TApp.getEventJournal());
        db.connect();
        // This registers the database with the test application for code that reaches it through
        // TApp.
        DbTestApp.db = db;
    }

    @After
    public void tearDown() {
        db.dispose();
    }

    private TBillerReceipt coffeeReceipt() throws Exception {
        // The dictionary objects are read back through the database, so their ids match the
        // inserted rows.
        TVatRate vat23 = db.getVatRateList(false, true, false).getById(1);
        TProductItem coffee = new TProductItem(0, 1, vat23);
        // This ties the item to Product row 11, inserted in setUp.
        coffee.setProductId(11);
        coffee.setName("Kawa");
        coffee.setPrice1(num("8.50"));
        TCurrency pln = db.getCurrencyList(false, true, false).getById(1);
        TPaymentForm cash = db.getPaymentFormList(false, true, false).getById(1);

        // 7 is the PosId inserted in setUp, and getBillerReceipt is later called with the same
        // value.
        TBillerReceipt r = new TBillerReceipt(0, 7, 3, 1, 1, DiscountRoundupMethod.DISCOUNT_IN_VALUE_1, DocType.dtReceipt);
        TBillerReceiptItem item = new TBillerReceiptItem(r, coffee, "5901234123457");
        r.itemAdd(item);
        item.setQuantity(num("3"));
        // Cash of 30.00 against a gross of 3 x 8.50 = 25.50 leaves 4.50 change, and the currency
        // row carries the 25.50.
        r.paymentSetAll(
                Arrays.asList(new TBillerReceiptPayment(r, pln, cash, num("30.00"), num("30.00"), num("4.50"), num("4.50"), "")),
                Arrays.asList(new TBillerReceiptCurrency(r, pln, num("25.50"), num("25.50"))));
        return r;
    }

    @Test
    public void receiptIsSavedAndReadBack() throws Exception {
        TBillerReceipt r = coffeeReceipt();
        int id = db.saveBillerReceipt(r);
        assertTrue(id > 0);

        TBillerReceipt back = db.getBillerReceipt(id, 7);
        assertEquals(DocType.dtReceipt, back.getDocType());
        assertEquals(1, back.itemGetCount());
        assertEquals("Kawa", back.itemGet(0).getProductItem().getName());
        // compareTo ignores scale, so 25.5 and 25.50 count as equal.
        assertEquals(0, num("25.50").compareTo(back.getTotalBrt()));
        // The 23% VAT is contained in the gross: 25.50 x 23 / 123 = 4.768..., which is checked as
        // 4.77.
        assertEquals(0, num("4.77").compareTo(back.getVatTable(false, true).get(0).getvVat()));
        assertEquals(0, num("4.50").compareTo(back.getChange()));
        assertEquals(0, TNumbersFactory.ONE.compareTo(back.currencyGetAll().get(0).getCurrencyRate()));
        assertEquals(r.getTransactionUUID(), back.getTransactionUUID());
    }

    @Test
    public void headersAreFilteredByInvoiceAndPaymentStateAndDbTimeIsRead() throws Exception {
        TBillerReceipt r = coffeeReceipt();
        // The plan's last argument is false here, whereas the SQLite test passes true; the
        // payment-completed filter below still finds this receipt.
        r.setPaymentPlan(new TBillerReceiptPaymentPlan(r, TDateTimeFactory.createDateTime(), EPaymentType.pt05_Moneytransfer, false));
        int id = db.saveBillerReceipt(r);
        // the headers are joined with their operator
        try (Connection c = DriverManager.getConnection(URL, "galnolix", "galnolix"); Statement st = c.createStatement()) {
            // A new connection has the default search path, so the table name carries its schema.
            // The operator row is added because the header query joins the headers with their
            // operator.
            st.execute("INSERT INTO pcpos.Operator (OperatorId, ProfileId, IsActive, Number, FirstName, FamilyName, LoginName) VALUES (1, 1, 1, 7, 'Jan', 'Kowalski', 'jan')");
        }

        TBillerReceiptHeaderList noInvoice = db.getBillerReceiptHeaders(TBillerReceiptFilter.createHasInvoice(false));
        assertEquals(1, noInvoice.getCount());
        assertEquals(id, noInvoice.get(0).getReceiptId());
        assertEquals(1, db.getBillerReceiptHeaders(TBillerReceiptFilter.createPaymentCompleted(true, true)).getCount());

        // PostgreSQL itself has no GETDATE()
        try (Connection c = DriverManager.getConnection(URL, "galnolix", "galnolix"); Statement st = c.createStatement()) {
            // With the helper function dropped, getDbTime must still return a time.
            st.execute("DROP FUNCTION pcpos.getdate()");
        }
        assertNotNull(db.getDbTime());
    }
}
