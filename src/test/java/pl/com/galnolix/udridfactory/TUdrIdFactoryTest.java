/*
 * Checks that identifiers serialized by TUdrIdFactory pass through IdentifierCodec's fromText and
 * toText unchanged and then deserialize to the same values. It covers int-array, int, null,
 * empty-string and empty-array identifiers.
 */
package pl.com.galnolix.udridfactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udrid.IdentifierCodec;
import pl.com.galnolix.udrid.IdentifierCodecFactory;

/**
 * Text form of identifiers: both codecs write the same tags, so each reads what the other wrote.
 */
public class TUdrIdFactoryTest {

    @Test
    public void serializedIdentifiersRoundTripThroughBothCodecs() throws Exception {
        IUdrIdFactory f = TUdrIdFactory.createIdFactory();
        IdentifierCodec codec = IdentifierCodecFactory.create();

        String tab = f.serialize(f.createFromTwoInt(3, 7));
        // The text form is the class name, a bar, then each int followed by a colon: 3 and 7 give
        // "3:7:".
        assertEquals("pl.com.galnolix.udridfactory.TUdrIdForIntTab|3:7:", tab);
        // The codec must give back exactly the string it read, so the factory's own text form
        // survives a pass through the codec.
        assertEquals(tab, codec.toText(codec.fromText(tab)));
        assertArrayEquals(new int[] {3, 7}, f.getIntTabFromId(f.deSerialize(codec.toText(codec.fromText(tab)))));

        UdrIdentifier i = f.deSerialize(codec.toText(codec.fromText(f.serialize(f.createFromInt(42)))));
        assertEquals(42, f.getIntFromId(i));
        // An identifier built from 42 reports "42" as its hash code string.
        assertEquals("42", i.getHashCode());
        assertTrue(f.deSerialize(f.serialize(f.createNullIdentifier())).isNull());
        // The codec reads the factory's null identifier as null too, not only the factory itself.
        assertTrue(codec.fromText(f.serialize(f.createNullIdentifier())).isNull());

        try {
            // Reading an int from a two-int identifier throws UdrException rather than returning
            // the first element.
            f.getIntFromId(f.createFromTwoInt(1, 2));
            org.junit.Assert.fail("an int array is not an int");
        } catch (UdrException expected) {
        }
    }

    @Test
    public void emptyStringAndEmptyIntArrayRoundTripThroughBothCodecs() throws Exception {
        IUdrIdFactory f = TUdrIdFactory.createIdFactory();
        IdentifierCodec codec = IdentifierCodecFactory.create();

        // The empty string must come back as "" through both codecs, not as null.
        String s = f.serialize(f.createFromString(""));
        assertEquals("", f.getStringFromId(f.deSerialize(codec.toText(codec.fromText(s)))));
        String tab = f.serialize(f.createFromIntTab(new int[0]));
        assertArrayEquals(new int[0], f.getIntTabFromId(f.deSerialize(codec.toText(codec.fromText(tab)))));
    }
}
