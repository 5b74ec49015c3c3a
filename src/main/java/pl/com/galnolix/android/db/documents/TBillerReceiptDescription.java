/*
 * Holds one description line attached to a receipt document, read from or written to a UDR record
 * with the fields DescType, Ordinal, PosId, ReceiptId and Description.
 */
package pl.com.galnolix.android.db.documents;

import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Opis do paragonu
 *
 */

class TBillerReceiptDescription implements Cloneable
{
    final EReceiptDescriptionType descType;
    /**
     * Keeps the raw code alongside the enum so that toUdr writes back exactly what was read: a row
     * with DescType 47 gets descType DescNotKnown but still writes 47.
     */
    private final int descTypeValued;
    final int ordinal;
    final String description;
    private ADoc doc;

    TBillerReceiptDescription(ADoc doc, UdrStruct struct) throws UdrException
    {
        this.descTypeValued = struct.getFieldIntegerValue("DescType");
        this.descType = EReceiptDescriptionType.createEnum(this.descTypeValued);
        this.ordinal = struct.getFieldIntegerValue("Ordinal");

        this.description = struct.getFieldStringValue("Description");
        this.doc = doc;
    }

    TBillerReceiptDescription(ADoc doc, EReceiptDescriptionType descType, int ord, String desc)
    {
        this.descType = descType;
        this.descTypeValued = this.descType.getValue();
        this.ordinal = ord;
        this.description = desc;

        this.doc = doc;
    }

    UdrStruct toUdr()
    {
        TBasicUdrStruct udr = new TBasicUdrStruct();
        udr.addIntegerValue("DescType", this.descTypeValued);
        udr.addIntegerValue("Ordinal", this.ordinal);
        udr.addIntegerValue("PosId", this.doc.getPosId());
        udr.addIntegerValue("ReceiptId", this.doc.getReceiptId());
        udr.addStringValue("Description", this.description);
        return udr;
    }

    /**
     * Re-targets the line to another document, for example after clone, which copies only the
     * reference to doc; toUdr reads PosId and ReceiptId from whichever document is set when it
     * runs.
     */
    void setReceipt(ADoc doc)
    {
        this.doc = doc;
    }

    @Override
    public TBillerReceiptDescription clone() throws CloneNotSupportedException
    {
        return (TBillerReceiptDescription) super.clone();
    }
}
