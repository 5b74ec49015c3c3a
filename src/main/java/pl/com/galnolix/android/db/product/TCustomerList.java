/*
 * Holds customers built from a UDR iterator, with linear lookups by id and external id that return
 * the first match or null.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

public class TCustomerList extends TList<TCustomer>{

    public TCustomerList(UdrClosableIterator udrIterator) throws UdrException {
        while (udrIterator.next()) {
            add(new TCustomer(udrIterator.getCurrentValue()));
        }
    }

    public TCustomer getById(int id) {
        for (TCustomer element : getElements()) {
            if (element.getId() == id)
                return element;
        }
        return null;
    }

    /**
     * A null externalId throws NullPointerException, because equals is called on the argument.
     */
    public TCustomer getByExternalId(String externalId) {
        for (TCustomer element : getElements()) {
            if (externalId.equals(element.getExternalId()))
                return element;
        }
        return null;
    }

}
