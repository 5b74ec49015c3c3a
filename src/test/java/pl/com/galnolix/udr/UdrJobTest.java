/*
 * Checks that structs and tables built through either API can be read through the other, that
 * UdrDumper.dump walks nested values out to standard output, and that UdrFactory turns a JDBC row
 * set into an iterator of structs. rows builds an in-memory CachedRowSet with fixed metadata, and
 * simple wraps it in an AbstractSimpleResultSet. The single test runs its stages in order, and the
 * struct old is reused as a nested field of the later map.
 */
package pl.com.galnolix.udr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Types;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.junit.Test;

import pl.com.galnolix.udr.UdrStruct.FieldType;

/**
 * Job: a struct and a table of either generation read through the other generation's members,
 * dumped, and a JDBC row set read through UdrFactory.
 */
public class UdrJobTest {

    /** JDBC rows (ID INTEGER, NAME VARCHAR, PRICE DECIMAL) in a CachedRowSet, no database. */
    static ResultSet rows(Object[][] data) throws Exception {
        // Builds rows without a database, so the column names and JDBC types must be set by hand
        // before any row is inserted.
        CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
        RowSetMetaDataImpl md = new RowSetMetaDataImpl();
        md.setColumnCount(3);
        String[] names = {"ID", "NAME", "PRICE"};
        int[] types = {Types.INTEGER, Types.VARCHAR, Types.DECIMAL};
        for (int i = 0; i < 3; i++) {
            md.setColumnName(i + 1, names[i]);
            md.setColumnType(i + 1, types[i]);
        }
        crs.setMetaData(md);
        for (Object[] r : data) {
            crs.last();
            crs.moveToInsertRow();
            for (int i = 0; i < 3; i++) {
                crs.updateObject(i + 1, r[i]);
            }
            crs.insertRow();
            // Leaves the insert row so that the next iteration's last() moves a normal cursor.
            crs.moveToCurrentRow();
        }
        // Rewinds so that the first next() lands on row one, as it would on a fresh ResultSet.
        crs.beforeFirst();
        return crs;
    }

    /**
     * The empty close leaves the row set open; nothing else in this test holds it.
     */
    static ISimpleResultSet simple(Object[][] data) throws Exception {
        return new AbstractSimpleResultSet(rows(data)) {
            private boolean end = false;

            @Override
            public boolean nextRow() throws UdrException {
                // false again after the last row, as most JDBC drivers do (CachedRowSet throws)
                if (!end) {
                    // Once super reports no row, end latches and super is never asked again, so
                    // the test's third it.next() gets false instead of an exception.
                    end = !super.nextRow();
                }
                return !end;
            }

            @Override
            public void close() {
            }
        };
    }

    @Test
    public void structAndTableServeBothGenerationsDumpAndRowSet() throws Exception {
        // old generation built, new generation read
        TBasicUdrStruct old = new TBasicUdrStruct();
        old.addStringValue("Name", "Kawa");
        old.addIntegerValue("Qty", 2);
        TBaseUdrTable oldTab = new TBaseUdrTable(FieldType.STRING);
        oldTab.addElement("mleko");
        old.addTableValue("Extras", oldTab);
        UdrStruct s = old;
        // Field names are matched without regard to case: "name" and "QTY" find "Name" and "Qty".
        assertEquals("Kawa", s.getString("name"));
        assertEquals(Integer.valueOf(2), s.getInteger("QTY"));
        assertTrue(s.containsField("extras"));
        UdrTable t = s.getFieldTableValue("Extras");
        assertEquals(1, t.size());
        assertEquals("mleko", t.get(0));
        assertEquals(FieldType.STRING, t.getElementType());

        // new generation built, old generation read
        MapStruct map = new MapStruct();
        map.setBigDecimal("Price", new BigDecimal("7.50"));
        ArrayTable arr = new ArrayTable(FieldType.INTEGER);
        arr.add(5);
        map.setTable("Printers", arr);
        map.setStruct("Item", old);
        UdrStruct m = map;
        // BigDecimal.equals compares scale, so this also proves the value kept its two decimal
        // places.
        assertEquals(new BigDecimal("7.50"), m.getFieldBigDecimalValue("price"));
        assertEquals(FieldType.TABLE, m.getFieldType("printers"));
        assertTrue(m.hasField("ITEM"));
        assertEquals(5, m.getFieldTableValue("Printers").getValue(0));
        assertEquals(1, m.getFieldTableValue("Printers").getCount());
        // Counts only the top-level fields Price, Printers and Item, which gives 3; the fields
        // nested inside Item are not counted.
        int n = 0;
        for (java.util.Iterator<UdrStruct.UdrStructField> it = m.asIterator(); it.hasNext(); it.next()) {
            n++;
        }
        assertEquals(3, n);

        // dumped: nested struct and table are walked
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and put back in finally, so a failing dump cannot
        // leave later tests printing into it.
        PrintStream saved = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            UdrDumper.dump(map, "");
        } finally {
            System.setOut(saved);
        }
        String dump = out.toString("UTF-8");
        assertTrue(dump, dump.contains("Price BIGDECIMAL v:7.50"));
        // Name lives in the nested struct Item, so its line proves that dump descends into struct
        // fields.
        assertTrue(dump, dump.contains("Name STRING v:Kawa"));
        assertTrue(dump, dump.contains("Pole nr 0 INTEGER v: 5"));

        // JDBC row set through UdrFactory
        UdrClosableIterator it = UdrFactory.createUdrClosableIterator(
                simple(new Object[][] {{1, "Kawa ", new BigDecimal("7.50")}, {2, "Herbata", null}}), "select");
        assertTrue(it.next());
        UdrStruct row = it.getCurrentValue();
        assertEquals(Integer.valueOf(1), row.getFieldIntegerValue("id"));
        // The column value "Kawa " comes back as "Kawa", so string columns are trimmed.
        assertEquals("Kawa", row.getString("Name"));
        // DECIMAL columns map to FieldType.BIGDECIMAL, and column names are also matched without
        // regard to case.
        assertEquals(FieldType.BIGDECIMAL, row.getFieldType("PRICE"));
        assertTrue(it.next());
        assertEquals(null, it.getCurrentValue().getField("price"));
        // The two-row set is exhausted here.
        assertFalse(it.next());
        assertEquals("select", it.getSql());
        it.close();
    }
}
