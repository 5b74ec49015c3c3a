/*
 * Keeps a product's additional barcodes and matches entries by their barcode text, except two-code
 * entries, which addOrReplace and getSecondBarcode treat as a single slot.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

public class TAdditionalBarcodeList extends TList<TAdditionalBarcode> {
	
	public TAdditionalBarcodeList() {
		super();
	}
	
	/**
	 * Converts each remaining row through the UdrStruct constructor, so a row with bad fields
	 * aborts the whole load with UdrException.
	 */
	public TAdditionalBarcodeList(UdrClosableIterator iterator) throws UdrException {
		super();
		while (iterator.next()) {
			add(new TAdditionalBarcode(iterator.getCurrentValue()));
		}
	}
	
	/**
	 * A two-code element replaces the first existing two-code entry whatever its barcode; any
	 * other element replaces the first entry with an equal barcode; with no match it is appended.
	 */
	public void addOrReplace(TAdditionalBarcode newElement) {
		if (newElement.isTwoCodes()) {
			for (int i = 0; i < getCount(); i++) {
				if (get(i).isTwoCodes()) {	set(i, newElement); return;}		
			}
		} else {
			for (int i = 0; i < getCount(); i++) {
				if (get(i).getBarcode().equals(newElement.getBarcode())) {	set(i, newElement); return;}		
			}
		}
		add(newElement);
	}
	
	/**
	 * Does nothing when oldBarcode is not present.
	 */
	public void replace(String oldBarcode, TAdditionalBarcode newBarcode) {
		for (int i = 0; i < getCount(); i++) {
			if (get(i).getBarcode().equals(oldBarcode)) {	set(i, newBarcode); return;}
		}
	}
	
	@Override
	public void delete(TAdditionalBarcode element) {
		for (int i = 0; i < getCount(); i++) {
			// Matches by barcode text rather than identity and removes only the first match.
			if (get(i).getBarcode().equals(element.getBarcode())) {	delete(i); return;}
		}
	}
	
	@Override
	public TAdditionalBarcodeList clone() {
		TAdditionalBarcodeList result = new TAdditionalBarcodeList();
		// Shallow copy: the new list holds the same element objects, so editing one affects both
		// lists.
		for (TAdditionalBarcode z : getElements()) result.add(z);
		return result;
	}
	
	public TAdditionalBarcode getSecondBarcode() {
		for (TAdditionalBarcode z : getElements()) {
			if (z.isTwoCodes()) return z;
		}
		return null;
	}
	
	public boolean hasBarcode(String barcode) {
		for (int i = 0; i < getCount(); i++) {
			if (get(i).getBarcode().equals(barcode)) return true;
		}
		return false;
	}

}
