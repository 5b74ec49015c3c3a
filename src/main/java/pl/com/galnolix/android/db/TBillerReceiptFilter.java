/*
 * Describes one criterion for selecting biller receipts as a pair of an EBillerFilterType and an
 * untyped value. The constructor is private, so every instance comes from one of the static
 * factories, and each factory fixes both the filter type and the Java type of the value it stores
 * (Integer, String, int[], List, enum or date object). Code that reads a filter must switch on
 * getFilterType and cast getFilterValue to the matching type, because the value is held only as
 * Object. Both fields are final, so a filter never changes its type or its value reference after
 * creation.
 */
package pl.com.galnolix.android.db;

import java.util.List;

import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.utilities.datetime.IDatePeriod;
import pl.com.galnolix.utilities.datetime.IDateTime;

public class TBillerReceiptFilter
{
    public enum EBillerFilterType {
        OPERATOR_ID,
        DOC_TYPE,
        DOC_TYPES,
        IS_ACTIVE,
        IS_ACTIVE_IN,
        PAYMENT_COMPLETED_IN,
        DATE_PERIOD,
        PRINTER_STATUS,
        PRINTER_NUMBER,
        PRINTER_REPORTNUMBER,
        PRINTER_PRINTOUTNUMBER,
        PAYMENT_FORMS_ARRAY,
        ASSORTMENT_ID,
        CUSTOMER_ID,
        EXTERNAL_ID,
        LASTUPDATE_AFTER,
        CREATED_AFTER,
        CREATED_BEFORE,
        HAS_INVOICE,
        ONLY_STORNO
    }

    private final EBillerFilterType filterType;
    /**
     * Its runtime type depends on filterType: for example IS_ACTIVE holds Integer 0 or 1,
     * IS_ACTIVE_IN a String such as "0,1", DOC_TYPES an int[] and DATE_PERIOD an IDatePeriod.
     */
    private final Object value;

    private TBillerReceiptFilter(EBillerFilterType filterType, Object value)
    {
        this.filterType = filterType;
        this.value = value;
    }

    public static TBillerReceiptFilter createoperatorId(int opeatorId)
    {
        return new TBillerReceiptFilter(EBillerFilterType.OPERATOR_ID, opeatorId);
    }

    public static TBillerReceiptFilter createDocType(IDatabase.DocType docType)
    {
        // Stores the result of docType.getValue() rather than the enum itself, unlike
        // createPrinterStatus, which keeps its enum as is.
        return new TBillerReceiptFilter(EBillerFilterType.DOC_TYPE, docType.getValue());
    }

    public static TBillerReceiptFilter createIsActive(boolean isActive)
    {
        Integer act;
        if (isActive)
            act = 1;
        else
            act = 0;
        return new TBillerReceiptFilter(EBillerFilterType.IS_ACTIVE, act);
    }

    public static TBillerReceiptFilter createIsActiveIn(boolean active, boolean inactive)
    {
        // Builds a comma-separated list of the wanted IsActive codes, inactive first: both flags
        // give "0,1", only active gives "1", and only inactive gives "0". The comma appended after
        // each code is trimmed once at the end; with neither flag set the builder stays empty and
        // the value is an empty string.
        StringBuilder sb = new StringBuilder();
        if (inactive)
            sb.append("0,");
        if (active)
            sb.append("1,");
        if (sb.toString().endsWith(","))
            sb.deleteCharAt(sb.length() - 1);
        return new TBillerReceiptFilter(EBillerFilterType.IS_ACTIVE_IN, sb.toString());
    }

    public static TBillerReceiptFilter createPaymentCompleted(boolean completed, boolean notCompleted)
    {
        // Uses the same list building as createIsActiveIn, with notCompleted mapping to 0 and
        // completed to 1; for example completed=true and notCompleted=false give "1".
        StringBuilder sb = new StringBuilder();
        if (notCompleted)
            sb.append("0,");
        if (completed)
            sb.append("1,");
        if (sb.toString().endsWith(","))
            sb.deleteCharAt(sb.length() - 1);
        return new TBillerReceiptFilter(EBillerFilterType.PAYMENT_COMPLETED_IN, sb.toString());
    }

    public static TBillerReceiptFilter createPrinterStatus(TBillerReceipt.EPrinterStatus printerStatus)
    {
        return new TBillerReceiptFilter(EBillerFilterType.PRINTER_STATUS, printerStatus);
    }

    public static TBillerReceiptFilter createPrinterNumber(int printerNumber)
    {
        return new TBillerReceiptFilter(EBillerFilterType.PRINTER_NUMBER, printerNumber);
    }

    public static TBillerReceiptFilter createPrinterReportNumber(int printerReportNumber)
    {
        return new TBillerReceiptFilter(EBillerFilterType.PRINTER_REPORTNUMBER, printerReportNumber);
    }

    public static TBillerReceiptFilter createPrinterPrintoutNumber(int printerPrintoutNumber)
    {
        return new TBillerReceiptFilter(EBillerFilterType.PRINTER_PRINTOUTNUMBER, printerPrintoutNumber);
    }

    public static TBillerReceiptFilter createDatePeriod(IDatePeriod period)
    {
        return new TBillerReceiptFilter(EBillerFilterType.DATE_PERIOD, period);
    }

    public static TBillerReceiptFilter createPaymentForms(List<IDatabase.EPaymentType> paymentTypes)
    {
        // The list is stored as passed, not copied, so later changes the caller makes to it show
        // through this filter.
        return new TBillerReceiptFilter(EBillerFilterType.PAYMENT_FORMS_ARRAY, paymentTypes);
    }

    public static TBillerReceiptFilter createAssortmentId(int assortmentId)
    {
        return new TBillerReceiptFilter(EBillerFilterType.ASSORTMENT_ID, assortmentId);
    }

    public static TBillerReceiptFilter createCustomerId(int customerId)
    {
        return new TBillerReceiptFilter(EBillerFilterType.CUSTOMER_ID, customerId);
    }

    public static TBillerReceiptFilter createExternalId(int externalId)
    {
        return new TBillerReceiptFilter(EBillerFilterType.EXTERNAL_ID, externalId);
    }

    public static TBillerReceiptFilter createLastUpdateAfter(IDateTime dateTime)
    {
        return new TBillerReceiptFilter(EBillerFilterType.LASTUPDATE_AFTER, dateTime);
    }

    public static TBillerReceiptFilter createCreatedAfter(IDateTime dateTime)
    {
        return new TBillerReceiptFilter(EBillerFilterType.CREATED_AFTER, dateTime);
    }

    public static TBillerReceiptFilter createCreatedBefore(IDateTime dateTime)
    {
        return new TBillerReceiptFilter(EBillerFilterType.CREATED_BEFORE, dateTime);
    }

    public static TBillerReceiptFilter createDocTypes(IDatabase.DocType[] docTypes)
    {
        // Converts each DocType to its value in the same order; an empty array gives an empty
        // int[].
        int[] value = new int[docTypes.length];
        for(int i = 0; i < docTypes.length; i++)
            value[i] = docTypes[i].getValue();
        return new TBillerReceiptFilter(EBillerFilterType.DOC_TYPES, value);
    }

    public static TBillerReceiptFilter createHasInvoice(boolean hasInvoice)
    {
        Integer inv;
        if (hasInvoice)
            inv = 1;
        else
            inv = 0;

        return new TBillerReceiptFilter(EBillerFilterType.HAS_INVOICE, inv);
    }

    public static TBillerReceiptFilter createOnlyStorno()
    {
        // The value is always 1, so this filter carries no choice beyond its type.
        Integer st = 1;
        return new TBillerReceiptFilter(EBillerFilterType.ONLY_STORNO, st);
    }

    public EBillerFilterType getFilterType()
    {
        return filterType;
    }

    public Object getFilterValue()
    {
        return value;
    }
}
