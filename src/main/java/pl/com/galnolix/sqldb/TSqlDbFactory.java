/*
 * Builds JDBC prepared statements from lists of indexed, typed parameters and runs them against an
 * ISqlDbResource, either as reads wrapped into UdrClosableIterator objects or as updates, batches
 * and stored-procedure calls. Most entry points prepare a statement from the resource, bind the
 * list through fillPreparedStatement, execute it, and wrap any failure in an ESqlDbException whose
 * text comes from prepareInfoSql and lists the SQL and the bound values. The releaseRes flag
 * decides whether the resource is released. The write methods release it in their finally blocks,
 * while a successful read passes it to the result set wrapper together with the statement. The
 * single-row readers are built on the iterator readers and close the iterator themselves, and the
 * small factories at the end produce parameters, parameter lists and row converters for callers.
 */
package pl.com.galnolix.sqldb;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.udr.TUdrColumnMapItem;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrRowConverter;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrVerticalConverter;
import pl.com.galnolix.udridfactory.IUdrIdFactory;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

public class TSqlDbFactory {

    /**
     * Returns a TSqlDatabase built from the given connection and settings, with every argument
     * passed through unchanged.
     */
    public static ISqlDatabase createDb(Connection conn, int dbType, String dbControllerDescription, int recoveryInterval, IEventJournal journal) throws SQLException {
        return new TSqlDatabase(conn, dbType, dbControllerDescription, recoveryInterval, journal);
    }

    /**
     * Builds a parameter that carries only a position and a type, with no value.
     * fillPreparedStatement binds an entry with setNull when its isNullValue reports true.
     */
    public static ISqlDbStatementParam createNullParam(int index, ISqlDbStatementBaseParam.ParamType type) {
        return new TSqlParam(index, type);
    }

    /**
     * Each createParam overload pairs a 1-based JDBC parameter position with a value.
     * fillPreparedStatement binds by that position, so the order of entries in a list does not
     * decide the binding. If an index is repeated, the later entry replaces the earlier binding.
     */
    public static ISqlDbStatementParam createParam(int index, BigDecimal value) {
        return new TSqlParam(index, value);
    }

    public static ISqlDbStatementParam createParam(int index, String value) {
        return new TSqlParam(index, value);
    }

    public static ISqlDbStatementParam createParam(int index, Integer value) {
        return new TSqlParam(index, value);
    }

    public static ISqlDbStatementParam createParam(int index, int value) {
        return new TSqlParam(index, value);
    }

    public static ISqlDbStatementParam createParam(int index, INumber value) {
        return new TSqlParam(index, value);
    }

    public static ISqlDbStatementParam createParam(int index, IDateTime value) {
        return new TSqlParam(index, value);
    }

    public static ISqlDbStatementParam createParam(int index, Date value) {
        return new TSqlParam(index, value);
    }

    public static UdrClosableIterator readIteratorWithRowConv(ISqlDbResource res, //obiekt zasobu bazodanowego
                                                              String sqlQuery, //zapytanie SQL
                                                              ArrayList<ISqlDbStatementParam> params, //lista paramertow dzapytania (PreparedStatement)
                                                              UdrRowConverter converter,//Konwerter kolumn zwracanych przez zapytanie na kolekcje UdrStruct
                                                              boolean releaseRes//[wejściowy] wskazuje czy na końcu metody ma zostac zwolniony obiekt zasobu (lub c2p dla wielowątkowych BD)
    ) throws ESqlDbException {

        // A null resource is rejected before anything is prepared, so nothing is released on this
        // path even when releaseRes is true.
        if (res == null) {
            throw new ESqlDbException("[TSqlDbFactory:readIteratorWithRowConv] Brak obiektu zasobu bazy danych");
        }

        TDbSimpleResultSet resultSet;
        try {
            PreparedStatement stmt = res.prepareStatement(sqlQuery);
            // The inner try closes the statement on any failure after it was prepared, then
            // rethrows the same exception so the outer catches still see its original type.
            // Without it, a failed bind or query would leave the statement open.
            try {
                fillPreparedStatement(params, stmt);
                ResultSet rs = stmt.executeQuery();
                // On success the result set, the statement, the resource and releaseRes all go to
                // TDbSimpleResultSet. This method therefore neither closes the statement nor
                // releases the resource on the success path.
                resultSet = new TDbSimpleResultSet(rs, res, stmt, releaseRes);
            } catch (Exception e) {
                closeQuietly(stmt);
                throw e;
            }
        } catch (SQLException e) {
            // Each catch builds the diagnostic text and, when releaseRes is set, releases the
            // resource before wrapping the error, because no iterator will exist to take it over.
            // The four branches differ only in message wording.
            String infoStr = prepareInfoSql(sqlQuery, params);
            if (releaseRes) {
                res.release();
            }
            throw new ESqlDbException("[TSqlDbFactory:readIteratorWithRowConv]" + res.getDbControllerDescription() + " Błąd odczytu danych z bazy, Info: " + infoStr, e);
        } catch (UdrException e2) {
            String infoStr = prepareInfoSql(sqlQuery, params);
            if (releaseRes) {
                res.release();
            }
            throw new ESqlDbException("[TSqlDbFactory:readIteratorWithRowConv]" + res.getDbControllerDescription() + " Błąd odczytu danych z bazy, Info: " + infoStr, e2);
        } catch (SqlDbOutOfResourcesException e) {
            String infoStr = prepareInfoSql(sqlQuery, params);
            if (releaseRes) {
                res.release();
            }
            throw new ESqlDbException("[TSqlDbFactory:readIteratorWithRowConv]" + res.getDbControllerDescription() + " Błąd braku zasobów podczas odczytu danych z bazy, Info: " + infoStr, e);
        } catch (RuntimeException e2) {
            String infoStr = prepareInfoSql(sqlQuery, params);
            if (releaseRes) {
                res.release();
            }
            throw new ESqlDbException("[TSqlDbFactory:readIteratorWithRowConv]" + res.getDbControllerDescription() + " Błąd odczytu danych z bazy, Info: " + infoStr, e2);
        }

        // A null converter is allowed; the iterator is then created without one, otherwise the
        // converter is handed to the iterator.
        if (converter == null) {
            return UdrFactory.createUdrClosableIterator(resultSet);
        } else {
            return UdrFactory.createUdrClosableIterator(resultSet, converter);
        }
    }

    /**
     * Follows the same flow and release rules as readIteratorWithRowConv, but hands a
     * UdrVerticalConverter to the iterator instead of a row converter.
     */
    public static UdrClosableIterator readIteratorWithVertConv(ISqlDbResource res, //obiekt zasobu bazodanowego
                                                               String sqlQuery, //zapytanie SQL
                                                               ArrayList<ISqlDbStatementParam> params, //lista paramertow dzapytania (PreparedStatement)
                                                               UdrVerticalConverter converter,//Konwerter kolumn zwracanych przez zapytanie na kolekcje UdrStruct
                                                               boolean releaseRes//[wejściowy] wskazuje czy na końcu metody ma zostac zwolniony obiekt zasobu (lub c2p dla wielowątkowych BD)
    ) throws ESqlDbException {
        if (res == null) {
            throw new ESqlDbException("[TSqlDbFactory:readIteratorWithVertConv] Brak obiektu zasobu bazy danych");
        }

        TDbSimpleResultSet resultSet;
        try {
            PreparedStatement stmt = res.prepareStatement(sqlQuery);
            try {
                fillPreparedStatement(params, stmt);
                ResultSet rs = stmt.executeQuery();
                resultSet = new TDbSimpleResultSet(rs, res, stmt, releaseRes);
            } catch (Exception e) {
                closeQuietly(stmt);
                throw e;
            }
        } catch (SQLException e) {
            String infoStr = prepareInfoSql(sqlQuery, params);
            if (releaseRes) {
                res.release();
            }
            throw new ESqlDbException("[TSqlDbFactory:readIteratorWithVertConv]" + res.getDbControllerDescription() + " Błąd odczytu danych z bazy, Info: " + infoStr, e);
        } catch (UdrException e2) {
            String infoStr = prepareInfoSql(sqlQuery, params);
            if (releaseRes) {
                res.release();
            }
            throw new ESqlDbException("[TSqlDbFactory:readIteratorWithVertConv] " + res.getDbControllerDescription() + "Błąd odczytu danych z bazy, Info: " + infoStr, e2);
        } catch (SqlDbOutOfResourcesException e) {
            String infoStr = prepareInfoSql(sqlQuery, params);
            if (releaseRes) {
                res.release();
            }
            throw new ESqlDbException("[TSqlDbFactory:readIteratorWithVertConv]" + res.getDbControllerDescription() + " Błąd braku zasobów podczas odczytu danych z bazy, Info: " + infoStr, e);
        } catch (RuntimeException e) {
            String infoStr = prepareInfoSql(sqlQuery, params);
            if (releaseRes) {
                res.release();
            }
            throw new ESqlDbException("[TSqlDbFactory:readIteratorWithVertConv]" + res.getDbControllerDescription() + " Błąd braku zasobów podczas odczytu danych z bazy, Info: " + infoStr, e);
        }

        if (converter == null) {
            return UdrFactory.createUdrClosableIterator(resultSet);
        } else {
            return UdrFactory.createUdrClosableIterator(resultSet, converter);
        }
    }

    public static UdrStruct readStructWithRowConv(ISqlDbResource res, //obiekt zasobu bazodanowego
                                                  String sqlQuery, //zapytanie SQL
                                                  ArrayList<ISqlDbStatementParam> params, //lista paramertow dzapytania (PreparedStatement)
                                                  UdrRowConverter converter,//Konwerter kolumn zwracanych przez zapytanie na kolekcje UdrStruct
                                                  String someRowNotFoundMsg, //nieokreślony wyjątek w przypadku braku jakiegokolwiek rekordu zwróconego z zapytania
                                                  boolean releaseRes//[wejściowy] wskazuje czy na końcu metody ma zostac zwolniony obiekt zasobu (lub c2p dla wielowątkowych BD)
    ) throws ESqlDbException {
        // Only the first row is returned and any further rows are ignored. For a query yielding
        // three rows, next() is called once and the first row's struct comes back. When no row
        // exists, the caller-supplied someRowNotFoundMsg is appended to the ESqlDbException text.
        UdrClosableIterator i = readIteratorWithRowConv(res, sqlQuery, params, converter, releaseRes);
        try {
            if (i.next()) {
                return i.getCurrentValue();
            } else {
                throw new ESqlDbException("[TSqlDbFactory:readStructWithRowConv]" + res.getDbControllerDescription() + " " + someRowNotFoundMsg);
            }
        } catch (UdrException e2) {
            throw new ESqlDbException("[TSqlDbFactory:readStructWithRowConv]" + res.getDbControllerDescription() + " Błąd typu Udr podczas odczytu rekordu", e2);
        } finally {
            // The iterator is closed on every outcome, including the no-row exception and a
            // UdrException from next or getCurrentValue. If readIteratorWithRowConv itself throws,
            // no iterator exists and that exception propagates unchanged.
            i.close();
        }
    }

    public static UdrStruct readStructOrNullWithRowConv(ISqlDbResource res, //obiekt zasobu bazodanowego
                                                        String sqlQuery, //zapytanie SQL
                                                        ArrayList<ISqlDbStatementParam> params, //lista paramertow dzapytania (PreparedStatement)
                                                        UdrRowConverter converter,//Konwerter kolumn zwracanych przez zapytanie na kolekcje UdrStruct
                                                        boolean releaseRes//[wejściowy] wskazuje czy na końcu metody ma zostac zwolniony obiekt zasobu (lub c2p dla wielowątkowych BD)
    ) throws ESqlDbException {
        // Differs from readStructWithRowConv only in returning null instead of throwing when the
        // query yields no row, so callers must check for null.
        UdrClosableIterator i = readIteratorWithRowConv(res, sqlQuery, params, converter, releaseRes);
        try {
            if (i.next()) {
                return i.getCurrentValue();
            } else {
                return null;
            }
        } catch (UdrException e2) {
            throw new ESqlDbException("[TSqlDbFactory:readStructOrNullWithRowConv]" + res.getDbControllerDescription() + " Błąd typu Udr podczas odczytu rekordu", e2);
        } finally {
            // Closing here runs whether a row was found, none was found or reading failed.
            i.close();
        }
    }

    public static UdrStruct readStructWithVertConv(ISqlDbResource res, //obiekt zasobu bazodanowego
                                                   String sqlQuery, //zapytanie SQL
                                                   ArrayList<ISqlDbStatementParam> params, //lista paramertow dzapytania (PreparedStatement)
                                                   UdrVerticalConverter converter,//Konwerter kolumn zwracanych przez zapytanie na kolekcje UdrStruct
                                                   String someRowNotFoundMsg, //nieokreślony wyjątek w przypadku braku jakiegokolwiek rekordu zwróconego z zapytania
                                                   boolean releaseRes//[wejściowy] wskazuje czy na końcu metody ma zostac zwolniony obiekt zasobu (lub c2p dla wielowątkowych BD)
    ) throws ESqlDbException {
        // Same first-row-only logic as readStructWithRowConv, built on the vertical-converter
        // iterator. The iterator is closed in finally on every outcome.
        UdrClosableIterator i = readIteratorWithVertConv(res, sqlQuery, params, converter, releaseRes);
        try {
            if (i.next()) {
                return i.getCurrentValue();
            } else {
                throw new ESqlDbException("[TSqlDbFactory:readStructWithVertConv]" + res.getDbControllerDescription() + " " + someRowNotFoundMsg);
            }
        } catch (UdrException e2) {
            throw new ESqlDbException("[TSqlDbFactory:readStructWithVertConv] " + res.getDbControllerDescription() + "Błąd odczytu danych z bazy", e2);
        } finally {
            i.close();
        }
    }

    public static UdrStruct readStructOrNullWithVertConv(ISqlDbResource res, //obiekt zasobu bazodanowego
                                                         String sqlQuery, //zapytanie SQL
                                                         ArrayList<ISqlDbStatementParam> params, //lista paramertow dzapytania (PreparedStatement)
                                                         UdrVerticalConverter converter,//Konwerter kolumn zwracanych przez zapytanie na kolekcje UdrStruct
                                                         boolean releaseRes//[wejściowy] wskazuje czy na końcu metody ma zostac zwolniony obiekt zasobu (lub c2p dla wielowątkowych BD)
    ) throws ESqlDbException {
        // Returns null instead of throwing when no row exists; otherwise it behaves like
        // readStructWithVertConv.
        UdrClosableIterator i = readIteratorWithVertConv(res, sqlQuery, params, converter, releaseRes);
        try {
            if (i.next()) {
                return i.getCurrentValue();
            } else {
                return null;
            }
        } catch (UdrException e2) {
            throw new ESqlDbException("[TSqlDbFactory:readStructWithVertConv] " + res.getDbControllerDescription() + "Błąd odczytu danych z bazy", e2);
        } finally {
            i.close();
        }
    }

    /**
     * zapisuje wszystko co dostanie jako PreparedStatement. Wywołuje wszystkie
     * zapytania jako zapytania PreparedStatement
     */
    public static int write(ISqlDbResource res,             //obiekt zasobu bazy danych
                            String updateFromClause,        //zapytanie będące dowolnym poleceniem aktualizacji lub wstawiania aktuaizującym lub modyfikującym dane w bazie
                            ArrayList<ISqlDbStatementParam> params,//lista parametrów zapytania
                            String saveResultSelect, //zapytanie typu select; jeśli niepuste, wartość pierwszej kolumny pierwszego rekordu zostanie zwrócona jako wynik
            boolean releaseRes
    )
            throws ESqlDbException {

        if (res == null) {
            throw new ESqlDbException("[TSqlDbFactory:write] Brak obiektu zasobu bazodanowego");
        }

        Statement retStatement = null;
        PreparedStatement updateStatement = null;
        // Stays -1 when saveResultSelect is empty or yields no row, so -1 tells the caller that no
        // value was read.
        int ret = -1;

        try {

            // The update runs first and its statement is closed before the follow-up select. That
            // select then runs as a plain Statement on the same resource, with no parameters
            // bound.
            updateStatement = res.prepareStatement(updateFromClause);
            fillPreparedStatement(params, updateStatement);
            updateStatement.executeUpdate();
            updateStatement.close();

            // saveResultSelect must not be null; pass an empty string to skip the follow-up query.
            // A null fails here and is reported as a write error.
            if (saveResultSelect.length() > 0) {
                retStatement = res.createStatement();
                ResultSet retRs = retStatement.executeQuery(saveResultSelect);
                if (retRs.next()) {
                    // The first column of the first row is read as a BigDecimal and truncated by
                    // intValue, so 42.7 becomes 42. Any later rows are ignored.
                    ret = retRs.getBigDecimal(1).intValue();
                }
                retStatement.close();
            }

        } catch (SQLException e) {
            // The diagnostic text is built in the catch block, before the finally block clears
            // params, so it still lists the bound values.
            String infoStr = prepareInfoSql(updateFromClause, params);
            throw new ESqlDbException("[TSqlDbFactory:write] " + res.getDbControllerDescription() + "Błąd zapisu do bazy danych, Info: " + infoStr, e);
        } catch (Exception e) {
            String infoStr = prepareInfoSql(updateFromClause, params);
            throw new ESqlDbException("[TSqlDbFactory:write]" + res.getDbControllerDescription() + " Błąd zapisu do bazy danych, Info: " + infoStr, e);
        } finally {
            // The caller's list is emptied on every outcome, so it must be refilled before being
            // used for another call.
            params.clear();
            if (retStatement != null) {
                try {
                    retStatement.close();
                } catch (SQLException ex) {
                }
            }
            // Closing a statement that was already closed above is a no-op in JDBC, so these calls
            // matter only when an exception skipped the earlier close. Statements are closed
            // before the resource is released.
            closeQuietly(updateStatement);
            if (releaseRes) {
                res.release();
            }
        }

        return ret;
    }

    /**
     * zapisuje wszystko co dostanie jako PreparedStatement. Wywołuje wszystkie
     * zapytania jako PreparedStatement
     */
    public static void writeBatch(ISqlDbResource res,             //obiekt zasobu bazy danych
                                  String updateClause,              //zapytanie będące dowolnym poleceniem aktualizacji lub wstawiania aktuaizującym lub modyfikującym dane w bazie
                                  ArrayList<ISqlDbStatementParam>[] params,//tablica list parametrów, po jednej na każdy rekord wsadu
                                  boolean releaseRes
    )
            throws ESqlDbException {

        // A null resource is rejected up front, so no release is attempted even when releaseRes is
        // true.
        if (res == null) {
            throw new ESqlDbException("[TSqlDbFactory:write] Brak obiektu zasobu bazodanowego");
        }

        PreparedStatement updateStatement = null;
        try {

            updateStatement = res.prepareStatement(updateClause);
            // Each list in the array is bound onto the same statement and added as one batch
            // entry, so an array of 3 lists sends 3 rows in a single executeBatch call.
            fillPreparedStatement(params, updateStatement);
            updateStatement.executeBatch();
            updateStatement.close();

        } catch (SQLException e) {
            // The array overload of prepareInfoSql reports only the number of lists, not their
            // values. Unlike write, this method leaves the parameter lists intact.
            String infoStr = prepareInfoSql(updateClause, params);
            throw new ESqlDbException("[TSqlDbFactory:write] " + res.getDbControllerDescription() + "Błąd zapisu do bazy danych, Info: " + infoStr, e);
        } catch (Exception e) {
            String infoStr = prepareInfoSql(updateClause, params);
            throw new ESqlDbException("[TSqlDbFactory:write]" + res.getDbControllerDescription() + " Błąd zapisu do bazy danych, Info: " + infoStr, e);
        } finally {
            closeQuietly(updateStatement);
            if (releaseRes) {
                res.release();
            }
        }
    }

    /**
     * Both statements belong to the caller and stay open after the call, so they can be reused
     * across calls; only the follow-up result set is closed here. The follow-up statement is
     * executed as given, without binding parameters, and its first column is truncated to int as
     * in write. A result of -1 means there was no follow-up statement or no row. No resource is
     * involved, so nothing is released.
     */
    public static int writePrepared(PreparedStatement updateStatement,      //instrukcja zapytania PreparedStatement
                                    ArrayList<ISqlDbStatementParam> params, //lista paramertow dzapytania Insert
                                    PreparedStatement saveResultSelect      //instrukcja odczytu; jeśli podana (!= null), wartość pierwszej kolumny pierwszego rekordu zostanie zwrócona jako wynik
    )
            throws ESqlDbException {

        int ret = -1;

        try {

            fillPreparedStatement(params, updateStatement);
            updateStatement.executeUpdate();

            if (saveResultSelect != null) {
                ResultSet retRs = saveResultSelect.executeQuery();
                if (retRs.next()) {
                    ret = retRs.getBigDecimal(1).intValue();
                }
                retRs.close();
            }

        } catch (SQLException e) {
            throw new ESqlDbException("[TSqlDbFactory:writePrepared] Błąd zapisu do bazy danych", e);
        } catch (Exception e) {
            throw new ESqlDbException("[TSqlDbFactory:writePrepared] Błąd zapisu do bazy danych", e);
        } finally {
            // The parameter list is emptied whether the update succeeded or failed.
            params.clear();
        }
        return ret;
    }

    /**
     * UNIWERSALNIE wywołuje procedurę skłądowaną
     */
    public static void writeCall(ISqlDbResource res,             //obiekt zasobu bazy danych
                                 String callClause,              //zapytanie będące instrukcją CALL (lub odpowiednikiem dla konkretnej bazy używanego DriverManagera
                                 ArrayList<ISqlDbStatementParam> params,//lista parametrów wywołania
                                 boolean releaseRes
    )
            throws ESqlDbException {

        if (res == null) {
            throw new ESqlDbException("[TSqlDbNamedFactory:writeCall] Brak obiektu zasobu bazodanowego");
        }

        CallableStatement callStatement = null;

        try {

            // CallableStatement extends PreparedStatement, so the same binding routine applies.
            // Only input positions are bound, and no output values are read back after execute.
            callStatement = res.prepareCall(callClause);
            fillPreparedStatement(params, callStatement);
            callStatement.execute();

        } catch (SQLException e) {
            String infoStr = prepareInfoSql(callClause, params);
            throw new ESqlDbException("[PosPremium:TPcmDbLib:udrSave] " + res.getDbControllerDescription() + "Błąd zapisu do bazy danych, Info: " + infoStr, e);
        } catch (Exception e) {
            String infoStr = prepareInfoSql(callClause, params);
            throw new ESqlDbException("[PosPremium:TPcmDbLib:udrSave]" + res.getDbControllerDescription() + " Błąd zapisu do bazy danych, Info: " + infoStr, e);
        } finally {
            // On every outcome, params is cleared and the call statement closed before the
            // resource is released.
            params.clear();
            if (callStatement != null) {
                try {
                    callStatement.close();
                } catch (SQLException ex) {
                }
            }
            if (releaseRes) {
                res.release();
            }
        }
    }

    /**
     * lista parametrów statements
     */
    public static ArrayList<ISqlDbStatementParam> createEmptyParamList() {
        // Returns a new empty list that callers fill with createParam results before passing it to
        // the read and write methods.
        return new ArrayList<ISqlDbStatementParam>();
    }

    public static ArrayList<ISqlDbStatementParam> createOneIntIdParamList(UdrIdentifier id,   //obiekt identifikatora
                                                                          IUdrIdFactory idFactory) throws ESqlDbException {//fabryka identyfikatorów
        Integer id0;
        try {
            // The identifier factory turns the identifier into an Integer, which is bound at
            // position 1. A conversion failure is rewrapped with the same message.
            id0 = idFactory.getIntFromId(id);
        } catch (UdrException e) {
            throw new ESqlDbException(e.getMessage(), e);
        }
        ArrayList<ISqlDbStatementParam> ret = new ArrayList<>();
        ret.add(createParam(1, id0));
        return ret;
    }

    public static ArrayList<ISqlDbStatementParam> createTwoIntIdParamList(UdrIdentifier idA, UdrIdentifier idB,
                                                                          IUdrIdFactory idFactory) throws ESqlDbException {//fabryka identyfikatorów
        Integer id0, id1;
        try {
            id0 = idFactory.getIntFromId(idA);
        } catch (UdrException e) {
            throw new ESqlDbException(e.getMessage(), e);
        }

        ArrayList<ISqlDbStatementParam> ret = new ArrayList<>();
        ret.add(createParam(1, id0));

        // If converting the second identifier fails, the list that already holds position 1 is
        // discarded along with the exception. On success, positions 1 and 2 hold idA and idB.
        try {
            id1 = idFactory.getIntFromId(idB);
        } catch (UdrException e) {
            throw new ESqlDbException(e.getMessage(), e);
        }
        ret.add(createParam(2, id1));
        return ret;
    }

    public static ArrayList<ISqlDbStatementParam> createOneDateTimeParamList(IDateTime timeStamp) {
        ArrayList<ISqlDbStatementParam> ret = new ArrayList<>();
        // Bound at position 1, matching a statement with a single placeholder; the string variant
        // below follows the same pattern.
        ret.add(createParam(1, timeStamp));
        return ret;
    }

    public static ArrayList<ISqlDbStatementParam> createOneStringParamList(String param) {
        ArrayList<ISqlDbStatementParam> ret = new ArrayList<>();
        ret.add(createParam(1, param));
        return ret;
    }

    /**
     * Binds each entry at its own index according to its type. A null value is bound with setNull
     * using the JDBC type shown in its branch: CHAR for strings, INTEGER for integers, BIGINT for
     * numbers and TIMESTAMP for timestamps. An entry whose type matches none of the four cases
     * binds nothing, and an empty list leaves the statement unchanged.
     */
    private static void fillPreparedStatement(ArrayList<ISqlDbStatementParam> params, PreparedStatement stmt) throws SQLException {

        for (int i = 0; i < params.size(); i++) {
            ISqlDbStatementParam p = params.get(i);
            switch (p.getType()) {
                case STRING:
                    if (p.isNullValue()) {
                        stmt.setNull(p.getIndex(), Types.CHAR);
                        continue;
                    }
                    stmt.setString(p.getIndex(), (String) p.getValue());
                    continue;
                case INTEGER:
                    if (p.isNullValue()) {
                        stmt.setNull(p.getIndex(), Types.INTEGER);
                        continue;
                    }
                    // The stored value must be an Integer for this cast and unboxing to succeed.
                    stmt.setInt(p.getIndex(), (Integer) p.getValue());
                    continue;
                case NUMBER:
                    if (p.isNullValue()) {
                        stmt.setNull(p.getIndex(), Types.BIGINT);
                        continue;
                    }
                    // The value is passed through round(4) first. If the result is integral and fits
                    // in an int it is bound with setInt; otherwise it is bound as a BigDecimal.
                    INumber num = ((INumber) p.getValue()).round(4);
                    // BigInteger.bitLength excludes the sign bit, so a value below 32 means the
                    // integer lies within int range. For example, 5 has bitLength 3 and goes
                    // through setInt, and -2147483648 has bitLength 31 and also fits. 3000000000
                    // has bitLength 32 and is bound as a BigDecimal, as is any non-integral value.
                    if (num.isIntegral() && num.asBigDecimal().toBigInteger().bitLength() < 32) {
                        stmt.setInt(p.getIndex(), num.asInt());
                        continue;
                    }
                    stmt.setBigDecimal(p.getIndex(), num.asBigDecimal());
                    continue;
                case TIMESTAMP:
                    if (p.isNullValue()) {
                        stmt.setNull(p.getIndex(), Types.TIMESTAMP);
                        continue;
                    }
                    // The stored value must already be a java.sql.Timestamp for this cast to
                    // succeed.
                    stmt.setTimestamp(p.getIndex(), (Timestamp) p.getValue());
                    continue;
            }

        }
    }

    /**
     * Binds each list in turn and adds it to the batch. JDBC keeps parameter values in force until
     * they are cleared, so a position missing from one list reuses the value bound by the previous
     * list.
     */
    private static void fillPreparedStatement(ArrayList<ISqlDbStatementParam>[] params, PreparedStatement stmt) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            fillPreparedStatement(params[i], stmt);
            stmt.addBatch();
        }
    }

    /**
     * Closes the statement if one exists and swallows any SQLException, so cleanup never replaces
     * the exception already being reported.
     */
    static void closeQuietly(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException ex) {
            }
        }
    }

    /**
     * Each parameter becomes a segment of the form |I=index;T=type;V=value|. With a string "abc"
     * at 1 and an integer 7 at 2, and assuming the type prints as its constant name, the result is
     * |I=1;T=STRING;V=abc||I=2;T=INTEGER;V=7|. Null values print as null, and an empty list leaves
     * nothing after "Dane: ".
     */
    private static String prepareInfoSql(String sqlQuery, ArrayList<ISqlDbStatementParam> params) {
        String infoStr = "";
        String INDEX_TAG = "I";
        String TYPE_TAG = "T";
        String VALUE_TAG = "V";
        String TAGS_SEPARATOR = ";";
        String TAG_START_SIGN = "|";
        String TAG_END_SIGN = "|";
        String TAG1_CONTENT_TMPL = INDEX_TAG + "=%d" + TAGS_SEPARATOR + TYPE_TAG + "=%s" + TAGS_SEPARATOR + VALUE_TAG + "=%s";

        //akumulacja wartości tagów parametrów
        for (int i = 0; i < params.size(); i++) {
            ISqlDbStatementParam p = params.get(i);
            infoStr += String.format(TAG_START_SIGN + TAG1_CONTENT_TMPL + TAG_END_SIGN, p.getIndex(), p.getType().toString(),
                    p.getValue() == null ? "null" : p.getValue().toString());
        }

        infoStr = "Polecenie SQL: " + sqlQuery + "  Dane: " + infoStr;
        return infoStr;
    }

    /**
     * Batch diagnostics list only the number of parameter lists; for an array of 3 the text ends
     * with "3 rekordów".
     */
    private static String prepareInfoSql(String sqlQuery, ArrayList<ISqlDbStatementParam>[] params) {
        String infoStr = "" + params.length + " rekordów";
        infoStr = "Polecenie SQL: " + sqlQuery + "  Dane: " + infoStr;
        return infoStr;
    }

    /**
     * konwerter zwracający pustą mapę kolumn i puste wiersze
     */
    public static UdrRowConverter createEmptyUdrRowConverter() {
        // Every row maps to a zero-length array and the column map is replaced by an empty one, so
        // the resulting structs carry no fields.
        UdrRowConverter conv = new UdrRowConverter() {

            @Override
            public Object[] convertRow(UdrColumnMap columnMap, //mapa kolumn zapytania SQL
                                       Object[] rowValues //wartości kolumn bieżącego wiersza
            ) throws UdrException {
                return new Object[]{};

            }

            @Override
            public UdrColumnMap convertColumnMap(UdrColumnMap currentColumnMap) {
                return UdrFactory.createColumnMap();
            }
        };
        return conv;
    }

    /**
     * Reads the column named sqlName from each row and exposes it as a single INTEGER field named
     * udrName at position 0. The column map built below and the one-element array from convertRow
     * must stay aligned on that position.
     */
    public static UdrRowConverter createOneIntUdrRowConverter(final String udrName, final String sqlName) {
        UdrRowConverter conv = new UdrRowConverter() {

            @Override
            public Object[] convertRow(UdrColumnMap columnMap, //mapa kolumn zapytania SQL
                                       Object[] rowValues //wartości kolumn bieżącego wiersza
            ) throws UdrException {
                Object[] ret = new Object[1];
                Object val = rowValues[columnMap.get(sqlName).getColumnNumber()];
                // An SQL NULL becomes 0 rather than null, so afterwards an absent value cannot be
                // told apart from a stored zero.
                if (val == null) {
                    ret[0] = new Integer(0);
                } else {
                    ret[0] = UdrFactory.getValueAsInteger(val);
                }
                return ret;
            }

            @Override
            public UdrColumnMap convertColumnMap(UdrColumnMap currentColumnMap) {
                UdrColumnMap ret = UdrFactory.createColumnMap();
                ret.put(udrName, new TUdrColumnMapItem(0, UdrStruct.FieldType.INTEGER));
                return ret;
            }
        };
        return conv;
    }

    /**
     * Builds a column map item from a column position and field type, for callers writing their
     * own converters.
     */
    public static UdrRowConverter.UdrColumnMapItem createColumnMapItem(int columnNumber, UdrStruct.FieldType fieldType) {
        return new TUdrColumnMapItem(columnNumber, fieldType);
    }
}
