/*
 * Builds one TBillerReceiptHeader per row by advancing the iterator to its end; closing the
 * iterator stays with the caller.
 */
package pl.com.galnolix.android.db.documents;

import pl.com.galnolix.android.db.product.TList;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

/**
 * Lista nagłówków paragonów
 *
 */
public class TBillerReceiptHeaderList extends TList<TBillerReceiptHeader> {

    public TBillerReceiptHeaderList(UdrClosableIterator i) throws UdrException
    {
        while (i.next())
            add(new TBillerReceiptHeader(i.getCurrentValue()));
    }
}
