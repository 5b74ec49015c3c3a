/*
 * Adapts an ISimpleResultSet to UdrClosableIterator, wrapping each produced row in a struct read
 * by column name. The constructor chosen sets the mode: raw rows; a UdrRowConverter that maps one
 * source row to one output row or drops it by returning null; or a UdrVerticalConverter that
 * merges runs of consecutive source rows into one output row. init builds inColMap from the result
 * set's columns, and each constructor derives outColMap, the layout of converted rows, from it.
 * Callers advance with next, which must return true before getCurrentValue succeeds, and finish
 * with close, which also notifies Ext converters.
 */
package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

class TUdrClosableIteratorResultSet implements UdrClosableIterator {

    private String locSql = "";
    private UdrRowConverter locRowConverter = null;
    private UdrVerticalConverter locVertConverter = null;
    private ISimpleResultSet locRs = null;
    /**
     * Source column names, lowercased, mapped to their position and type; converters receive it
     * with each row.
     */
    private UdrRowConverter.UdrColumnMap inColMap = UdrFactory.createColumnMap();
    /**
     * Layout of the rows wrapped by TLocUdrStruct; it is inColMap itself when no converter is set.
     */
    private UdrRowConverter.UdrColumnMap outColMap = UdrFactory.createColumnMap();
    private UdrStruct currentValue = null;
    /**
     * In raw and row-converter modes, the last source row read; in vertical mode, the first row of
     * the next group, or null when none is pending.
     */
    private Object[] locRow = null;
    private int columnCount = 0;

    /**
     * Rows of the group currently being converted in vertical mode.
     */
    private ArrayList<Object[]> locRowList = null;

    TUdrClosableIteratorResultSet(ISimpleResultSet rs) {
        locRowConverter = null;
        locVertConverter = null;
        locRs = rs;
        init();
        // Sizes the row buffer, since simpleNextRow takes its length from locRow.
        locRow =  new Object[columnCount];
        for (int i = 0; i < locRow.length; i++) {
            locRow[i] = null;
        }
        outColMap = inColMap;
    }

    TUdrClosableIteratorResultSet(ISimpleResultSet rs, UdrRowConverter converter) {
        locRowConverter = converter;
        locVertConverter = null;
        locRs = rs;
        init();
        locRow =  new Object[columnCount];
        for (int i = 0; i < locRow.length; i++) {
            locRow[i] = null;
        }
        // The converter sees the source layout once here and returns the output layout, e.g.
        // TMultisetRowConverter appends its table columns.
        outColMap = locRowConverter.convertColumnMap(inColMap);
    }

    TUdrClosableIteratorResultSet(ISimpleResultSet rs, UdrVerticalConverter converter) {
        locRowConverter = null;
        locVertConverter = converter;
        locRs = rs;
        init();
        // locRow stays null from init, which nextWithVerticalGroup reads as having no pending row
        // before the first group.
        outColMap = locVertConverter.convertColumnMap(inColMap);
    }

    private void init() {
        String[] colNames = locRs.getColumnNames();
        UdrStruct.FieldType[] colTypes = locRs.getColumnTypes();
        columnCount = colNames.length;
        locRow =  null;
        for (int i = 0; i < colNames.length; i++) {
            // Names are lowercased so lookups through TLocUdrStruct, which also lowercases, match
            // regardless of case; i is the index into each source row.
            inColMap.put(colNames[i].toLowerCase(), new TUdrColumnMapItem(i, colTypes[i]));
        }
    }

    void setSql(String sql) {
        locSql = sql;
    }

	@Override
	public String getSql() {
		return locSql;
	}

    @Override
    public void close() {
        // Closes the source, then lets an Ext converter release what it holds, as
        // TMultisetRowConverter does with its side iterators.
        if (locRs != null) {
            locRs.close();
        }
        if (locRowConverter != null && locRowConverter instanceof UdrRowConverterExt) {
            ((UdrRowConverterExt) locRowConverter).notifyMainResultSetClosed();
        }
        if (locVertConverter != null && locVertConverter instanceof UdrVerticalConverterExt) {
            ((UdrVerticalConverterExt) locVertConverter).notifyMainResultSetClosed();
        }
    }

    @Override
    public boolean next() throws UdrException {
        Object[] outRow = null;
        boolean r = false;
        // Keeps pulling source rows or groups until the output row is non-null; returns false once
        // the source is exhausted, leaving currentValue at the last value.
        for(r = locVertConverter != null ? nextWithVerticalGroup() : simpleNextRow(); r; r = locVertConverter != null ? nextWithVerticalGroup() : simpleNextRow()) {
            if (locVertConverter != null) {
                outRow = locVertConverter.convertRowList(inColMap, locRowList);
            } else if (locRowConverter != null) {
                outRow = locRowConverter.convertRow(inColMap, locRow);
            } else {
                outRow = locRow;
            }
            if (outRow != null) {
                // Each returned struct wraps its own array, so values handed out earlier stay
                // valid after further calls.
                currentValue = new TLocUdrStruct(outRow, outColMap);
                r = true;
                break;
            }
        }
        return r;
    }

    private boolean simpleNextRow() throws UdrException {
        boolean r = locRs.nextRow();
        if (r) {
           // A fresh array per row keeps structs already handed out from being overwritten.
           locRow = new Object[locRow.length];
           for (int i = 0; i < locRow.length; i++) {
               locRow[i] = locRs.getValue(i);
           }
        }
        return r;
    }

    /**
     * Collects one group. Trace rows A1, A2, B1 where isNewRow is true only between A2 and B1: the
     * first call reads A1, adds A2, keeps B1 in locRow and returns [A1, A2]. The second starts
     * from [B1], reaches the end, sets locRow to null and returns [B1]. The third returns false on
     * an empty list.
     */
    private boolean nextWithVerticalGroup() throws UdrException {
        locRowList = new ArrayList<>();
        if (locRow != null) {
            locRowList.add(locRow);
        }
        while (true) {
            if (locRs.nextRow()) {
                Object[] row = new Object[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    row[i] = locRs.getValue(i);
                }
                if (locRow != null) {
                    // Each row is compared with the one read just before it, not with the group's
                    // first row.
                    if (locVertConverter.isNewRow(inColMap, locRow, row)) {
                        locRow = row;
                        break;
                    } else {
                        locRowList.add(row);
                        locRow = row;
                    }
                } else {
                    locRowList.add(row);
                    locRow = row;
                }
            } else {
                locRow = null;
                break;
            }
        }
        return locRowList.size() > 0;
    }

    @Override
    public UdrStruct getCurrentValue() throws UdrException {
        // Throws only before the first successful next.
        if (currentValue != null) {
            return currentValue;
        } else {
            throw new UdrException("Wartość niezainicjowana");
        }
    }

    /**
     * Struct view over one output row; it holds the array by reference and resolves names through
     * the output column map after lowercasing.
     */
    private class TLocUdrStruct implements UdrStruct {

        private UdrRowConverter.UdrColumnMap structColMap = null;
        private Object[] structData = null;

        TLocUdrStruct(Object[] data, UdrRowConverter.UdrColumnMap map) {
            structData = data;
            structColMap = map;
        }

        @Override
        public Object getFieldObjectValue(String fieldName) throws UdrException {
            UdrRowConverter.UdrColumnMapItem rec = structColMap.get(fieldName.toLowerCase());
            if (rec != null) {
                return structData[rec.getColumnNumber()];
            } else {
                throw new UdrException("Brak pola: " + fieldName);
            }
        }

        @Override
        public FieldType getFieldType(String fieldName) throws UdrException {
            UdrRowConverter.UdrColumnMapItem rec = structColMap.get(fieldName.toLowerCase());
            if (rec != null) {
                return rec.getColumnType();
            } else {
                throw new UdrException("Brak pola: " + fieldName);
            }
        }

        @Override
        public Iterator<UdrStructField> asIterator() {
            // Each element captures its name, value and type when next is called; remove is not
            // supported.
            return new Iterator<UdrStructField>() {
                Iterator<String> locIter = structColMap.iterator();
                @Override
                public boolean hasNext() {
                    return locIter.hasNext();
                }
                @Override
                public UdrStructField next() {
                    final String tmpName = locIter.next();
                    final UdrRowConverter.UdrColumnMapItem item = structColMap.get(tmpName);
                    return new UdrStructField() {
                        Object val = structData[item.getColumnNumber()];
                        FieldType type = item.getColumnType();
                        String name = tmpName;
                        @Override
                        public Object getValue() {
                            return val;
                        }
                        @Override
                        public FieldType getType() {
                            return type;
                        }
                        @Override
                        public String getName() {
                            return name;
                        }
                    };
                }
                @Override
                public void remove() {
                    throw new UnsupportedOperationException("Operacja usuwania nie jest obsługiwana");
                }
            };
        }

        @Override
        public boolean hasField(String fieldName) {
            return structColMap.containsKey(fieldName.toLowerCase());
        }

        @Override
        public BigDecimal getFieldBigDecimalValue(String fieldName) throws UdrException {
            try {
                Object o = getFieldObjectValue(fieldName);
                // Integer values are widened to BigDecimal; null passes through as null.
                if (o instanceof Integer) {
                    return new BigDecimal(((Integer) o).intValue());
                } else {
                    return (BigDecimal) o;
                }
            } catch (RuntimeException e) {
                throw new UdrException("Błąd odczytu pola: " + fieldName + ", nieprawidłowy typ", e);
            }
        }

        @Override
        public Boolean getFieldBooleanValue(String fieldName) throws UdrException {
            try {
                Object o = getFieldObjectValue(fieldName);
                // An Integer counts as true when non-zero, e.g. 0 gives false and 3 gives true.
                if (o instanceof Integer) {
                    return ((Integer) o).intValue() != 0;
                } else {
                    return (Boolean) o;
                }
            } catch (RuntimeException e) {
                throw new UdrException("Błąd odczytu pola: " + fieldName + ", nieprawidłowy typ", e);
            }
        }

        @Override
        public Date getFieldDateValue(String fieldName) throws UdrException {
            try {
                return (Date) getFieldObjectValue(fieldName);
            } catch (RuntimeException e) {
                throw new UdrException("Błąd odczytu pola: " + fieldName + ", nieprawidłowy typ", e);
            }
        }

        @Override
        public UdrIdentifier getFieldIdentifierValue(String fieldName) throws UdrException {
            try {
                return (UdrIdentifier) getFieldObjectValue(fieldName);
            } catch (RuntimeException e) {
                throw new UdrException("Błąd odczytu pola: " + fieldName + ", nieprawidłowy typ", e);
            }
        }

        @Override
        public Integer getFieldIntegerValue(String fieldName) throws UdrException {
            try {
                Object o = getFieldObjectValue(fieldName);
                if (o == null) {
                    return null;
                } else if (o instanceof BigDecimal) {
                    // BigDecimal values are truncated by intValue, e.g. 2.9 becomes 2.
                    return new Integer(((BigDecimal) o).intValue());
                } else {
                    return (Integer) o;
                }
            } catch (RuntimeException e) {
                throw new UdrException("Błąd odczytu pola: " + fieldName + ", nieprawidłowy typ", e);
            }
        }

        @Override
        public String getFieldStringValue(String fieldName) throws UdrException {
            try {
                return (String) getFieldObjectValue(fieldName);
            } catch (RuntimeException e) {
                throw new UdrException("Błąd odczytu pola: " + fieldName + ", nieprawidłowy typ", e);
            }
        }

        @Override
        public UdrStruct getFieldStructValue(String fieldName) throws UdrException {
            try {
                return (UdrStruct) getFieldObjectValue(fieldName);
            } catch (RuntimeException e) {
                throw new UdrException("Błąd odczytu pola: " + fieldName + ", nieprawidłowy typ", e);
            }
        }

        @Override
        public UdrTable getFieldTableValue(String fieldName) throws UdrException {
            try {
                return (UdrTable) getFieldObjectValue(fieldName);
            } catch (RuntimeException e) {
                throw new UdrException("Błąd odczytu pola: " + fieldName + ", nieprawidłowy typ", e);
            }
        }
    }
}
