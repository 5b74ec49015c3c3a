package pl.com.galnolix.android.db;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import pl.com.galnolix.android.db.documents.TOperatorShiftStatus;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.product.IDbRecord;
import pl.com.galnolix.android.db.product.TCustomer;
import pl.com.galnolix.android.db.product.TShopInfo;
import pl.com.galnolix.android.pcm72db.TCashInOutByExtType;
import pl.com.galnolix.retail.shopinfo.IShopInfo;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.ESQLLException;
import pl.com.galnolix.sqlite.TSQLLClosableIterator;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * SQLite implementation of the point-of-sale database, reading and writing through TSQLiteTools on
 * the wrapped SQLiteDatabase.
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {
    private final SQLiteDatabase db;

    @SuppressLint("UseSparseArrays")
    private UdrStruct readShiftValues5(boolean isActive, String shiftIds) throws EDatabaseException {
        INumber cashIn = TNumbersFactory.ZERO;
        INumber cashOut = TNumbersFactory.ZERO;
        INumber cashInEuro = TNumbersFactory.ZERO;
        INumber cashOutEuro = TNumbersFactory.ZERO;

        HashMap<Integer,TCashInOutByExtType> oCashInByExtType = new HashMap<>();
        HashMap<Integer,TCashInOutByExtType> oCashOutByExtType = new HashMap<>();

        UdrClosableIterator i = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> oParams = new ArrayList<>();

            oParams.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));

            // Type 3 = cash in, Type 4 = cash out
            String sSelectClause = String.format("SELECT r.Type, r.ExtType, r.TotalBrutto, rp.CurrencyId, c.Code FROM Receipt r"
                    + " LEFT JOIN ReceiptPayment rp ON rp.ReceiptId = r.ReceiptId AND rp.PosId = r.PosId"
                    + " LEFT JOIN Currency c ON rp.CurrencyId = c.CurrencyId WHERE"
                    + " (r.Type = 3 OR r.Type = 4) AND r.IsActive=:IsActive AND r.ShiftId IN (%s)",
                    shiftIds);

            // The field map is shared with other shift queries and declares more columns than this
            // query returns; only Type, ExtType, TotalBrutto and Code are read here.
            i = TSQLiteTools.readIterator(db, sSelectClause, oParams, shiftValuesFields());
            while (i.next()) {
                UdrStruct currentValue = i.getCurrentValue();
                int iDocType = currentValue.getFieldIntegerValue("Type");
                int iExtType = currentValue.getFieldIntegerValue("ExtType");
                INumber rValue = TNumbersFactory.createNumber(currentValue.getFieldBigDecimalValue("TotalBrutto"));
                String sCurrencyId = currentValue.getFieldStringValue("Code");

                // Only types 3 and 4 are selected, so the default branch is reached only if
                // createEnum maps them to something else.
                switch (IDatabase.DocType.createEnum(iDocType)) {
                case dtCashIn:
                    cashIn = cashIn.add(rValue);
                    break;

                case dtCashOut:
                    cashOut = cashOut.add(rValue);
                    break;

                default:
                    break;
                }

                // A payment-less receipt has a null Code, so it counts toward the plain sums but
                // never toward the euro sums.
                if ("EUR".equals(sCurrencyId)) {
                    if (iDocType == 3)
                        cashInEuro = cashInEuro.add(rValue);
                    else if (iDocType == 4)
                        cashOutEuro = cashOutEuro.add(rValue);
                }

                if (iDocType == 3) {
                    // Each row starts a fresh entry with count 1 and folds any earlier entry for
                    // the same ExtType into it, so each map keeps one running entry per ExtType.
                    TCashInOutByExtType oCashInOutByExt = new TCashInOutByExtType(iExtType, 1, rValue);
                    TCashInOutByExtType oCashInOutByExtOld = oCashInByExtType.get(iExtType);
                    if (oCashInOutByExtOld != null) {
                        oCashInOutByExt.addExtType(oCashInOutByExtOld);
                    }
                    oCashInByExtType.put(iExtType, oCashInOutByExt);
                }
                if (iDocType == 4) {
                    TCashInOutByExtType oCashInOutByExt = new TCashInOutByExtType(iExtType, 1, rValue);
                    TCashInOutByExtType oCashInOutByExtOld = oCashOutByExtType.get(iExtType);
                    if (oCashInOutByExtOld != null) {
                        oCashInOutByExt.addExtType(oCashInOutByExtOld);
                    }
                    oCashOutByExtType.put(iExtType, oCashInOutByExt);
                }
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (null != i) i.close();
        }

        TBasicUdrStruct result = new TBasicUdrStruct();
        result.addBigDecimalValue("SumCashIn", cashIn.asBigDecimal());
        result.addBigDecimalValue("SumCashOut", cashOut.asBigDecimal());
        result.addBigDecimalValue("SumCashInEuro", cashInEuro.asBigDecimal());
        result.addBigDecimalValue("SumCashOutEuro", cashOutEuro.asBigDecimal());

        try {
            ArrayList<UdrStruct> cashInByExtTypeRows = new ArrayList<>();
            // HashMap order is unspecified, so the table rows are not sorted by ExtType.
            for (Integer extType : oCashInByExtType.keySet()) {
                TCashInOutByExtType oCashInOut = oCashInByExtType.get(extType);
                TBasicUdrStruct dataRow = new TBasicUdrStruct();

                dataRow.addIntegerValue("ExtType", oCashInOut.getExtType());
                dataRow.addIntegerValue("Count", oCashInOut.getCount());
                dataRow.addBigDecimalValue("Value", oCashInOut.getValue().asBigDecimal());
                cashInByExtTypeRows.add(dataRow);
            }
            ArrayList<UdrStruct> cashOutByExtTypeRows = new ArrayList<>();
            for (Integer extType : oCashOutByExtType.keySet()) {
                TCashInOutByExtType oCashInOut = oCashOutByExtType.get(extType);
                TBasicUdrStruct dataRow = new TBasicUdrStruct();

                dataRow.addIntegerValue("ExtType", oCashInOut.getExtType());
                dataRow.addIntegerValue("Count", oCashInOut.getCount());
                dataRow.addBigDecimalValue("Value", oCashInOut.getValue().asBigDecimal());
                cashOutByExtTypeRows.add(dataRow);
            }

            result.addTableValue("CashInByExtType", UdrFactory.collection2UdrTable(cashInByExtTypeRows));
            result.addTableValue("CashOutByExtType", UdrFactory.collection2UdrTable(cashOutByExtTypeRows));
        } catch (Exception e) {
        }
        return result;
    }

    private HashMap<String, UdrStruct.FieldType> shiftValuesFields() {
        HashMap<String, UdrStruct.FieldType> result = new HashMap<>();
        result.put("MinOperationDate", UdrStruct.FieldType.DATE);
        result.put("SumTotalBrutto", UdrStruct.FieldType.BIGDECIMAL);
        result.put("SumTotalDiscount", UdrStruct.FieldType.BIGDECIMAL);
        result.put("SumDepositSold", UdrStruct.FieldType.BIGDECIMAL);
        result.put("SumDepositReturned", UdrStruct.FieldType.BIGDECIMAL);
        result.put("SumTotalBill", UdrStruct.FieldType.BIGDECIMAL);
        result.put("SumTotalPrepaid", UdrStruct.FieldType.BIGDECIMAL);
        result.put("ReceiptItemCount", UdrStruct.FieldType.BIGDECIMAL);

        result.put("DiscountType", UdrStruct.FieldType.INTEGER);
        result.put("TotalDiscount", UdrStruct.FieldType.BIGDECIMAL);
        result.put("TotalBrutto", UdrStruct.FieldType.BIGDECIMAL);
        result.put("ProductType", UdrStruct.FieldType.INTEGER);
        result.put("Quantity", UdrStruct.FieldType.INTEGER);
        result.put("CurrencyId", UdrStruct.FieldType.INTEGER);
        result.put("PaymentFormId", UdrStruct.FieldType.INTEGER);
        result.put("Value", UdrStruct.FieldType.BIGDECIMAL);
        result.put("ValueInCurrency", UdrStruct.FieldType.BIGDECIMAL);
        result.put("Change", UdrStruct.FieldType.BIGDECIMAL);
        result.put("ChangeInCurrency", UdrStruct.FieldType.BIGDECIMAL);
        result.put("Type", UdrStruct.FieldType.INTEGER);
        result.put("ExtType", UdrStruct.FieldType.INTEGER);
        result.put("Code", UdrStruct.FieldType.STRING);
        return result;
    }


    /**
     * Tells whether every listed product id exists in Product.
     */
    public boolean hasProductsById(ArrayList<Integer> productId) throws EDatabaseException {
        // An empty list counts as all present, and returning here keeps the trailing-comma removal
        // below from running on an empty builder.
        if (productId.size() == 0)
            return true;

        int idCount = 0;
        final String SQL_SELECT_ELEMENTS_COUNT = "SELECT COUNT(*) AS IdCount FROM Product WHERE ProductId IN (%s)";
        UdrClosableIterator iMaxIncome = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> oParams = new ArrayList<>();
            StringBuilder builder = new StringBuilder();

            for (Integer id : productId) {
                builder.append(String.valueOf(id));
                builder.append(',');
            }
            // Drops the comma left after the last id, so [3, 7] becomes "3,7".
            builder.deleteCharAt(builder.length() - 1);
            String sParams = String.format(SQL_SELECT_ELEMENTS_COUNT, builder.toString());

            iMaxIncome = TSQLiteTools.readIterator(db, sParams, oParams, TOperatorShiftStatus.getFields());
            if (iMaxIncome.next()) {
                UdrStruct udr = iMaxIncome.getCurrentValue();
                idCount = udr.getFieldIntegerValue("IdCount");
            } else {
                // COUNT(*) always yields one row, so a missing row is treated as an internal
                // error.
                throw new Exception("Błąd programisty: hasProductsById");
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (null != iMaxIncome) iMaxIncome.close();
        }
        // Duplicate ids lower the ratio: for [5, 5] with product 5 present, COUNT is 1 against a
        // size of 2, so the result is false.
        if (idCount == productId.size())
            return true;
        else
            return false;
    }

    @Override
    public String getFirstFreeBarcode(int ucMinBarcodeLen) throws EDatabaseException {
        int MaxCode = 1;
        final String SQL_SELECT_MAXCODE = "SELECT MAX(Code) AS MaxCode FROM Barcode WHERE length(Code) <= %d";

        UdrClosableIterator iMaxCode = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> oParams = new ArrayList<>();
            HashMap<String, UdrStruct.FieldType> oFieldDef = new HashMap<>();
            oFieldDef.put("MaxCode", UdrStruct.FieldType.INTEGER);
            String sParams = String.format(SQL_SELECT_MAXCODE, ucMinBarcodeLen);

            iMaxCode = TSQLiteTools.readIterator(db, sParams, oParams, oFieldDef);
            if (iMaxCode.next()) {
                UdrStruct udr = iMaxCode.getCurrentValue();
                // With no value to read, numbering starts at 1.
                if (null == udr)
                    return "1";
                // The next code is one above the largest existing code no longer than
                // ucMinBarcodeLen, so a maximum of 99 yields "100".
                MaxCode = udr.getFieldIntegerValue("MaxCode");
                MaxCode++;
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (null != iMaxCode) iMaxCode.close();
        }

        return String.valueOf(MaxCode);
    }

    @Override
    public void removeProductGroupTree(int iGroupId, int iChildGroupId) throws EDatabaseException {
        // Removes only the single parent-child link, not the groups themselves.
        String sWhere = "DELETE FROM ProductGroupTree WHERE GroupId = :GroupId AND ChildGroupId = :ChildGroupId";
        ArrayList<ISqlDbStatementNamedParam> oParams = new ArrayList<>();
        oParams.add(TSqlDbNamedFactory.createParam("GroupId", iGroupId));
        oParams.add(TSqlDbNamedFactory.createParam("ChildGroupId", iChildGroupId));

        try {
            TSQLiteTools.execSQL(db, sWhere, oParams, null);
        } catch (ESQLLException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

  /* Wczytanie z bazy zapisanych danych o sklepie. */
    @Override
    public IShopInfo getShopInfo() throws EDatabaseException {
        IShopInfo oInfo = new TShopInfo();
        String val;

        // Keys missing from the "DaneSklepu" section leave the TShopInfo defaults untouched.
        val = readCfgValue("DaneSklepu", "name");
        if (null != val) oInfo.setName(val);
        val = readCfgValue("DaneSklepu", "city");
        if (null != val) oInfo.setCity(val);
        val = readCfgValue("DaneSklepu", "zipcode");
        if (null != val) oInfo.setZIPCode(val);
        val = readCfgValue("DaneSklepu", "street");
        if (null != val) oInfo.setStreet(val);
        val = readCfgValue("DaneSklepu", "house");
        if (null != val) oInfo.setHouse(val);
        val = readCfgValue("DaneSklepu", "apartmentno");
        if (null != val) oInfo.setApartment(val);
        val = readCfgValue("DaneSklepu", "bankaccount");
        if (null != val) oInfo.setBankAccount(val);
        val = readCfgValue("DaneSklepu", "bankname");
        if (null != val) oInfo.setBankName(val);
        val = readCfgValue("DaneSklepu", "nip");
        if (null != val) oInfo.setNip(val);
        val = readCfgValue("DaneSklepu", "phonenumber");
        if (null != val) oInfo.setPhoneNumber(val);
        val = readCfgValue("DaneSklepu", "shopnumber");
        // The shop number is stored as text and parsed with 0 as the fallback passed to
        // TTools.parseInt.
        if (null != val) oInfo.setShopNumber(TTools.parseInt(val, 0));
        return oInfo;
    }

    @Override
    public void saveShopInfo(IShopInfo oInfo) throws EDatabaseException {
        // The section and key names must stay identical to those read in getShopInfo.
        saveCfgValue("DaneSklepu", "name", oInfo.getName());
        saveCfgValue("DaneSklepu", "city", oInfo.getCity());
        saveCfgValue("DaneSklepu", "zipcode", oInfo.getZIPCode());
        saveCfgValue("DaneSklepu", "street", oInfo.getStreet());
        saveCfgValue("DaneSklepu", "house", oInfo.getHouse());
        saveCfgValue("DaneSklepu", "apartmentno", oInfo.getApartment());
        saveCfgValue("DaneSklepu", "bankaccount", oInfo.getBankAccount());
        saveCfgValue("DaneSklepu", "bankname", oInfo.getBankName());
        saveCfgValue("DaneSklepu", "nip", oInfo.getNip());
        saveCfgValue("DaneSklepu", "phonenumber", oInfo.getPhoneNumber());
        // Stored as decimal text, which getShopInfo parses back.
        saveCfgValue("DaneSklepu", "shopnumber", Integer.toString(oInfo.getShopNumber()));
    }

    @Override
    public TCustomer getCustomer(int CustomerId) throws EDatabaseException {
        UdrClosableIterator iCustomer = null;

        try {
            ArrayList<ISqlDbStatementNamedParam> oParams = new ArrayList<>();
            // "1=1" lets every further condition start with AND.
            String sSQL = "SELECT * FROM Customer WHERE 1=1";
            sSQL = sSQL + String.format(" AND CustomerId = %d", CustomerId);

            iCustomer = TSQLiteTools.readIterator(db, sSQL, oParams, TCustomer.getFields());
            if (iCustomer.next()) {
                // Only the first matching row is used; with no row, null is returned.
                return new TCustomer(iCustomer.getCurrentValue());
            }
        } catch (Exception e) {
            throw new EDatabaseException("Błąd podczas odczytu kontrahenta z bazy.", e);
        } finally {
            if (null != iCustomer) iCustomer.close();
        }
        return null;
    }

    @Override
    public int saveRecord(IDbRecord pRecord, boolean override) throws EDatabaseException {
        try {
            // A record with id 0 or below is always inserted; an id above 0 is updated unless
            // override forces the insert path.
            if (override || (pRecord.getId() <= 0)) {
                // With override and an existing id, the insert statement runs in update-only form
                // and the record keeps its id; otherwise the id returned by execSQL is assigned.
                boolean updateOnly = (override && (pRecord.getId() > 0));
                int newId = TSQLiteTools.execSQL(db, pRecord.toSQLInsert(updateOnly), pRecord.toSQLInsertParams(), "");
                pRecord.setId(updateOnly ? pRecord.getId() : newId);
            } else
                TSQLiteTools.execSQL(db, pRecord.toSQLUpdate(), pRecord.toSQLInsertParams(), null);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        return pRecord.getId();
    }

    private TSQLLClosableIterator getCustomerListIterator(ECustomerFields[] qFieldsList, ECustomerFields qOrderByField, boolean qDescOrder, IFilter... pFilters)
            throws EDatabaseException {
        UdrClosableIterator iCustomer = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> oParams = new ArrayList<>();
            StringBuilder oFilterSQL = new StringBuilder();
            // Each filter's clause and its parameters are appended in the same order, so the named
            // parameters line up with the SQL.
            for (IFilter oFilter : pFilters) {
                oFilterSQL.append(oFilter.getSQLAndClause());
                for (ISqlDbStatementNamedParam oParam : oFilter.getSQLAndParams())
                    oParams.add(oParam);
            }
            // warunek na pole IsActive
            ArrayList<IFilter> oFilters = new ArrayList<>();
            for (IFilter oFilter : pFilters)
                oFilters.add(oFilter);
            // The copied filter list is handed over together with the SQL and parameters built so
            // far, and the IsActive condition is added to them.
            this.addIsActiveFilter(oFilters, oFilterSQL, oParams, true, false);

            String sSelectClause = this.prepareCustomerFieldNames(qFieldsList, true, false);
            // The order-by field goes through the same name builder as the select list, with
            // different flags, so both refer to columns the same way.
            String sOrderByClause = this.prepareCustomerFieldNames(new ECustomerFields[]{qOrderByField}, false, true);

            // Android cursor adapters require a column named _id, so CustomerId is aliased to it.
            String sSelectClause2 = "SELECT Customer.CustomerId AS _id, %s FROM Customer WHERE 1=1%s ORDER BY %s %s";

            String sFormated = String.format(sSelectClause2, sSelectClause, oFilterSQL.toString(), sOrderByClause, qDescOrder ? "DESC" : "ASC");
            iCustomer = TSQLiteTools.readIterator(db, sFormated, oParams, TCustomer.getFields());

            if (!(iCustomer instanceof TSQLLClosableIterator))
                throw new Exception("Błąd programisty: błędny iterator");

            return (TSQLLClosableIterator) iCustomer;
        } catch (Exception e) {
            // On failure the iterator is closed here; on success ownership passes to the caller.
            if (null != iCustomer)
                iCustomer.close();
            throw new EDatabaseException("Błąd podczas odczytu listy kontrahentów z bazy.", e);
        }
    }

    @Override
    public Cursor getCustomerListAsCursor(ECustomerFields[] qFieldsList, ECustomerFields qOrderByField, boolean qDescOrder, IFilter... pFilters)
            throws EDatabaseException {
        // The iterator is not closed here; the returned cursor stays open and the caller must
        // close it.
        TSQLLClosableIterator oCustomersIterator = this.getCustomerListIterator(qFieldsList, qOrderByField, qDescOrder, pFilters);
        return oCustomersIterator.getCursor();
    }
}
