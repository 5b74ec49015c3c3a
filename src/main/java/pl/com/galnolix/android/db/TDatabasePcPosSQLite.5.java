package pl.com.galnolix.android.db;

import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import pl.com.galnolix.android.db.documents.TBillerReceiptList;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;

/**
 * SQLite-backed implementation of the point-of-sale database queries. Each query reads through a
 * UdrClosableIterator, which is always closed in a finally block.
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

    //SQLite context
    private final SQLiteDatabase db;

    @Override
    public String getProductItemNameByBarcode(String barcode, int productId) throws EDatabaseException {
        String result = null;
        String sql;
        UdrClosableIterator iterator = null;
        try {

            ArrayList<ISqlDbStatementNamedParam> params;
            HashMap<String, UdrStruct.FieldType> returnedFields;
            UdrStruct data;

            params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("Code", barcode));
            params.add(TSqlDbNamedFactory.createParam("ProductId", productId));
            returnedFields = new HashMap<>();
            returnedFields.put("Name", UdrStruct.FieldType.STRING);
            sql = String.format("SELECT Product.ProductId, Product.Name "
                            + "FROM Barcode, Product "
                            + "WHERE Code = :Code "
                            + "AND Barcode.ProductId = Product.ProductId "
                            + "AND Product.ProductId <> :ProductId");
            iterator = TSQLiteTools.readIterator(db, sql, params, returnedFields);
            if (iterator.next()) {
                data = iterator.getCurrentValue();
                result = data.getFieldStringValue("Name");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (iterator != null)
                iterator.close();
        }
        return result;
    }
    
    @Override
    public String getProductItemNameByBarcodeFast(String barcode, boolean exact) throws EDatabaseException {
        String result = null;
        String sql;
        UdrClosableIterator iterator = null;
        try {

            ArrayList<ISqlDbStatementNamedParam> params;
            HashMap<String, UdrStruct.FieldType> returnedFields;
            UdrStruct data;

            params = new ArrayList<>();
            // When exact is false, trailing % wildcards make this a prefix match. For example,
            // "590" matches "5901234". When exact is true, the code is compared with LIKE as
            // given.
            params.add(TSqlDbNamedFactory.createParam("Code", barcode + (exact ? "" : "%%")));
            returnedFields = new HashMap<>();
            returnedFields.put("Name", UdrStruct.FieldType.STRING);
            sql = String.format("SELECT Product.Name "
                            + "FROM Product "
                            + "JOIN Barcode ON Barcode.ProductId=Product.ProductId "
                            + "WHERE Barcode.Code LIKE :Code "
                            + "AND Product.IsActive = 1");
            // Unlike getProductItemNameByBarcode, inactive products are excluded here.
            iterator = TSQLiteTools.readIterator(db, sql, params, returnedFields);
            if (iterator.next()) {
                data = iterator.getCurrentValue();
                result = data.getFieldStringValue("Name");
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (iterator != null)
                iterator.close();
        }
        return result;
    }

    @Override
    public int getProductItemCountByBarcodeFast(String barcode) throws EDatabaseException {
        int result = 0;
        String sql;
        UdrClosableIterator iterator = null;
        try {

            ArrayList<ISqlDbStatementNamedParam> params;
            HashMap<String, UdrStruct.FieldType> returnedFields;
            UdrStruct data;

            params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("Code", barcode+"%%"));
            returnedFields = new HashMap<>();
            returnedFields.put("Cnt", UdrStruct.FieldType.INTEGER);
            sql = String.format("SELECT COUNT(*) AS Cnt from Barcode "
                            + "WHERE Code LIKE :Code");
            iterator = TSQLiteTools.readIterator(db, sql, params, returnedFields);
            if (iterator.next()) {
                data = iterator.getCurrentValue();
                result = data.getFieldIntegerValue("Cnt");
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (iterator != null)
                iterator.close();
        }
        return result;
    }

    @Override
    public TBillerReceiptList getBillerReceipts(TBillerReceiptFilter... filters) throws EDatabaseException {
        String sql;
        ArrayList<Integer> idbillers = new ArrayList<>();
        UdrClosableIterator iterator = null;
        try {

            ArrayList<ISqlDbStatementNamedParam> params;
            HashMap<String, UdrStruct.FieldType> returnedFields;
            UdrStruct data;

            params = new ArrayList<>();
            StringBuilder filter = new StringBuilder();
            boolean lastSyncFilter = false;
            boolean typeFilter = false;
            // Each filter appends its own AND condition, so filters combine as a conjunction.
            for (TBillerReceiptFilter billerFilter : filters) {
                if (billerFilter != null) {
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.DOC_TYPE){
                        filter.append(" AND Type=:Type");
                        params.add(TSqlDbNamedFactory.createParam("Type", (Integer) billerFilter.getFilterValue()));
                        typeFilter = true;
                    }
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.OPERATOR_ID){
                        filter.append(" AND OperatorId=:OperatorId");
                        params.add(TSqlDbNamedFactory.createParam("OperatorId",(Integer) billerFilter.getFilterValue()));                        
                    }                              
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.LASTUPDATE_AFTER) {
                        filter.append(" AND LastUpdate>:LastSync");
                        params.add(TSqlDbNamedFactory.createParam("LastSync", (IDateTime) billerFilter.getFilterValue()));
                    }                                                            
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.CREATED_AFTER) {
                        filter.append(" AND Creation>:LastSync2");
                        params.add(TSqlDbNamedFactory.createParam("LastSync2", (IDateTime) billerFilter.getFilterValue()));
                    }
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.CREATED_BEFORE) {
                        filter.append(" AND Creation<:LastSync3");
                        params.add(TSqlDbNamedFactory.createParam("LastSync3", (IDateTime) billerFilter.getFilterValue()));
                    }
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.EXTERNAL_ID) {
                        // Only 0 (no external id) and 1 (has an external id) add a condition. Any
                        // other value leaves ExternalId unfiltered.
                        int exId = (Integer) billerFilter.getFilterValue();
                        if (exId == 0)
                            filter.append(" AND ExternalId IS NULL");
                        else if (exId == 1)
                            filter.append(" AND ExternalId IS NOT NULL");                                                                        
                    }
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.PRINTER_NUMBER) {
                        filter.append(" AND PrinterNumber=:PrinterNumber");
                        params.add(TSqlDbNamedFactory.createParam("PrinterNumber", (Integer) billerFilter.getFilterValue()));
                    }          
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.PRINTER_REPORTNUMBER) {
                        filter.append(" AND PrinterReportNumber=:PrinterReportNumber");
                        params.add(TSqlDbNamedFactory.createParam("PrinterReportNumber", (Integer) billerFilter.getFilterValue()));
                    }
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.PRINTER_PRINTOUTNUMBER) {
                        filter.append(" AND PrintoutNumber=:PrintoutNumber");
                        params.add(TSqlDbNamedFactory.createParam("PrintoutNumber", (Integer) billerFilter.getFilterValue()));
                    }                        
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.IS_ACTIVE) {
                        // A nonzero value adds nothing here, so the default IsActive=1 condition
                        // still applies.
                        if (((Integer) billerFilter.getFilterValue())==0){
                            filter.append("  AND IsActive=0"); 
                            lastSyncFilter = true; // skips the default IsActive=1 condition
                        }    
                    }
                    if (billerFilter.getFilterType() == TBillerReceiptFilter.EBillerFilterType.IS_ACTIVE_IN) {
                        filter.append(" AND IsActive IN("+(String) billerFilter.getFilterValue()+")"); 
                        lastSyncFilter = true; // skips the default IsActive=1 condition
                    }                    
                }
            }
            // These defaults apply when no filter overrides them. With no filters at all, the
            // clause becomes "WHERE 1=1 AND IsActive=1 AND Type=20".
            if (!lastSyncFilter)
            {
                filter.append(" AND IsActive=1");
            }
            if (!typeFilter)
            {
                filter.append(" AND Type=20");
            }

            returnedFields = new HashMap<>();
            returnedFields.put("ReceiptId", UdrStruct.FieldType.INTEGER);

            // The leading 1=1 lets every appended condition start with AND.
            sql = String.format("select ReceiptId from Receipt WHERE 1=1%s "
                            + "ORDER BY Creation",
                    filter.toString());
            iterator = TSQLiteTools.readIterator(db, sql, params, returnedFields);
            while (iterator.next()) {
                data = iterator.getCurrentValue();
                Integer idbiller = data.getFieldIntegerValue("ReceiptId");
                idbillers.add(idbiller);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (iterator != null)
                iterator.close();
        }
        // Receipts are loaded only after the id cursor has been closed in the finally block, so
        // each per-receipt lookup runs without that cursor open. The list keeps the Creation order
        // of the ids.
        TBillerReceiptList billers = new TBillerReceiptList();
        for(int index=0;index<idbillers.size();index++)
        {
            TBillerReceipt  biller=getBillerReceipt(idbillers.get(index),0);
            billers.add(biller);
        }
        return billers;
    }    
}
