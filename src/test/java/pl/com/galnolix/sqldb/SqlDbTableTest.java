/*
 * Writes rows into a freshly created PostgreSQL table through a SqlDbTable subclass and reads them
 * back by key. Row binds four columns to a UDR struct. insert builds SQL that skips identity
 * fields and returns the new id, read selects by Id and wraps the result in a new Row, and
 * updateSql builds an update by key. The second test checks that an update touches only the
 * columns set since clearChangeFlag.
 */
package pl.com.galnolix.sqldb;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * A row read and written through a SqlDbTable object on PostgreSQL (loopback).
 */
public class SqlDbTableTest {

    private static final String TABLE = "p4_row";
    private static final String[] KEYS = {"Id"};

    /** Wiersz tabeli p4_row. */
    static class Row extends SqlDbTable {
        Row(UdrStruct s) {
            putInteger("Id", s);
            putString("Name", s);
            putInteger("Qty", s, false);
            putDecimal("Price", s, true, 2);
            setChangeFlag();
        }

        int insert(ISqlDbResource res) throws ESqlDbException {
            // Id is in KEYS and is skipped as an identity field, and getLastAddedIdSql makes the
            // write return the id the server assigned.
            return TSqlDbNamedFactory.write(res, prepareInsertSqlSkipIdentityFields(TABLE, new String[] {}, KEYS),
                    prepareParams(false), res.getLastAddedIdSql(), false);
        }

        static Row read(ISqlDbResource res, int id) throws ESqlDbException {
            // A key-only row supplies the select SQL and the Id parameter.
            Row key = new Row(new TBasicUdrStruct());
            key.setInteger("Id", id);
            return new Row(TSqlDbNamedFactory.readStructWithRowConv(res, key.prepareSelectSql(TABLE, KEYS),
                    key.prepareParams(true), null, "brak wiersza", false));
        }

        String updateSql() {
            return prepareUpdateSql(true, TABLE, KEYS, new String[] {});
        }
    }

    private ISqlDatabase db;
    private ISqlDbResource res;

    @Before
    public void setUp() throws Exception {
        db = LoopbackPg.open(1);
        // The table is dropped and created again before each test, so no rows or ids carry over
        // from one test to the next.
        LoopbackPg.exec(db, "drop table if exists " + TABLE,
                "create table " + TABLE + " (id serial primary key, name varchar(20), qty integer not null, price numeric(10,2))");
        res = db.getSingleResource();
    }

    @After
    public void tearDown() {
        // The resource is released before the database is closed.
        res.release();
        db.close();
    }

    @Test
    public void writeAndReadRowThroughTableObject() throws Exception {
        Row row = new Row(new TBasicUdrStruct());
        row.setString("Name", "Kawa");
        row.setInteger("Qty", 3);
        row.setDecimal("Price", TNumbersFactory.createNumber("7.499"));
        // Id has no value: it is left out and the server numbers the row
        int id = row.insert(res);

        Row read = Row.read(res, id);
        assertEquals(Integer.valueOf(id), read.getInteger("Id"));
        assertEquals("Kawa", read.getString("Name"));
        assertEquals(Integer.valueOf(3), read.getInteger("Qty"));
        // 7.499 comes back as 7.50 from the two-decimal column, and compareTo ignores the scale.
        assertEquals(0, new java.math.BigDecimal("7.5").compareTo(read.getDecimal("Price").asBigDecimal()));
    }

    @Test
    public void updateWritesOnlyChangedColumns() throws Exception {
        Row row = new Row(new TBasicUdrStruct());
        row.setString("Name", "Kawa");
        row.setInteger("Qty", 3);
        int id = row.insert(res);

        Row read = Row.read(res, id);
        read.clearChangeFlag();
        read.setInteger("Id", id);
        // Nothing has changed since clearChangeFlag, even after Id is set to the value just read,
        // so the update SQL is empty.
        assertEquals("", read.updateSql());

        // another writer changes qty meanwhile
        ArrayList<ISqlDbStatementNamedParam> p = TSqlDbNamedFactory.createOneIntParamList("id", id);
        p.add(TSqlDbNamedFactory.createParam("qty", 9));
        TSqlDbNamedFactory.writeUpdate(res, "update " + TABLE + " set qty = :qty where id = :id", p, false);

        read.setString("Name", "Herbata");
        // Only Name is in the update, so the qty of 9 written in the meantime survives.
        TSqlDbNamedFactory.write(res, read.updateSql(), read.prepareParams(true), "", false);

        Row after = Row.read(res, id);
        assertEquals("Herbata", after.getString("Name"));
        assertEquals(Integer.valueOf(9), after.getInteger("Qty"));
    }
}
