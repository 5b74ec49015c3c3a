package pl.com.galnolix.android.db;

import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TBillerReceiptHeaderList;
import pl.com.galnolix.android.db.product.TPaymentForm;
import pl.com.galnolix.android.db.product.TPaymentFormList;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDatePeriod;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * SQLite-backed receipt queries. Each method builds SQL text plus named parameters, reads rows
 * through TSQLiteTools.readIterator using a column-to-type map, and rethrows any failure as
 * EDatabaseException.
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

    private final SQLiteDatabase db;

    @Override
    public TBillerReceiptHeaderList getBillerReceiptHeaders(TBillerReceiptFilter... receiptFilters) throws EDatabaseException {
        // Only DOC_TYPE or DOC_TYPES change this, and the last such filter wins. It decides below
        // whether the CustomerName column is selected.
        DocType docType = DocType.dtUnknown;
        UdrClosableIterator it = null;
        try {
            List<ISqlDbStatementNamedParam> sqlParams = new ArrayList<>();

            StringBuilder where = new StringBuilder();
            String criteriaInvoice = "";
            // extra table joined into the FROM clause
            String receiptIdSQL = "";
            // The default is a constant 1 so the PaymentCompleted column exists even without a
            // PaymentPlan join.
            String PaymentCompleted = "1 AS PaymentCompleted, ";

            // The WHERE clause always starts with the Operator join, so every fragment appended
            // here must begin with " AND ". A filter type given twice appends its condition twice.
            for (TBillerReceiptFilter filterReceiptItem : receiptFilters) {
                switch (filterReceiptItem.getFilterType()) {
                    case DATE_PERIOD:
                        IDatePeriod dd = (IDatePeriod) filterReceiptItem.getFilterValue();
                        // Period types not listed here add no date condition.
                        switch (dd.getPeriodType()) {
                            case START_DAY:
                            case TODAY:
                            case DAYS_BACK:
                                where.append(" AND Receipt.OperationDate>=:FromDate");
                                // These period types use only the start date. Rows from the
                                // beginning of that day onward match, with no upper bound.
                                sqlParams.add(TSqlDbNamedFactory.createParam("FromDate", TDateTimeFactory.createBeginOfDay(dd.startDate())));
                                break;
                            case BEGIN_AND_END:
                                where.append(" AND Receipt.OperationDate>=:FromDate AND Receipt.OperationDate<=:ToDate");
                                // Both bounds are inclusive, and the stop day is widened to its
                                // end, so a single-day period covers the whole day.
                                sqlParams.add(TSqlDbNamedFactory.createParam("FromDate", TDateTimeFactory.createBeginOfDay(dd.startValue())));
                                sqlParams.add(TSqlDbNamedFactory.createParam("ToDate", TDateTimeFactory.createEndOfDay(dd.stopValue())));
                                break;
                        }
                        break;
                    case OPERATOR_ID:
                        where.append(" AND Receipt.OperatorId=:OperatorId");
                        sqlParams.add(TSqlDbNamedFactory.createParam("OperatorId", (Integer) filterReceiptItem.getFilterValue()));
                        break;
                    case DOC_TYPE:
                        where.append(" AND Receipt.Type=:Type");
                        int typeValue = (Integer) filterReceiptItem.getFilterValue();
                        sqlParams.add(TSqlDbNamedFactory.createParam("Type", typeValue));
                        docType = DocType.createEnum(typeValue);
                        break;
                    case DOC_TYPES:
                        int[] typesValues = (int[]) filterReceiptItem.getFilterValue();
                        where.append(" AND Receipt.Type IN(" + TTools.strJoinSeparated(",", typesValues) + ")");
                        if (typesValues.length > 0) {
                            // With several types, only the first one sets docType.
                            docType = DocType.createEnum(typesValues[0]);
                        }
                        break;
                    case PRINTER_STATUS:
                        where.append(" AND Receipt.PrinterStatus=:PrinterStatus");
                        sqlParams.add(TSqlDbNamedFactory.createParam("PrinterStatus", ((TBillerReceipt.EPrinterStatus) filterReceiptItem.getFilterValue()).getValue()));
                        break;
                    case CUSTOMER_ID:
                        where.append(" AND Receipt.CustomerId=:CustomerId");
                        sqlParams.add(TSqlDbNamedFactory.createParam("CustomerId", (Integer) filterReceiptItem.getFilterValue()));
                        break;
                    case IS_ACTIVE:
                        where.append(" AND Receipt.IsActive=:IsActive");
                        sqlParams.add(TSqlDbNamedFactory.createParam("IsActive", (Integer) filterReceiptItem.getFilterValue()));
                        break;
                    case IS_ACTIVE_IN:
                        where.append(" AND IsActive IN(" + (String) filterReceiptItem.getFilterValue() + ")");
                        break;
                    case PAYMENT_FORMS_ARRAY:
                        // Keeps receipts whose payments in the requested forms sum to non-zero. A
                        // receipt with no such payments gives a NULL sum, which fails the <> 0
                        // test.
                        ArrayList<String> idSet = convertForms2Ids((ArrayList<EPaymentType>) filterReceiptItem.getFilterValue());
                        String paymentFormsSQL =
                                " AND (SELECT SUM(ReceiptPayment.Value)" +
                                " FROM ReceiptPayment" +
                                " WHERE Receipt.ReceiptId=ReceiptPayment.ReceiptId" +
                                " AND Receipt.PosId=ReceiptPayment.PosId" +
                                " AND PaymentFormId IN(%s)" +
                                ") <> 0";
                        // The ids are numeric strings, so turning the separating spaces into
                        // commas yields a list such as 3,7.
                        paymentFormsSQL = String.format(paymentFormsSQL, TTools.strJoinWords(idSet.toArray(new String[idSet.size()])).replace(' ', ','));
                        where.append(paymentFormsSQL);
                        break;
                    case HAS_INVOICE:
                        // A value of 1 keeps receipts linked to an invoice. Any other value keeps
                        // those without one.
                        if ((int) filterReceiptItem.getFilterValue() == 1) {
                            where.append(" AND InvoiceId is not null");
                        } else {
                            where.append(" AND InvoiceId is null");
                        }
                        // The HAS_INVOICE condition filters on the InvoiceId alias, so this
                        // subselect column must be selected whenever that filter is present, or
                        // the WHERE clause names an unknown column.
                        criteriaInvoice = "(SELECT ReceiptToReceipt.ReceiptId" +
                                " FROM ReceiptToReceipt" +
                                " WHERE ReceiptToReceipt.ReceiptId2=Receipt.ReceiptId" +
                                " And ReceiptToReceipt.Type=" + EReceiptToReceiptType.rtr01_invoiceToReceipt.getValue() +
                                ") AS InvoiceId, ";
                        break;
                    case PAYMENT_COMPLETED_IN:
                        // PaymentPlan is comma-joined into FROM and tied by ReceiptId in WHERE, so
                        // receipts without a payment plan drop out.
                        PaymentCompleted = "PaymentPlan.Completed AS PaymentCompleted, ";
                        receiptIdSQL = ", PaymentPlan";
                        where.append(" AND Receipt.ReceiptId = PaymentPlan.ReceiptId");
                        where.append(" AND PaymentPlan.Completed IN(:CompletedIn)");
                        sqlParams.add(TSqlDbNamedFactory.createParam("CompletedIn", (String) filterReceiptItem.getFilterValue()));
                        break;
                    case ONLY_STORNO:
                        String stornoSQL =
                                " AND (SELECT COUNT(*)" +
                                        " FROM ReceiptItem WHERE Receipt.ReceiptId = ReceiptItem.ReceiptId" +
                                        " AND Receipt.PosId = ReceiptItem.PosId" +
                                        " AND ReceiptItem.IsStorno = 1) <> 0";
                        stornoSQL = String.format(stornoSQL);
                        where.append(stornoSQL);
                        break;

                }
            }

            // Maps result column names to their read types. A column added to the SELECT needs an
            // entry here.
            HashMap<String, UdrStruct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("PosId", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("ReceiptId", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("PrinterNumber", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("OperatorId", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("IsActive", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("DocNr", UdrStruct.FieldType.STRING);
            fieldTypes.put("OperationDate", UdrStruct.FieldType.DATE);
            fieldTypes.put("TotalBrutto", UdrStruct.FieldType.BIGDECIMAL);
            fieldTypes.put("PrinterStatus", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("ExternalId", UdrStruct.FieldType.STRING);
            fieldTypes.put("FirstName", UdrStruct.FieldType.STRING);
            fieldTypes.put("FamilyName", UdrStruct.FieldType.STRING);
            fieldTypes.put("PosCount", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("CustomerName", UdrStruct.FieldType.STRING);
            fieldTypes.put("PaymentCompleted", UdrStruct.FieldType.INTEGER);
            fieldTypes.put("GastroTableNo", UdrStruct.FieldType.STRING);
            fieldTypes.put("GastroOrderPosNo", UdrStruct.FieldType.STRING);
            fieldTypes.put("GastroOrderNo", UdrStruct.FieldType.STRING);
            fieldTypes.put("GastroKosStatus", UdrStruct.FieldType.STRING);
            fieldTypes.put("ApplicationType", UdrStruct.FieldType.STRING);
            fieldTypes.put("ApplicationType", UdrStruct.FieldType.STRING);
            fieldTypes.put("TransactionUUID", UdrStruct.FieldType.STRING);
            fieldTypes.put("Description", UdrStruct.FieldType.STRING);

            // The customer name is selected only for these document types. For others the column
            // is absent from the result.
            String customerNameCol = "";
            switch (docType) {
                case dtReceipt:
                case dtFrozenReceipt:
                case dtInvoice:
                case dtInvoiceCorrection:
                case dtInvoiceFromReceipt:
                    customerNameCol =
                            "(SELECT Customer.Name FROM Customer" +
                                    " WHERE Receipt.CustomerId=Customer.CustomerId) AS CustomerName, ";
                    break;
                default:
                    break;
            }

            // The three leading %s fragments each end with ", " so they splice in ahead of
            // PosCount. The fourth extends the FROM list and the fifth follows the fixed Operator
            // join condition. PosCount ignores storno lines and ProductType 6.
            String sql =
                    String.format("SELECT Receipt.PosId, Receipt.ReceiptId, Receipt.OperatorId,"
                                    + " Receipt.IsActive, Receipt.PrinterNumber, DocNr, OperationDate,"
                                    + " TotalBrutto, PrinterStatus, Receipt.ExternalId,"
                                    + " Operator.FirstName, Operator.FamilyName, %s%s%s"
                                    + "(SELECT COUNT(*) FROM ReceiptItem WHERE Receipt.ReceiptId = ReceiptItem.ReceiptId"
                                    + " AND Receipt.PosId = ReceiptItem.PosId AND ReceiptItem.IsStorno = 0 AND ReceiptItem.ProductType <> 6) AS PosCount,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 19) AS GastroTableNo,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 39) AS GastroOrderPosNo,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 40) AS GastroOrderNo,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 42) AS GastroKosStatus,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 35) AS ApplicationType,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 46) AS TransactionUUID,"
                                    + " (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 10) AS Description"
                                    + " FROM Receipt, Operator%s WHERE Operator.OperatorId=Receipt.OperatorId%s"
                                    + " ORDER BY Receipt.Creation",
                            customerNameCol, PaymentCompleted, criteriaInvoice, receiptIdSQL, where.toString());

            it = TSQLiteTools.readIterator(db, sql, sqlParams, fieldTypes);
            return new TBillerReceiptHeaderList(it);

        } catch (Exception e) {
            e.printStackTrace();
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (it != null) {
                it.close();
            }
        }
    }

    /**
     * Returns the ids of every payment form whose type is among the requested ones. Repeated types
     * give repeated ids, and no match gives an empty list.
     */
    private ArrayList<String> convertForms2Ids(ArrayList<EPaymentType> paymentTypes) throws EDatabaseException {
        TPaymentFormList paymentForms = getPaymentFormList(true, true, true);
        ArrayList<String> out = new ArrayList<>();
        for (EPaymentType pt : paymentTypes) {
            for (TPaymentForm pf : paymentForms.getElements()) {
                if (pf.getType() == pt) {
                    out.add(String.valueOf(pf.getPaymentFormId()));
                }
            }
        }
        return out;
    }

    @Override
    public int getBillerReceiptsCount(IDateTime lastUpdate, boolean activeOnly, DocType docType) throws EDatabaseException {
        UdrClosableIterator it = null;
        try {
            List<ISqlDbStatementNamedParam> sqlParams = new ArrayList<>();

            List<String> where = new ArrayList<>();

            if (lastUpdate != null) {
                sqlParams.add(TSqlDbNamedFactory.createParam("LastUpdate", lastUpdate));
                where.add("LastUpdate>:LastUpdate");
            }
            if (activeOnly) {
                where.add("IsActive=1");
            }
            where.add("Type=" + String.valueOf(docType.getValue()));

            StringBuilder cmd = new StringBuilder();

            // The Type condition is always added, so this branch always runs.
            if (where.size() > 0) {
                cmd.append(" WHERE ");
                for (int i = 0; i < where.size(); i++) {
                    String element = where.get(i);
                    cmd.append(element);

                    if (i < where.size() - 1) {
                        cmd.append(" AND ");
                    }
                }
            }

            HashMap<String, UdrStruct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("ReceiptCount", UdrStruct.FieldType.INTEGER);
            String sql = String.format("SELECT COUNT(*) AS ReceiptCount FROM Receipt" + cmd.toString());

            it = TSQLiteTools.readIterator(db, sql, sqlParams, fieldTypes);
            int out = 0;
            if (it.next()) {
                out = it.getCurrentValue().getFieldIntegerValue("ReceiptCount");
            }

            return out;

        } catch (Exception e) {
            e.printStackTrace();
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (it != null) {
                it.close();
            }
        }
    }

    @Override
    public ArrayList<Integer> getBillerReceiptsIds(IDateTime lastUpdate, boolean activeOnly, DocType[] docTypes, int... extType) throws EDatabaseException {
        ArrayList<Integer> out = new ArrayList<>();
        UdrClosableIterator it = null;
        try {
            List<ISqlDbStatementNamedParam> sqlParams = new ArrayList<>();

            List<String> where = new ArrayList<>();

            if (lastUpdate != null) {
                sqlParams.add(TSqlDbNamedFactory.createParam("LastUpdate", lastUpdate));
                where.add("LastUpdate>:LastUpdate");
            }
            if (activeOnly) {
                where.add("IsActive=1");
            }

            String[] types = new String[docTypes.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = String.valueOf(docTypes[i].getValue());
            }
            where.add("Type IN (" + TTools.strJoinSeparated(",", types) + ")");

            if (extType.length != 0) {
                StringBuilder extTypes = new StringBuilder();
                for (int i : extType) {
                    extTypes.append(i);
                    extTypes.append(",");
                }
                String result = extTypes.toString();
                // This drops the trailing comma, e.g. extType {2, 5} gives "2,5".
                if (result.endsWith(",")) {
                    extTypes.deleteCharAt(extTypes.length() - 1);
                }
                where.add(String.format("ExtType IN(%s)", extTypes.toString()));
            }


            StringBuilder cmd = new StringBuilder();

            if (where.size() > 0) {
                cmd.append(" WHERE ");
                for (int i = 0; i < where.size(); i++) {
                    String element = where.get(i);
                    cmd.append(element);

                    if (i < where.size() - 1) {
                        cmd.append(" AND ");
                    }
                }
            }

            HashMap<String, UdrStruct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("ReceiptId", UdrStruct.FieldType.INTEGER);
            String sql = String.format("SELECT ReceiptId FROM Receipt" + cmd.toString() + " ORDER BY LastUpdate");

            it = TSQLiteTools.readIterator(db, sql, sqlParams, fieldTypes);
            while (it.next()) {
                out.add(it.getCurrentValue().getFieldIntegerValue("ReceiptId").intValue());
            }
            return out;

        } catch (Exception e) {
            e.printStackTrace();
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (it != null) {
                it.close();
            }
        }
    }

}
