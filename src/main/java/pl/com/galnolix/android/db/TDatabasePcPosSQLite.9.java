package pl.com.galnolix.android.db;

import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.product.TAdditionalBarcode;
import pl.com.galnolix.android.db.product.TAdditionalBarcodeList;
import pl.com.galnolix.android.db.product.TCurrency;
import pl.com.galnolix.android.db.product.TCurrencyList;
import pl.com.galnolix.android.db.product.TPaymentForm;
import pl.com.galnolix.android.db.product.TPaymentFormList;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.ESQLLException;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Operacje na bazie danych dla aplikacji POS SQLite
 * 
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

    final private SQLiteDatabase db;

    /**
     * One buffered list per dictionary, tagged with the flags it was read with.
     */
    private TCurrencyList bufCurrencyList = null;

    private TPaymentFormList bufPaymentFormList = null;

    @Override
    public TPosList getPosList() throws EDatabaseException {
        UdrClosableIterator ctlds = null;
        TPosList sl;
        try {
            try {
                HashMap<String, UdrStruct.FieldType> fieldsMap;
                // Only active rows of Type 0 are listed.
                String sql = String.format("SELECT * FROM Pos WHERE IsActive=1 AND Type = 0");
                fieldsMap = TPos.getFiels();
                ctlds = TSQLiteTools.readIterator(db, sql, new ArrayList<ISqlDbStatementNamedParam>(), fieldsMap);
                sl = new TPosList(ctlds);
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            }
        } finally {
            // The iterator is closed after the list is built and also when reading fails.
            if (ctlds != null)
                ctlds.close();
        }
        return sl;
    }

    /**
     * Odczytuje słownik walut z bazy danych. Jesli "use_buffer" jest
     * <code>true</code> to najpierw sprawdza czy jest zbuforowany słownik walut
     * o podanych parametrach. Jesli tak, to go od razu zwraca. Jesli nie, to
     * odczytuje go z bazy danych, buforuje i zwraca.
     * 
     * @param has_active
     *            Czy ma zwrócic słownik walut zawierający waluty aktywne?
     * @param has_not_active
     *            Czy ma zwrócic słownik walut zawierający waluty nie aktywne?
     * @param use_buffer
     *            Czy ma zastosowac buforowanie?
     * @return Słownik walut.
     */
    @Override
        public TCurrencyList getCurrencyList(final boolean use_buffer, final boolean has_active,
            final boolean has_not_active) throws EDatabaseException {

        // A buffered list is returned only if it was built with the same active/not-active flags.
        // Otherwise the list is read again and replaces the buffer.
        if (use_buffer && (bufCurrencyList != null) && (bufCurrencyList.hasActive == has_active) && (bufCurrencyList.hasNotActive == has_not_active)) {
            return bufCurrencyList;
        }

        UdrClosableIterator ctlds = null;
        try {
            try {
                ArrayList<IFilter> filters = new ArrayList<IFilter>();
                ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
                StringBuilder where = new StringBuilder();

                addIsActiveFilter(filters, where, params, has_active, has_not_active);
                // "1=1" lets the appended filter text start with AND. The default currency comes
                // first, then codes in locale-aware order.
                String sql = String.format(
                        "SELECT * FROM Currency WHERE 1=1%s ORDER BY IsDefault DESC, Code COLLATE LOCALIZED ASC",
                        where);
                ctlds = TSQLiteTools.readIterator(db, sql, params, TCurrency.getFields());
                // The buffer is overwritten on every database read, even when use_buffer is false.
                // A later buffered call with the same flags returns this list.
                bufCurrencyList = new TCurrencyList(ctlds, has_active, has_not_active);
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            }

            return bufCurrencyList;
        } finally {
            if (ctlds != null)
                ctlds.close();
        }
    }

    @Override
    public TAdditionalBarcodeList getAdditionalBarcodeList(int product_id, boolean all) throws EDatabaseException {
        UdrClosableIterator ctlds = null;
        TAdditionalBarcodeList sl;
        try {
            try {
                ArrayList<ISqlDbStatementNamedParam> params = TSqlDbNamedFactory.createOneIntParamList("ProductId", product_id);
                StringBuilder where = new StringBuilder();
                // When all is false, the product's default barcode is left out.
                if (!all) where.append(" AND IsDefault <> 1");
                String sql = String.format("SELECT * FROM Barcode WHERE ProductId=:ProductId%s ORDER BY Code ASC", where);
                HashMap<String, UdrStruct.FieldType> fieldsMap = TAdditionalBarcode.getFields();
                ctlds = TSQLiteTools.readIterator(db, sql, params, fieldsMap);
                sl = new TAdditionalBarcodeList(ctlds);
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            }
        } finally {
            if (ctlds != null)
                ctlds.close();
        }
        return sl;
    }

    @Override
    public TAdditionalBarcode getAdditionalBarcode(int product_id, String barcode) throws EDatabaseException {
        UdrClosableIterator ctlds = null;
        try {
            try {
                ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
                params.add(TSqlDbNamedFactory.createParam("ProductId", product_id));
                params.add(TSqlDbNamedFactory.createParam("Code", barcode));
                ctlds = TSQLiteTools
                        .readIterator(db, "SELECT * FROM Barcode WHERE ProductId=:ProductId AND Code=:Code", params,
                                TAdditionalBarcode.getFields());
                // Only the first matching row is used. Null is returned when none matches.
                if (ctlds.next()) {
                    return new TAdditionalBarcode(ctlds.getCurrentValue());
                }
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            }
        } finally {
            if (ctlds != null)
                ctlds.close();
        }
        return null;
    }

    @Override
    public void saveAdditionalBarcodeList(int product_id, TAdditionalBarcodeList ab) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = TSqlDbNamedFactory.createOneIntParamList("ProductId",
                    product_id);
            // Non-default barcodes are deleted first and then re-inserted from the list. Default
            // barcodes in the database stay untouched. Elements flagged as default are skipped.
            TSQLiteTools
                    .execSQL(db, "DELETE FROM Barcode WHERE ProductId = :ProductId AND IsDefault <> 1", params, null);
            for (TAdditionalBarcode b : ab.getElements()) {
                // The product id is forced on every element before saving. A product_id of -1
                // would send each element to the delete-by-code branch.
                b.setProductId(product_id);
                // Each insert also stamps the product's LastUpdate, because the single-argument
                // overload passes true.
                if (!b.getIsDefault()) saveAdditionalBarcode(b);
            }
            // LastUpdate is stamped once more here, so it changes even when the list is empty.
            params = TSqlDbNamedFactory.createOneIntParamList("ProductId", product_id);
            String sql = "UPDATE Product SET LastUpdate = GETDATE() WHERE ProductId = :ProductId";
            TSQLiteTools.execSQL(db, sql, params, null);
        } catch (EDatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Zapisuje informacje o dodatkowym kodzie kreskowym
     * 
     * @param ab
     *            Informacja o dodatkowym kodzie kreskowym.
     */
    private void saveAdditionalBarcode(TAdditionalBarcode ab, boolean lastUpdate) throws EDatabaseException {
        try {
            // A product id of -1 with a non-empty code deletes non-default barcode rows with that
            // code for every product. LIKE treats % and _ in the code as wildcards. With a null or
            // empty code, the insert branch runs instead.
            if ((ab.getProductId() == -1) && (ab.getBarcode() != null) && (!ab.getBarcode().isEmpty())) {
                ArrayList<ISqlDbStatementNamedParam> params = TSqlDbNamedFactory.createOneStringParamList("barcode",
                        ab.getBarcode());
                String sql = "DELETE FROM Barcode WHERE Code LIKE :barcode AND IsDefault = 0";
                TSQLiteTools.execSQL(db, sql, params, null);
            } else {
                TSQLiteTools.execSQL(db, ab.toSQLInsert(), ab.toSQLInsertParams(), null);

                if (lastUpdate) {
                    ArrayList<ISqlDbStatementNamedParam> params = TSqlDbNamedFactory.createOneIntParamList(
                            "ProductId", ab.getProductId());
                    String sql = "UPDATE Product SET LastUpdate = GETDATE() WHERE ProductId = :ProductId";
                    TSQLiteTools.execSQL(db, sql, params, null);
                }
            }
        } catch (ESQLLException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void saveAdditionalBarcode(TAdditionalBarcode ab) throws EDatabaseException {
        saveAdditionalBarcode(ab, true);
    }

    @Override
    public TPaymentFormList getPaymentFormList(boolean use_buffer, boolean has_active, boolean has_not_active)
            throws EDatabaseException {
        if (use_buffer && (bufPaymentFormList != null) && (bufPaymentFormList.hasActive == has_active)
                && (bufPaymentFormList.hasNotActive == has_not_active)) {
            return bufPaymentFormList;
        }

        UdrClosableIterator pfitlt = null;
        try {
            try {
                ArrayList<IFilter> filters = new ArrayList<IFilter>();
                ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
                StringBuilder where = new StringBuilder();
                addIsActiveFilter(filters, where, params, has_active, has_not_active);
                // "1=1" lets the appended filter text start with AND, and rows are ordered by id.
                String sql = String.format("SELECT * FROM PaymentForm WHERE 1=1%s ORDER BY PaymentFormId", where);
                pfitlt = TSQLiteTools.readIterator(db, sql, params, TPaymentForm.getFields());
                bufPaymentFormList = new TPaymentFormList(pfitlt, has_active, has_not_active);
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            }

            return bufPaymentFormList;
        } finally {
            if (pfitlt != null)
                pfitlt.close();
        }
    }

    @Override
    public void savePaymentForm(final TPaymentForm pf, boolean lookup) throws EDatabaseException {
        try {
            // Inserts when lookup is set or the id is not positive, and updates otherwise. For
            // example, lookup=false with id 0 inserts and takes the id from the execSQL result.
            // lookup=true with id 7 inserts with the existing flag and keeps id 7. lookup=false
            // with id 7 updates.
            if ((lookup || pf.getPaymentFormId() <= 0)) {
                boolean existing = lookup && pf.getPaymentFormId() > 0;
                int res = TSQLiteTools.execSQL(db, pf.toSQLInsert(existing), pf.toSQLInsertParams(), "");
                pf.setPaymentFormId(existing ? pf.getPaymentFormId() : res);
            } else {
                TSQLiteTools.execSQL(db, pf.toSQLUpdate(), pf.toSQLInsertParams(), null);
            }

            // Drops the buffer so the next buffered read reloads payment forms with the saved row.
            bufPaymentFormList = null;
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void saveCurrency(final TCurrency cur, boolean lookup) throws EDatabaseException {
        try {
            // Same rule as for payment forms: insert when lookup is set or the id is not positive,
            // and update otherwise. Only a fresh insert takes its id from the execSQL result.
            if ((lookup || cur.getCurrencyId() <= 0)) {
                boolean existing = lookup && cur.getCurrencyId() > 0;
                int res = TSQLiteTools.execSQL(db, cur.toSQLInsert(existing), cur.toSQLInsertParams(), "");
                cur.setCurrencyId(existing ? cur.getCurrencyId() : res);
            } else {
                TSQLiteTools.execSQL(db, cur.toSQLUpdate(), cur.toSQLInsertParams(), null);
            }

            // The buffer is refilled with the active-only list read straight from the database,
            // not just cleared. A later buffered call for active-only currencies gets the saved
            // row. A call with other flags misses the buffer and reads again.
            bufCurrencyList = getCurrencyList(false, true, false);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public String readCfgValue(String para_group, String para_name) throws EDatabaseException {
        UdrClosableIterator ctlds = null;

        try {
            try {
                ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
                params.add(TSqlDbNamedFactory.createParam("ParGroup", para_group));
                params.add(TSqlDbNamedFactory.createParam("ParName", para_name));
                HashMap<String, UdrStruct.FieldType> fieldsMap = new HashMap<String, UdrStruct.FieldType>();
                fieldsMap.put("ParamValue", UdrStruct.FieldType.STRING);
                String sql = String
                        .format("SELECT * FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:ParName");
                ctlds = TSQLiteTools.readIterator(db, sql, params, fieldsMap);
                // Returns the first matching row's value, or null when the key has no row.
                if (ctlds.next()) {
                    return ctlds.getCurrentValue().getFieldStringValue("ParamValue");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new EDatabaseException(e.getMessage(), e);
            }
        } finally {
            if (ctlds != null)
                ctlds.close();
        }
        return null;
    }

    @Override
    public void saveCfgValue(String para_group, String para_name, String value) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
            params.add(TSqlDbNamedFactory.createParam("ParGroup", para_group));
            params.add(TSqlDbNamedFactory.createParam("ParName", para_name));
            params.add(TSqlDbNamedFactory.createParam("ParValue", value));

            // Insert or update is chosen by reading first. A null read leads to an insert with
            // Ordinal 0. Any other result updates the existing row.
            if (readCfgValue(para_group, para_name) == null) {
                String sql = "INSERT INTO Config (ParamGroup, ParamName, Ordinal, ParamValue, LastUpdate) VALUES (:ParGroup, :ParName, 0, :ParValue, GETDATE())";
                TSQLiteTools.execSQL(db, sql, params, null);
            } else {
                String sql = "UPDATE Config SET ParamValue=:ParValue, LastUpdate=GETDATE() WHERE ParamGroup=:ParGroup AND ParamName=:ParName";
                TSQLiteTools.execSQL(db, sql, params, null);
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteCfgValue(String para_group, String para_name) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
            params.add(TSqlDbNamedFactory.createParam("ParGroup", para_group));
            params.add(TSqlDbNamedFactory.createParam("ParName", para_name));

            String sql = "DELETE FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:ParName";
            TSQLiteTools.execSQL(db, sql, params, null);
        } catch (ESQLLException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteCfgGroup(String para_group) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
            params.add(TSqlDbNamedFactory.createParam("ParGroup", para_group));

            String sql = "DELETE FROM Config WHERE ParamGroup=:ParGroup";
            TSQLiteTools.execSQL(db, sql, params, null);
        } catch (ESQLLException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public int readDocCounter(IDatabase.DocType type) throws EDatabaseException {
        // A missing counter row reads as 0.
        Integer res = locReadDocCounter(type);
        return res != null ? res : 0;
    }

    /**
     * Odczytuje wartość licznika z tabeli w bazie danych
     * 
     * @param type
     *            Typ dokumentu.
     * @return Wartość licznika.
     * @throws EDatabaseException
     */
    private Integer locReadDocCounter(IDatabase.DocType type) throws EDatabaseException {
        UdrClosableIterator ctlds = null;

        try {
            try {
                // Counters are keyed by the current year and month plus document type. In a new
                // month there is no row yet, so the read gives null.
                IDateTime c = TDateTimeFactory.createDateTime();
    
                ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
                params.add(TSqlDbNamedFactory.createParam("Year", c.getYear()));
                params.add(TSqlDbNamedFactory.createParam("Month", c.getMonth()));
                params.add(TSqlDbNamedFactory.createParam("DocType", type.getValue()));
                HashMap<String, UdrStruct.FieldType> fieldsMap = new HashMap<String, UdrStruct.FieldType>();
                fieldsMap.put("Counter", UdrStruct.FieldType.INTEGER);
                String sql = String
                        .format("SELECT Counter FROM PosDocCounter WHERE Year=:Year AND Month=:Month AND DocType=:DocType");

                ctlds = TSQLiteTools.readIterator(db, sql, params, fieldsMap);
                if (ctlds.next()) {
                    return ctlds.getCurrentValue().getFieldIntegerValue("Counter");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new EDatabaseException(e.getMessage(), e);
            }
        } finally {
            if (ctlds != null)
                ctlds.close();
        }
        return null;
    }

    @Override
    public void saveDocCounter(IDatabase.DocType type, int counter_value) throws EDatabaseException {
        try {
            IDateTime c = TDateTimeFactory.createDateTime();

            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
            params.add(TSqlDbNamedFactory.createParam("Year", c.getYear()));
            params.add(TSqlDbNamedFactory.createParam("Month", c.getMonth()));
            params.add(TSqlDbNamedFactory.createParam("DocType", type.getValue()));
            params.add(TSqlDbNamedFactory.createParam("Counter", counter_value));

            // The first save in a month inserts the row, and later saves in the same month update
            // it. Whether a row exists is judged by a fresh read.
            if (locReadDocCounter(type) == null) {
                String sql = "INSERT INTO PosDocCounter (Year, Month, DocType, Counter) VALUES (:Year, :Month, :DocType, :Counter)";
                TSQLiteTools.execSQL(db, sql, params, null);
            } else {
                String sql = "UPDATE PosDocCounter SET Counter=:Counter WHERE Year=:Year AND Month=:Month AND DocType=:DocType";
                TSQLiteTools.execSQL(db, sql, params, null);
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

}
