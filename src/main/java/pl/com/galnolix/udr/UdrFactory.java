/*
 * Static factory and helper methods for the UDR data model: building closable iterators over
 * result sets, single structs, arrays, lists and files, mapping JDBC type codes to field types,
 * coercing numeric key values, copying, merging and comparing structs, and building tables from
 * arrays. Struct building goes through the private addValue, which dispatches on FieldType to the
 * matching typed add method of TBasicUdrStruct, so copies keep each field's declared type. The
 * iterator wrapper that converts keys does its conversion lazily, once per getCurrentValue call.
 */
package pl.com.galnolix.udr;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrStruct.UdrStructField;

public class UdrFactory {


    public static UdrDataSourceDynamicTable createDynamicTable(final UdrClosableIterator imagic) throws UdrException {
        return new TUdrDataSourceDynamicTable(imagic);

    }

    /**
     * The name and table arrays are passed unchanged to TUdrDataSourceDynamicTable, which does the
     * merging.
     */
    public static UdrDataSourceDynamicTable mergeDynamicTables(String[] itableNames,
            UdrDataSourceDynamicTable[] itables) throws UdrException {

        return new TUdrDataSourceDynamicTable(itableNames, itables);
    }

    /**
     * The overloads that take an sql string store it on the iterator through setSql; the others
     * leave it as the constructor sets it.
     */
    public static UdrClosableIterator createUdrClosableIterator(final ISimpleResultSet rs, final String sql) {
        TUdrClosableIteratorResultSet result = new TUdrClosableIteratorResultSet(rs);
        result.setSql(sql);
        return result;
    }

    public static UdrClosableIterator createUdrClosableIterator(final ISimpleResultSet irs) {
        return new TUdrClosableIteratorResultSet(irs);
    }

    public static UdrClosableIterator createUdrClosableIterator(final ISimpleResultSet irs, final UdrRowConverter row,
            final String sql) {
        TUdrClosableIteratorResultSet result = new TUdrClosableIteratorResultSet(irs, row);
        result.setSql(sql);
        return result;
    }

    public static UdrClosableIterator createUdrClosableIterator(final ISimpleResultSet irs, final UdrRowConverter irow) {
        return new TUdrClosableIteratorResultSet(irs, irow);
    }

    public static UdrClosableIterator createUdrClosableIterator(final ISimpleResultSet irs,
            final UdrVerticalConverter ivtable,
            final String sql) {
        TUdrClosableIteratorResultSet result = new TUdrClosableIteratorResultSet(irs, ivtable);
        result.setSql(sql);
        return result;
    }

    public static UdrClosableIterator createUdrClosableIterator(final ISimpleResultSet irs,
            final UdrVerticalConverter ivtable) {
        return new TUdrClosableIteratorResultSet(irs, ivtable);
    }

    /**
     * Maps a java.sql.Types code to a field type: character types and CLOB become STRING, DATE,
     * TIME and TIMESTAMP all become DATE, and every other numeric type, BIGINT included, becomes
     * BIGDECIMAL. INTEGER, SMALLINT and TINYINT become INTEGER, and BOOLEAN becomes BOOLEAN. Any
     * code not listed, such as BIT, falls to STRING, so no path in this body throws.
     */
    public static FieldType sqlType2UdrFieldType(int itype) throws UdrException {
        FieldType type;

        switch (itype) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                type = FieldType.STRING;
                break;

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                type = FieldType.DATE;
                break;

            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:

                type = FieldType.BIGDECIMAL;
                break;

            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                type = FieldType.INTEGER;
                break;

            case Types.BOOLEAN:
                type = FieldType.BOOLEAN;
                break;

            case Types.CLOB:
                type = FieldType.STRING;
                break;

            // These binary codes share the default branch and map to STRING like any unlisted
            // code.
            case Types.DATALINK:
            case Types.LONGVARBINARY:
            case Types.BINARY:
            default:

                type = FieldType.STRING;

        }
        return type;

    }

    public static UdrIdentifier createNullIdentifier() {

        return new TNullIdentifier();
    }

    /**
     * Narrows a numeric key to int: an Integer is returned as is and a Long is cast, keeping its
     * low 32 bits (4294967297L gives 1). BigInteger and BigDecimal use intValue, and a BigDecimal
     * loses its fraction (7.9 gives 7). Any other non-null type throws ClassCastException and null
     * throws NullPointerException, so callers can check with isKeyIdAsInt first.
     */
    public static int getKeyIdAsInt(Object ivalue)

    {
        if (ivalue instanceof Integer) {
            return (Integer) ivalue;
        } else if (ivalue instanceof Long) {
            return (int) (long) (Long) ivalue;

        } else if (ivalue instanceof BigInteger) {
            return ((BigInteger) ivalue).intValue();
        } else {
            return ((BigDecimal) ivalue).intValue();
        }

    }

    /**
     * Returns true exactly for the four classes getKeyIdAsInt converts; null gives false because
     * instanceof is false for null.
     */
    public static boolean isKeyIdAsInt(Object ivalue)

    {
        if (ivalue instanceof Integer) {
            return true;
        } else if (ivalue instanceof Long) {
            return true;

        } else if (ivalue instanceof BigDecimal)
        {
            return true;
        } else if (ivalue instanceof BigInteger)
        {
            return true;
        } else {
            return false;
        }

    }


    /**
     * BigDecimal, BigInteger and Long are narrowed with intValue; anything else is cast to
     * Integer, so null passes through as null and other types throw ClassCastException.
     */
    public static Integer getValueAsInteger(Object ivalue) {
        if (ivalue instanceof BigDecimal) {
            return new Integer(((BigDecimal) ivalue).intValue());
        } else if (ivalue instanceof BigInteger) {
            return new Integer(((BigInteger) ivalue).intValue());
        } else if (ivalue instanceof Long) {
            return new Integer(((Long) ivalue).intValue());
        } else {
            return (Integer) ivalue;
        }

    }


    /**
     * Only Integer is converted; any other value is cast, so null passes through and, for example,
     * a Long throws ClassCastException.
     */
    public static BigDecimal getValueAsBigDecimal(Object ivalue) {
        if (ivalue instanceof Integer) {
            return new BigDecimal(((Integer) ivalue).intValue());
        } else {
            return (BigDecimal) ivalue;
        }

    }


    public static UdrRowConverter.UdrColumnMap createColumnMap() {
        return new TUdrColumnMap();
    }

    /**
     * Builds a new struct from all fields of s2 followed by those fields of s1 whose names s2
     * lacks, so on a name clash the value from s2 wins. Values are passed to addValue as they are,
     * with no duplication in this method.
     */
    public static UdrStruct combineUdrStruct(UdrStruct s1, UdrStruct s2) {

        TBasicUdrStruct is = new TBasicUdrStruct();

        UdrStructField ifield;
        java.util.Iterator<UdrStructField> it = s2.asIterator();
        while (it.hasNext()) {
            ifield = it.next();
            is = addValue(is, ifield.getName(), ifield.getValue(), ifield.getType());
        }

        it = s1.asIterator();
        while (it.hasNext()) {
            ifield = it.next();
            // The hasField check is what gives s2 precedence; without it s1 would also add a field
            // that s2 already supplied.
            if (is.hasField(ifield.getName()) == false) {
                is = addValue(is, ifield.getName(), ifield.getValue(), ifield.getType());
            }
        }

        return is;

    }

    /**
     * Casts value to the class for its type and calls the typed add method; a value of the wrong
     * class throws ClassCastException, and a null passes through the cast. The switch has no
     * default, so a type outside these eight adds nothing. The same instance is returned, which
     * lets callers reassign in a loop.
     */
    private static TBasicUdrStruct addValue(TBasicUdrStruct is, String name, Object value, FieldType type) {

        switch (type) {
            case STRING:
                is.addStringValue(name, (String) value);
                break;

            case BIGDECIMAL:
                is.addBigDecimalValue(name, (BigDecimal) value);
                break;

            case DATE:
                is.addDateValue(name, (Date) value);
                break;

            case INTEGER:
                is.addIntegerValue(name, (Integer) value);
                break;

            case BOOLEAN:
                is.addBooleanValue(name, (Boolean) value);
                break;

            case IDENTIFIER:
                is.addIdentifierValue(name, (UdrIdentifier) value);
                break;

            case TABLE:
                is.addTableValue(name, (UdrTable) value);
                break;

            case STRUCT:
                is.addStructValue(name, (UdrStruct) value);
                break;

        }
        return is;
    }

    public static UdrClosableIterator udrStruct2ClosableIterator(UdrStruct iustruct) {

        // Wraps one struct as an iterator, for code that consumes rows through
        // UdrClosableIterator.
        return new TSingleUdrClosableIterator(iustruct);

    }

    /**
     * Deep-copies a struct. Null scalars stay null, but a null IDENTIFIER becomes a
     * null-identifier object. Tables are wrapped in TDuplicateUdrTable, so they must not be null,
     * and nested structs are copied recursively.
     */
    public static UdrStruct duplicateUdrStruct(UdrStruct is) throws UdrException {

        TBasicUdrStruct result = new TBasicUdrStruct();

        UdrStructField ifield;
        Object value;

        java.util.Iterator<UdrStructField> it = is.asIterator();
        while (it.hasNext()) {
            ifield = it.next();

            // Resetting to null on every field means a null STRING, BIGDECIMAL, DATE, INTEGER,
            // BOOLEAN or STRUCT is still added, with its type and a null value.
            value = null;

            switch (ifield.getType()) {
                case STRING:
                    if (ifield.getValue() == null) {
                        break;
                    }

                    value = new String((String) ifield.getValue());
                    break;

                case BIGDECIMAL:
                    if (ifield.getValue() == null) {
                        break;
                    }

                    BigDecimal big = (BigDecimal) ifield.getValue();
                    // Rebuilding from unscaled value and scale keeps the scale, so 1.50 (unscaled
                    // 150, scale 2) stays 1.50 and does not become 1.5.
                    value = new BigDecimal(big.unscaledValue(), big.scale());

                    break;

                case DATE:
                    if (ifield.getValue() == null) {
                        break;
                    }

                    java.util.Date d = (java.util.Date) ifield.getValue();
                    // The copy is always a plain java.util.Date built from milliseconds, even when
                    // the source is a subclass such as java.sql.Timestamp.
                    value = new java.util.Date(d.getTime());
                    break;

                case INTEGER:
                    if (ifield.getValue() == null) {
                        break;
                    }

                    value = new Integer((Integer) ifield.getValue());
                    break;

                case BOOLEAN:
                    if (ifield.getValue() == null) {
                        break;
                    }

                    value = new Boolean((Boolean) ifield.getValue());
                    break;

                case IDENTIFIER:
                    if (ifield.getValue() == null) {
                        value = UdrFactory.createNullIdentifier();
                    } else {
                        value = ((UdrIdentifier) ifield.getValue()).duplicateUdr();
                    }
                    break;

                case TABLE:
                    value = new TDuplicateUdrTable((UdrTable) ifield.getValue());
                    break;

                case STRUCT:
                    if (ifield.getValue() == null) {
                        break;
                    }

                    // Nested structs are copied by recursion, so the copy shares no struct objects
                    // with the source.
                    value = UdrFactory.duplicateUdrStruct((UdrStruct) ifield.getValue());
                    break;

                default:
                    throw new UdrException("Nierozpoznany typ pola");

            }

            // addValue casts value back to the field's type, so the copy has the same field names
            // and types, in iteration order.
            result = addValue(result, ifield.getName(), value, ifield.getType());
        }

        return result;
    }

    /**
     * Deep-copies like the one-argument version but skips top-level fields whose names match any
     * entry of ifieldToDrop, compared with compareToIgnoreCase, so dropping "ID" also removes
     * "id". ifieldToDrop must be non-null, since it is iterated directly.
     */
    public static UdrStruct duplicateUdrStruct(UdrStruct is, String[] ifieldToDrop) throws UdrException {

        TBasicUdrStruct result = new TBasicUdrStruct();

        UdrStructField ifield;
        Object value;

        java.util.Iterator<UdrStructField> it = is.asIterator();
        while (it.hasNext()) {
            ifield = it.next();

            String name = ifield.getName();
            boolean copy = true;

            // The loop does not stop at the first match, which has no effect on the result; one
            // match is enough to skip the field.
            for (String field : ifieldToDrop) {
                if (field.compareToIgnoreCase(name) == 0) {
                    copy = false;
                }
            }

            if (copy == true) {

                value = null;

                switch (ifield.getType()) {
                    case STRING:
                        if (ifield.getValue() == null) {
                            break;
                        }

                        value = new String((String) ifield.getValue());
                        break;

                    case BIGDECIMAL:
                        if (ifield.getValue() == null) {
                            break;
                        }

                        BigDecimal big = (BigDecimal) ifield.getValue();
                        value = new BigDecimal(big.unscaledValue(), big.scale());

                        break;

                    case DATE:
                        if (ifield.getValue() == null) {
                            break;
                        }

                        java.util.Date d = (java.util.Date) ifield.getValue();
                        value = new java.util.Date(d.getTime());
                        break;

                    case INTEGER:
                        if (ifield.getValue() == null) {
                            break;
                        }

                        value = new Integer((Integer) ifield.getValue());
                        break;

                    case BOOLEAN:
                        if (ifield.getValue() == null) {
                            break;
                        }

                        value = new Boolean((Boolean) ifield.getValue());
                        break;

                    case IDENTIFIER:
                        if (ifield.getValue() == null) {
                            value = UdrFactory.createNullIdentifier();
                        } else {
                            value = ((UdrIdentifier) ifield.getValue()).duplicateUdr();
                        }
                        break;

                    case TABLE:
                        value = new TDuplicateUdrTable((UdrTable) ifield.getValue());
                        break;

                    case STRUCT:
                        if (ifield.getValue() == null) {
                            break;
                        }

                        // Nested structs go through the one-argument copy, so the drop list
                        // applies only to the top level.
                        value = UdrFactory.duplicateUdrStruct((UdrStruct) ifield.getValue());
                        break;

                    default:
                        throw new UdrException("Nierozpoznany typ pola");

                }

                // Kept fields are added in source order, so the copy keeps the relative order of
                // the fields that remain.
                result = addValue(result, ifield.getName(), value, ifield.getType());
            }

        }

        return result;
    }

    public static UdrClosableIterator udrStructTab2ClosableIterator(UdrStruct[] iustruct) {

        // The array and list variants wrap a ready collection of structs so callers can read them
        // as a row iterator.
        return new TTableUdrClosableIterator(iustruct);

    }

    public static UdrClosableIterator udrStructArrayList2ClosableIterator(ArrayList<UdrStruct> iustruct) {

        return new TArrayListUdrClosableIterator(iustruct);

    }

    /**
     * Returns the argument itself when it is already a TBasicUdrStruct, so changes to the result
     * then affect the caller's struct. Otherwise the fields are copied by reference into a new one
     * through addValue.
     */
    public static TBasicUdrStruct asBasicUdrStruct(UdrStruct is) {

        if (is instanceof TBasicUdrStruct) {
            return (TBasicUdrStruct) is;
        }

        TBasicUdrStruct result = new TBasicUdrStruct();

        UdrStructField ifield;
        java.util.Iterator<UdrStructField> it = is.asIterator();
        while (it.hasNext()) {
            ifield = it.next();
            result = UdrFactory.addValue(result, ifield.getName(), ifield.getValue(), ifield.getType());

        }

        return result;
    }

    /**
     * For each name in convertKeys that the struct has, the field is re-added as INTEGER through
     * getKeyIdAsInt, e.g. a BigDecimal 42 becomes Integer 42, and a null value stays null but now
     * typed INTEGER. Names the struct lacks are ignored, and a null set skips conversion. When
     * removeNulls is true, the non-null fields are copied into a fresh struct; otherwise the
     * converted struct is returned.
     */
    public static TBasicUdrStruct getDataFromUdrStructAsBasicUdrStructConvertKeys(UdrStruct data,
            Set<String> convertKeys, boolean removeNulls) throws UdrException {

        // When data is already a TBasicUdrStruct, tb is that same object, so the key conversion
        // below writes into the caller's struct.
        TBasicUdrStruct tb = UdrFactory.asBasicUdrStruct(data);
        TBasicUdrStruct rtnData;

        if (convertKeys != null) {
            Object keyData;
            for (String fieldName : convertKeys) {
                if (tb.hasField(fieldName)) {
                    keyData = tb.getFieldObjectValue(fieldName);
                    if (keyData == null) {
                        tb.addIntegerValue(fieldName, null);
                    } else {
                        tb.addIntegerValue(fieldName, new Integer(UdrFactory.getKeyIdAsInt(keyData)));
                    }

                }
            }
        }

        if (removeNulls == true) {
            rtnData = new TBasicUdrStruct();

            UdrStructField ifield;
            java.util.Iterator<UdrStructField> it = tb.asIterator();
            while (it.hasNext()) {
                ifield = it.next();
                if (ifield.getValue() != null) {
                    rtnData.addUdrField(ifield);
                }
            }
        } else {
            rtnData = tb;
        }

        return rtnData;

    }

    /**
     * Wraps another iterator: next and close delegate to it, while getCurrentValue runs the key
     * conversion on each call, so reading the same row twice converts it twice. getSql returns an
     * empty string regardless of the wrapped iterator's SQL.
     */
    public static UdrClosableIterator createUdrClosableIterator(final UdrClosableIterator inputUci,
            final Set<String> convertKeys, boolean removeNulls) {

        return new UdrClosableIterator() {
            @Override
            public boolean next() throws UdrException {
                return inputUci.next();
            }

            @Override
            public UdrStruct getCurrentValue() throws UdrException {
                return getDataFromUdrStructAsBasicUdrStructConvertKeys(inputUci.getCurrentValue(), convertKeys,
                        removeNulls);
            }

            @Override
            public void close() {
                inputUci.close();
            }

            @Override
            public String getSql() {
                return "";

            }
        };

    }

    public static UdrTable collection2UdrTable(Collection<?> icollection) throws UdrException {
        // Converts through an array so that array2UdrTable alone decides the table's element type.
        return UdrFactory.array2UdrTable(icollection.toArray(new Object[icollection.size()]));

    }

    /**
     * An empty input gives an empty STRUCT table. Otherwise only the first element decides the
     * element type, and every element is then passed to addElement. The tests run in order, so an
     * object that is both a UdrIdentifier and another listed type becomes IDENTIFIER. A null first
     * element fails at getClass in the else branch with NullPointerException.
     */
    public static UdrTable array2UdrTable(Object... iarray) throws UdrException {
        if (iarray.length == 0) {
            return new TBaseUdrTable(FieldType.STRUCT);
        }

        FieldType type;
        if (iarray[0] instanceof UdrIdentifier) {
            type = FieldType.IDENTIFIER;
        } else if (iarray[0] instanceof Date) {
            type = FieldType.DATE;
        } else if (iarray[0] instanceof BigDecimal) {
            type = FieldType.BIGDECIMAL;
        } else if (iarray[0] instanceof Boolean) {
            type = FieldType.BOOLEAN;
        } else if (iarray[0] instanceof Integer) {
            type = FieldType.INTEGER;
        } else if (iarray[0] instanceof String) {
            type = FieldType.STRING;
        } else if (iarray[0] instanceof UdrStruct) {
            type = FieldType.STRUCT;
        } else if (iarray[0] instanceof UdrTable) {
            type = FieldType.TABLE;
        } else {
            throw new UdrException("Nieobsługiwany typ elementu tablicy : " + iarray[0].getClass().toString());
        }

        TBaseUdrTable result = new TBaseUdrTable(type);

        for (Object n : iarray) {
            result.addElement(n);
        }

        return result;
    }

    public static UdrClosableIterator fileList2ClosableIterator(String idirectory,
            final ArrayList<String> ifileList) {
        // The file-list helpers delegate to TFileListUdrClosableIterator and its static methods.
        return new TFileListUdrClosableIterator(idirectory, ifileList);
    }

    public static UdrClosableIterator file2ClosableIterator(String ifile) {
        return new TFileListUdrClosableIterator(ifile);
    }

    public static ArrayList<String> iterator2FileList(String idirectory, UdrClosableIterator iuci) throws Exception {
        return TFileListUdrClosableIterator.iterator2FileList(idirectory, iuci);

    }

    public static UdrStruct iteratorPart2File(String idirectory, UdrStruct iustruct) throws Exception {
        return TFileListUdrClosableIterator.iteratorPart2File(idirectory, iustruct);

    }

    /**
     * Orders two structs by one field. It compares first by the ordinal of the field's type, then
     * puts null before non-null, then returns 0 for the same reference or both null, and only then
     * compares the values. For example, null against 5 gives -1. Strings use the given Collator,
     * identifiers use compareUdr, and TABLE or STRUCT fields match no case and compare as 0.
     */
    public static int compareUdrByField(String fieldName, UdrStruct is1, UdrStruct is2, Collator collator)
            throws UdrException {

        FieldType type = is1.getFieldType(fieldName);
        FieldType type2 = is2.getFieldType(fieldName);

        // Fields of different types order by their FieldType declaration order, regardless of
        // their values.
        if (type.ordinal() > type2.ordinal()) {
            return 1;
        }
        if (type.ordinal() < type2.ordinal()) {
            return -1;
        }

        Object value1 = is1.getFieldObjectValue(fieldName);
        Object value2 = is2.getFieldObjectValue(fieldName);

        if ((value1 == null) && (value2 != null)) {
            return -1;
        }

        if ((value1 != null) && (value2 == null)) {
            return 1;
        }

        // This test catches both values being null and both structs holding the same object.
        if (value1 == value2) {
            return 0;
        }

        int result = 0;

        switch (type) {
            case BIGDECIMAL:
                result = is1.getFieldBigDecimalValue(fieldName).compareTo(is2.getFieldBigDecimalValue(fieldName));
                break;
            case BOOLEAN:
                result = is1.getFieldBooleanValue(fieldName).compareTo(is2.getFieldBooleanValue(fieldName));
                break;
            case DATE:
                result = is1.getFieldDateValue(fieldName).compareTo(is2.getFieldDateValue(fieldName));
                break;
            case IDENTIFIER:
                result = is1.getFieldIdentifierValue(fieldName).compareUdr(is2.getFieldIdentifierValue(fieldName));
                break;
            case INTEGER:
                result = is1.getFieldIntegerValue(fieldName).compareTo(is2.getFieldIntegerValue(fieldName));
                break;
            case STRING:
                result = collator.compare(is1.getFieldStringValue(fieldName), is2.getFieldStringValue(fieldName));
                break;

        }
        return result;
    }

    public static String getUniqueFileName(String ifolder, String ifileName) {
        // ifolder is concatenated directly with the name, so it must already end with a path
        // separator for the existence check to look in the right place.
        if (!new File(ifolder + ifileName).exists()) {
            return ifileName;
        }

        int i;
        // Only the last dot splits the name, so "archive.tar.gz" yields candidates like
        // "archive.tar_0.gz".
        i = ifileName.lastIndexOf(".");
        // a name without an extension gets the suffix at its end
        if (i < 0) {
            i = ifileName.length();
        }
        String ext = ifileName.substring(i, ifileName.length());
        String newStartFileName = ifileName.substring(0, i);


        // For "report.csv" the candidates are "report_0.csv" up to "report_999.csv", and the first
        // name that does not exist is returned; if all 1000 exist, the method returns null.
        for (int w = 0; w < 1000; w++) {
            String newImportFileName = newStartFileName + "_" + Integer.toString(w) + ext;
            if (new File(ifolder + newImportFileName).exists()) {
                continue;
            }

            return newImportFileName;
        }

        return null;
    }

    public static UdrStructField createField(String ifieldName, FieldType ifieldType, Object ifieldValue)
            throws UdrException {

        // Creates a detached field object that is not attached to any struct.
        return new FieldImpl(ifieldName, ifieldType, ifieldValue);
    }
}
