/*
 * Holds customer card formats built from a UDR iterator and looks them up by id, prefix, external
 * id or a scanned card code, each as a linear scan returning the first match or null.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

public class TCustomerCardFormatList extends TList<TCustomerCardFormat> {

    /**
     * Drains the iterator, building one format per structure; the iterator is not closed here.
     */
    public TCustomerCardFormatList(UdrClosableIterator udrIterator) throws UdrException {
        while (udrIterator.next()) {
            add(new TCustomerCardFormat(udrIterator.getCurrentValue()));
        }
    }

    public TCustomerCardFormat getById(int id) {
        for (TCustomerCardFormat element : getElements()) {
            if (element.getId() == id)
                return element;
        }
        return null;
    }

    public TCustomerCardFormat getByPrefix(String prefix) {
        for (TCustomerCardFormat element : getElements()) {
            if (element.getPrefix().equals(prefix))
                return element;
        }
        return null;
    }

    /**
     * The first format in list order whose layout accepts the code wins, so a format without a
     * prefix, which accepts any code of its length, can shadow later formats.
     */
    public TCustomerCardFormat getFormatForCardCode(String cardCode) {
        for (TCustomerCardFormat element : getElements()) {
            if (element.isCustomerCardCode(cardCode))
                return element;
        }
        return null;
    }

    /**
     * equals is called on the argument, so a null externalId throws NullPointerException, while a
     * format whose external id is null simply does not match.
     */
    public TCustomerCardFormat getByExternalId(String externalId) {
        for (TCustomerCardFormat element : getElements()) {
            if (externalId.equals(element.getExternalId())) {
                return element;
            }
        }
        return null;
    }

}
