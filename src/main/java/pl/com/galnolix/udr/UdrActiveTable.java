/*
 * Declares a table exposing its column definitions, a row count, value lookup and disposal; the
 * nested type pairs a column name with its field type.
 */
package pl.com.galnolix.udr;

public interface UdrActiveTable {

    public static interface UdrActiveTableColumnDef {

        public abstract String getColumnName();

        public abstract UdrStruct.FieldType getColumnType();
    }

    public abstract UdrActiveTableColumnDef[] getColumnDef();

    public abstract int getCount();

    public abstract Object getValueAt(String s, int i) throws UdrException;

    public abstract void dispose();
}
