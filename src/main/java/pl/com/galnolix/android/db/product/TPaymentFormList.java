/*
 * Builds a list of payment forms from a UDR iterator and offers linear lookups by id, by external
 * id and for the active cash form. The two flags only record which forms the query selected; the
 * list never filters by them.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Lista form płatności
 */
public class TPaymentFormList extends TList<TPaymentForm> {

    /**
     * Informacja które formy płatności są w liście (aktywne, nieaktywne, wszystkie)
     */
    public final boolean hasActive;
    public final boolean hasNotActive;

    /**
     * Reads the iterator to its end, one form per row in row order, and does not close the
     * iterator.
     */
    public TPaymentFormList(UdrClosableIterator iterator, boolean hasActive, boolean hasNotActive) throws UdrException {
        super();
        this.hasActive = hasActive;
        this.hasNotActive = hasNotActive;
        while (iterator.next()) {
            UdrStruct udrStruct = iterator.getCurrentValue();
            TPaymentForm paymentForm = new TPaymentForm(udrStruct);
            add(paymentForm);
        }
    }

    public TPaymentForm getById(int paymentFormId) {
        for (TPaymentForm paymentForm : getElements() )
            if (paymentForm.getPaymentFormId() == paymentFormId)
                return paymentForm;
        return null;
    }

    public TPaymentForm getByExternalId(String externalId) {
        for (TPaymentForm paymentForm : getElements())
            if (externalId.equals(paymentForm.getExternalId()))
                return paymentForm;
        return null;
    }

    /**
     * Returns the first form in list order that is both cash and active, or null. An inactive cash
     * form is skipped.
     */
    public TPaymentForm getCash() {
        for (TPaymentForm paymentForm : getElements())
            if (paymentForm.getType() == IDatabase.EPaymentType.pt00_Cash && paymentForm.isActive())
                return paymentForm;
        return null;
    }
}
