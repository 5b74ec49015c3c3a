/*
 * Steps through an ArrayList of UdrStruct rows: next() moves a cursor from -1 onto the next row
 * and getCurrentValue() returns that row, so next() must come first.
 */
package pl.com.galnolix.udr;

import java.util.ArrayList;

/**
 * Klasa wykonująca falę nad udrem w postaci tablicy elementow
 */
class TArrayListUdrClosableIterator implements UdrClosableIterator {

	/** Tablica z danymi */
	ArrayList<UdrStruct> locTab = null;
	/** Aktualna pozycja */
	int i = -1;
	
	TArrayListUdrClosableIterator(ArrayList<UdrStruct> _locTab) {
		locTab = _locTab;
	}
	
	@Override
	public void close() {
	}

	@Override
	public boolean next() throws UdrException {
		if(i + 1 < locTab.size()) {
			i++;
			return true;
		}
		return false;
	}

	@Override
	public UdrStruct getCurrentValue() throws UdrException {
		// Before the first next(), or on an empty list, the cursor is out of range and this
		// throws.
		if(i >= 0 && i < locTab.size())
			return locTab.get(i);
		else
			throw new UdrException("Brak wartości");
	}
	
	@Override
  public String getSql() {
		return "";
  }

}
