/*
 * Holds TPos objects built one per row of a UDR iterator and finds one of them by id.
 */
package pl.com.galnolix.android.db;

import pl.com.galnolix.android.db.product.TList;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

/**
 * Klasa przechowująca listę obiektów typu TPos
 *
 */

public class TPosList extends TList<TPos> {

    public TPosList(UdrClosableIterator i) throws UdrException
    {
        while (i.next())
            add(new TPos(i.getCurrentValue()));
    }

    /**
     * Linear scan that returns the first TPos whose getId matches, or null when none does.
     */
    public TPos getById(int posId)
    {
        for (TPos pos : getElements())
            if (pos.getId() == posId)
                return pos;
        return null;
    }
}
