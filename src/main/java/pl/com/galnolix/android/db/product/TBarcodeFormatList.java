/*
 * Builds the list from a UDR iterator, one TBarcodeFormat per row, and looks formats up by id,
 * external id or scanned barcode by a linear scan that returns the first match or null.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

public class TBarcodeFormatList extends TList<TBarcodeFormat> {

	public TBarcodeFormatList(UdrClosableIterator iterator) throws UdrException
	{
		super();
		while (iterator.next()) {
			this.add(new TBarcodeFormat(iterator.getCurrentValue()));
		}
	}
		
	public TBarcodeFormat getById(int id) {
		for (TBarcodeFormat format : this.getElements())
			if (format.getId() == id)
				return format;
		return null;
	}
	
	public TBarcodeFormat getByExternalId(String externalId) {
		for (TBarcodeFormat item : this.getElements())
			if (externalId.equals(item.getExternalId()))
				return item; 
		return null;
	}
	
	/**
	 * Formats are tried in list order, so when several match, for example prefixes "2" and "21",
	 * the earlier one wins.
	 */
	public TBarcodeFormat getFormatForBarcode(String barcode) {
			
		for (TBarcodeFormat format : this.getElements()) {
			if (format.isWeighedBarcode(barcode))
				return format;
		}
		
		return null;
	}
}
