package pl.com.galnolix.android.db;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import pl.com.galnolix.android.db.documents.TBillerReceiptCurrency;
import pl.com.galnolix.android.db.documents.TBillerReceiptItem;
import pl.com.galnolix.android.db.documents.TBillerReceiptPayment;
import pl.com.galnolix.android.db.documents.TDocCashInOut;
import pl.com.galnolix.android.db.documents.TDocSms;
import pl.com.galnolix.android.db.documents.TOperatorShiftStatus;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * SQLite-backed store for shifts, shift totals and cash-in/out and SMS documents; every failure is
 * rethrown as EDatabaseException with the original as cause.
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

    private final SQLiteDatabase db;

    @Override
    public int saveShiftStatus(TOperatorShiftStatus shiftStatus) throws EDatabaseException {
        try {
            int result = shiftStatus.shiftId;
            // An id of zero or less marks a shift not yet stored; it is inserted and its id is
            // read back as MAX(ShiftId). A stored shift is updated and keeps its id.
            if (shiftStatus.shiftId <= 0) {
                result = TSQLiteTools.execSQL(db,
                        shiftStatus.toSQLInsert(),
                        shiftStatus.toSQLInsertParams(),
                        "SELECT MAX(ShiftId) as LastId FROM OperatorShift");
            } else {
                // The update reuses the insert parameter list, so the update SQL must bind the
                // same names.
                TSQLiteTools.execSQL(db,
                        shiftStatus.toSQLUpdate(),
                        shiftStatus.toSQLInsertParams(),
                        null);
            }
            return result;
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public UdrStruct getShiftValues(int... aShiftIds) throws EDatabaseException {
        UdrClosableIterator it = null;
        TBasicUdrStruct result = new TBasicUdrStruct();

        try {
            // Ids are joined into an IN list, e.g. (3, 7) gives "3,7". Every query below repeats
            // the receipt types 1,8,29,30, and they must stay the same in all of them.
            String shiftIds = TTools.strJoinSeparated(",", aShiftIds);

            //Ile jest aktywnych paragonow
            int receiptCount = 0;

            //--Liczniki Aktywne
            String sql =
                    String.format(
                            "SELECT COUNT(*) AS ReceiptCount "
                                    + "FROM Receipt "
                                    + "WHERE ShiftId IN (%s) AND Type IN (%s) "
                                    + "AND IsActive = :IsActive",
                            shiftIds,
                            "1,8,29,30"
                    );

            // One field map serves both count queries; the active query simply has no
            // SumTotalBruttoInactive column.
            HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
            fields.put("ReceiptCount", UdrStruct.FieldType.INTEGER);
            fields.put("SumTotalBruttoInactive", UdrStruct.FieldType.BIGDECIMAL);

            ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<>();
            paramList.add(TSqlDbNamedFactory.createParam("IsActive", 1)); // Aktywne
            it = TSQLiteTools.readIterator(db, sql, paramList, fields);
            // receiptCount stays 0 if no row comes back. The helpers below then skip their queries
            // and return zero defaults.
            if (it.next()) {
                receiptCount = it.getCurrentValue().getFieldIntegerValue("ReceiptCount");
                result.addIntegerValue("ReceiptCountActive", receiptCount);
            }
            it.close();
            // Set to null so the finally block does not close it a second time.
            it = null;

            //--Liczniki Nieaktywne
            sql =
                    String.format(
                            "SELECT COUNT(*) AS ReceiptCount, "
                                    + "SUM(TotalBrutto) AS SumTotalBruttoInactive "
                                    + "FROM Receipt "
                                    + "WHERE ShiftId IN (%s) AND Type IN (%s) "
                                    + "AND IsActive = :IsActive",
                            shiftIds,
                            "1,8,29,30"
                    );
            paramList.clear();
            paramList.add(TSqlDbNamedFactory.createParam("IsActive", 0)); // Nie aktywne
            // In SQL, SUM over no matching rows gives NULL rather than 0, so
            // SumTotalBruttoInactive can be empty when there are no inactive receipts.
            it = TSQLiteTools.readIterator(db, sql, paramList, fields);
            if (it.next()) {
                UdrStruct record = it.getCurrentValue();
                result.addIntegerValue("ReceiptCountInactive", record.getFieldIntegerValue("ReceiptCount"));
                result.addBigDecimalValue("SumTotalBruttoInactive", record.getFieldBigDecimalValue("SumTotalBruttoInactive"));

            }
            // Podstawowe wartosci:
            TBasicUdrStruct tmpResult = UdrFactory.asBasicUdrStruct(UdrFactory.combineUdrStruct(
                    result,
                    readShiftValues1(true, receiptCount, shiftIds)
            ));

            /* Wartosci odczytane z pozycji paragonow (bez storn)
             * */
            tmpResult = UdrFactory.asBasicUdrStruct(UdrFactory.combineUdrStruct(
                    tmpResult,
                    readShiftValues2(true, false, receiptCount, shiftIds)
            ));

            /* Dodatkowo storna (informacje odczytene z pozycji paragonow)
             * */
            UdrStruct tmpResult2 = readShiftValues2(true, true, receiptCount, shiftIds);
            // The storno pass is stored under Storno* keys so its ReceiptItemCount and
            // ItemsTotalBrutto do not mix with the non-storno totals merged above.
            tmpResult.addIntegerValue("StornoItemsCount", tmpResult2.getFieldIntegerValue("ReceiptItemCount"));
            tmpResult.addBigDecimalValue("StornoSumTotalBrutto", tmpResult2.getFieldBigDecimalValue("ItemsTotalBrutto"));
            // These discount counts come from the storno pass, under the same key names the
            // non-storno pass already merged in.
            tmpResult.addIntegerValue("DiscountValueCount", tmpResult2.getFieldIntegerValue("DiscountValueCount"));
            tmpResult.addIntegerValue("DiscountPercentCount", tmpResult2.getFieldIntegerValue("DiscountPercentCount"));

            BigDecimal sumTotalBruttoOnlyWithDiscount;
            // The shift's payments are added as a table of currencies, while only type 1 receipts
            // with a non-zero discount feed SumTotalBruttoOnlyWithDiscount.
            tmpResult.addTableValue("Currencies", readShiftValues3(true, receiptCount, shiftIds));
            sumTotalBruttoOnlyWithDiscount =
                    readShiftValues4(true, receiptCount, shiftIds).getFieldBigDecimalValue("SumTotalBrutto");
            tmpResult.addBigDecimalValue("SumTotalBruttoOnlyWithDiscount", sumTotalBruttoOnlyWithDiscount);

            result = UdrFactory.asBasicUdrStruct(
                    UdrFactory.combineUdrStruct(
                            tmpResult,
                            readShiftValues5(true, shiftIds)
                    )
            );

            return result;
        } catch (Exception e) {
            throw new EDatabaseException(e.getMessage(), e);
        } finally {
            if (it != null) {
                it.close();
            }
        }
    }

    /**
     * Sums receipt headers of the given shifts. The key names match the SQL aliases so callers see
     * the same fields whether or not the query runs.
     */
    private UdrStruct readShiftValues1(boolean isActive, int anReceiptCount, String anShiftIds) throws EDatabaseException {
        UdrClosableIterator it = null;
        TBasicUdrStruct tmpResult = new TBasicUdrStruct();
        // anReceiptCount is the active receipt count, so with no receipts the query is skipped and
        // fixed defaults are returned.
        if (anReceiptCount > 0) {
            try {
                ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<>();
                paramList.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
                String sql =
                        String.format(
                                "SELECT MIN(OperationDate) AS MinOperationDate, "
                                        + "SUM(TotalBrutto) AS SumTotalBrutto, "
                                        + "SUM(TotalDiscount) AS SumTotalDiscount, "
                                        + "SUM(DepositSold) AS SumDepositSold, "
                                        + "SUM(DepositReturned) AS SumDepositReturned, "
                                        + "SUM(TotalBill) AS SumTotalBill, "
                                        + "SUM(TotalPrepaid) AS SumTotalPrepaid "
                                        + "FROM Receipt "
                                        + "WHERE ShiftId IN (%s) AND Type IN (1,8,29,30) "
                                        + "AND IsActive = :IsActive",
                                anShiftIds
                        );
                it = TSQLiteTools.readIterator(db, sql, paramList, shiftValuesFields());
                if (it.next()) {
                    tmpResult = UdrFactory.asBasicUdrStruct(it.getCurrentValue());
                }
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            } finally {
                if (it != null) {
                    it.close();
                }
            }
        } else {
            // The date is built from 0L and stands in for "no operations" in an empty shift.
            tmpResult.addDateValue("MinOperationDate", TDateTimeFactory.createDateTime(0L).getTime());
            tmpResult.addBigDecimalValue("SumTotalBrutto", TNumbersFactory.ZERO.asBigDecimal());
            tmpResult.addBigDecimalValue("SumTotalDiscount", TNumbersFactory.ZERO.asBigDecimal());
            tmpResult.addBigDecimalValue("SumDepositSold", TNumbersFactory.ZERO.asBigDecimal());
            tmpResult.addBigDecimalValue("SumDepositReturned", TNumbersFactory.ZERO.asBigDecimal());
            tmpResult.addBigDecimalValue("SumTotalBill", TNumbersFactory.ZERO.asBigDecimal());
            tmpResult.addBigDecimalValue("SumTotalPrepaid", TNumbersFactory.ZERO.asBigDecimal());
        }
        return tmpResult;
    }


    /**
     * Walks the items of matching receipts filtered by IsStorno and accumulates counts and totals
     * in Java. All eight result keys are always set, and are zero when the query is skipped.
     */
    private UdrStruct readShiftValues2(boolean isActive, boolean isStorno, int anReceiptCount, String anShiftIds) throws EDatabaseException {
        UdrClosableIterator it = null;
        INumber discountValueTotal = TNumbersFactory.ZERO;
        INumber discountPercentTotal = TNumbersFactory.ZERO;
        int discountValueCount = 0;
        int discountPercentCount = 0;
        INumber itemsTotal = TNumbersFactory.ZERO;
        int receiptItemPackageSoldCount = 0;
        int receiptItemPackageReturnedCount = 0;
        int receiptItemCount = 0;

        TBasicUdrStruct result = new TBasicUdrStruct();

        if (anReceiptCount > 0) {
            String sql;
            try {
                ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<>();
                paramList.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
                paramList.add(TSqlDbNamedFactory.createParam("IsStorno", isStorno ? 1 : 0));
                sql =
                        String.format(
                                "SELECT TotalBrutto, DiscountType, TotalDiscount, ProductType, Quantity "
                                        + "FROM ReceiptItem Ri "
                                        + "WHERE EXISTS(SELECT * FROM Receipt "
                                        + "WHERE Type IN (1,8,29,30) AND ShiftId IN (%s) AND ReceiptId=Ri.ReceiptId "
                                        + "AND IsActive = :IsActive) AND IsStorno = :IsStorno",
                                anShiftIds
                        );
                it = TSQLiteTools.readIterator(db, sql, paramList, shiftValuesFields());
                while (it.next()) {
                    UdrStruct record = it.getCurrentValue();
                    receiptItemCount++;
                    itemsTotal = itemsTotal.add(
                            TNumbersFactory.createNumber(
                                    record.getFieldBigDecimalValue("TotalBrutto"))
                    );
                    TBillerReceiptItem.EDiscountType discType = TBillerReceiptItem.EDiscountType.createEnum(record.getFieldIntegerValue("DiscountType"));
                    INumber discTotal;
                    // Only rate and value discounts are tallied; any other non-zero discount type
                    // counts in neither total.
                    if (discType != TBillerReceiptItem.EDiscountType.dt0_None) {
                        discTotal = TNumbersFactory.createNumber(record.getFieldBigDecimalValue("TotalDiscount"));
                        if (discType == TBillerReceiptItem.EDiscountType.dt1_Rate) {
                            discountPercentTotal = discountPercentTotal.add(discTotal);
                            discountPercentCount++;
                        } else {
                            if (discType == TBillerReceiptItem.EDiscountType.dt2_Value) {
                                discountValueTotal = discountValueTotal.add(discTotal);
                                discountValueCount++;
                            }
                        }
                    }
                    int productType = record.getFieldIntegerValue("ProductType");
                    int quantity;
                    // typ produktu 1 - opakowanie
                    if (productType == 1) {
                        // Quantity is read as an integer, so a fractional package quantity would
                        // not be kept.
                        quantity = record.getFieldIntegerValue("Quantity");
                        if (quantity > 0) {
                            receiptItemPackageSoldCount += quantity;
                        } else {
                            receiptItemPackageReturnedCount += -quantity;
                        }
                    }
                }
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            } finally {
                if (it != null) {
                    it.close();
                }
            }
        }
        result.addIntegerValue("ReceiptItemCount", receiptItemCount);
        result.addIntegerValue("DiscountValueCount", discountValueCount);
        result.addIntegerValue("DiscountPercentCount", discountPercentCount);
        result.addBigDecimalValue("ItemsTotalBrutto", itemsTotal.asBigDecimal());
        result.addBigDecimalValue("DiscountValueTotal", discountValueTotal.asBigDecimal());
        result.addBigDecimalValue("DiscountPercentTotal", discountPercentTotal.asBigDecimal());
        result.addIntegerValue("ReceiptItemPackageSoldCount", receiptItemPackageSoldCount);
        result.addIntegerValue("ReceiptItemPackageReturnedCount", receiptItemPackageReturnedCount);

        return result;
    }

    /**
     * Builds a payment tree over the full currency and payment-form lists before the count check,
     * so toUdrTable also runs for a shift with no payments.
     */
    private UdrTable readShiftValues3(boolean isActive, int anReceiptCount, String anShiftIds) throws EDatabaseException {
        UdrClosableIterator it = null;
        TPaymentTree tree = new TPaymentTree(
                getCurrencyList(true, true, true),
                getPaymentFormList(true, true, true)
        );

        if (anReceiptCount > 0) {
            try {
                // Rows come grouped by currency, then payment form.
                String sql =
                        String.format(
                                "SELECT * FROM ReceiptPayment Ri "
                                        + "WHERE EXISTS(SELECT * FROM Receipt "
                                        + "WHERE Type IN (1,8,29,30) AND ShiftId IN (%s) AND ReceiptId=Ri.ReceiptId "
                                        + "AND IsActive = :IsActive) "
                                        + "ORDER BY CurrencyId, PaymentFormId",
                                anShiftIds
                        );
                ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<>();
                paramList.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));

                it = TSQLiteTools.readIterator(db, sql, paramList, shiftValuesFields());
                while (it.next()) {
                    UdrStruct record = it.getCurrentValue();
                    tree.addValues(
                            record.getFieldIntegerValue("CurrencyId"),
                            record.getFieldIntegerValue("PaymentFormId"),
                            TNumbersFactory.createNumber(record.getFieldBigDecimalValue("Value")),
                            TNumbersFactory.createNumber(record.getFieldBigDecimalValue("ValueInCurrency")),
                            TNumbersFactory.createNumber(record.getFieldBigDecimalValue("Change")),
                            TNumbersFactory.createNumber(record.getFieldBigDecimalValue("ChangeInCurrency"))
                    );
                }
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            } finally {
                if (it != null) {
                    it.close();
                }
            }
        }
        return tree.toUdrTable();
    }

    @Override
    public int saveCashInOut(TDocCashInOut aDoc) throws EDatabaseException {
        try {
            // A receipt id of zero means a new document; it is inserted and its id is read back as
            // MAX(ReceiptId) and stored on the document.
            if (aDoc.getReceiptId() == 0) {
                aDoc.setReceiptId(
                        TSQLiteTools.execSQL(
                                db,
                                aDoc.toSQLInsert(),
                                aDoc.toSQLInsertParams(),
                                "SELECT MAX(ReceiptId) AS LastId FROM Receipt"
                        )
                );
            }
            // Payments, currencies and descriptions are inserted on every call, whether the header
            // was inserted or already had an id.
            for (TBillerReceiptPayment payment : aDoc.paymentGetAll()) {
                TSQLiteTools.execSQL(
                        db,
                        payment.toSQLInsert(),
                        payment.toSQLInsertParams(),
                        null
                );
            }
            for (TBillerReceiptCurrency currency : aDoc.currencyGetAll()) {
                TSQLiteTools.execSQL(
                        db,
                        currency.toSQLInsert(),
                        currency.toSQLInsertParams(),
                        null
                );
            }
            for (UdrStruct descr : aDoc.getDescriptions()) {
                // The parameters are taken from the description struct's fields, so it must carry
                // ReceiptId, PosId, DescType, Ordinal and Description.
                ArrayList<ISqlDbStatementNamedParam> paramList =
                        TSqlDbNamedFactory.createParamList(descr);
                TSQLiteTools.execSQL(db,
                        "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES "
                                + "(:ReceiptId, :PosId, :DescType, :Ordinal, :Description)",
                        paramList,
                        null);
            }
        } catch (Exception e) {
            // A fixed message replaces the driver message here; the cause is kept.
            throw new EDatabaseException("Nie powi\u00f3d\u0142 si\u0119 zapis dokumentu do bazy.", e);
        }
        return aDoc.getReceiptId();
    }

    @Override
    public int saveDocSms(TDocSms aDoc) throws EDatabaseException {
        try {
            // A new SMS document is inserted; an existing one has its header updated and its
            // descriptions deleted, so the loop below replaces them rather than adding duplicates.
            if (aDoc.getReceiptId() == 0) {
                aDoc.setReceiptId(
                        TSQLiteTools.execSQL(
                                db,
                                aDoc.toSQLInsert(),
                                aDoc.toSQLInsertParams(),
                                "SELECT MAX(ReceiptId) AS LastId FROM Receipt"
                        )
                );
            } else {
                ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<>();

                // The update binds the insert parameter list.
                TSQLiteTools.execSQL(db,
                        aDoc.toSQLUpdate(),
                        aDoc.toSQLInsertParams(),
                        null);

                paramList.clear();
                paramList.add(TSqlDbNamedFactory.createParam("ReceiptId", aDoc.getReceiptId()));
                paramList.add(TSqlDbNamedFactory.createParam("PosId", aDoc.getPosId()));
                // The delete is keyed on both ReceiptId and PosId, matching the key the
                // descriptions are inserted with.
                TSQLiteTools.execSQL(db,
                        "DELETE FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        paramList,
                        null);
            }

            for (UdrStruct descr : aDoc.getDescriptions()) {
                ArrayList<ISqlDbStatementNamedParam> paramList =
                        TSqlDbNamedFactory.createParamList(descr);
                TSQLiteTools.execSQL(db,
                        "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES "
                                + "(:ReceiptId, :PosId, :DescType, :Ordinal, :Description)",
                        paramList,
                        null);
            }
        } catch (Exception e) {
            throw new EDatabaseException("Nie powi\u00f3d\u0142 si\u0119 zapis dokumentu do bazy.", e);
        }
        return aDoc.getReceiptId();
    }

    /**
     * Sums TotalBrutto only over type 1 receipts that carry a discount. anReceiptCount covers all
     * four types, so it can be positive while no row matches; SUM then gives NULL.
     */
    private UdrStruct readShiftValues4(boolean isActive, int anReceiptCount, String anShiftIds) throws EDatabaseException {
        UdrClosableIterator it = null;
        TBasicUdrStruct tmpResult = new TBasicUdrStruct();
        if (anReceiptCount > 0) {
            try {
                ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<>();
                paramList.add(TSqlDbNamedFactory.createParam("IsActive", isActive ? 1 : 0));
                String sql =
                        String.format(
                                "SELECT SUM(TotalBrutto) AS SumTotalBrutto "
                                        + "FROM Receipt "
                                        + "WHERE ShiftId IN (%s) AND Type = 1 "
                                        + "AND IsActive = :IsActive "
                                        + "AND TotalDiscount <> 0",
                                anShiftIds
                        );
                it = TSQLiteTools.readIterator(db, sql, paramList, shiftValuesFields());
                if (it.next()) {
                    tmpResult = UdrFactory.asBasicUdrStruct(it.getCurrentValue());
                }
            } catch (Exception e) {
                throw new EDatabaseException(e.getMessage(), e);
            } finally {
                if (it != null) {
                    it.close();
                }
            }
        } else {
            // The default key matches the SQL alias, so the caller reads SumTotalBrutto either
            // way.
            tmpResult.addBigDecimalValue("SumTotalBrutto", TNumbersFactory.ZERO.asBigDecimal());
        }
        return tmpResult;
    }
}
