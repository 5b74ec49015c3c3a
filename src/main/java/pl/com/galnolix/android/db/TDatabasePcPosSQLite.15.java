package pl.com.galnolix.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.HashMap;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.TSQLLClosableIterator;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;

/**
 * This is the SQLite-backed database access, and all of its queries run against db.
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

    /**
     * Every query and insert in this class runs against this single database handle.
     */
    private final SQLiteDatabase db;

    /**
     *
     * @param cashierId id kasjera
     * @param cashierShiftId id zmiany kasjera
     * @return paragon zamknięcia zmiany kasjera
     * @throws EDatabaseException
     */
    @Override
    public TBillerReceipt getCashierShiftClose(int cashierId, int cashierShiftId) throws EDatabaseException {
        // This is declared outside the try so the finally block can close it. It stays null if
        // readIterator throws.
        UdrClosableIterator it = null;
        try {
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
            params.add(TSqlDbNamedFactory.createParam("OperatorId", cashierId));
            params.add(TSqlDbNamedFactory.createParam("ShiftId", cashierShiftId));

            // These lines print the ids to standard output on every call.
            System.out.println("OperatorId " + cashierId);
            System.out.println("ShiftId " + cashierShiftId);

            String sql;
            // The Pos table is joined through Receipt.PosId, so a receipt whose PosId has no Pos
            // row is not found. In that case the method fails as if no shift close existed.
            sql = "SELECT Receipt.*, Pos.Number AS PosNo FROM Receipt, Pos " +
                  "WHERE Receipt.OperatorId=:OperatorId AND " +
                  "Receipt.ShiftId=:ShiftId AND " +
                  "Receipt.Type=6 AND " +
                  "Pos.PosId = Receipt.PosId";

            it = TSQLiteTools.readIterator(db, sql, params, TBillerReceipt.getFields());
            // Only the first matching row is used. If a cashier and shift have several Type 6
            // receipts, the rest are ignored.
            if (it.next()) {
                UdrStruct udrStruct = it.getCurrentValue();
                TBillerReceipt billerReceipt = new TBillerReceipt(udrStruct);
                UdrStruct[] descriptions = getReceiptDescriptions(billerReceipt);
                billerReceipt.setDescriptions(descriptions);
                // This is cleared last, after the descriptions are attached. The receipt therefore
                // starts unmodified, whatever setDescriptions does to the flag.
                billerReceipt.setModified(false);

                return billerReceipt;
            }
            else {
                // This exception is thrown inside the try, so the catch below rewraps it. Callers
                // see the read-error message, with the "no shift close" exception as its cause.
                throw new EDatabaseException("Brak zamknięcia zmiany o ShiftId = " + cashierShiftId);
            }
        }
        catch (Exception e) {
            // The stack trace is printed before wrapping, including for the "no shift close" case
            // thrown above.
            e.printStackTrace();
            throw new EDatabaseException("Błąd odczytu zamknięcia zmiany o ShiftId=" + cashierShiftId, e);

        }
        finally {
            // This runs on every path, including the successful return, so the iterator is always
            // released.
            if (it != null) {
                it.close();
            }
        }

    }

    @Override
    public int saveFiscalReportECopy(UdrStruct fiscalReportECopy, int posId) throws EDatabaseException {
        try {
            // Each parameter name is the table's column name, while the value is read from the
            // UdrStruct under its Polish field name. Renaming either side requires changing this
            // mapping.
            ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<ISqlDbStatementNamedParam>();
            params.add(TSqlDbNamedFactory.createParam("PosId", posId));
            // Integer, BigDecimal, date and string getters must match each field's declared type
            // in the UdrStruct.
            params.add(TSqlDbNamedFactory.createParam("FormatForPharmacyPrinter", fiscalReportECopy.getFieldIntegerValue("FormatDlaDrukarkiAptecznej")));
            params.add(TSqlDbNamedFactory.createParam("SupportForPharmacyFunctions", fiscalReportECopy.getFieldIntegerValue("ObslugaFunkcjiAptecznych")));
            params.add(TSqlDbNamedFactory.createParam("ReportDate", fiscalReportECopy.getFieldDateValue("DataRaportu")));
            params.add(TSqlDbNamedFactory.createParam("ReceiptCount", fiscalReportECopy.getFieldIntegerValue("IloscParagonow")));
            params.add(TSqlDbNamedFactory.createParam("CancelledReceiptCount", fiscalReportECopy.getFieldIntegerValue("IloscAnulowanychParagonow")));
            params.add(TSqlDbNamedFactory.createParam("DbChangesCount", fiscalReportECopy.getFieldIntegerValue("IloscZmianWBazieTowarowej")));
            params.add(TSqlDbNamedFactory.createParam("DailyReportNumber", fiscalReportECopy.getFieldIntegerValue("NrRaportuDobowego")));
            params.add(TSqlDbNamedFactory.createParam("SaleBruttoValue", fiscalReportECopy.getFieldBigDecimalValue("SumaSprzedazyBrutto")));
            params.add(TSqlDbNamedFactory.createParam("PTUValue", fiscalReportECopy.getFieldBigDecimalValue("SumaPTU")));
            params.add(TSqlDbNamedFactory.createParam("PrintoutCount", fiscalReportECopy.getFieldIntegerValue("IloscWydrukow")));
            params.add(TSqlDbNamedFactory.createParam("ResetCount", fiscalReportECopy.getFieldIntegerValue("IloscZerowan")));
            params.add(TSqlDbNamedFactory.createParam("LastReceiptNumber", fiscalReportECopy.getFieldIntegerValue("NumerOstatniegoParagonu")));
            params.add(TSqlDbNamedFactory.createParam("LastPrintoutNumber", fiscalReportECopy.getFieldIntegerValue("NumerOstatniegoWydruku")));
            params.add(TSqlDbNamedFactory.createParam("ValuationCount", fiscalReportECopy.getFieldIntegerValue("IloscWycen")));
            params.add(TSqlDbNamedFactory.createParam("CancelledReceiptValue", fiscalReportECopy.getFieldBigDecimalValue("WartoscAnulowanychParagonow")));
            params.add(TSqlDbNamedFactory.createParam("Payment", fiscalReportECopy.getFieldBigDecimalValue("Oplata")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerA", fiscalReportECopy.getFieldBigDecimalValue("TotalizerA")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerB", fiscalReportECopy.getFieldBigDecimalValue("TotalizerB")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerC", fiscalReportECopy.getFieldBigDecimalValue("TotalizerC")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerD", fiscalReportECopy.getFieldBigDecimalValue("TotalizerD")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerE", fiscalReportECopy.getFieldBigDecimalValue("TotalizerE")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerF", fiscalReportECopy.getFieldBigDecimalValue("TotalizerF")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerG", fiscalReportECopy.getFieldBigDecimalValue("TotalizerG")));
            params.add(TSqlDbNamedFactory.createParam("PTUA", fiscalReportECopy.getFieldBigDecimalValue("PTUA")));
            params.add(TSqlDbNamedFactory.createParam("PTUB", fiscalReportECopy.getFieldBigDecimalValue("PTUB")));
            params.add(TSqlDbNamedFactory.createParam("PTUC", fiscalReportECopy.getFieldBigDecimalValue("PTUC")));
            params.add(TSqlDbNamedFactory.createParam("PTUD", fiscalReportECopy.getFieldBigDecimalValue("PTUD")));
            params.add(TSqlDbNamedFactory.createParam("PTUE", fiscalReportECopy.getFieldBigDecimalValue("PTUE")));
            params.add(TSqlDbNamedFactory.createParam("PTUF", fiscalReportECopy.getFieldBigDecimalValue("PTUF")));
            params.add(TSqlDbNamedFactory.createParam("PTUG", fiscalReportECopy.getFieldBigDecimalValue("PTUG")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_A", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_A")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_B", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_B")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_C", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_C")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_D", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_D")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_E", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_E")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_F", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_F")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_G", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_G")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU")));
            params.add(TSqlDbNamedFactory.createParam("TotalSaleBrutto", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaSprzedazyBrutto")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerA_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerA_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerB_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerB_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerC_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerC_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerD_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerD_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerE_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerE_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerF_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerF_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalizerG_FV", fiscalReportECopy.getFieldBigDecimalValue("TotalizerG_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUA_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUA_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUB_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUB_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUC_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUC_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUD_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUD_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUE_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUE_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUF_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUF_FV")));
            params.add(TSqlDbNamedFactory.createParam("PTUG_FV", fiscalReportECopy.getFieldBigDecimalValue("PTUG_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_A_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_A_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_B_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_B_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_C_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_C_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_D_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_D_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_E_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_E_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_F_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_F_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_G_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_G_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalValuePTU_FV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaPTU_FV")));
            params.add(TSqlDbNamedFactory.createParam("TotalSaleBruttoFV", fiscalReportECopy.getFieldBigDecimalValue("CalkowitaSumaSprzedazyBruttoFV")));
            params.add(TSqlDbNamedFactory.createParam("InvoiceCount", fiscalReportECopy.getFieldIntegerValue("IloscFaktur")));
            params.add(TSqlDbNamedFactory.createParam("LastInvoiceNumber", fiscalReportECopy.getFieldIntegerValue("NumerOstatniejFaktury")));
            params.add(TSqlDbNamedFactory.createParam("TotalSaleFV", fiscalReportECopy.getFieldBigDecimalValue("SumaSprzedazyFV")));
            params.add(TSqlDbNamedFactory.createParam("TotalPTU_FV", fiscalReportECopy.getFieldBigDecimalValue("SumaPTU_FV")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_A", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_A")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_B", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_B")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_C", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_C")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_D", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_D")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_E", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_E")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_F", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_F")));
            params.add(TSqlDbNamedFactory.createParam("RatePTU_G", fiscalReportECopy.getFieldIntegerValue("StawkaPTU_G")));
            params.add(TSqlDbNamedFactory.createParam("CurrencyName", fiscalReportECopy.getFieldStringValue("NazwaWaluty")));
            params.add(TSqlDbNamedFactory.createParam("CancelledValuationCount", fiscalReportECopy.getFieldIntegerValue("IloscAnulowanychWycen")));
            params.add(TSqlDbNamedFactory.createParam("ShortcutFromElectronicCopyData", fiscalReportECopy.getFieldStringValue("SkrotZDanychZKopiiElektronicznej")));
            params.add(TSqlDbNamedFactory.createParam("FirstSale", fiscalReportECopy.getFieldDateValue("PierwszaSprzedaz")));
            params.add(TSqlDbNamedFactory.createParam("LastSale", fiscalReportECopy.getFieldDateValue("OstatniaSprzedaz")));

            // LastUpdate is filled by the SQL itself rather than by a parameter. Every :name in
            // the VALUES list needs a matching entry in params. The last argument selects the
            // highest ReportId in FiscalReportECopy, and execSQL's int result is returned as is.
            return TSQLiteTools.execSQL(db,
                    "INSERT INTO FiscalReportECopy(PosId, LastUpdate, FormatForPharmacyPrinter, SupportForPharmacyFunctions, ReportDate, ReceiptCount, CancelledReceiptCount, DbChangesCount, DailyReportNumber, SaleBruttoValue, PTUValue, PrintoutCount, ResetCount, LastReceiptNumber, LastPrintoutNumber, ValuationCount, CancelledReceiptValue, Payment, TotalizerA, TotalizerB, TotalizerC, TotalizerD, TotalizerE, TotalizerF, TotalizerG, PTUA, PTUB, PTUC, PTUD, PTUE, PTUF, PTUG, TotalValuePTU_A, TotalValuePTU_B, TotalValuePTU_C, TotalValuePTU_D, TotalValuePTU_E, TotalValuePTU_F, TotalValuePTU_G, TotalValuePTU, TotalSaleBrutto, TotalizerA_FV, TotalizerB_FV, TotalizerC_FV, TotalizerD_FV, TotalizerE_FV, TotalizerF_FV, TotalizerG_FV, PTUA_FV, PTUB_FV, PTUC_FV, PTUD_FV, PTUE_FV, PTUF_FV, PTUG_FV, TotalValuePTU_A_FV, TotalValuePTU_B_FV, TotalValuePTU_C_FV, TotalValuePTU_D_FV, TotalValuePTU_E_FV, TotalValuePTU_F_FV, TotalValuePTU_G_FV, TotalValuePTU_FV, TotalSaleBruttoFV, InvoiceCount, LastInvoiceNumber, TotalSaleFV, TotalPTU_FV, RatePTU_A, RatePTU_B, RatePTU_C, RatePTU_D, RatePTU_E, RatePTU_F, RatePTU_G, CurrencyName, CancelledValuationCount, ShortcutFromElectronicCopyData, FirstSale, LastSale) VALUES (:PosId, GETDATE(), :FormatForPharmacyPrinter, :SupportForPharmacyFunctions, :ReportDate, :ReceiptCount, :CancelledReceiptCount, :DbChangesCount, :DailyReportNumber, :SaleBruttoValue, :PTUValue, :PrintoutCount, :ResetCount, :LastReceiptNumber, :LastPrintoutNumber, :ValuationCount, :CancelledReceiptValue, :Payment, :TotalizerA, :TotalizerB, :TotalizerC, :TotalizerD, :TotalizerE, :TotalizerF, :TotalizerG, :PTUA, :PTUB, :PTUC, :PTUD, :PTUE, :PTUF, :PTUG, :TotalValuePTU_A, :TotalValuePTU_B, :TotalValuePTU_C, :TotalValuePTU_D, :TotalValuePTU_E, :TotalValuePTU_F, :TotalValuePTU_G, :TotalValuePTU, :TotalSaleBrutto, :TotalizerA_FV, :TotalizerB_FV, :TotalizerC_FV, :TotalizerD_FV, :TotalizerE_FV, :TotalizerF_FV, :TotalizerG_FV, :PTUA_FV, :PTUB_FV, :PTUC_FV, :PTUD_FV, :PTUE_FV, :PTUF_FV, :PTUG_FV, :TotalValuePTU_A_FV, :TotalValuePTU_B_FV, :TotalValuePTU_C_FV, :TotalValuePTU_D_FV, :TotalValuePTU_E_FV, :TotalValuePTU_F_FV, :TotalValuePTU_G_FV, :TotalValuePTU_FV, :TotalSaleBruttoFV, :InvoiceCount, :LastInvoiceNumber, :TotalSaleFV, :TotalPTU_FV, :RatePTU_A, :RatePTU_B, :RatePTU_C, :RatePTU_D, :RatePTU_E, :RatePTU_F, :RatePTU_G, :CurrencyName, :CancelledValuationCount, :ShortcutFromElectronicCopyData, :FirstSale, :LastSale)",
                    params, "SELECT MAX(ReportId) as LastId FROM FiscalReportECopy"
            );
        }
        catch (Exception ex) {
            // The original message is kept as the exception text, and the cause is attached.
            throw new EDatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Pobieranie bilansu otwarcia
     * @return kursor z bilansem otwarcia
     * @throws EDatabaseException
     */
    @Override
    public Cursor getOpeningBalance() throws EDatabaseException {

        UdrClosableIterator it = null;
        try {
            // The keys and types here must match the column aliases in the SELECT below. The
            // iterator reads each column using the type declared for it.
            HashMap<String, UdrStruct.FieldType> fields = new HashMap<String, UdrStruct.FieldType>();
            fields.put("ProductId", UdrStruct.FieldType.INTEGER);
            fields.put("ExternalID", UdrStruct.FieldType.STRING);
            fields.put("StockQuantity", UdrStruct.FieldType.BIGDECIMAL);
            fields.put("ProductName", UdrStruct.FieldType.STRING);
            fields.put("ProductGroupName", UdrStruct.FieldType.STRING);
            fields.put("ProductType", UdrStruct.FieldType.INTEGER);
            fields.put("VatRateValue", UdrStruct.FieldType.BIGDECIMAL);
            fields.put("Code", UdrStruct.FieldType.STRING);
            fields.put("HideOnPos", UdrStruct.FieldType.INTEGER);
            fields.put("IsActive", UdrStruct.FieldType.INTEGER);
            fields.put("GroupId", UdrStruct.FieldType.INTEGER);
            fields.put("UnitName", UdrStruct.FieldType.STRING);
            fields.put("Price1", UdrStruct.FieldType.BIGDECIMAL);

            // These document types are the ones whose receipt lines count towards stock quantity.
            IDatabase.DocType[] docTypes = new IDatabase.DocType[] {
                    IDatabase.DocType.dtReceipt, IDatabase.DocType.dtReturnToReceipt, IDatabase.DocType.dtInvoice, IDatabase.DocType.dtInvoiceCorrection
            };

            // This builds the comma-separated list for the IN clause. For example, if the four
            // getValue results were 1, 2, 3 and 4, the list would be "1,2,3,4", with no trailing
            // comma.
            StringBuilder docTypeValues = new StringBuilder("");
            for (int i = 0; i < docTypes.length; i++) {
                docTypeValues.append(docTypes[i].getValue());
                if (i < docTypes.length - 1) {
                    docTypeValues.append(",");
                }
            }

            // StockQuantity is the stored StockAmount plus the summed quantity of every non-storno
            // line on active receipts of the listed types. COALESCE turns "no such lines" into 0,
            // so a product with no sales still gets a number rather than NULL. The %s placeholder
            // is filled by String.format below, so the query text must not contain any other %
            // sign.
            String sql = "SELECT p.ProductId, p.ExternalID, SUM(p.StockAmount + COALESCE((SELECT SUM(ri.Quantity) from ReceiptItem ri LEFT JOIN Receipt r ON r.ReceiptId = ri.ReceiptId WHERE ri.ProductId = p.ProductId AND ri.IsStorno = 0 AND r.IsActive = 1 AND r.Type IN(%s)), 0)) AS StockQuantity, " +
                         "p.Name AS ProductName, pg.Name AS ProductGroupName, p.ProductType, vr.Value AS VatRateValue, " +
                         "bc.Code, p.HideOnPos, p.IsActive, pg.GroupId, un.Name AS UnitName, p.Price1 " +
                         "FROM Product p " +
                         "LEFT JOIN ProductGroup pg ON pg.GroupId = p.GroupId " +
                         "LEFT JOIN VatRate vr ON vr.VatRateId = p.VatRateId " +
                         "LEFT JOIN UnitName un ON un.UnitNameId = p.UnitNameId " +
                         "LEFT JOIN Barcode bc ON bc.ProductId = p.ProductId " +
                         "WHERE bc.IsDefault = 1 AND p.IsActive = 1 " +
                         "GROUP BY p.ProductId";

            // On success the iterator is deliberately left open because the returned cursor
            // belongs to it. The caller owns that cursor and must close it.
            it = TSQLiteTools.readIterator(db, String.format(sql, docTypeValues.toString()), null, fields);
            // Only TSQLLClosableIterator exposes a Cursor. Any other iterator type is treated as
            // an error and closed in the catch block.
            if (it instanceof TSQLLClosableIterator) {
                return ((TSQLLClosableIterator) it).getCursor();
            }
            else {
                throw new Exception("Błąd programisty: błędny iterator");
            }
        }
        catch(Exception e) {
            // The iterator is closed only on failure. A cursor already handed to the caller is
            // never touched here.
            if (it != null) {
                it.close();
            }
            throw new EDatabaseException("Błąd podczas tworzenia bilansu otwarcia.", e);
        }
    }

    @Override
    public int saveBillerReceipt(TBillerReceipt paragon) throws EDatabaseException {
        // This delegates to the two-argument overload, always with the second argument false.
        return saveBillerReceipt(paragon, false);
    }

}
