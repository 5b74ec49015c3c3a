/*
 * Builds a fresh in-memory SQLite POS database from the schema script kept beside
 * TDatabasePcPosSQLite, and registers it as the test application's database. withDictionaries then
 * saves the records that receipts need, in dependency order. It keeps each saved object in a
 * public field so that tests can use the ids it was given.
 */
package pl.com.galnolix.android.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.db.product.TCurrency;
import pl.com.galnolix.android.db.product.TOperator;
import pl.com.galnolix.android.db.product.TOperatorProfile;
import pl.com.galnolix.android.db.product.TPaymentForm;
import pl.com.galnolix.android.db.product.TProductItem;
import pl.com.galnolix.android.db.product.TUnitName;
import pl.com.galnolix.android.db.product.TVatRate;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * An in-memory POS database built from the shipped schema, with one POS, PLN, cash, two VAT
 * rates, a unit, an operator and two products.
 */
public class PosDbFixture {

    public final TDatabasePcPosSQLite db;
    public TPos pos;
    public TVatRate vat23, vat8;
    public TUnitName unit;
    public TCurrency pln;
    public TPaymentForm cash;
    public TProductItem coffee, bread;
    public TOperator operator;

    public PosDbFixture() throws Exception {
        // A null name makes SQLiteOpenHelper open an in-memory database, so each fixture starts
        // empty and leaves nothing on disk.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase sqlite) {
                try {
                    // onCreate runs when the helper first opens the database, and it runs the
                    // whole schema script there.
                    TSQLiteTools.execSQLFromInputStream(
                            TDatabasePcPosSQLite.class.getResourceAsStream("TDatabasePcPosSQLite.sql"), sqlite, null, "", 1);
                } catch (Exception e) {
                    // onCreate cannot throw checked exceptions, so a failure in the script is
                    // rethrown unchecked and fails the test at once.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqlite, int from, int to) { }
        };
        db = new TDatabasePcPosSQLite(helper, TApp.getEventJournal());
        // DbTestApp.getDb returns this static field, so code that reaches the database through the
        // application uses this instance.
        DbTestApp.db = db;
    }

    public static INumber num(String v) {
        // BigDecimal(String) keeps the exact decimal and its scale: "8.50" stays 8.50 rather than
        // becoming the nearest binary double.
        return TNumbersFactory.createNumber(new BigDecimal(v));
    }

    public PosDbFixture withDictionaries() throws Exception {
        TBasicUdrStruct p = new TBasicUdrStruct();
        p.addIntegerValue("PosId", 0);
        p.addIntegerValue("Number", 3);
        p.addStringValue("Name", "Kasa 3");
        p.addIntegerValue("Type", 0);
        p.addIntegerValue("IsActive", 1);
        // Tests later use pos.getId() as the POS id of the documents they save.
        pos = new TPos(p);
        db.saveRecord(pos, false);

        vat23 = new TVatRate(num("23"));
        vat8 = new TVatRate(num("8"));
        db.saveVatRate(vat23, false);
        db.saveVatRate(vat8, false);

        unit = new TUnitName();
        unit.setUnitName("szt");
        unit.setPrecission(0);
        db.saveUnitName(unit, false);

        pln = new TCurrency();
        pln.setName("Złoty");
        pln.setCode("PLN");
        pln.setRate(TNumbersFactory.ONE);
        pln.setDefault(true);
        db.saveCurrency(pln, false);

        cash = new TPaymentForm();
        cash.setName("Gotówka");
        cash.setType(IDatabase.EPaymentType.pt00_Cash);
        cash.setChangeAllowed(true);
        db.savePaymentForm(cash, false);

        // The profile is saved before the operator because setProfileId needs the profile's id.
        TOperatorProfile profile = new TOperatorProfile(TOperatorProfile.EAccessRole.Manager, "Kierownik");
        db.saveOperatorProfile(profile, true);
        operator = new TOperator();
        operator.setNumber(7);
        operator.setNameFirst("Jan");
        operator.setNameFamily("Kowalski");
        operator.setLoginName("jan");
        operator.setDecryptedPassword("1234");
        operator.setProfileId(profile.getId());
        db.saveOperator(operator, false);

        // Products come last because each one needs the unit's id and a saved VAT rate.
        coffee = product("Kawa", "8.50", vat23, "5901234123457");
        bread = product("Chleb", "4.00", vat8, "5900000000017");
        return this;
    }

    private TProductItem product(String name, String price, TVatRate vat, String barcode) throws Exception {
        TProductItem item = new TProductItem(0, unit.getId(), vat);
        item.setName(name);
        item.setNameAbbrev(name);
        item.setPrice1(num(price));
        item.setBarcode(barcode, true);
        db.saveProductItem(item, false);
        return item;
    }
}
