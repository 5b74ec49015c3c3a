/*
 * Appends to each main row one table-valued column per registered side iterator, filled merge-join
 * style with the side structs whose key fields equal the row's key. setKeyFields and
 * addExtIterator must be called before convertColumnMap and convertRow. The side iterators are
 * shared by all rows and only move forward, so main rows and side structs must arrive in the same
 * ascending key order.
 */
package pl.com.galnolix.udr;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class TMultisetRowConverter implements UdrRowConverterExt {

    /**
     * Index i here becomes column max + 1 + i in convertColumnMap and column inRow.length + i in
     * convertRow.
     */
    private ArrayList<TIteratorRec> locIterTab = new ArrayList<>();
    private String[] locKeyFieldsTab = new String[0];

    public TMultisetRowConverter() {
        super();
    }

    @Override
    public void notifyMainResultSetClosed() {
        for (int i = 0; i < locIterTab.size(); i++) {
            UdrClosableIterator iter = locIterTab.get(i).iter;
            iter.close();
        }
    }

    @Override
    public UdrRowConverter.UdrColumnMap convertColumnMap(UdrRowConverter.UdrColumnMap inColMap) {
        // Starting at -1 numbers the first new column 0 for an empty map; the new columns line up
        // with convertRow only when input columns run 0..n-1, e.g. columns 0..4 plus two iterators
        // give new columns 5 and 6.
        int max = -1;

        UdrRowConverter.UdrColumnMap outColMap = UdrFactory.createColumnMap();
        for (Iterator<String> it = inColMap.iterator(); it.hasNext();) {
            String name = it.next();
            UdrRowConverter.UdrColumnMapItem tmpRec = inColMap.get(name);
            if (tmpRec.getColumnNumber() > max) {
                max = tmpRec.getColumnNumber();
            }
            outColMap.put(name, tmpRec);
        }
        for (int i = 0; i < locIterTab.size(); i++) {
            max++;
            outColMap.put(locIterTab.get(i).name, TSqlDbNamedFactory.createColumnMapItem(max, UdrStruct.FieldType.TABLE));
        }
        return outColMap;
    }

    @Override
    public Object[] convertRow(UdrRowConverter.UdrColumnMap inColMap,
                               Object[] inRow) throws UdrException {
        // Values accepted by UdrFactory.isKeyIdAsInt are replaced by getKeyIdAsInt before they are
        // compared.
        Object[] keyTab = new Object[locKeyFieldsTab.length];
        for (int i = 0; i < locKeyFieldsTab.length; i++) {
            Object tmpI = inRow[inColMap.get(locKeyFieldsTab[i]).getColumnNumber()];
            if (UdrFactory.isKeyIdAsInt(tmpI)) {
                keyTab[i] = UdrFactory.getKeyIdAsInt(tmpI);
            } else {
                keyTab[i] = tmpI;
            }
        }
        Object[] outRow = new Object[inRow.length + locIterTab.size()];
        for (int i = 0; i < inRow.length; i++) {
            outRow[i] = inRow[i];
        }
        for (int i = 0; i < locIterTab.size(); i++) {
            UdrClosableIterator iter = locIterTab.get(i).iter;
            String iterName = locIterTab.get(i).name;
            TBaseUdrTable tableVal = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
            // Trace for row key 5 and side keys 3, 5, 5, 7: 3 gives r > 0 and the iterator
            // advances, both 5s give r == 0 and are added, 7 gives r < 0 and stops the loop,
            // leaving the iterator on 7 for the next row.
            while (true) {
                UdrStruct struct = null;
                try {
                    // An iterator not yet advanced may throw here, so the catch moves it to its
                    // first element; an empty iterator ends the loop with an empty table.
                    struct = iter.getCurrentValue();
                } catch (UdrException e) {
                    if (iter.next()) {
                        struct = iter.getCurrentValue();
                    } else {
                        break;
                    }
                }
                int r = compareKeys(keyTab, struct);
                if (r == 0) {
                    try {
                        if (isAccepted(iterName, struct)) {
                            tableVal.addElement(struct);
                        }
                        if (!iter.next()) {
                            break;
                        }
                    } catch (Throwable e) {
                        System.out.println("KeyTab: " + Arrays.toString(keyTab) + " "
                                + "Iterator: " + locIterTab.get(i).name + ", "
                                + "rozmiar: " + tableVal.getCount());
                        throw new UdrException(e.getMessage(), e);
                    }
                } else if (r > 0) {
                    if (!iter.next()) {
                        break;
                    }
                } else {
                    break;
                }
            }
            outRow[inRow.length + i] = tableVal;
        }
        return outRow;
    }

    /**
     * Returns the result at the first differing key field: positive when the row key is greater
     * than the struct's, negative when smaller, 0 when all are equal. Strings compare ignoring
     * case; a key that is neither Date nor String is cast to Integer, so a null key throws
     * NullPointerException.
     */
    private int compareKeys(Object[] keyTab, UdrStruct struct) throws UdrException {
        int r = 0;
        for (int i = 0; i < locKeyFieldsTab.length; i++) {
            Object key = keyTab[i];
            if (key instanceof Date) {
                r = TDateTimeFactory.createDateTime((Date) key)
                        .compareTo(TDateTimeFactory.createDateTime(struct.getFieldDateValue(locKeyFieldsTab[i])));
                if (r != 0) {
                    break;
                }
            } else if (key instanceof String) {
                r = ((String) key).compareToIgnoreCase(struct.getFieldStringValue(locKeyFieldsTab[i]));
                if (r > 0) {
                    r = 1;
                    break;
                }
                if (r < 0) {
                    r = -1;
                    break;
                }
            } else {
                Integer ikey = (Integer) key;
                if (ikey.intValue() > struct.getFieldIntegerValue(locKeyFieldsTab[i]).intValue()) {
                    r = 1;
                    break;
                }
                if (ikey.intValue() < struct.getFieldIntegerValue(locKeyFieldsTab[i]).intValue()) {
                    r = -1;
                    break;
                }
            }
        }
        return r;
    }

    public void addExtIterator(String fieldname, UdrClosableIterator iter) {
        TIteratorRec rec = new TIteratorRec();
        rec.name = fieldname;
        rec.iter = iter;
        locIterTab.add(rec);
    }

    public void setKeyFields(String[] key) {
        locKeyFieldsTab = key;
    }

    /**
     * Subclass hook to drop matched structs per target column; the iterator still advances past a
     * dropped struct.
     */
    protected boolean isAccepted(String iterName, UdrStruct struct) {
        return true;
    }

    private class TIteratorRec {

        String name;
        UdrClosableIterator iter;
    }
}
