/*
 * Column map keyed by lowercase name, which makes put, get and containsKey case-insensitive; it
 * also tracks the highest column number stored.
 */
package pl.com.galnolix.udr;

import java.util.HashMap;
import java.util.Iterator;

class TUdrColumnMap implements UdrRowConverter.UdrColumnMap {

	private HashMap<String, UdrRowConverter.UdrColumnMapItem> locMap = null;
	private int locMaxColNumber = -1;

	public TUdrColumnMap() {
		locMap = new HashMap<>( 30, 0.75f );
	}

	/**
	 * The supplied map is used as given: its keys are not lowercased, so only lowercase keys in it
	 * can be found by get.
	 */
	public TUdrColumnMap(HashMap<String, UdrRowConverter.UdrColumnMapItem> map ) {
		locMap = map;
		for (UdrRowConverter.UdrColumnMapItem value : map.values()) {
			if (value.getColumnNumber() > locMaxColNumber) {
				locMaxColNumber = value.getColumnNumber();
			}
		}
	}

	@Override
	public UdrRowConverter.UdrColumnMapItem get(String key) {
		return locMap.get(key.toLowerCase());
	}

	@Override
	public boolean containsKey(String key) {
		return locMap.containsKey(key.toLowerCase());
	}

	@Override
	public Iterator<String> iterator() {
		return locMap.keySet().iterator();
	}

	@Override
	public void put(String key, UdrRowConverter.UdrColumnMapItem value) {
		locMap.put(key.toLowerCase(), value);
		// The maximum only grows: replacing column 7 with column 2 under the same name still
		// reports 7; it is -1 for an empty map.
		if (value.getColumnNumber() > locMaxColNumber) {
			locMaxColNumber = value.getColumnNumber();
		}
	}

	@Override
	public void put(String key, int columnNumber, UdrStruct.FieldType columnType) {
		UdrRowConverter.UdrColumnMapItem value = new TUdrColumnMapItem(columnNumber, columnType);
		locMap.put(key.toLowerCase(), value);
		if (value.getColumnNumber() > locMaxColNumber) {
			locMaxColNumber = value.getColumnNumber();
		}
	}

	@Override
	public int getMaxColumnNumber() {
		return locMaxColNumber;
	}

}
