/*
 * Adapts a JDBC ResultSet to ISimpleResultSet. The constructor reads every column name and maps
 * every SQL column type to a UdrStruct.FieldType once. getValue then converts the current row's
 * value according to that cached type. Callers use 0-based indexes, which are shifted by one for
 * JDBC, and close is left to subclasses.
 */
package pl.com.galnolix.udr;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Implementacja prostego interfejsu ISimpleResultSet w oparciu o java.sql.ResultSet
 */
public abstract class AbstractSimpleResultSet implements ISimpleResultSet {

    protected ResultSet locRs = null;
    protected UdrStruct.FieldType inColTypes[] = null;
    String inColNames[] = null;

    protected AbstractSimpleResultSet(ResultSet rs) throws
            UdrException {
        locRs = rs;
        try {
            inColNames = new String[locRs.getMetaData().getColumnCount()];
            for (int i = 0; i < inColNames.length; i++) {
                inColNames[i] = locRs.getMetaData().getColumnName(i + 1);
            }
        } catch (SQLException ex) {
            throw new UdrException(ex.getMessage(), ex);
        }

        try {
            inColTypes = new UdrStruct.FieldType[locRs.getMetaData().
                    getColumnCount()];
            for (int i = 0; i < inColTypes.length; i++) {
                try {
                    inColTypes[i] = UdrFactory.sqlType2UdrFieldType(locRs.
                            getMetaData().getColumnType(i + 1));
                } catch (SQLException ex) {
                    // A type mapping failure names the column, and for an unmapped type also the
                    // column's Java class name, so the error shows which column could not be
                    // converted.
                    throw new UdrException("Pole: " + inColNames[i] + "; " +
                                           ex.getMessage(), ex);
                } catch (UdrException ex) {
                    String className = locRs.
                            getMetaData().getColumnClassName(i + 1);
                    throw new UdrException("Pole: " + inColNames[i] + "; Klasa: " +
                                           className + "; " +
                                           ex.getMessage(), ex);
                }
            }
        } catch (SQLException ex) {
            throw new UdrException(ex.getMessage(), ex);
        }
    }

    @Override
    public Object getValue(int fieldIndex) throws UdrException {
        try {
            // fieldIndex must be below the column count, or the array access throws
            // ArrayIndexOutOfBoundsException.
            switch (inColTypes[fieldIndex]) {
            case INTEGER:
                Object integer = locRs.getObject(fieldIndex + 1);
                if (integer == null) {
                    return null;
                } else if (integer instanceof Short) {
                    // Short values from the driver are widened to Integer so that INTEGER columns
                    // return Integer; any other non-null object is cast straight to Integer.
                    return Integer.parseInt( ( (Short) integer).toString());
                } else {
                    return (Integer) integer;
                }
            case DATE:
                Object value = locRs.getObject(fieldIndex + 1);
                  if (value == null) {
                      return null;
                  } else {
                      // DATE columns are expected to arrive as Timestamp and are turned into
                      // java.sql.Date with the same millisecond value.
                      return new Date(((Timestamp)value).getTime());
                  }
            case BIGDECIMAL:
                return locRs.getBigDecimal(fieldIndex + 1);
            case STRING:
                String str = locRs.getString(fieldIndex + 1);
                if (str == null) {
                    return null;
                }
                return str.trim();
            case BOOLEAN:
                // JDBC getBoolean returns false for SQL NULL, so a null boolean column reads as
                // false.
                return locRs.getBoolean(fieldIndex + 1);
            }
        } catch (SQLException ex) {
            throw new UdrException(ex.getMessage(), ex);
        }
        // Reached for a field type the switch does not handle, which yields null.
        return null;
    }


    @Override
    public String[] getColumnNames() {
        return inColNames;
    }


    @Override
    public UdrStruct.FieldType[] getColumnTypes() {
        return inColTypes;
    }


    @Override
    public boolean nextRow() throws UdrException {
        try {
            return locRs.next();
        } catch (SQLException ex) {
            throw new UdrException(ex.getMessage(), ex);
        }
    }


}
