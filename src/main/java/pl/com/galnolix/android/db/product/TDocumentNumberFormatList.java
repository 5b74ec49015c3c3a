/*
 * Holds document number formats and finds the first one whose document type matches, returning
 * null when none does.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.android.db.IDatabase;

public class TDocumentNumberFormatList extends TList<TDocumentNumberFormat>{

    public TDocumentNumberFormat getByDocType(IDatabase.DocType docType) {
        for(TDocumentNumberFormat dnf : getElements()) {
            if(dnf.getDocType()==docType)
                return dnf;
        }
        return null;
    }
    
    
}
