package pl.com.galnolix.android.db;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import java.util.ArrayList;
import pl.com.galnolix.android.db.documents.ADoc;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TBillerReceiptCurrency;
import pl.com.galnolix.android.db.documents.TBillerReceiptItem;
import pl.com.galnolix.android.db.documents.TBillerReceiptItemIndex;
import pl.com.galnolix.android.db.documents.TBillerReceiptPayment;
import pl.com.galnolix.android.db.documents.TBillerReceiptPaymentPlan;
import pl.com.galnolix.android.db.documents.TBillerReceiptVat;
import pl.com.galnolix.android.db.documents.gastroset.TGastroSetListEditor;
import pl.com.galnolix.android.db.documents.gastroset.TGastroSetProductEditor;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.android.db.product.EProductType;
import pl.com.galnolix.android.db.product.TOperator;
import pl.com.galnolix.android.db.product.TOperatorList;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {
    private final SQLiteDatabase db;

    private UdrStruct[] getReceiptDescriptions(ADoc doc) throws EDatabaseException {
        ArrayList<UdrStruct> result_list = new ArrayList<>();

        UdrClosableIterator iter = null;
        ArrayList<ISqlDbStatementNamedParam> params;
        try {
            params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", doc.getReceiptId()));
            params.add(TSqlDbNamedFactory.createParam("PosId", doc.getPosId()));
            // Descriptions come back grouped by type and, within a type, in Ordinal order.
            iter = TSQLiteTools.readIterator(db,
                    "SELECT * FROM ReceiptDescription" +
                            " WHERE ReceiptId=:ReceiptId AND PosId=:PosId" +
                            " ORDER BY Desctype, Ordinal",
                    params, TBillerReceipt.getFieldsDescription());
            while (iter.next()) {
                UdrStruct data = iter.getCurrentValue();
                result_list.add(data);
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            // The iterator is closed on both success and failure.
            if (iter != null)
                iter.close();
        }

        // No matching rows give an empty array, not null.
        return result_list.toArray(new UdrStruct[result_list.size()]);
    }


    @Override
    public int saveBillerReceipt(TBillerReceipt receipt, boolean use_transaction) throws EDatabaseException {
        ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();

        int receipt_id = receipt.getReceiptId();

        try {
            // With use_transaction false the caller owns any transaction, and this method neither
            // commits nor ends it.
            if (use_transaction)
                db.beginTransaction();

            // A ReceiptId of 0 marks a receipt that has never been saved. Any other value rewrites
            // the header and deletes all dependent rows. The loops below then re-insert those rows
            // for both paths, so the in-memory receipt replaces whatever was stored.
            if (receipt.getReceiptId() == 0) {
                //Insert rachunku
                int new_receipt_id = TSQLiteTools.execSQL(db, receipt.toSQLInsert(true),
                        receipt.toSQLInsertParams(),
                        "SELECT MAX(ReceiptId) AS LastId FROM Receipt");
                receipt.setReceiptId(new_receipt_id);
            } else {
                //Update rachunku
                TSQLiteTools.execSQL(db, receipt.toSQLUpdate(true),
                        receipt.toSQLUpdateParams(), null);

                //Aktualizacja powiązanych tabel
                //- indeksy pozycji rachunku
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
                // Index rows are deleted before the items they refer to.
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);

                //- pozycje rachunku
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);

                //- opisy rachunku
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);

                //- płatności
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);

                //- waluta pomocnicza
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);

                //- rozbicie kwot VAT
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptVat WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt.getReceiptId()));
                params.add(TSqlDbNamedFactory.createParam("PosId", receipt.getPosId()));

                //- plan płatności
                TSQLiteTools.execSQL(db,
                        "DELETE FROM PaymentPlan WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);
            }

            //Zapis pozycji rachunku
            ArrayList<TBillerReceiptItemIndex> indexes = new ArrayList<>();

            for (int itemIdx = 0; itemIdx < receipt.itemGetCount(); itemIdx++) {
                TBillerReceiptItem receipt_item = receipt.itemGet(itemIdx);

                // A gastroset row is left out of ReceiptItem for receipts, invoices, invoice
                // corrections, returns to receipt and invoices from receipt; only its components
                // are stored then. For other document types both the set row and its component
                // rows are written.
                boolean saveConstituents = !(receipt_item.getProductItem().getProductType() == EProductType.v06_GASTROSET && (receipt.getDocType() == IDatabase.DocType.dtReceipt || receipt.getDocType() == IDatabase.DocType.dtInvoice || receipt.getDocType() == DocType.dtInvoiceCorrection || receipt.getDocType() == DocType.dtReturnToReceipt || receipt.getDocType() == DocType.dtInvoiceFromReceipt));

                if (saveConstituents) {
                    //Insert pozycji rachunku
                    int new_item_id = TSQLiteTools.execSQL(db, receipt_item.toSQLInsert(),
                            receipt_item.toSQLInsertParams(),
                            "SELECT MAX(ReceiptItemId) as LastId FROM ReceiptItem");
                    // The set row gets its own id before its components are written.
                    receipt_item.setReceiptItemId(new_item_id);

                    //Indeksy pozycji
                    indexes.addAll(receipt_item.getReceiptItemIndexes());
                }

                //Sprawdz, czy byl gatroset
                if (receipt_item.getProductItem().getProductType() == EProductType.v06_GASTROSET) {
                    TGastroSetListEditor setListEditor = receipt_item.getGastroSetEditor();

                    for (TGastroSetProductEditor setProductEditor : setListEditor.getSelectedProducts()) {
                        TBillerReceiptItem item = new TBillerReceiptItem(receipt, receipt_item, setProductEditor);

                        //Jesli pozycja byla storno, to mark pozycje jako storno
                        if (receipt_item.isStorno())
                            item.setStorno(true);

                        //Jesli pozycja byla juz wyslana do kuchni, to mark jako wyslana do kuchni
                        item.setSentToKitchen(receipt_item.isSentToKitchen());

                        // For recipe-type sets each component is linked to the set item through
                        // the set's UUID.
                        if (setListEditor.getGastroSetList().isReceptura())
                            item.setSkladnikZestawuProduktUUID(receipt_item.getUUID());

                        // Jeżeli sam zestaw nie jest zapisywany, ilość składnika mnożona jest przez ilość zestawu
                        if (!saveConstituents && receipt_item.getQuantity().compareTo(TNumbersFactory.ONE) != 0) {
                            item.setQuantity(receipt_item.getQuantity().multiply(item.getQuantity()));
                        }

                        //Insert pozycji rachunku
                        int item_id = TSQLiteTools.execSQL(db, item.toSQLInsert(),
                                item.toSQLInsertParams(),
                                "SELECT MAX(ReceiptItemId) as LastId FROM ReceiptItem");
                        // The id is written back to the editor as well as the item, so the editor
                        // points at the stored component row.
                        setProductEditor.setReceiptItemId(item_id);
                        item.setReceiptItemId(item_id);

                        //Indeksy pozycji
                        indexes.addAll(item.getReceiptItemIndexes());

                    }
                }

            }

            //Zapis indeksow pozycji rachunku
            for (TBillerReceiptItemIndex idx : indexes) {
                for (UdrStruct data1 : idx.toUdr()) {
                    params = TSqlDbNamedFactory.createParamList(data1);

                    TSQLiteTools.execSQL(db,
                            "INSERT INTO ReceiptItemIndex" +
                                    " (PosId, ReceiptId, ReceiptItemId, Type, Ordinal, ItemIndex)" +
                                    " VALUES (:PosId, :ReceiptId, :ReceiptItemId, :Type, :Ordinal, :ItemIndex)",
                            params, null);
                }
            }

            //Zapis opisu rachunku
            for (UdrStruct data1 : receipt.getDescriptions()) {
                params = TSqlDbNamedFactory.createParamList(data1);

                TSQLiteTools.execSQL(db,
                        "INSERT INTO ReceiptDescription" +
                                " (ReceiptId, PosId, DescType, Ordinal, Description)" +
                                " VALUES (:ReceiptId, :PosId, :DescType, :Ordinal, :Description)",
                        params, null);
            }

            //Zapisz płatności
            for (TBillerReceiptPayment payment : receipt.paymentGetAll()) {
                TSQLiteTools.execSQL(db, payment.toSQLInsert(),
                        payment.toSQLInsertParams(), null);
            }

            //Zapisz waluty
            for (TBillerReceiptCurrency payment : receipt.currencyGetAll()) {
                TSQLiteTools.execSQL(db, payment.toSQLInsert(),
                        payment.toSQLInsertParams(), null);
            }

            //Zapisz wartości VAT
            for (TBillerReceiptVat receiptVat : receipt.getVatTable(false, false)) {
                TSQLiteTools.execSQL(db, receiptVat.toSQLInsert(),
                        receiptVat.toSQLInsertParams(), null);
            }

            //Zapisz plan płatności
            TBillerReceiptPaymentPlan paymentPlan = receipt.getPaymentPlan();
            // The payment plan is optional. On update the old plan is always deleted, so a null
            // plan leaves the receipt with none.
            if (paymentPlan != null) {
                TSQLiteTools.execSQL(db, paymentPlan.toSQLInsert(),
                        paymentPlan.toSQLInsertParams(), null);
            }


            if (use_transaction)
                db.setTransactionSuccessful();
        } catch (Exception e) {
            // On failure the in-memory id is put back, so a new receipt does not keep an id from
            // an insert that was rolled back. When use_transaction is false nothing is rolled back
            // here, and rows already written stay in the database.
            receipt.setReceiptId(receipt_id);
            throw new EDatabaseException("Nie powiódł się zapis rachunku do bazy.", e);
        } finally {
            if (use_transaction)
                db.endTransaction();
        }

        // Reached only after a successful save, so a failed save leaves the receipt still marked
        // as modified.
        receipt.setModified(false);

        return receipt.getReceiptId();
    }

    @Override
    public void saveBillerReceiptExternalIds(int pos_id, int receipt_id, String receipt_external_id,
                                             SparseArray<String> items_external_ids) throws EDatabaseException {
        // Each UPDATE runs on its own with no transaction. A failure part way leaves the earlier
        // updates in place.
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();

            //Zapisz external id rachunku
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId", pos_id));
            params.add(TSqlDbNamedFactory.createParam("ExternalId", receipt_external_id));
            TSQLiteTools.execSQL(db, "UPDATE Receipt SET ExternalId=:ExternalId WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                    params, null);

            //Zapisz external id pozycji rachunku
            for (int item_idx = 0; item_idx < items_external_ids.size(); item_idx++) {
                params.clear();
                params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt_id));
                params.add(TSqlDbNamedFactory.createParam("PosId", pos_id));
                params.add(TSqlDbNamedFactory.createParam("ReceiptItemId", items_external_ids.keyAt(item_idx)));
                params.add(TSqlDbNamedFactory.createParam("ExternalId", items_external_ids.valueAt(item_idx)));
                TSQLiteTools.execSQL(db,
                        "UPDATE ReceiptItem SET ExternalId=:ExternalId" +
                                " WHERE ReceiptId=:ReceiptId AND PosId=:PosId AND ReceiptItemId=:ReceiptItemId",
                        params, null);
            }
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void saveBillerReceiptLastUpdate(int pos_id, int receipt_id, IDateTime last_update) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();

            //Zapisz pole LastUpdate
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId", pos_id));
            params.add(TSqlDbNamedFactory.createParam("LastUpdate", last_update));
            // Only LastUpdate is changed; every other column of the receipt is left as stored.
            TSQLiteTools.execSQL(db, "UPDATE Receipt SET LastUpdate=:LastUpdate WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                    params, null);

        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void cancelBillerReceipt(int receipt_id, int pos_id) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId", pos_id));
            //Ujemny PosId - rachunek wyszukiwany tylko po ReceiptId
            String sql = pos_id >= 0
                    ? "UPDATE Receipt SET IsActive=0, LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId AND PosId=:PosId"
                    : "UPDATE Receipt SET IsActive=0, LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId";
            TSQLiteTools.execSQL(db, sql, params, null);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void saveReceiptToReceipt(int master_receipt_id, int master_pos_id, int connected_receipt_id, int connected_pos_id, EReceiptToReceiptType type) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", master_receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId", master_pos_id));
            params.add(TSqlDbNamedFactory.createParam("ReceiptId2", connected_receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId2", connected_pos_id));
            params.add(TSqlDbNamedFactory.createParam("Type", type.getValue()));
            // Type is stored as its numeric value. The master receipt goes in ReceiptId/PosId and
            // the connected one in ReceiptId2/PosId2.
            TSQLiteTools.execSQL(db,
                    "INSERT INTO ReceiptToReceipt (ReceiptId, PosId, ReceiptId2, PosId2, Type) VALUES (:ReceiptId, :PosId, :ReceiptId2, :PosId2, :Type)",
                    params, null);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void updateBillerReceiptPrinterStatus(int receipt_id, int pos_id, TBillerReceipt.EPrinterStatus printer_status,
                                                 int printer_number, int printout_number_last,
                                                 boolean update_report_fiscal_number) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId", pos_id));
            params.add(TSqlDbNamedFactory.createParam("PrinterStatus", printer_status.getValue()));
            params.add(TSqlDbNamedFactory.createParam("PrinterNumber", printer_number));
            params.add(TSqlDbNamedFactory.createParam("PrintoutNumber", printout_number_last));
            // The optional report clause ends with its own comma so LastUpdate can always follow
            // it.
            String sql = "UPDATE Receipt SET PrinterStatus=:PrinterStatus, PrinterNumber=:PrinterNumber," + " PrintoutNumber=:PrintoutNumber" + ", " +
                    (update_report_fiscal_number
                            ? "PrinterReportNumber=(SELECT ifnull(MAX(ParamValue), 0) + 1 FROM Config WHERE ParamName = 'FiscalReportLastNum')"
                            + ", "
                            : "") + "LastUpdate=GETDATE()" + " WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
            TSQLiteTools.execSQL(db, sql, params, null);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void updateBillerReceiptIsActive(int receipt_id, int pos_id, boolean is_active) throws EDatabaseException {
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
            params.add(TSqlDbNamedFactory.createParam("ReceiptId", receipt_id));
            params.add(TSqlDbNamedFactory.createParam("PosId", pos_id));
            // The flag is stored as 1 or 0.
            params.add(TSqlDbNamedFactory.createParam("IsActive", is_active ? 1 : 0));
            TSQLiteTools.execSQL(db,
                    "UPDATE Receipt SET IsActive=:IsActive, LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                    params, null);
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public TOperatorList getOperatorList(boolean switch_only, boolean filter_is_active,
                                         boolean filter_is_inactive) throws EDatabaseException {
        UdrClosableIterator iter = null;
        ArrayList<ISqlDbStatementNamedParam> params;
        ArrayList<IFilter> filters = new ArrayList<>();
        try {
            params = new ArrayList<>();

            StringBuilder filter_sql = new StringBuilder();
            addIsActiveFilter(filters, filter_sql, params, filter_is_active, filter_is_inactive);

            // Only switch_only counts the operator's active receipts of Type 20. The other query
            // returns a constant 0 so both results have the same BillerReceiptCount column.
            // filter_sql is placed right after the join condition, so every filter it adds must
            // start with " AND".
            String fmt_sql = switch_only ?
                    "SELECT *, OperatorProfile.Type, (SELECT COUNT(*) FROM Receipt WHERE Receipt.OperatorId = Operator.OperatorId AND Receipt.Type = 20 AND IsActive=1) AS BillerReceiptCount" +
                            " FROM Operator, OperatorProfile" +
                            " WHERE OperatorProfile.ProfileId = Operator.ProfileId%s" +
                            " ORDER BY Number" :
                    "SELECT Operator.*, OperatorProfile.Type, 0 AS BillerReceiptCount" +
                            " FROM Operator, OperatorProfile" +
                            " WHERE OperatorProfile.ProfileId = Operator.ProfileId%s" +
                            " ORDER BY Number";
            String sql = String.format(fmt_sql, filter_sql.toString());
            iter = TSQLiteTools.readIterator(db, sql, params, TOperator.getFields());

            // iter is closed in finally once this constructor returns, so the list can use only
            // the rows it reads here.
            return new TOperatorList(iter);
        } catch (Exception e) {
            throw new EDatabaseException("Błąd podczas odczytu listy operatorów z bazy.", e);
        } finally {
            if (iter != null)
                iter.close();
        }
    }

    @Override
    public TOperator getOperator(int operator_id) throws EDatabaseException {
        UdrClosableIterator iter = null;
        ArrayList<ISqlDbStatementNamedParam> params;
        try {
            params = new ArrayList<>();

            StringBuilder sql_filter = new StringBuilder();
            // The id is formatted straight into the SQL, so params stays empty.
            sql_filter.append(String.format(" AND OperatorId = %d", operator_id));

            String fmt_sql = "SELECT *, 0 AS BillerReceiptCount FROM Operator WHERE 1=1%s";
            String sql = String.format(fmt_sql, sql_filter.toString());
            iter = TSQLiteTools.readIterator(db, sql, params, TOperator.getFields());
            // Only the first matching row is used. No match returns null rather than throwing.
            if (iter.next())
                return new TOperator(iter.getCurrentValue());

            return null;
        } catch (Exception e) {
            throw new EDatabaseException("Błąd podczas odczytu operatora z bazy.", e);
        } finally {
            if (iter != null)
                iter.close();
        }
    }

}
