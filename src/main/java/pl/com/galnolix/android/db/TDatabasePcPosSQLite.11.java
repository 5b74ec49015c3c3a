package pl.com.galnolix.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import pl.com.galnolix.android.db.documents.TDocSms;
import pl.com.galnolix.android.db.documents.TFiscalReport;
import pl.com.galnolix.android.db.documents.TOperatorShiftStatus;
import pl.com.galnolix.android.db.filters.IFilter;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.sqldb.TSqlDbNamedFactory;
import pl.com.galnolix.sqlite.ESQLLException;
import pl.com.galnolix.sqlite.TSQLLClosableIterator;
import pl.com.galnolix.sqlite.TSQLiteTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDatePeriod;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

//----------------------------------------------------------------------------------------------------------------------
public class TDatabasePcPosSQLite extends ADatabasePcPos implements IDatabase {

  private final SQLiteDatabase db;

  /**
   * Filters are applied in the order given. A date filter or an ID range filter replaces the whole
   * WHERE clause, while type and number filters append to it, so range filters must come first. No
   * ORDER BY is used, and an empty list is returned when nothing matches.
   */
  @Override
  // Odczyt listy identyfikatorów raportów fiskalnych spełniających warunki przekazane w kryteriach
  public ArrayList<Integer> getFiscalReportIds(IFilter... filters) throws EDatabaseException {

    UdrClosableIterator liResult = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();

      // Klauzula WHERE
      String sSQLWhereClause = "";

      // Przetwarza filtry
      for (IFilter iFilter : filters) {

        // Filtra służącego do wybierania dokumentów w przedziale dat (ograniczenie po ReportDate)
        if (iFilter.getFilterType() == IFilter.EFilterType.COMMON_DATE_CREATION_PERIOD) {

          // The start is exclusive and the end inclusive. For a period from day 1 to day 3, this
          // selects reports dated after the start instant up to the end of day 3.
          sSQLWhereClause = " WHERE ReportDate>:FromDate AND ReportDate<=:ToDate";

          IDatePeriod period = (IDatePeriod) iFilter.getFilterValue();
          IDateTime fromDate = period.startDate();
          IDateTime toDate = period.stopDate();

          alParams.add(TSqlDbNamedFactory.createParam("FromDate", fromDate));
          // Stretching the stop date to the end of its day keeps reports made later on the last
          // day.
          alParams.add(TSqlDbNamedFactory.createParam("ToDate", TDateTimeFactory.createEndOfDay(toDate)));
        }

        // Jeżeli podano identyfikatory przedziału ograniczmy wybór do tego przedziału
        // Przedział jest domknięty, tj. fromId i toId są uwzględniane
        else if (iFilter.getFilterType() == IFilter.EFilterType.COMMON_ID_RANGE) {

          // Ograniczenie klauzuli WHERE
          sSQLWhereClause = " WHERE FiscalReportId>=:FromId AND FiscalReportId<=:ToId";

          // Przedział identyfikatorów odczytany z filtra
          Pair<?, ?> range = (Pair<?, ?>) iFilter.getFilterValue();

          // Identyfikator od i do
          alParams.add(TSqlDbNamedFactory.createParam("FromId", (Integer) range.first));
          // Both ends are cast to Integer, so a Pair holding other types fails here and is
          // reported as a database error.
          alParams.add(TSqlDbNamedFactory.createParam("ToId", (Integer) range.second));
        }

        // Kategoria dokumentów
        if (iFilter.getFilterType() == IFilter.EFilterType.COMMON_TYPE_NUMBER) {

          // Doklej klauzulę SQL
          sSQLWhereClause += iFilter.getSQLAndClause();

          // Parametr doklejonej klauzuli
          alParams.add(iFilter.getSQLAndParams()[0]);
        }

        // Filtr służący do wybierania raportów o wskazanym numerze dokumentu
        if (iFilter.getFilterType() == IFilter.EFilterType.DOCUMENT_NUMBER) {

          // Doklej klauzulę SQL
          sSQLWhereClause += (sSQLWhereClause.isEmpty() ? " WHERE " : " AND ") + "FiscalReportNumber IN (:FiscalReportNumber)";

          // Wskazany numer dokumentu
          alParams.add(TSqlDbNamedFactory.createParam("FiscalReportNumber", (int) iFilter.getFilterValue()));

        }
      }

      // Pola do pobrania
      final HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
      // Only the ID column is mapped, because the caller gets identifiers and not reports.
      fields.put("FiscalReportId", UdrStruct.FieldType.INTEGER);

      // Ostatecznie konstruuj SQL
      String sSQLFull = "SELECT FiscalReportId FROM FiscalReport" + sSQLWhereClause;

      // Wykonaj zapytanie
      liResult = TSQLiteTools.readIterator(db, sSQLFull, alParams, fields);

      // Przetwórz wynik
      final ArrayList<Integer> alDocumentIds = new ArrayList<>();
      while (liResult.next()) {

        // Weź id dokumentu
        int iFiscalReportId = liResult.getCurrentValue().getFieldIntegerValue("FiscalReportId");

        // I dodaj do listy
        alDocumentIds.add(iFiscalReportId);
      }

      // Zwróć listę dokumentów
      return alDocumentIds;
    }
    catch (final Exception ex) {
      // Every failure, including a bad cast of a filter value, reaches the caller as
      // EDatabaseException with the same message.
      throw new EDatabaseException("Błąd podczas odczytu raportów fiskalnych z bazy.", ex);
    }
    finally {
      if (liResult != null)
        liResult.close();
    }
  }

  /**
   * When iPosId is zero or negative, no PosId condition is used and the first matching row is
   * returned. Returns null when no report matches. Receipt and invoice VAT rows are loaded into
   * the result.
   */
  @Override
  public TFiscalReport getFiscalReport(int iFiscalReportId, int iPosId) throws EDatabaseException {

    UdrClosableIterator liResultReports = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();
      alParams.add(TSqlDbNamedFactory.createParam("FiscalReportId", iFiscalReportId));
      // This check must stay in step with the one that appends the PosId condition, or the SQL and
      // the parameters disagree.
      if (iPosId > 0)
        alParams.add(TSqlDbNamedFactory.createParam("PosId", iPosId));

      // Pola do pobrania
      final HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
      fields.put("PosId", UdrStruct.FieldType.INTEGER);
      fields.put("FiscalReportId", UdrStruct.FieldType.INTEGER);
      fields.put("OperatorId", UdrStruct.FieldType.INTEGER);
      fields.put("ReportDate", UdrStruct.FieldType.DATE);
      fields.put("Type", UdrStruct.FieldType.INTEGER);
      fields.put("FiscalReportNumber", UdrStruct.FieldType.INTEGER);
      fields.put("ReceiptCount", UdrStruct.FieldType.INTEGER);
      fields.put("PrintoutCount", UdrStruct.FieldType.INTEGER);
      fields.put("ExternalId", UdrStruct.FieldType.STRING);

      // Ostatecznie konstruuj SQL
      String sSQLFull = "SELECT * FROM FiscalReport WHERE FiscalReportId=:FiscalReportId";
      if (iPosId > 0)
        sSQLFull += " AND PosId=:PosId";

      // Wykonaj zapytanie
      liResultReports = TSQLiteTools.readIterator(db, sSQLFull, alParams, fields);

      // Przetwarza raport fiskalny - zakładamy, że jest tylko 1
      if (liResultReports.next()) {

        // Konstruuj raport
        final TFiscalReport rFiscalReport = new TFiscalReport(liResultReports.getCurrentValue());

        // Odczytaj listę pozycji
        getFiscalReportVat(rFiscalReport, TFiscalReport.EFiscalReportVatType.ft00_Receipts);
        // VAT rows are read with the PosId stored on the report found, not the caller's iPosId, so
        // this also works when iPosId was 0.
        getFiscalReportVat(rFiscalReport, TFiscalReport.EFiscalReportVatType.ft01_Invoices);

        // Zwróć raport
        return rFiscalReport;
      } else
        // Brak raportu
        return null;
    }
    catch (final Exception ex) {
      throw new EDatabaseException("Błąd podczas odczytu raportów fiskalnych z bazy.", ex);
    }
    finally {
      if (liResultReports != null)
        liResultReports.close();
    }
  }

  //--------------------------------------------------------------------------

  /**
   * Dodaj pozycje podatkowe raportu fiskalnego
   */
  private void getFiscalReportVat(TFiscalReport rFiscalReport, TFiscalReport.EFiscalReportVatType ftFiscalReportType)
      throws UdrException, ESQLLException {

    // Appends the VAT rows of one type to the given report. Exceptions go to the caller, which
    // wraps them. The iterator is closed either way.
    UdrClosableIterator liResult = null;

    // Pola do pobrania
    final HashMap<String, UdrStruct.FieldType> fieldsVat = new HashMap<>();
    fieldsVat.put("PosId", UdrStruct.FieldType.INTEGER);
    fieldsVat.put("FiscalReportId", UdrStruct.FieldType.INTEGER);
    fieldsVat.put("Type", UdrStruct.FieldType.INTEGER);
    fieldsVat.put("VatRateValue", UdrStruct.FieldType.BIGDECIMAL);
    fieldsVat.put("Brutto", UdrStruct.FieldType.BIGDECIMAL);
    fieldsVat.put("Vat", UdrStruct.FieldType.BIGDECIMAL);

    // Odczytaj pozycje podatkowe dla wskazanego raportu fiskalnego
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();
      alParams.add(TSqlDbNamedFactory.createParam("FiscalReportId", rFiscalReport.getFiscalReportId()));
      // This is the report's own PosId, which matches the row it was read from.
      alParams.add(TSqlDbNamedFactory.createParam("PosId", rFiscalReport.getPosId()));
      alParams.add(TSqlDbNamedFactory.createParam("Type", ftFiscalReportType.getValue()));

      liResult = TSQLiteTools.readIterator(db,
          "SELECT * FROM FiscalReportVat WHERE FiscalReportId=:FiscalReportId AND PosId=:PosId AND Type=:Type",
          alParams, fieldsVat);

      // I dodaj je do raportu
      while (liResult.next())
        rFiscalReport.addItem(rFiscalReport.new TFiscalReportVat(liResult.getCurrentValue()));
    }
    finally {
      // Zamknij iterator
      if (liResult != null)
        liResult.close();
    }
  }

  //--------------------------------------------------------------------------

  @Override
  public TFiscalReport getFiscalReportCalculated(int iFiscalReportId, int iPosId) throws EDatabaseException {

    // Sums receipt VAT from receipts not yet covered by a stored fiscal report. If the highest
    // FiscalReportNumber is 41, only receipts with PrinterReportNumber 42 and above count. With an
    // empty FiscalReport table the limit is 0. That maximum is taken over all rows, not per PosId.
    // iFiscalReportId and iPosId are only stamped on the result and do not filter the query.
    UdrClosableIterator liResult = null;
    // The query has no named parameters, so the list stays empty.
    try {
      // Brak parametów
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();

      // Pola do pobrania
      final HashMap<String, UdrStruct.FieldType> fields = new HashMap<>();
      // These aliases must match the column names produced by the SELECT.
      fields.put("DocType", UdrStruct.FieldType.INTEGER);
      fields.put("VatRate", UdrStruct.FieldType.INTEGER);
      fields.put("Netto", UdrStruct.FieldType.BIGDECIMAL);
      fields.put("Vat", UdrStruct.FieldType.BIGDECIMAL);
      fields.put("Brutto", UdrStruct.FieldType.BIGDECIMAL);

      // Konstruuj SQL
      String sSQLFull = "" +
          "SELECT R.Type AS DocType, Rv.VatRate, SUM (Rv.Netto) AS Netto, SUM(Rv.Vat) AS Vat, SUM(Rv.Brutto) AS Brutto FROM ReceiptVat Rv, Receipt R " +
          "WHERE Rv.ReceiptId = R.ReceiptId " +
          "AND R.IsActive = 1 " +
          "AND R.Type IN (1, 29) " +
          "AND R.PrinterReportNumber > ifnull((SELECT MAX(FiscalReportNumber) FROM FiscalReport), 0) " +
          "GROUP BY VatRate, DocType";

      // Wykonaj zapytanie
      liResult = TSQLiteTools.readIterator(db, sSQLFull, alParams, fields);

      // Przetwarza wynik
      final TFiscalReport rFiscalReport = new TFiscalReport(iFiscalReportId, iPosId, TDateTimeFactory.createDateTime(), 0, 0, 0, 0);

      // One item per VAT rate and document type pair, so two rates and both types give up to four
      // items. With no rows, a report without items is returned, not null.
      while (liResult.next()) {

        // Weź wartość
        final UdrStruct struct = liResult.getCurrentValue();

        // I dodaj do listy
        rFiscalReport.addItem(rFiscalReport.new TFiscalReportVat(struct));
      }

      // Zwróć raport
      return rFiscalReport;
    }
    catch (final Exception ex) {
      throw new EDatabaseException("Błąd podczas obliczania raportu fiskalnego dobowego.", ex);
    }
    finally {
      // Zamknij iterator
      if (liResult != null) {
        liResult.close();
      }
    }
  }

  //--------------------------------------------------------------------------

  /**
   * Iterator po zmianach kasjerów
   *
   * @param filters - warunki wyszukiwania
   * @return - iterator po zmianach kasjerów
   */
  private TSQLLClosableIterator getShiftListIterator(IFilter... filters) throws EDatabaseException {

    // Returns an open iterator that the caller must close. On any failure it is closed here before
    // the exception is rethrown. Each filter clause is appended after the join condition, so it
    // has to start with AND. Parameters are collected in filter order.
    UdrClosableIterator liResult = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();

      // Przetwarza filtry i skleja klauzulę WHERE
      final StringBuilder sbSQLWhere = new StringBuilder();
      for (IFilter iFilter : filters) {
        // Dołącz klauzulę SQL
        sbSQLWhere.append(iFilter.getSQLAndClause());
        // I parametry
        for (ISqlDbStatementNamedParam param : iFilter.getSQLAndParams())
          alParams.add(param);
      }

      // Ostatecznie konstruuj SQL
      final String sSQLFull = String.format("" +
              "SELECT ShiftId AS _id, OperatorShift.*, Operator.FirstName, Operator.FamilyName " +
              "FROM OperatorShift, Operator " +
              "WHERE 1=1 " +
              "AND Operator.OperatorId = OperatorShift.OperatorId" +
              "%s " +
              "ORDER BY ShiftId",
          sbSQLWhere.toString());

      // Wykonaj zapytanie
      liResult = TSQLiteTools.readIterator(db, sSQLFull, alParams, null);
      // Only this iterator type exposes the Cursor that the AsCursor methods need.
      if (liResult instanceof TSQLLClosableIterator)
        return (TSQLLClosableIterator) liResult;
      else
        throw new Exception("Błąd programisty: błędny iterator");
    }
    catch (final Exception ex) {
      // Zamknij iterator
      if (liResult != null)
        liResult.close();
      throw new EDatabaseException("Błąd podczas odczytu listy zmian kasjerów z bazy.", ex);
    }
  }

  /**
   * The _id alias in the query is the column name that Android cursor adapters require. Closing
   * the returned cursor is the caller's job.
   */
  @Override
  public Cursor getShiftListAsCursor(IFilter... filters) throws EDatabaseException {
    // Zwróć sam cursor, bo dzięki iteratorowi wiemy, że został dobrze otwarty
    return getShiftListIterator(filters).getCursor();
  }

  //--------------------------------------------------------------------------

  /**
   * Iterator po liście SMS-ów
   *
   * @param filters - warunki wyszukiwania
   * @return - iterator po SMS-ach
   */
  private TSQLLClosableIterator getSmsListIterator(IFilter... filters) throws EDatabaseException {

    // Only descriptions with DescType 1 and Ordinal 0 are joined, so each receipt can appear only
    // with that description. The ownership and error rules are the same as for the shift list
    // iterator.
    UdrClosableIterator liResult = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();

      // Przetwarza filtry i skleja klauzulę WHERE
      final StringBuilder sbSQLWhere = new StringBuilder();
      for (IFilter iFilter : filters) {
        // Dołącz klauzulę SQL
        sbSQLWhere.append(iFilter.getSQLAndClause());
        // I parametry
        for (ISqlDbStatementNamedParam param : iFilter.getSQLAndParams())
          alParams.add(param);
      }

      // Ostatecznie konstruuj SQL
      final String sSQLFull = String.format("" +
              "SELECT Receipt.ReceiptId AS _id, Receipt.*, ReceiptDescription.* " +
              "FROM Receipt, ReceiptDescription " +
              "WHERE 1=1 " +
              "AND ReceiptDescription.ReceiptId = Receipt.ReceiptId " +
              "AND ReceiptDescription.DescType = 1 " +
              // Otwierając dokument wiadomości SMS mamy na myśli zawsze tylko pierwszy opis (który jedyny istnieje)
              "AND ReceiptDescription.Ordinal = 0" +
              "%s " +
              "ORDER BY Receipt.ReceiptId",
          sbSQLWhere.toString());

      // Wykonaj zapytanie
      liResult = TSQLiteTools.readIterator(db, sSQLFull, alParams, null);
      if (liResult instanceof TSQLLClosableIterator)
        return (TSQLLClosableIterator) liResult;
      else
        throw new Exception("Błąd programisty: błędny iterator");
    }
    catch (final Exception ex) {
      // Zamknij iterator
      if (liResult != null)
        liResult.close();
      throw new EDatabaseException("Błąd podczas odczytu listy SMS-ów.", ex);
    }
  }

  /**
   * Closing the returned cursor is the caller's job.
   */
  @Override
  public Cursor getSmsListAsCursor(IFilter... filters) throws EDatabaseException {
    // Zwróć sam cursor, bo dzięki iteratorowi wiemy, że został dobrze otwarty
    return getSmsListIterator(filters).getCursor();
  }

  //--------------------------------------------------------------------------

  @Override
  public TDocSms getDocSms(int iReceiptId) throws EDatabaseException {
    // Returns null when no matching SMS document exists. The id is formatted with %d, so only an
    // integer value can enter the SQL text. Descriptions are read by a separate query after the
    // main row.
    UdrClosableIterator liResult = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> alParams = new ArrayList<>();

      // Warunek na identyfikator dokumentu
      String sAndClause = String.format(" AND Receipt.ReceiptId = %d", iReceiptId);

      // Ostatecznie konstruuj SQL
      final String sSQLFull = String.format("" +
              "SELECT Receipt.ReceiptId AS _id, Receipt.*, ReceiptDescription.* " +
              "FROM Receipt, ReceiptDescription " +
              "WHERE 1=1 " +
              "AND ReceiptDescription.ReceiptId = Receipt.ReceiptId " +
              "AND ReceiptDescription.DescType = 1 " +
              // Otwierając dokument wiadomości SMS mamy na myśli zawsze tylko pierwszy opis (który jedyny istnieje)
              "AND ReceiptDescription.Ordinal = 0" +
              "%s",
          sAndClause);

      // Wykonaj zapytanie
      liResult = TSQLiteTools.readIterator(db, sSQLFull, alParams, TDocSms.getFields());

      // Przetwarzaj wynik
      if (liResult.next()) {
        // Dokument główny
        final TDocSms dSMS = new TDocSms(liResult.getCurrentValue());

        // Odczytaj opisy
        dSMS.setDescriptions(getReceiptDescriptions(dSMS));

        // Zwróć dokument SMS
        return dSMS;
      }

      // Zwróć brak dokumetu sms
      return null;
    }
    catch (final Exception ex) {
      throw new EDatabaseException("Błąd podczas odczytu wiadomości SMS z bazy.", ex);
    }
    finally {
      // Zamknij iterator
      if (liResult != null)
        liResult.close();
    }
  }

  /**
   * Unlike the other lookups, a missing shift throws instead of returning null. The message of the
   * wrapped exception is passed on unchanged.
   */
  @Override
  public TOperatorShiftStatus getShiftStatusSid(int iShiftId) throws EDatabaseException {
    UdrClosableIterator liResult = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
      params.add(TSqlDbNamedFactory.createParam("ShiftId", iShiftId));

      // Warunek na identyfikator zmiany
      String orClause = String.format(" WHERE ShiftId = :ShiftId");

      // Najpierw odczytaj rekord z bazy i zmapuj go na udr
      liResult = TSQLiteTools.readIterator(db, String.format("SELECT * FROM OperatorShift%s", orClause), params, TOperatorShiftStatus.getFields());

      // Przetwarzaj wynik
      if (liResult.next())
        // Przekształć otrzymaną strukturę danych na obiekt statusu zmiany
        return new TOperatorShiftStatus(liResult.getCurrentValue());
      else
        // Nie znaleziono rekordu - wyrzuć wyjątek bazodanowy
        throw new Exception("Błąd programisty: brak wskazanego rekordu w tabeli OperatorShift.");
    }
    catch (final Exception ex) {
      throw new EDatabaseException(ex.getMessage(), ex);
    }
    finally {
      if (liResult != null)
        liResult.close();
    }
  }

  /**
   * Reads the newest shift of the operator, then loads it by id with a second query. The two reads
   * are not one transaction.
   */
  @Override
  public TOperatorShiftStatus getShiftStatusOid(int operatorId) throws EDatabaseException {
    UdrClosableIterator liResult = null;
    try {
      // Parametry
      final ArrayList<ISqlDbStatementNamedParam> params = new ArrayList<>();
      params.add(TSqlDbNamedFactory.createParam("OperatorId", operatorId));

      // Warunek na identyfikator operatora
      String orClause = String.format(" WHERE OperatorId = :OperatorId");

      // Najpierw odczytaj rekord z bazy i zmapuj go na udr
      liResult = TSQLiteTools.readIterator(db, String.format("SELECT MAX(ShiftId) AS MaxShiftId FROM OperatorShift%s", orClause), params, TOperatorShiftStatus.getFields());

      // Przetwarzaj wynik
      liResult.next();

      // Pobieramy wartość MaxShiftId z wiersza otrzymanego wyniku
      int maxShiftId = liResult.getCurrentValue().getFieldIntegerValue("MaxShiftId");
      // A value of 0 is treated as meaning the operator has no shift. In that case a status with
      // ids 0, the current time, a closed day and an unknown type is returned.
      if (maxShiftId != 0)
        // Jeśli wartość różna od 0 to istnieje wyznaczony status
        return getShiftStatusSid(maxShiftId);
      else
        // W pozostałych przypadkach tworzymy i zwracamy pusty status z domyślnymi wartościami
        return new TOperatorShiftStatus(
            0,
            0,
            TDateTimeFactory.createDateTime(),
            TDateTimeFactory.createDateTime(),
            TOperatorShiftStatus.EShiftStatus.st04_DayClosed,
            TOperatorShiftStatus.EShiftType.tp99_Unknown);
    }
    catch (final Exception ex) {
      throw new EDatabaseException(ex.getMessage(), ex);
    }
    finally {
      if (liResult != null)
        liResult.close();
    }
  }

  /**
   * Returns shifts whose ShiftStatus is 0 or 2, or an empty list when there are none. Each id is
   * read again through getShiftStatusSid, which runs one extra query per shift while this iterator
   * is still open.
   */
  @Override
  public List<TOperatorShiftStatus> getOpenShifts() throws EDatabaseException {
    UdrClosableIterator liResult = null;
    try {
      List<TOperatorShiftStatus> list = new ArrayList<>();

      // Najpierw odczytaj rekord z bazy i zmapuj go na udr
      liResult = TSQLiteTools.readIterator(db, String.format("SELECT ShiftId FROM OperatorShift WHERE ShiftStatus IN(0,2)"), null, TOperatorShiftStatus.getFields());
      // Przetwarzaj wynik
      while (liResult.next()) {
        // Pobieramy wartość ShiftId z wiersza otrzymanego wyniku zapytania
        int shiftId = liResult.getCurrentValue().getFieldIntegerValue("ShiftId");
        // Pobieramy status o wyznaczonym identyfikatorze i dodajemy go na listę
        list.add(getShiftStatusSid(shiftId));
      }
      return list;
    }
    catch (final Exception ex) {
      throw new EDatabaseException(ex.getMessage(), ex);
    }
    finally {
      if (liResult != null)
        liResult.close();
    }
  }
}
//----------------------------------------------------------------------------------------------------------------------
