/*
 * Checks that copying and comparing UDR values behaves alike across the MapStruct and
 * TBasicUdrStruct kinds of struct. UdrFactory.duplicateUdrStruct and UdrUtils.copyStruct copy
 * deeply and keep nulls. Identifiers compare by kind and then by number, and null identifiers and
 * null fields order first. Field names are written in one case and read in another, so each lookup
 * also relies on names matching regardless of case.
 */
package pl.com.galnolix.udr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.Collator;

import org.junit.Test;

import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udridfactory.IUdrIdFactory;
import pl.com.galnolix.udridfactory.TUdrIdFactory;

/**
 * duplicateUdr / copy, compareUdr and null handling across the two generations.
 */
public class UdrCopyCompareTest {

    /**
     * Creates int, two-int and string identifiers for the tests and reads an int back out of one.
     */
    private final IUdrIdFactory ids = TUdrIdFactory.createIdFactory();

    @Test
    public void duplicateOfNewStructIsDeepAndTurnsNullIdentifierIntoNullObject() throws Exception {
        MapStruct src = new MapStruct();
        // A null identifier field must come back as an identifier object whose isNull is true, not
        // as null.
        src.setIdentifier("Id", null);
        src.setBigDecimal("Price", new BigDecimal("1.50"));
        src.setString("Note", null);
        ArrayTable tab = new ArrayTable(FieldType.IDENTIFIER);
        tab.add(ids.createFromInt(7));
        src.setTable("Ids", tab);

        UdrStruct copy = UdrFactory.duplicateUdrStruct(src);
        assertTrue(copy.getFieldIdentifierValue("id").isNull());
        // toPlainString keeps the scale, so 1.50 stays 1.50 rather than 1.5.
        assertEquals("1.50", copy.getFieldBigDecimalValue("price").toPlainString());
        assertTrue(copy.hasField("note"));
        assertNull(copy.getString("note"));
        UdrTable tcopy = copy.getFieldTableValue("ids");
        // Both the table and its element are new objects that still compare equal.
        assertNotSame(tab, tcopy);
        assertNotSame(tab.get(0), tcopy.get(0));
        assertEquals(0, ((UdrIdentifier) tab.get(0)).compareUdr((UdrIdentifier) tcopy.get(0)));

        // and back: the new generation's copy reads an old struct and copies its identifiers
        UdrStruct back = UdrUtils.copyStruct(copy);
        // copyStruct yields a MapStruct here, and the identifier 7 is still readable from its
        // copied table.
        assertTrue(back instanceof MapStruct);
        assertEquals(7, ids.getIntFromId((UdrIdentifier) ((UdrTable) back.getField("Ids")).get(0)));
    }

    @Test
    public void copiesKeepANullNestedStruct() throws Exception {
        MapStruct src = new MapStruct();
        src.setStruct("Sub", null);
        assertNull(UdrUtils.copyStruct(src).getField("Sub"));
        assertNull(UdrFactory.duplicateUdrStruct(src).getFieldStructValue("Sub"));
    }

    @Test
    public void compareRulesForIdentifiersAndNulls() throws Exception {
        // int identifiers order by number, not by text
        assertTrue(ids.createFromInt(10).compareUdr(ids.createFromInt(9)) > 0);
        // The second parts compare as numbers: 2 comes before 10, where text order would put 10
        // first.
        assertTrue(ids.createFromTwoInt(1, 2).compareUdr(ids.createFromTwoInt(1, 10)) < 0);
        try {
            // An int identifier and a string identifier are of different kinds, so comparing them
            // throws UdrException.
            ids.createFromInt(1).compareUdr(ids.createFromString("1"));
            org.junit.Assert.fail("different kinds must not compare");
        } catch (UdrException expected) {
        }
        // both null kinds are equal to each other, and null orders before a value
        UdrIdentifier n1 = UdrUtils.newNullIdentifier();
        UdrIdentifier n2 = UdrFactory.createNullIdentifier();
        assertEquals(0, n1.compareUdr(n2));
        assertEquals(0, n2.compareUdr(n1));
        // A null compares as exactly -1 against a value.
        assertEquals(-1, n1.compareUdr(ids.createFromInt(1)));
        assertTrue(n1.duplicateUdr().isNull());

        TBasicUdrStruct a = new TBasicUdrStruct();
        a.addIntegerValue("Qty", null);
        MapStruct b = new MapStruct();
        b.setInteger("Qty", 1);
        Collator c = Collator.getInstance();
        // The comparison crosses struct kinds; the null Qty puts a before b (-1), and reversing
        // the arguments gives 1.
        assertEquals(-1, UdrFactory.compareUdrByField("qty", a, b, c));
        assertEquals(1, UdrFactory.compareUdrByField("qty", b, a, c));
    }
}
