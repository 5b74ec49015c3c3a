/*
 * Reads each record from a UDR iterator and adds one TFiscalReport per record, in iteration order.
 */
package pl.com.galnolix.android.db.documents;

import pl.com.galnolix.android.db.product.TList;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

public class TFiscalReportList extends TList<TFiscalReport> {

	public TFiscalReportList(UdrClosableIterator iterator) throws UdrException {
        super();
        // A UdrException from any record stops loading and propagates to the caller.
        while (iterator.next()) {
        	add(new TFiscalReport(iterator.getCurrentValue()));
        }
	}

}
