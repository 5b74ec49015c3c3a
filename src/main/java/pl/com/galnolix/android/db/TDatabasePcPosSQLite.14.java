package pl.com.galnolix.android.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TBillerReceiptList;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.product.TAdditionalBarcode;
import pl.com.galnolix.android.db.product.TSaleTotalizer;
import pl.com.galnolix.android.db.product.TSaleTotalizerList;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.TSQLLClosableIterator;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDatePeriod;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * SQLite implementation of the PC-POS database operations. Every method wraps failures in
 * EDatabaseException, and statements use named parameters bound through TSqlDbNamedFactory.
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

    private final SQLiteDatabase db;

    // zwraca identyfikatory klientów zmienionych po podanej dacie
    @Override
    public ArrayList<Integer> getCustomerIds(IDateTime lastUpdate) throws EDatabaseException {
        ArrayList<Integer> resultList = new ArrayList<>();

        UdrClosableIterator clFields = null;
        try {
            String sql;

            // przygotowanie warunku na datę ostatniej aktualizacji rekordu
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            ArrayList<String> lstWheres = new ArrayList<String>();
            // A null date applies no filter, so every customer id is returned.
            if (lastUpdate != null) {
                lstParams.add(TSqlDbNamedFactory.createParam("LastUpdate", lastUpdate));
                // The comparison is strict, so a customer updated exactly at lastUpdate is not
                // returned again.
                lstWheres.add("LastUpdate>:LastUpdate");
            }
            StringBuilder sWhere = new StringBuilder();
            if (lstWheres.size()>0) {
                sWhere.append(" WHERE ");
                for (int i=0; i<lstWheres.size(); i++) {
                    sWhere.append((String)lstWheres.get(i));
                    if (i<lstWheres.size()-1)
                        sWhere.append(" AND ");
                }
            }

            HashMap<String, UdrStruct.FieldType> hmFields = new HashMap<String, UdrStruct.FieldType>();
            hmFields.put("CustomerId", UdrStruct.FieldType.INTEGER);
            // Ids come oldest change first, ordered by LastUpdate.
            sql = String.format("SELECT CustomerId FROM Customer"+sWhere.toString() + " ORDER BY LastUpdate");
            clFields = TSQLiteTools.readIterator(this.db, sql, lstParams, hmFields);

            while (clFields.next()) {
                UdrStruct udr = clFields.getCurrentValue();
                int i = udr.getFieldIntegerValue("CustomerId").intValue();
                resultList.add(i);
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            // The iterator is closed on every path, including after an exception.
            if (clFields != null)
                clFields.close();
        }

        return resultList;

    }

    /*
     * Modyfikuje informację o zewnętrznym identyfikatorze klienta
     */
    @Override
    public void updateCustomerExternalId(int customerId, String externalId) throws EDatabaseException {

        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("CustomerId", customerId));
            lstParams.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));

            // If no customer has this id, nothing changes and no error is raised.
            String sql = "UPDATE Customer SET ExternalId = :ExternalId WHERE CustomerId = :CustomerId";
            TSQLiteTools.execSQL(this.db, sql, lstParams, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /*
     * Modyfikuje status dokumentu PC-POS po jego anulowaniu.
     */
    @Override
    public void cancelBillerReceiptByExternalId(int externalId, int posId) throws EDatabaseException {

        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
            lstParams.add(TSqlDbNamedFactory.createParam("PosId", posId));

            // The receipt is marked inactive instead of deleted. It is matched by the ExternalId
            // and PosId pair, and an unknown pair changes nothing.
            String sql = "UPDATE Receipt SET IsActive=0, LastUpdate=GETDATE() WHERE ExternalId=:ExternalId AND PosId=:PosId";
            TSQLiteTools.execSQL(this.db, sql, lstParams, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /*
     * Aktualizuje pola tkw totalizerów sprzedaży.
     */
    @Override
    public void saleTotalizerUpdate(int productId, INumber soldAmount, INumber soldValue, INumber stockAmount, INumber stockBlocked) throws EDatabaseException {

        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ProductId", productId));
            lstParams.add(TSqlDbNamedFactory.createParam("SoldAmount", soldAmount));
            lstParams.add(TSqlDbNamedFactory.createParam("SoldValue", soldValue));
            lstParams.add(TSqlDbNamedFactory.createParam("StockAmount", stockAmount));
            lstParams.add(TSqlDbNamedFactory.createParam("StockBlocked", stockBlocked));

            // The values are applied as deltas, not overwritten. Sold figures and StockBlocked are
            // added, while StockAmount is reduced. For example, StockAmount 10 with stockAmount 3
            // becomes 7. Repeating a call applies the change twice.
            String sql = "UPDATE Product SET SoldAmount = SoldAmount + :SoldAmount, SoldValue = SoldValue + :SoldValue, StockAmount = StockAmount - :StockAmount, StockBlocked = StockBlocked + :StockBlocked WHERE ProductId = :ProductId";
            TSQLiteTools.execSQL(this.db, sql, lstParams, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void saleTotalizerClearAll() throws EDatabaseException {

        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();

            // This resets only the sale totalizers. Stock columns are left unchanged.
            String sql = "UPDATE Product SET SoldAmount = 0, SoldValue = 0";
            TSQLiteTools.execSQL(this.db, sql, lstParams, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /*
     * return saleTotalizerList
     */
    @Override
    public TSaleTotalizerList saleTotalizerGetList() throws EDatabaseException {
        UdrClosableIterator clFields = null;
        try {
            // Only products with a non-zero sold amount are listed. Barcode_DefaultBarcode is NULL
            // when the product has no default barcode.
            String sql = "SELECT ProductId, SoldAmount, SoldValue, Name, (SELECT Code FROM Barcode WHERE Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1) AS Barcode_DefaultBarcode FROM Product WHERE SoldAmount <> 0";
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            clFields = TSQLiteTools.readIterator(this.db, sql, lstParams, TSaleTotalizer.getFields());
            // The list is built before the finally block closes the iterator.
            TSaleTotalizerList ret = new TSaleTotalizerList(clFields);
            return ret;
        } catch (Exception e) {
            throw new EDatabaseException("Błąd podczas odczytu totalizerów sprzedaży z bazy.", e);
        } finally {
            if (clFields != null)
                clFields.close();
        }
    }

    /*
     * Aktualizuje stany magazynowe produktu.
     */
    @Override
    public void stockAmountUpdate(int productId, INumber stockAmount, INumber stockBlocked) throws EDatabaseException {

        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ProductId", productId));
            lstParams.add(TSqlDbNamedFactory.createParam("StockAmount", stockAmount));
            lstParams.add(TSqlDbNamedFactory.createParam("StockBlocked", stockBlocked));

            // StockAmount is reduced and StockBlocked is increased by the given values, relative
            // to what is already stored.
            String sql = "UPDATE Product SET StockAmount = StockAmount - :StockAmount, StockBlocked = StockBlocked + :StockBlocked WHERE ProductId = :ProductId";
            TSQLiteTools.execSQL(this.db, sql, lstParams, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void stockAmountClearAll() throws EDatabaseException {

        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();

            // This resets only the stock columns. Sold totals are left unchanged.
            String sql = "UPDATE Product SET StockAmount = 0, StockBlocked = 0";
            TSQLiteTools.execSQL(this.db, sql, lstParams, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    /**
     * This follows links in reverse. It returns the receipts whose link points at the given
     * receipt as ReceiptId2/PosId2.
     */
    @Override
    public List<TBillerReceipt> getRelatedToReceipts(int RelReceiptId, int RelPosId, EReceiptToReceiptType reltype) throws EDatabaseException {
        UdrClosableIterator klFields = null;
        List<TBillerReceipt> lista = new ArrayList<TBillerReceipt>();
        HashMap<String, UdrStruct.FieldType> hmFields = new HashMap<String, UdrStruct.FieldType>();
        hmFields.put("ReceiptId", UdrStruct.FieldType.INTEGER);
        hmFields.put("PosId", UdrStruct.FieldType.INTEGER);
        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ReceiptId", RelReceiptId));
            lstParams.add(TSqlDbNamedFactory.createParam("PosId", RelPosId));
            lstParams.add(TSqlDbNamedFactory.createParam("Type", reltype.getValue()));
            klFields = TSQLiteTools.readIterator(this.db, "Select ReceiptId, PosId from ReceiptToReceipt where ReceiptId2=:ReceiptId AND PosId2=:PosId AND Type=:Type", lstParams, hmFields);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        try {
            while (klFields.next()) {
                UdrStruct udr = klFields.getCurrentValue();
                int rid = udr.getFieldIntegerValue("ReceiptId");
                int rpos = udr.getFieldIntegerValue("PosId");
                // A zero id or a zero POS marks an unusable link, and the row is skipped. Each
                // kept row costs one extra getBillerReceipt lookup.
                if (rid!=0 && rpos!=0) {
                    TBillerReceipt rec = getBillerReceipt(rid, rpos);
                    lista.add(rec);
                }
            }
        } catch (UdrException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        return lista;
    }

    @Override
    public TBillerReceiptList getRelatedReceiptsTo(int RelReceiptId, int RelPosId, EReceiptToReceiptType reltype) throws EDatabaseException {
        UdrClosableIterator klFields = null;
        TBillerReceiptList lista = new TBillerReceiptList();
        HashMap<String, UdrStruct.FieldType> hmFields = new HashMap<String, UdrStruct.FieldType>();
        hmFields.put("ReceiptId2", UdrStruct.FieldType.INTEGER);
        hmFields.put("PosId2", UdrStruct.FieldType.INTEGER);
        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ReceiptId", RelReceiptId));
            lstParams.add(TSqlDbNamedFactory.createParam("PosId", RelPosId));
            lstParams.add(TSqlDbNamedFactory.createParam("Type", reltype.getValue()));
            klFields = TSQLiteTools.readIterator(this.db, "Select ReceiptId2, PosId2 from ReceiptToReceipt where ReceiptId=:ReceiptId AND PosId=:PosId AND Type=:Type", lstParams, hmFields);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        try {
            // Only the first matching link is read, so the list holds at most one receipt.
            if (klFields.next()) {
                UdrStruct udr = klFields.getCurrentValue();
                int rid = udr.getFieldIntegerValue("ReceiptId2");
                int rpos = udr.getFieldIntegerValue("PosId2");
                if (rid!=0 && rpos!=0) {
                    TBillerReceipt rec = getBillerReceipt(rid, rpos);
                    lista.add(rec);
                }
            }
        } catch (UdrException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        return lista;
    }

    @Override
    public List<String> getRelatedReceiptsID(int RelReceiptId, int RelPosId) throws EDatabaseException {
        UdrClosableIterator klFields = null;
        List<String> lista = new ArrayList<>();
        HashMap<String, UdrStruct.FieldType> hmFields = new HashMap<String, UdrStruct.FieldType>();
        hmFields.put("ReceiptId2", UdrStruct.FieldType.INTEGER);
        hmFields.put("PosId2", UdrStruct.FieldType.INTEGER);
        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ReceiptId", RelReceiptId));
            lstParams.add(TSqlDbNamedFactory.createParam("PosId", RelPosId));
            // The link type is fixed to invoice-to-receipt. Only the first linked receipt id is
            // returned, as text, and its POS id is not returned.
            klFields = TSQLiteTools.readIterator(this.db, "Select ReceiptId2, PosId2 from ReceiptToReceipt where ReceiptId=:ReceiptId AND PosId=:PosId AND Type=" + EReceiptToReceiptType.rtr01_invoiceToReceipt.getValue(), lstParams, hmFields);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        try {
            if (klFields.next()) {
                UdrStruct udr = klFields.getCurrentValue();
                int rid = udr.getFieldIntegerValue("ReceiptId2");
                int rpos = udr.getFieldIntegerValue("PosId2");
                if (rid!=0 && rpos!=0) {
                    lista.add(Integer.toString(rid));
                }
            }
        } catch (UdrException e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        return lista;
    }

    @Override
    public UdrStruct getRelatedItemInfo(int receiptItemId) throws EDatabaseException {
        UdrClosableIterator klFields = null;
        HashMap<String, UdrStruct.FieldType> hmFields = new HashMap<String, UdrStruct.FieldType>();
        hmFields.put("ReceiptPrinterNumber", UdrStruct.FieldType.INTEGER);
        hmFields.put("ReceiptSystemNumber", UdrStruct.FieldType.INTEGER);
        hmFields.put("ReceiptNr", UdrStruct.FieldType.STRING);
        hmFields.put("ReceiptExternalId", UdrStruct.FieldType.STRING);
        hmFields.put("ReceiptItemExternalId", UdrStruct.FieldType.STRING);
        hmFields.put("ReceiptDate", UdrStruct.FieldType.DATE);
        try {
            ArrayList<ISqlDbStatementNamedParam> lstParams = new ArrayList<>();
            lstParams.add(TSqlDbNamedFactory.createParam("ReceiptItemId", receiptItemId));
            // r1 is the given item, and its ExtReceiptItemId points to item r2. The returned
            // fields describe r2 and the receipt that contains it.
            klFields = TSQLiteTools.readIterator(this.db, "SELECT " +
                    "rec2.PrinterNumber AS ReceiptPrinterNumber, " +
                    "rec2.ReceiptId as ReceiptSystemNumber, " +
                    "rec2.DocNr as ReceiptNr, " +
                    "rec2.ExternalId as ReceiptExternalId, " +
                    "r2.ExternalId as ReceiptItemExternalId, " +
                    "rec2.OperationDate as ReceiptDate " +
                    "from ReceiptItem r2, ReceiptItem r1, Receipt rec2 " +
                    "where r2.ReceiptItemId = r1.ExtReceiptItemId " +
                    "and rec2.ReceiptId = r2.ReceiptId " +
                    "and r1.ReceiptItemId = :ReceiptItemId", lstParams, hmFields);
            if (klFields.next()) {
                return klFields.getCurrentValue();
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
        // This is reached when the item has no linked item or the link target is missing.
        return null;
    }

    /**
     * On Android, endTransaction commits only if transactionSuccessful was called after
     * transactionBegin. Otherwise it rolls back. Calls must be paired on the same thread.
     */
    @Override
    public void transactionBegin() {
        db.beginTransaction();
    }

    @Override
    public void transactionSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public void transactionEnd() {
        db.endTransaction();
    }

    /**
     * The returned cursor stays open after this method returns, and the caller owns it and must
     * close it. The iterator is closed here only on failure.
     */
    @Override
    public Cursor getAdditionalBarcodeListAsCursor() throws EDatabaseException {
        UdrClosableIterator clFields = null;
        try {
            // inne kody kreskowe
            // a) są dla aktywnych produktów,
            // b) mają default,
            // c) nie mają flagi IsDefault,
            String sql = "SELECT a.*, b.Code AS DefaultBarcode, b.CodeTango AS DefaultBarcodeTango FROM Barcode a " +
                    "LEFT JOIN Barcode b ON b.ProductId = a.ProductId " +
                    "LEFT JOIN Product p ON p.ProductId = a.ProductId " +
                    "WHERE a.IsDefault = 0 AND b.IsDefault = 1 AND p.IsActive = 1";

            final HashMap<String, UdrStruct.FieldType> hmFields = TAdditionalBarcode.getFields();
            hmFields.put("DefaultBarcode", UdrStruct.FieldType.STRING);

            clFields = TSQLiteTools.readIterator(this.db, sql, null, hmFields);
            // Only the SQLite iterator exposes a Cursor, so any other iterator type is rejected
            // before the cast.
            if (!(clFields instanceof TSQLLClosableIterator))
                throw new Exception("Błąd programisty: błędny iterator");
            return ((TSQLLClosableIterator) clFields).getCursor();
        } catch (Exception e) {
            if (clFields != null)
                clFields.close(); // w przypadku błędów zamknij iterator
            throw new EDatabaseException("Błąd podczas odczytu kodów dowiązanych z bazy.", e);
        }
    }

	/**
	 * Returns the lowest and highest PrintoutNumber among receipts that match all the given
	 * filters, joined with AND. Filter types not handled here are ignored.
	 */
	@Override
	public Pair<Integer, Integer> getReceiptPrinterPrintoutRange(IFilter... params) throws EDatabaseException {
		UdrClosableIterator clFields = null;

		// propozycja minimalnej i maksymalnej wartości
		Pair<Integer,Integer> pResult = new Pair<>(0, 0);

		try {
            // warunki zapytania budowane na podstawie filtrów
            ArrayList<ISqlDbStatementNamedParam> lParameters = new ArrayList<>();
            ArrayList<String> lWhere = new ArrayList<>(params.length);
            for (IFilter filter : params) {
                if (filter.getFilterType() == IFilter.EFilterType.COMMON_ISACTIVE_IN) {
                    lWhere.add("IsActive IN (:isActiveValue)");
                    lParameters.add(TSqlDbNamedFactory.createParam("isActiveValue", (String) filter.getFilterValue()));
                } else if (filter.getFilterType() == IFilter.EFilterType.COMMON_DATE_LASTUPDATE_PERIOD) {
                    IDatePeriod period = (IDatePeriod) filter.getFilterValue();
                    switch (period.getPeriodType()) {
                        // Only a start-day period with a start date adds a condition, and it
                        // matches strictly later updates. A null start date or any other period
                        // type leaves LastUpdate unfiltered.
                        case START_DAY:
                            if (period.startDate() != null) {
                                lWhere.add("LastUpdate > :LastUpdate");
                                lParameters.add(TSqlDbNamedFactory.createParam("LastUpdate", period.startDate()));
                            }
                            break;
                        default:
                            break;
                    }
                } else if (filter.getFilterType() == IFilter.EFilterType.DOCUMENT_TYPE) {
                    lWhere.add("Type IN (:typeValue)");
                    lParameters.add(TSqlDbNamedFactory.createParam("typeValue", (String) filter.getFilterValue()));
                } else if (filter.getFilterType() == IFilter.EFilterType.RECEIPT_PRINTOUT_NO_RANGE) {
                    // Both ends of the range are inclusive. For example, 10..20 matches printouts
                    // 10 and 20.
                    lWhere.add("PrintoutNumber>=:FromPrintoutNo AND PrintoutNumber<=:ToPrintoutNo");
                    Pair<?, ?> range = (Pair<?, ?>) filter.getFilterValue();
                    lParameters.add(TSqlDbNamedFactory.createParam("FromPrintoutNo", (Integer) range.first));
                    lParameters.add(TSqlDbNamedFactory.createParam("ToPrintoutNo", (Integer) range.second));
                }
            }
            StringBuilder sWhere = new StringBuilder("");
            for (int i = 0; i < lWhere.size(); i++) {
                if (i > 0)
                    sWhere.append(" AND ");
                sWhere.append(lWhere.get(i));
            }

            HashMap<String, UdrStruct.FieldType> hmFields = new HashMap<>();
            hmFields.put("MinPrintoutNo", UdrStruct.FieldType.INTEGER);
            hmFields.put("MaxPrintoutNo", UdrStruct.FieldType.INTEGER);

            // The WHERE keyword is added only when at least one condition was built. Otherwise the
            // whole Receipt table is scanned.
            String sSQl = new StringBuilder()
                    .append("SELECT min(PrintoutNumber) AS MinPrintoutNo, max(PrintoutNumber) AS MaxPrintoutNo FROM Receipt")
                    .append(!lWhere.isEmpty() ? " WHERE " + sWhere.toString() : "")
                    .toString();

            clFields = TSQLiteTools.readIterator(this.db, sSQl, lParameters, hmFields);

            if (clFields.next()) {
                UdrStruct udr = clFields.getCurrentValue();
                int minPrintoutNo = udr.getFieldIntegerValue("MinPrintoutNo");
                int maxPrintoutNo = udr.getFieldIntegerValue("MaxPrintoutNo");
                pResult = new Pair<>(minPrintoutNo, maxPrintoutNo);
            }
        } catch (Exception e) {
            throw new EDatabaseException("Błąd podczas odczytu zakresu numerów wydruków paragonów.", e);
        } finally {
            if (clFields != null)
                clFields.close();
        }
		
		return pResult;
	}

}
