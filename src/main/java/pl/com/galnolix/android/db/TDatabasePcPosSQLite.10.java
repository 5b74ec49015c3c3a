package pl.com.galnolix.android.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import pl.com.galnolix.android.db.documents.EReceiptDescriptionType;
import pl.com.galnolix.android.db.documents.TBillerReceipt;
import pl.com.galnolix.android.db.documents.TFiscalReport;
import pl.com.galnolix.android.db.documents.TFiscalReportList;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.ESQLLException;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDatePeriod;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * SQLite implementation of the database interface. Table names come from ETable.toString() and are
 * formatted straight into the SQL text.
 */
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

	private final SQLiteDatabase db;

	@Override
	public void clearTable(ETable table) throws EDatabaseException {

		// Rows are deleted first and the sequence is reset second. If the reset fails, the rows
		// are already gone.
		final String sqlDelete = String.format("DELETE FROM %s", table.toString());
		try {
			TSQLiteTools.execSQL(db, sqlDelete);
		} catch (ESQLLException e) {
			throw new EDatabaseException("Błąd podczas czyszczenia tabeli " + table.toString());
		}

		// Setting seq to 0 makes the next AUTOINCREMENT key start again at 1. Tables without
		// AUTOINCREMENT have no row here, so nothing changes for them.
		final String sqlSequenceReset = String.format("UPDATE sqlite_sequence SET seq = 0 WHERE name = '%s'",
				table.toString());
		try {
			TSQLiteTools.execSQL(db, sqlSequenceReset);
		} catch (ESQLLException e) {
			throw new EDatabaseException(
					"Błąd podczas czyszczenia indeksu sqlite_sequence tabeli " + table.toString());
		}
	}

	@Override
	public boolean isEmpty(ETable... tables) throws EDatabaseException {

		// A null array counts as empty. An empty array also returns true, because the loop never
		// runs.
		if (tables == null)
			return true;

		final ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
		final HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();

		UdrClosableIterator ci = null;
		try {
			for (ETable table : tables) {
				// "limit 1" lets SQLite stop at the first row instead of counting the whole table.
				String sql = String.format("select 1 from %s limit 1", table.toString());

				// Each table gets its own iterator, closed before the next one is opened. The
				// finally block closes the one still open when the method returns early.
				ci = TSQLiteTools.readIterator(db, sql, sqlParams, fdt);
				if (ci.next())
					return false; // stop after first found record.
				ci.close();
			}
			return true;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if (ci != null) {
				ci.close();
			}
		}
	}

	@Override
	public void clearExternalIds(ETable table) throws EDatabaseException {
		// Clears to an empty string, not NULL, so later lookups that compare ExternalId see ''.
		final String sql = String.format("UPDATE %s SET ExternalId = ''", table.toString());
		try {
			TSQLiteTools.execSQL(db, sql);
		} catch (ESQLLException e) {
			throw new EDatabaseException("Błąd podczas czyszczenia ExternalId w tabeli " + table.toString());
		}
	}

	@Override
	public void clearAdditionalBarcodes() throws EDatabaseException {
		try {
			// Only non-default barcodes are removed; each item keeps its default barcode.
			TSQLiteTools.execSQL(db, "DELETE FROM Barcode WHERE IsDefault = 0");
		} catch (ESQLLException e) {
			throw new EDatabaseException("Błąd podczas usuwania kodów dodatkowych");
		}
	}

	@Override
	public void resetFields(ETable table, String fieldName, String fieldValue) throws EDatabaseException {
		// fieldValue is pasted in verbatim as an SQL expression, so callers must quote text
		// themselves, e.g. "''" for an empty string or "0" for a number.
		final String sql = String.format("UPDATE %s SET %s = %s", table.toString(), fieldName, fieldValue);
		try {
			TSQLiteTools.execSQL(db, sql);
		} catch (ESQLLException e) {
			throw new EDatabaseException("Błąd podczas resetowania pola " + fieldName + "w tabeli " + table.toString());
		}
	}

	@Override
	public IDateTime getDbTime() throws EDatabaseException {
		// Returns the device clock, not a time read from the database.
		return TDateTimeFactory.createDateTime();
	}

	@Override
	public void updateBillerReceiptExternalId(TBillerReceipt billerReceipt) throws EDatabaseException {
		try {
			ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
			sqlParams.add(TSqlDbNamedFactory.createParam("ReceiptId", billerReceipt.getReceiptId()));
			sqlParams.add(TSqlDbNamedFactory.createParam("PosId", billerReceipt.getPosId()));
			sqlParams.add(TSqlDbNamedFactory.createParam("ExternalId", billerReceipt.getExternalId()));

			// A receipt is identified by ReceiptId together with PosId, so both must match.
			String sql = "UPDATE Receipt SET ExternalId = :ExternalId" + " WHERE ReceiptId = :ReceiptId"
					+ " AND Posid = :PosId";
			TSQLiteTools.execSQL(db, sql, sqlParams, null);
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public int findDocByExternalId(final int externalId, DocType docType, boolean isReservation, boolean activeOnly)
			throws EDatabaseException {

		int result = -1;
		UdrClosableIterator ci = null;
		try {
			ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
			sqlParams.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
			sqlParams.add(TSqlDbNamedFactory.createParam("Type", docType.getValue()));
			// The IsActive list comes from the filter's value as SQL text, depending on the
			// reservation and active-only flags.
			String isActive = " AND IsActive IN("
					+ (String) TBillerReceiptFilter.createIsActiveIn(isReservation, activeOnly).getFilterValue() + ")";
			HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();
			fdt.put("ReceiptId", UdrStruct.FieldType.INTEGER);

			final String sqlSelect = String.format("SELECT ReceiptId FROM Receipt"
					+ " WHERE ExternalId = :ExternalId AND Type = :Type" + "%s",
					"" + isActive);

			ci = TSQLiteTools.readIterator(db, sqlSelect, sqlParams, fdt);
			// Only the first matching row is used. With no ORDER BY, which duplicate wins is not
			// defined. Returns -1 when nothing matches.
			if (ci.next()) {
				result = ci.getCurrentValue().getFieldIntegerValue("ReceiptId");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if (ci != null) {
				ci.close();
			}
		}
		return result;
	}

	@Override
	public int findDocByTransactionUUID(final UUID transactionUUID, DocType docType) throws EDatabaseException {

		int result = -1;
		UdrClosableIterator ci = null;
		try {
			final ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
			sqlParams.add(TSqlDbNamedFactory.createParam("Description", transactionUUID.toString()));
			sqlParams.add(TSqlDbNamedFactory.createParam("DescType", EReceiptDescriptionType.DescTransactionUUID.getValue()));
			sqlParams.add(TSqlDbNamedFactory.createParam("DocType", docType.getValue()));
			final HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();
			fdt.put("ReceiptId", UdrStruct.FieldType.INTEGER);

			// The UUID is not stored on Receipt itself. It is found through a ReceiptDescription
			// row of the transaction-UUID description type.
			final String sqlSelect = "SELECT Receipt.ReceiptId FROM Receipt"
					+ " JOIN ReceiptDescription ON(Receipt.ReceiptId = ReceiptDescription.ReceiptId)"
					+ " WHERE ReceiptDescription.Description = :Description" + " AND ReceiptDescription.DescType = :DescType"
					+ " AND Receipt.Type=:DocType";

			ci = TSQLiteTools.readIterator(db, sqlSelect, sqlParams, fdt);
			if (ci.next()) {
				result = ci.getCurrentValue().getFieldIntegerValue("ReceiptId");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if (ci != null) {
				ci.close();
			}
		}
		return result;
	}

	@Override
	public int findCustomerByExternalId(final int externalId) throws EDatabaseException {

		int result = -1;
		UdrClosableIterator ci = null;
		try {
			final ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
			sqlParams.add(TSqlDbNamedFactory.createParam("ExternalId", externalId));
			HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();
			fdt.put("CustomerId", UdrStruct.FieldType.INTEGER);

			final String sqlSelect = "SELECT CustomerId FROM Customer" + " WHERE ExternalId = :ExternalId";

			ci = TSQLiteTools.readIterator(db, sqlSelect, sqlParams, fdt);
			if (ci.next()) {
				result = ci.getCurrentValue().getFieldIntegerValue("CustomerId");
			}
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if (ci != null)
				ci.close();
		}
		return result;
	}

	@Override
	public String getCustomerExternalId(final int customerId) throws EDatabaseException {

		// Returns an empty string when no customer has this id.
		String result = "";
		UdrClosableIterator ci = null;
		try {
			final ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
			sqlParams.add(TSqlDbNamedFactory.createParam("CustomerId", customerId));
			final HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();
			fdt.put("Externalid", UdrStruct.FieldType.STRING);

			final String sqlSelect = "SELECT ExternalId FROM Customer" + " WHERE CustomerId = :CustomerId";

			ci = TSQLiteTools.readIterator(db, sqlSelect, sqlParams, fdt);
			if (ci.next()) {
				result = ci.getCurrentValue().getFieldStringValue("ExternalId");
			}
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if (ci != null)
				ci.close();
		}
		return result;
	}

	@Override
	public boolean existsById(ETable table, int id) throws EDatabaseException {

		int result = 0;
		UdrClosableIterator ci = null;
		try {
			final ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();
			HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();
			fdt.put("IdCount", UdrStruct.FieldType.INTEGER);

			// The id is formatted in as an integer, so it needs no parameter. COUNT always yields
			// exactly one row, 0 when the key is absent.
			final String sql = String.format("SELECT COUNT(%s) AS IdCount FROM %s WHERE %s = %s",
					table.getPrimaryKeyName(), table.toString(), table.getPrimaryKeyName(), String.valueOf(id));

			ci = TSQLiteTools.readIterator(db, sql, sqlParams, fdt);
			if (ci.next()) {
				result = ci.getCurrentValue().getFieldIntegerValue("IdCount");
			}
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		} finally {
			if (ci != null)
				ci.close();
		}

		return result != 0;
	}

	@Override
	public int saveFiscalReport(TFiscalReport report) throws EDatabaseException {
		try {
			// The third argument is run after the insert, and its LastId value is returned as the
			// new report's id.
			final int result = TSQLiteTools.execSQL(db, report.toSQLInsert(), report.toSQLInsertParams(),
					"SELECT MAX(FiscalReportId) as LastId FROM FiscalReport");
			// The id is set on the report before its VAT rows are written. The header and its rows
			// are separate statements, so a failure partway leaves the header saved.
			report.setFiscalReportId(result);
			// save items00
			for (TFiscalReport.TFiscalReportVat item : report.getItems()) {
				TSQLiteTools.execSQL(db, item.toSQLInsert(), item.toSQLInsertParams(), null);
			}
			// save items01 (faktury vat)
			for (TFiscalReport.TFiscalReportVat item : report.getItemsFV()) {
				TSQLiteTools.execSQL(db, item.toSQLInsert(), item.toSQLInsertParams(), null);
			}

			return result;
		} catch (Exception e) {
			throw new EDatabaseException(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public TFiscalReportList getFiscalReportList(IFilter... filters) throws EDatabaseException {
		TFiscalReportList result = null;
		UdrClosableIterator ci = null;
		try {
			ArrayList<ISqlDbStatementNamedParam> sqlParams = new ArrayList<ISqlDbStatementNamedParam>();

			// interpretujemy filtry
			String where = "";
			// With no filters there is no WHERE clause and every report is returned.
			for (IFilter filter : filters) {

				// The start is exclusive. The end is pushed to the end of the stop day, so reports
				// from that whole day are included.
				if (filter.getFilterType() == IFilter.EFilterType.COMMON_DATE_CREATION_PERIOD) {
					where = " WHERE ReportDate>:FromDate AND ReportDate<=:ToDate";

					final IDatePeriod period = (IDatePeriod) filter.getFilterValue();
					final IDateTime fromDate = period.startDate();
					final IDateTime toDate = period.stopDate();
					sqlParams.add(TSqlDbNamedFactory.createParam("FromDate", fromDate));
					sqlParams.add(TSqlDbNamedFactory.createParam("ToDate", TDateTimeFactory.createEndOfDay(toDate)));

				} else if (filter.getFilterType() == IFilter.EFilterType.COMMON_ID_RANGE) {
					where = " WHERE FiscalReportId>=:FromId AND FiscalReportId<=:ToId";
					final Pair<Integer, Integer> range = (Pair<Integer, Integer>) filter.getFilterValue();
					sqlParams.add(TSqlDbNamedFactory.createParam("FromId", range.first));
					sqlParams.add(TSqlDbNamedFactory.createParam("ToId", range.second));
				}
			}

			HashMap<String, UdrStruct.FieldType> fdt = new HashMap<String, UdrStruct.FieldType>();
			fdt.put("PosId", UdrStruct.FieldType.INTEGER);
			fdt.put("FiscalReportId", UdrStruct.FieldType.INTEGER);
			fdt.put("OperatorId", UdrStruct.FieldType.INTEGER);
			fdt.put("ReportDate", UdrStruct.FieldType.DATE);
			fdt.put("Type", UdrStruct.FieldType.INTEGER);
			fdt.put("FiscalReportNumber", UdrStruct.FieldType.INTEGER);
			fdt.put("ReceiptCount", UdrStruct.FieldType.INTEGER);
			fdt.put("ExternalId", UdrStruct.FieldType.STRING);

			final String sql = "SELECT * FROM FiscalReport" + where;

			ci = TSQLiteTools.readIterator(db, sql, sqlParams, fdt);
			result = new TFiscalReportList(ci);
			// pobierz pozycje VAT paragonów i faktur dla każdego raportu
			for (int i = 0; i < result.getCount(); i++) {
				final TFiscalReport fr = result.get(i);
				getFiscalReportVat(fr, TFiscalReport.EFiscalReportVatType.ft00_Receipts);
				getFiscalReportVat(fr, TFiscalReport.EFiscalReportVatType.ft01_Invoices);
			}
		} catch (Exception e) {
			throw new EDatabaseException("Błąd podczas odczytu raportów fiskalnych z bazy.", e);
		} finally {
			if (ci != null)
				ci.close();
		}
		return result;
	}

}
