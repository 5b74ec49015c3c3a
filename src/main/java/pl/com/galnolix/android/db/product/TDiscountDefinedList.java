/*
 * Loads defined discounts from a UDR iterator, building one TDiscountDefined per row in iteration
 * order. Lookups by id or external id scan the list and return the first match or null.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

public class TDiscountDefinedList extends TList<TDiscountDefined> {

    public TDiscountDefinedList(UdrClosableIterator udr) throws UdrException, Exception{
        super();

        while (udr.next()) {
            add(new TDiscountDefined(udr.getCurrentValue()));
        }
    }

    public TDiscountDefined getById(int id){
        for(TDiscountDefined actElem : getElements()){
            if(actElem.getId() == id){
                return actElem;
            }
        }
        return null;
    }

    /**
     * externalId must not be null, since equals is called on it; a record with a null external id
     * never matches.
     */
    public TDiscountDefined getByExternalId(String externalId){
        for(TDiscountDefined actElem : getElements()){
            if(externalId.equals(actElem.getExternalId())){
                return actElem;
            }
        }
        return null;
    }
}
