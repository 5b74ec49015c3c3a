/*
 * Checks that an indexed-list parameter takes its default and current value from its list by
 * position and keeps its position when a set fails, that a text parameter refuses position access,
 * and that an empty list fails on it.
 */
package pl.com.galnolix.configurable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.NoSuchElementException;

import org.junit.Test;

public class TSingleParamDefTest {

	@Test
	public void indexedListDefaultAndIndexFollowTheValuesList() {
		// The 1 is a position in the values, so the default is the second entry, Ethernet.
		ISingleParamDef list = SingleParamDefFactory.createSingleParamDef("Mode", ISingleParamDef.ParamValueType.vt_IndexedList,
				"Tryb", 1, new String[] { "RS232", "Ethernet" });
		assertEquals("Ethernet", list.getDefaultValue());
		assertEquals(1, list.getValueIndex());

		list.setValueIndex(0);
		assertEquals("RS232", list.getValue());
		try {
			// Position 2 is past the two-entry list; the assertion below shows the failed call
			// left the position at 0.
			list.setValueIndex(2);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
		assertEquals(0, list.getValueIndex());
	}

	@Test
	public void indexIsOnlyForNonEmptyIndexedLists() {
		ISingleParamDef text = SingleParamDefFactory.createSingleParamDef("Host", ISingleParamDef.ParamValueType.vt_String, "Adres", "", 0, 0);
		try {
			text.setValueIndex(0);
			fail();
		} catch (UnsupportedOperationException e) {
		}
		try {
			text.getValueIndex();
			fail();
		} catch (UnsupportedOperationException e) {
		}
		ISingleParamDef empty = SingleParamDefFactory.createSingleParamDef("Empty", ISingleParamDef.ParamValueType.vt_IndexedList, "", "", new String[0]);
		try {
			empty.getValueIndex();
			fail();
		} catch (NoSuchElementException e) {
		}
	}
}
