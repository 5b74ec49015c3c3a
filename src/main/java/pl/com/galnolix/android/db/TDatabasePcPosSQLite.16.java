package pl.com.galnolix.android.db;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.product.TCustomerCardFormat;
import pl.com.galnolix.android.db.product.TCustomerCardFormatList;
import pl.com.galnolix.android.db.product.TDiscountDefined;
import pl.com.galnolix.android.db.product.TDiscountDefinedList;
import pl.com.galnolix.android.db.product.TDiscountLevel;
import pl.com.galnolix.android.db.product.TDiscountLevelList;
import pl.com.galnolix.android.db.product.TDocumentNumberFormat;
import pl.com.galnolix.android.db.product.TDocumentNumberFormatList;
import pl.com.galnolix.android.db.product.TRadDiscountDefinition;
import pl.com.galnolix.android.db.product.TRadDiscountDefinitionList;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Klasa implementująca dostęp do danych bazy PcPos.
 *
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

    private final SQLiteDatabase db;

    @Override
    public void connect() throws Exception {

    }

    @Override
    public TCustomerCardFormatList getCustomerCardFormatList(boolean includeAll, boolean unityGroupsOnly, boolean unityGroupsExclude) throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            // przygotuj filtry sql
            ArrayList<IFilter> filters = new ArrayList<>();
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            StringBuilder sbFilters = new StringBuilder();
            addIsActiveFilter(filters, sbFilters, params, unityGroupsOnly, unityGroupsExclude);
            // wykonaj odczyt danych
            String sql = String.format("SELECT * FROM CustomerCardFormat WHERE 1=1%s ORDER BY Prefix", sbFilters.toString());
            iter = TSQLiteTools.readIterator(db, sql, params, TCustomerCardFormat.getFields());
            // The list is built from the iterator before the finally block closes it.
            return new TCustomerCardFormatList(iter);
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu listy formatów kodów kart z bazy.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    @Override
    public TDiscountLevelList getDiscountLevelList(boolean includeAll, boolean unityGroupsOnly, boolean unityGroupsExclude) throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            // przygotuj filtry sql
            ArrayList<IFilter> filters = new ArrayList<>();
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            StringBuilder sbFilters = new StringBuilder();
            addIsActiveFilter(filters, sbFilters, params, unityGroupsOnly, unityGroupsExclude);
            // wykonaj odczyt danych
            String sql = String.format("SELECT * FROM DiscountLevel WHERE 1=1%s ORDER BY LevelNumber", sbFilters.toString());
            iter = TSQLiteTools.readIterator(db, sql, params, TDiscountLevel.getFields());
            return new TDiscountLevelList(iter);
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu listy formatów kodów kart z bazy.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    @Override
    public TDiscountDefinedList getDiscountDefinedList(boolean includeAll, boolean unityGroupsOnly, boolean unityGroupsExclude) throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            // przygotuj filtry sql
            ArrayList<IFilter> filters = new ArrayList<>();
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            StringBuilder sbFilters = new StringBuilder();
            addIsActiveFilter(filters, sbFilters, params, unityGroupsOnly, unityGroupsExclude);
            String sql = String.format("SELECT * FROM DiscountDefined WHERE 1=1%s", sbFilters.toString());
            iter = TSQLiteTools.readIterator(db, sql, params, TDiscountDefined.getFields());
            return new TDiscountDefinedList(iter);
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu listy rabatów zdefiniowanych z bazy.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    @Override
    public TRadDiscountDefinition getRadDiscountActive(String productCode) throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            IDateTime DateCurrent = TDateTimeFactory.createDateTime();
            params.add(TSqlDbNamedFactory.createParam("ProductCode", productCode));
            params.add(TSqlDbNamedFactory.createParam("DateCurrent", DateCurrent));
            // DateCurrent is bound once and used twice. Both bounds are inclusive, so a definition
            // is active on its DateStart and its DateStop.
            String sql = String.format("SELECT * FROM RadDiscountDefinition WHERE ProductCode = :ProductCode AND :DateCurrent >= DateStart AND :DateCurrent <= DateStop");
            iter = TSQLiteTools.readIterator(db, sql, params, TRadDiscountDefinition.getFields());
            TRadDiscountDefinitionList list = new TRadDiscountDefinitionList(iter);
            // With several active definitions for one product, the first row is returned; the
            // query has no ORDER BY, so which one comes first is not fixed.
            if (list.getCount() > 0) {
                return list.get(0);
            } else {
                return null;
            }
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu listy zdefiniowanych rabatów RAD-a.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    @Override
    public TRadDiscountDefinitionList getRadDiscountDefinitionList() throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            String sql = String.format("SELECT * FROM RadDiscountDefinition ORDER BY ProductCode");
            iter = TSQLiteTools.readIterator(db, sql, params, TRadDiscountDefinition.getFields());
            return new TRadDiscountDefinitionList(iter);
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu listy zdefiniowanych rabatów RAD-a.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    /**
     * Only reports whether at least one row with this UniqueId exists; the row itself is not read.
     */
    private boolean getRadDiscountExists(String UniqueId) throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("UniqueId", UniqueId));
            String sql = String.format("SELECT * FROM RadDiscountDefinition WHERE UniqueId = :UniqueId");
            iter = TSQLiteTools.readIterator(db, sql, params, TRadDiscountDefinition.getFields());
            return iter.next();
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas sprawdzania rekordu.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    /**
     * Acts as an upsert keyed on UniqueId: existence is checked first, then the UPDATE or the
     * INSERT from the item runs with the same parameters.
     */
    @Override
    public void saveRadDiscountDefinition(TRadDiscountDefinition item) throws EDatabaseException {
        try {
            if (getRadDiscountExists(item.getUniqueId())) {
                TSQLiteTools.execSQL(db, item.toSQLUpdate(), item.toSQLParams(), null);
            } else {
                TSQLiteTools.execSQL(db, item.toSQLInsert(), item.toSQLParams(), null);
            }
        } catch (Exception ex) {
            throw new EDatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * A missing UniqueId is not an error; the method then does nothing.
     */
    @Override
    public void deleteRadDiscountDefinition(String globalId) throws EDatabaseException {
        try {
            if (getRadDiscountExists(globalId)) {
                ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();

                params.add(TSqlDbNamedFactory.createParam("UniqueId", globalId));
                TSQLiteTools.execSQL(db, "DELETE FROM RadDiscountDefinition WHERE UniqueId = :UniqueId", params, null);
            }
        } catch (Exception ex) {
            throw new EDatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public int execSQL(String sql) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            // SQLite's changes() gives the number of rows modified by the most recent INSERT,
            // UPDATE or DELETE on this connection, so the query has to run right after the
            // statement.
            return TSQLiteTools.execSQL(db, sql, params, "SELECT changes() AS LastId");
        } catch (Exception ex) {
            throw new EDatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public IDateTime getFirstDocumentTime() throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
            fields.put("Creation", UdrStruct.FieldType.DATE);
            // min() over an empty Receipt table still returns one row holding NULL; the outer
            // WHERE drops it, so an empty table gives no row and the method returns null.
            iter = TSQLiteTools.readIterator(db, "SELECT Creation FROM (SELECT min(Creation) AS Creation FROM Receipt) WHERE Creation IS NOT NULL", null, fields);
            if (iter.next()) {
                return TDateTimeFactory.createDateTime(iter.getCurrentValue().getFieldDateValue("Creation"));
            }
            return null;
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu z bazy daty pierwszego dokumentu.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    @Override
    public Pair<Integer, Integer> getReceiptPrintoutBounds(IFilter... filters) throws EDatabaseException {
        UdrClosableIterator iter = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            String typeSql = "";
            for (IFilter filter : filters) {
                if (filter.getFilterType() == IFilter.EFilterType.DOCUMENT_TYPE) {
                    // The same fragment goes into both subqueries, so the type restriction applies
                    // to the previous and the next printout alike. The value is bound as one
                    // string, so it matches a single Type value and is not split on commas.
                    typeSql = " AND Type IN (:typeValue)";
                    params.add(TSqlDbNamedFactory.createParam("typeValue", (String) filter.getFilterValue()));
                } else if (filter.getFilterType() == IFilter.EFilterType.COMMON_ID_RANGE) {
                    Pair<Integer, Integer> range = (Pair<Integer, Integer>) filter.getFilterValue();
                    params.add(TSqlDbNamedFactory.createParam("minReceiptId", range.first));
                    params.add(TSqlDbNamedFactory.createParam("maxReceiptId", range.second));
                }
            }
            HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
            fields.put("PrevPrintoutNum", UdrStruct.FieldType.INTEGER);
            fields.put("NextPrintoutNum", UdrStruct.FieldType.INTEGER);
            // Both subqueries are scalar, so this always yields exactly one row; either column is
            // NULL when no numbered receipt lies before the range or after it. The query uses
            // :minReceiptId and :maxReceiptId, so a COMMON_ID_RANGE filter is expected among the
            // filters.
            String sql = "select (select max(PrintoutNumber) from Receipt where PrintoutNumber IS NOT NULL and ReceiptId < :minReceiptId" + typeSql + ") as PrevPrintoutNum, (select min(PrintoutNumber) from Receipt where PrintoutNumber IS NOT NULL and ReceiptId > :maxReceiptId" + typeSql + ") as NextPrintoutNum";
            iter = TSQLiteTools.readIterator(db, sql, params, fields);
            if (iter.next()) {
                UdrStruct udrStruct = iter.getCurrentValue();
                return new Pair<>(udrStruct.getFieldIntegerValue("PrevPrintoutNum"), udrStruct.getFieldIntegerValue("NextPrintoutNum"));
            }
            return null;
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu z bazy zakresu numerów wydruków paragonów.", ex);
        } finally {
            if (iter != null) {
                iter.close();
            }
        }
    }

    /**
     * Products are kept; only their PackageId reference to this package is reset to 0.
     */
    @Override
    public void deletePackageReferences(int packageId) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();

            params.add(TSqlDbNamedFactory.createParam("PackageId", packageId));
            TSQLiteTools.execSQL(db, "UPDATE Product SET PackageId = 0 WHERE PackageId = :PackageId", params, null);
        } catch (Exception ex) {
            throw new EDatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void setAndroBillerFlag(int fieldId, int value) {
        // no-op
    }

    //obsluga formatow numeracji
    @Override
    public TDocumentNumberFormatList getDocumentNumberFormats() throws EDatabaseException {
        try {
            TDocumentNumberFormatList list = new TDocumentNumberFormatList();
            // Each document type has its own configuration entry under "DocFormatNumber", keyed by
            // the enum constant name. Types with no stored value are left out, and the list
            // follows the enum declaration order.
            for (IDatabase.DocType val : IDatabase.DocType.values()) {

                String format = readCfgValue("DocFormatNumber", val.name());
                if (format != null) {
                    list.add(new TDocumentNumberFormat(val, format));
                }
            }
            return list;
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu listy formatów numerów dokumentów z bazy.", ex);
        }
    }

    @Override
    public TDocumentNumberFormat getDocumentNumberFormat(IDatabase.DocType docType) throws EDatabaseException {
        try {
            // Returns null when no format is stored for this document type.
            String format = readCfgValue("DocFormatNumber", docType.name());
            if (format != null) {
                return new TDocumentNumberFormat(docType, format);
            }
            return null;
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas odczytu formatu numeru dokumentu z bazy.", ex);
        }
    }

    @Override
    public void saveDocumentNumberFormat(TDocumentNumberFormat docNumberFormat) throws EDatabaseException {
        try {
            // The key is the enum constant name, so renaming a DocType constant would leave
            // formats saved under the old name unread.
            saveCfgValue("DocFormatNumber", docNumberFormat.getDocType().name(), docNumberFormat.getFormat());
        } catch (Exception ex) {
            throw new EDatabaseException("Błąd podczas zapisu formatu numeru dokumentu do bazy.", ex);
        }
    }
}
