/*
 * Pairs a document type with its number format string; the constructor sets both, and either can
 * be replaced through setters without any check.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.android.db.IDatabase;

public class TDocumentNumberFormat implements Cloneable {
    private IDatabase.DocType docType;
    private String format;

    public TDocumentNumberFormat(IDatabase.DocType docType, String format) {
        this.docType = docType;
        this.format = format;
    }

    public void setDocType(IDatabase.DocType docType) {
        this.docType = docType;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public IDatabase.DocType getDocType() {
        return docType;
    }

    public String getFormat() {
        return format;
    }
}
