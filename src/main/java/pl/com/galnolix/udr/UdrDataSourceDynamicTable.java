/*
 * Declares a row-indexed table with typed value access, key lookup, sorting, reformatting through
 * a UdrRowConverter, and change notification. Columns are described by UdrDataSourceColumnDef and
 * addressed by number or name; rows are addressed by index.
 */
package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.util.Date;

public interface UdrDataSourceDynamicTable {

    /**
     * Callback without arguments, registered and removed through addChangeListener and
     * removeChangeListener.
     */
    public static interface UdrDataSourceChangeListener {

        void dataChanged();
    }

    /**
     * Describes a column by name, number, type and whether it may be sorted.
     */
    public static interface UdrDataSourceColumnDef {

        public String getName();

        public int getNumber();

        public UdrStruct.FieldType getType();

        public boolean isSortable();
    }

    public void addChangeListener(UdrDataSourceChangeListener listener);

    /**
     * Key values come either as ints or as UdrIdentifier objects, together with the names of the
     * key columns.
     */
    public int binarySearchRowByKey(int[] key, String[] keyColumns) throws UdrException;

    public int binarySearchRowByKey(UdrIdentifier[] key, String[] keyColumns) throws UdrException;

    public int compareRows(String colName, int row1, int row2);

    public void dispose();

    public UdrDataSourceColumnDef getColumnDef(String colName) throws UdrException;

    public UdrDataSourceColumnDef[] getColumnsDef();

    public int getRowCount();

    /**
     * Each typed getter has two overloads, taking the column by number or by name.
     */
    public BigDecimal getValueAsBigDecimal(int indexRow, int indexCol) throws UdrException;

    public BigDecimal getValueAsBigDecimal(int indexRow, String columnName) throws UdrException;

    public Boolean getValueAsBoolean(int indexRow, int indexCol) throws UdrException;

    public Boolean getValueAsBoolean(int indexRow, String columnName) throws UdrException;

    public Date getValueAsDate(int indexRow, int indexCol) throws UdrException;

    public Date getValueAsDate(int indexRow, String columnName) throws UdrException;

    public UdrIdentifier getValueAsIdentifier(int indexRow, int indexCol) throws UdrException;

    public UdrIdentifier getValueAsIdentifier(int indexRow, String columnName) throws UdrException;

    public Integer getValueAsInteger(int indexRow, int indexCol) throws UdrException;

    public Integer getValueAsInteger(int indexRow, String columnName) throws UdrException;

    public Object getValueAsObject(int indexRow, int indexCol) throws UdrException;

    public Object getValueAsObject(int indexRow, String columnName) throws UdrException;

    public String getValueAsString(int indexRow, int indexCol) throws UdrException;

    public String getValueAsString(int indexRow, String columnName) throws UdrException;

    public UdrStruct getValueAsStruct(int intRow, int indexCol) throws UdrException;

    public UdrStruct getValueAsStruct(int intRow, String columnName) throws UdrException;

    public UdrTable getValueAsTable(int indexRow, int indexCol) throws UdrException;

    public UdrTable getValueAsTable(int indexRow, String columnName) throws UdrException;

    public boolean isColumnSortable(String string) throws UdrException;

    public void reformat(UdrRowConverter converter) throws UdrException;

    public void removeChangeListener(UdrDataSourceChangeListener listener);

    /**
     * Sorts in a single direction, by one column here or by several in sortByColumns.
     */
    public void sortByColumn(String columnName, boolean ascending) throws UdrException;

    public void sortByColumns(String[] columnNames, boolean ascending) throws UdrException;

}
