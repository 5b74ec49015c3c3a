/*
 * Renders UDR structs and tables as indented text for debugging, either printed to standard output
 * or returned as a string. dumpUdrStruct and dumpUdrTable call each other: a field of type TABLE
 * or STRUCT is printed and then its value is expanded with the prefix extended by five spaces. A
 * table typed STRUCT is walked row by row, a table typed TABLE recurses into each element, and any
 * other table prints each element with its index. The compare variants walk two structures in
 * lockstep and print each field of the first followed by the matching field of the second.
 */
package pl.com.galnolix.udr;

import java.util.Date;
import java.util.Iterator;

import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrStruct.UdrStructField;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

public class UdrDebug {

    /**
     * Line terminator appended by the string-building variants; the printing variants rely on
     * println instead.
     */
    static String newLine = "\n";

    /**
     * Produces "prefix name type v:value"; a Date value goes through TDateTimeFactory and
     * toStringUnified, while any other value is concatenated directly, so a null value shows as
     * "null".
     */
    private static String formatField(String nstr, UdrStructField ifield) {
        String str;
        if (ifield.getValue() instanceof Date) {
            str = nstr
                    + ifield.getName() + " "
                    + ifield.getType() + " " + "v:"
                    + TDateTimeFactory.createDateTime((Date) ifield.getValue()).toStringUnified();
        } else {
            str = nstr + ifield.getName() + " " + ifield.getType() + " " + "v:" + ifield.getValue();
        }

        return str;
    }

    private static void dumpField(String nstr, UdrStructField ifield) {
        System.out.println(formatField(nstr, ifield));
    }

    /**
     * A null table prints nothing, which lets nested TABLE fields holding null be dumped without a
     * check at the call site.
     */
    public static void dumpUdrTable(UdrTable itable, String nstr) {
        if (itable == null) {
            return;
        }

        // Three layouts follow: rows of structs, tables of tables, and tables of scalar elements.
        if ((itable.getTableType() == FieldType.STRUCT) || (itable.getTableType() == FieldType.TABLE)) {
            if (itable.getTableType() == FieldType.STRUCT) {

                for (int counter = 0; counter < itable.getCount(); counter++) {
                    // Each element of a STRUCT table must be a UdrStruct, or this cast throws.
                    Iterator<UdrStructField> it = ((UdrStruct) itable.getValue(counter)).asIterator();
                    while (it.hasNext()) {
                        UdrStructField ifield = it.next();
                        // With nstr "" and row 2 the line reads " row 2 name STRING v:...", so
                        // every field carries its row number.
                        dumpField(nstr + " row " + counter + " ", ifield);
                        if (ifield.getType() == FieldType.TABLE) {
                            // Nested content is indented from nstr, not from the row label, so it
                            // lines up under the row rather than after it.
                            dumpUdrTable((UdrTable) ifield.getValue(), nstr + "     ");
                        }
                        if (ifield.getType() == FieldType.STRUCT) {
                            dumpUdrStruct((UdrStruct) ifield.getValue(), nstr + "     ");
                        }
                    }
                }
            } else {
                for (int counter = 0; counter < itable.getCount(); counter++) {
                    // The prefix grows at each level, e.g. "table 0 :     " and then "table 0 :
                    // table 1 :     " for a table nested two deep.
                    dumpUdrTable((UdrTable) itable.getValue(counter), nstr + "table " + counter + " :     ");
                }
            }
        } else {
            for (int counter = 0; counter < itable.getCount(); counter++) {
                Object v = itable.getValue(counter);
                // Scalar elements are printed with their index and the table's element type rather
                // than through formatField.
                System.out.println(nstr + " Pole nr " + counter + " " + itable.getTableType() + " v: " + v.toString());
            }
        }

    }

    /**
     * Unlike dumpUdrStructToString there is no null check here, so ustruct must be non-null.
     */
    public static void dumpUdrStruct(UdrStruct ustruct, String nstr) {
        Iterator<UdrStructField> it = ustruct.asIterator();
        while (it.hasNext()) {
            UdrStructField ifield = it.next();
            dumpField(nstr, ifield);
            if (ifield.getType() == FieldType.TABLE) {
                dumpUdrTable((UdrTable) ifield.getValue(), nstr + "     ");
            }
            if (ifield.getType() == FieldType.STRUCT) {
                dumpUdrStruct((UdrStruct) ifield.getValue(), nstr + "     ");
            }
        }
    }

    /**
     * Rows are counted from itable1 only, so itable2 must have at least as many rows, and both
     * tables must hold UdrStruct elements.
     */
    public static void dumpCompareUdrTable(UdrTable itable1, UdrTable itable2, String nstr) {
        for (int counter = 0; counter < itable1.getCount(); counter++) {
            UdrStruct struct1 = (UdrStruct) itable1.getValue(counter);
            UdrStruct struct2 = (UdrStruct) itable2.getValue(counter);

            Iterator<UdrStructField> it1 = struct1.asIterator();
            Iterator<UdrStructField> it2 = struct2.asIterator();
            // it1 drives the loop, so the second struct must have at least as many fields as the
            // first.
            while (it1.hasNext()) {
                UdrStructField ifield1 = it1.next();
                UdrStructField ifield2 = it2.next();
                dumpField(nstr + counter, ifield1);
                // With nstr "x" and row 0 the pair prints as "x0name..." and "x0 name...", the
                // extra space marking the second table's field.
                dumpField(nstr + counter + " ", ifield2);
                if (ifield1.getType() == FieldType.TABLE) {
                    // Recursion follows the first field's type and casts the second field's value
                    // to the same type, so the two structures must match in shape.
                    dumpCompareUdrTable((UdrTable) ifield1.getValue(), (UdrTable) ifield2.getValue(), nstr + "     ");
                }
                if (ifield1.getType() == FieldType.STRUCT) {
                    dumpCompareUdrStruct((UdrStruct) ifield1.getValue(), (UdrStruct) ifield2.getValue(), nstr + "     ");
                }
            }
        }

    }

    /**
     * Both fields of a pair are printed with the same prefix and the same lockstep rules as
     * dumpCompareUdrTable.
     */
    public static void dumpCompareUdrStruct(UdrStruct ustruct1, UdrStruct ustruct2, String nstr) {
        Iterator<UdrStructField> it1 = ustruct1.asIterator();
        Iterator<UdrStructField> it2 = ustruct2.asIterator();

        while (it1.hasNext()) {
            UdrStructField ifield1 = it1.next();
            UdrStructField ifield2 = it2.next();
            dumpField(nstr, ifield1);
            dumpField(nstr, ifield2);
            if (ifield1.getType() == FieldType.TABLE) {
                dumpCompareUdrTable((UdrTable) ifield1.getValue(), (UdrTable) ifield2.getValue(), nstr + "     ");
            }
            if (ifield1.getType() == FieldType.STRUCT) {
                dumpCompareUdrStruct((UdrStruct) ifield1.getValue(), (UdrStruct) ifield2.getValue(), nstr + "     ");
            }
        }
    }

    /**
     * String counterpart of dumpUdrTable; it returns "" for a null table and builds the output
     * line by line.
     */
    public static String dumpUdrTableToString(UdrTable itable, String nstr) {
        String res = "";
        if (itable == null) {
            return "";
        }
        if ((itable.getTableType() == FieldType.STRUCT) || (itable.getTableType() == FieldType.TABLE)) {
            if (itable.getTableType() == FieldType.STRUCT) {

                for (int counter = 0; counter < itable.getCount(); counter++) {
                    Iterator<UdrStructField> it = ((UdrStruct) itable.getValue(counter)).asIterator();
                    while (it.hasNext()) {
                        UdrStructField ifield = it.next();
                        // Here the row number comes before the prefix and Date values are not
                        // formatted through formatField, e.g. row 1 with nstr "  " gives "1  name
                        // STRING v:...".
                        res += counter + nstr + ifield.getName() + " " + ifield.getType() + " " + "v:" + ifield.getValue() + newLine;
                        if (ifield.getType() == FieldType.TABLE) {
                            res += dumpUdrTableToString((UdrTable) ifield.getValue(), nstr + "     ");
                        }
                        if (ifield.getType() == FieldType.STRUCT) {
                            res += dumpUdrStructToString((UdrStruct) ifield.getValue(), nstr + "     ");
                        }
                    }
                }
            } else {
                for (int counter = 0; counter < itable.getCount(); counter++) {
                    // Each nested table's text is appended in index order under the same growing
                    // "table N :" prefix as the printing variant.
                    res += dumpUdrTableToString((UdrTable) itable.getValue(counter), nstr + "table " + counter + " :     ");
                }
            }
        } else {
            for (int counter = 0; counter < itable.getCount(); counter++) {
                Object v = itable.getValue(counter);
                // Each line ends with newLine, so concatenated results from recursion stay one
                // entry per line.
                res += nstr + " Pole nr " + counter + " " + itable.getTableType() + " v: " + v.toString() + newLine;
            }
        }
        return res;
    }

    /**
     * A null struct yields "", so a STRUCT field holding null contributes no lines.
     */
    public static String dumpUdrStructToString(UdrStruct ustruct, String nstr) {
        String res = "";
        if (ustruct == null) {
            return "";
        }
        Iterator<UdrStructField> it = ustruct.asIterator();
        while (it.hasNext()) {
            UdrStructField ifield = it.next();
            // Unlike dumpUdrTableToString, field lines go through formatField, so Date values here
            // use the unified date format.
            res += formatField(nstr, ifield) + newLine;
            if (ifield.getType() == FieldType.TABLE) {
                res += dumpUdrTableToString((UdrTable) ifield.getValue(), nstr + "     ");
            }
            if (ifield.getType() == FieldType.STRUCT) {
                res += dumpUdrStructToString((UdrStruct) ifield.getValue(), nstr + "     ");
            }
        }
        return res;
    }

}
