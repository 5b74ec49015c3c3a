/*
 * Holds product items, built either by turning each row of a UDR iterator into a TProductItem with
 * the given database, or by adding the items of an existing list in their order. The iterator is
 * read to its end but not closed.
 */
package pl.com.galnolix.android.db.product;

import java.util.List;

import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

public class TProductItemList extends TList<TProductItem> {

    public TProductItemList(UdrClosableIterator iterator, IDatabase database) throws UdrException {
        super();
        while (iterator.next()) {
            UdrStruct udrStruct = iterator.getCurrentValue();
            TProductItem productItem = new TProductItem(udrStruct, database);
            add(productItem);
        }
    }

    public TProductItemList(List<TProductItem> initialItems) {
        super();
        for (TProductItem productItem : initialItems)
            add(productItem);
    }
}
