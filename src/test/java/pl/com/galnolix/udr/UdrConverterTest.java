/*
 * Checks what UdrFactory.createUdrClosableIterator yields when a row set passes through a
 * converter. A row converter's column map defines the output fields, and convertRow either builds
 * each output row or drops it by returning null. A vertical converter's isNewRow decides where
 * consecutive input rows split into groups, convertRowList turns each group into one row, and
 * closing the iterator reaches notifyMainResultSetClosed.
 */
package pl.com.galnolix.udr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.Test;

import pl.com.galnolix.udr.UdrRowConverter.UdrColumnMap;
import pl.com.galnolix.udr.UdrStruct.FieldType;

/**
 * Column mapping of row converters and grouping of vertical converters over a JDBC row set.
 */
public class UdrConverterTest {

    /**
     * Looked up below as id, name and price; the first two rows share id 1 and the last has a null
     * price.
     */
    private static final Object[][] ROWS = {
        {1, "Kawa", new BigDecimal("7")}, {1, "Mleko", new BigDecimal("1")}, {2, "Herbata", null}};

    @Test
    public void rowConverterRenamesColumnsAndDropsRows() throws Exception {
        UdrRowConverter conv = new UdrRowConverter() {
            @Override
            public UdrColumnMap convertColumnMap(UdrColumnMap in) {
                UdrColumnMap out = UdrFactory.createColumnMap();
                // Output names are then read in another case (LABEL, gross), so lookups must
                // ignore case; the numbers are positions in the array convertRow returns.
                out.put("Label", 0, in.get("NAME").getColumnType());
                out.put("Gross", new TUdrColumnMapItem(1, FieldType.BIGDECIMAL));
                return out;
            }

            @Override
            public Object[] convertRow(UdrColumnMap in, Object[] row) {
                Object price = row[in.get("price").getColumnNumber()];
                // Returning null drops the row; otherwise the name goes to position 0 (Label) and
                // the price to position 1 (Gross).
                return price == null ? null : new Object[] {row[in.get("name").getColumnNumber()], price};
            }
        };
        UdrClosableIterator it = UdrFactory.createUdrClosableIterator(UdrJobTest.simple(ROWS), conv);
        assertTrue(it.next());
        assertEquals("Kawa", it.getCurrentValue().getFieldStringValue("LABEL"));
        assertTrue(it.next());
        UdrStruct s = it.getCurrentValue();
        assertEquals(new BigDecimal("1"), s.getBigDecimal("gross"));
        // Only the output column map's fields exist, so the input column name is gone.
        assertFalse(s.hasField("name"));
        // the third row has no price and is dropped
        assertFalse(it.next());
    }

    @Test
    public void verticalConverterGroupsConsecutiveRowsAndIsNotifiedOnClose() throws Exception {
        // A one-element array so that the anonymous converter can set it.
        final boolean[] closed = {false};
        UdrVerticalConverterExt conv = new UdrVerticalConverterExt() {
            @Override
            public UdrColumnMap convertColumnMap(UdrColumnMap in) {
                UdrColumnMap out = UdrFactory.createColumnMap();
                out.put("id", 0, FieldType.INTEGER);
                out.put("names", 1, FieldType.TABLE);
                return out;
            }

            @Override
            public boolean isNewRow(UdrColumnMap in, Object[] prev, Object[] row) {
                int c = in.get("id").getColumnNumber();
                // A group ends where the id changes from the previous row: ids 1, 1, 2 give a
                // group of two rows and a group of one.
                return !prev[c].equals(row[c]);
            }

            @Override
            public Object[] convertRowList(UdrColumnMap in, ArrayList<Object[]> rows) throws UdrException {
                TBaseUdrTable names = new TBaseUdrTable(FieldType.STRING);
                for (Object[] r : rows) {
                    names.addElement(r[in.get("name").getColumnNumber()]);
                }
                // The group's id comes from its first row, and its names become one STRING table.
                return new Object[] {rows.get(0)[in.get("id").getColumnNumber()], names};
            }

            @Override
            public void notifyMainResultSetClosed() {
                closed[0] = true;
            }
        };
        UdrClosableIterator it = UdrFactory.createUdrClosableIterator(UdrJobTest.simple(ROWS), conv, "q");
        assertTrue(it.next());
        assertEquals(2, it.getCurrentValue().getFieldTableValue("names").getCount());
        assertTrue(it.next());
        assertEquals(Integer.valueOf(2), it.getCurrentValue().getInteger("ID"));
        assertEquals("Herbata", it.getCurrentValue().getFieldTableValue("names").get(0));
        assertFalse(it.next());
        // close is what triggers notifyMainResultSetClosed, so the flag is checked only after it.
        it.close();
        assertTrue(closed[0]);
    }
}
