/*
 * Runs SQL against an ISqlDbResource using templates with named parameters, and builds the
 * parameter lists and row converters those calls take. TSqlNamedPreparedStatement turns a template
 * into positional SQL plus a map from lowercase parameter name to positions. fillPreparedStatement
 * binds every listed parameter at each of its positions. Read methods hand the open statement and
 * result set to a TDbSimpleResultSet wrapped in a UdrClosableIterator, and the single-record reads
 * take its first row and close it. Write methods execute the statement, can run a second query for
 * a generated id, then empty the caller's parameter list and release the resource when asked. The
 * schema probes choose their SQL by the resource's engine type.
 */
package pl.com.galnolix.sqldb;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.udr.TBasicUdrStruct;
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

/**
 *
 * Fabryka obiektów do obsługi bazy danych
 *
 */
public class TSqlDbNamedFactory {

    /**
     * Tworzy obiekt abstrakcyjnej bazy danych
     *
     * @param con - połączenie jdbc
     * @param dbServer - nazwa albo adres serwera bazy danych
     */
    public static ISqlDatabase createDb(
            Connection con,
            int loginTimeout,
            String dbServer,
            int dbPort,
            IEventJournal eventJournal
    ) throws SQLException {
        // Passes every argument unchanged to TSqlDatabase; nothing is checked or opened here
        // beyond what that constructor does.
        return new TSqlDatabase(
                con,
                loginTimeout,
                dbServer,
                dbPort,
                eventJournal
        );
    }

    /**
     * Creates a parameter that carries no value, only a type; fillPreparedStatement binds it with
     * setNull and the SQL type matching paramType.
     */
    public static ISqlDbStatementNamedParam createNullParam(
            String paramName,
            ISqlDbStatementBaseParam.ParamType paramType
    ) {
        return new TSqlNamedParam(paramName, paramType);
    }

    /**
     * The createParam overloads only pick the TSqlNamedParam constructor for the value's Java
     * type; which ParamType a value ends up with is decided by that constructor.
     */
    public static ISqlDbStatementNamedParam createParam(String paramName, BigDecimal paramValue) {
        return new TSqlNamedParam(paramName, paramValue);
    }

    public static ISqlDbStatementNamedParam createParam(String paramName, String paramValue) {
        return new TSqlNamedParam(paramName, paramValue);
    }

    public static ISqlDbStatementNamedParam createParam(String paramName, Integer paramValue) {
        return new TSqlNamedParam(paramName, paramValue);
    }

    public static ISqlDbStatementNamedParam createParam(String paramName, int paramValue) {
        return new TSqlNamedParam(paramName, paramValue);
    }

    public static ISqlDbStatementNamedParam createParam(String paramName, INumber paramValue) {
        return new TSqlNamedParam(paramName, paramValue);
    }

    public static ISqlDbStatementNamedParam createParam(String paramName, IDateTime paramValue) {
        return new TSqlNamedParam(paramName, paramValue);
    }

    public static ISqlDbStatementNamedParam createParam(String paramName, Date paramValue) {
        return new TSqlNamedParam(paramName, paramValue);
    }

    /**
     * Maps one struct field to a parameter of the same name by switching on the field's declared
     * type, casting the stored value to the Java type that type uses.
     */
    public static ISqlDbStatementNamedParam createParam(UdrStruct.UdrStructField udrField) {
        switch (udrField.getType()) {
            case BIGDECIMAL:
                return TSqlDbNamedFactory.createParam(udrField.getName(), (BigDecimal) udrField.getValue());
            case BOOLEAN:
                // Booleans are sent as the int 1 or 0, so such a field binds through the int
                // overload rather than as a boolean.
                return TSqlDbNamedFactory.createParam(udrField.getName(), (Boolean) udrField.getValue() ? 1 : 0);
            case DATE:
                return TSqlDbNamedFactory.createParam(udrField.getName(), (Date) udrField.getValue());
            case IDENTIFIER:
                return TSqlDbNamedFactory.createParam(udrField.getName(), (Integer) udrField.getValue());
            case INTEGER:
                return TSqlDbNamedFactory.createParam(udrField.getName(), (Integer) udrField.getValue());
            case STRING:
                return TSqlDbNamedFactory.createParam(udrField.getName(), (String) udrField.getValue());
            // STRUCT and TABLE fields have no scalar value to bind, so null is returned;
            // createParamList drops these nulls.
            case STRUCT:
                return null;
            case TABLE:
                return null;
        }

        // Reached only for a field type not listed in the switch; callers must treat the null as
        // "no parameter".
        return null;
    }

    /**
     * Opens a forward read over a parameterised query and returns it as an iterator of rows,
     * optionally reshaped by rowConverter. On any failure the resource is released if
     * releaseResourceAfterEnd is set, and the error is rethrown as ESqlDbException carrying the
     * template and the parameter values.
     */
    public static UdrClosableIterator readIteratorWithRowConv(
            ISqlDbResource sqlDbResource,
            String sqlTemplate,
            ArrayList<ISqlDbStatementNamedParam> paramList,
            UdrRowConverter rowConverter,
            boolean releaseResourceAfterEnd
    )
            throws ESqlDbException {

        TDbSimpleResultSet dbSimpleResultSet;

        if (sqlDbResource == null) {
            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithRowConv] Brak obiektu zasobu bazy danych");
        }

        try {

            // Parsing the template yields both the positional SQL to prepare and the
            // name-to-positions map used for binding; the two must come from the same parse.
            TSqlNamedPreparedStatement preparedStatementProvider = new TSqlNamedPreparedStatement(sqlTemplate);
            PreparedStatement preparedStatement = sqlDbResource.prepareStatement(preparedStatementProvider.getSqlStatement());
            ResultSet rs = null;
            // Binding and execution share one finally, so a failure in either leaves rs null and
            // the prepared statement is closed before the exception reaches the catch blocks
            // below.
            try {
                fillPreparedStatement(preparedStatementProvider.getParamsMap(), paramList, preparedStatement);
                rs = preparedStatement.executeQuery();
            } finally {
                // A non-null rs means the query succeeded; the statement must stay open then
                // because the result set still reads through it.
                if (rs == null) {
                    TSqlDbFactory.closeQuietly(preparedStatement);
                }
            }

            // From here the statement, result set and release flag belong to TDbSimpleResultSet;
            // this method no longer closes them, so the caller has to close the returned iterator,
            // as the readStruct methods do in their finally blocks.
            dbSimpleResultSet
                    = new TDbSimpleResultSet(rs, sqlDbResource, preparedStatement, releaseResourceAfterEnd);

        } catch (SQLException exception) {

            // The diagnostic text is built before the resource is released; each catch branch
            // follows the same three steps and differs only in its message.
            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithRowConv]" + sqlDbResource.getDbControllerDescription() + " Błąd odczytu danych z bazy, Info: " + infoSql, exception);

        } catch (UdrException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithRowConv]" + sqlDbResource.getDbControllerDescription() + " Błąd odczytu danych z bazy, Info: " + infoSql, exception);

        } catch (SqlDbOutOfResourcesException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithRowConv]" + sqlDbResource.getDbControllerDescription() + " Błąd braku zasobów podczas odczytu danych z bazy, Info: " + infoSql, exception);

        } catch (java.lang.RuntimeException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithRowConv]" + sqlDbResource.getDbControllerDescription() + " Błąd odczytu danych z bazy, Info: " + infoSql, exception);

        }

        // With no converter, the iterator presumably exposes the columns as the query returned
        // them; otherwise each row is passed through rowConverter first.
        if (rowConverter == null) {
            return UdrFactory.createUdrClosableIterator(dbSimpleResultSet, sqlTemplate);
        } else {
            return UdrFactory.createUdrClosableIterator(dbSimpleResultSet, rowConverter, sqlTemplate);
        }
    }

    /**
     * Same contract as readIteratorWithRowConv, but it runs sqlTemplate as literal SQL on a plain
     * Statement, so there are no parameters to bind and none appear in the error text.
     */
    public static UdrClosableIterator readIteratorWithRowConvStatic(
            ISqlDbResource sqlDbResource,
            String sqlTemplate,
            UdrRowConverter rowConverter,
            boolean releaseResourceAfterEnd
    )
            throws ESqlDbException {

        TDbSimpleResultSet dbSimpleResultSet;

        if (sqlDbResource == null) {
            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithRowConvStatic] Brak obiektu zasobu bazy danych");
        }

        // st is declared outside the try so the catch can close it when creation succeeded but
        // execution failed.
        Statement st = null;
        try {
            st = sqlDbResource.createStatement();
            ResultSet rs = st.executeQuery(sqlTemplate);
            dbSimpleResultSet
                    = new TDbSimpleResultSet(rs, sqlDbResource, st, releaseResourceAfterEnd);

        } catch (Throwable exception) {

            // Catching Throwable means even Errors trigger the statement close and the optional
            // release before being wrapped as ESqlDbException.
            TSqlDbFactory.closeQuietly(st);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithRowConvStatic]" + sqlDbResource.getDbControllerDescription() + " Błąd odczytu danych z bazy, Info: " + sqlTemplate, exception);

        }

        if (rowConverter == null) {
            return UdrFactory.createUdrClosableIterator(dbSimpleResultSet, sqlTemplate);
        } else {
            return UdrFactory.createUdrClosableIterator(dbSimpleResultSet, rowConverter, sqlTemplate);
        }
    }

    /**
     * Vertical-converter twin of readIteratorWithRowConv, with the same preparation, ownership
     * hand-off and release-on-failure rules; only the converter kind passed to UdrFactory differs.
     */
    public static UdrClosableIterator readIteratorWithVertConv(
            ISqlDbResource sqlDbResource,
            String sqlTemplate,
            ArrayList<ISqlDbStatementNamedParam> paramList,
            UdrVerticalConverter vertConverter,
            boolean releaseResourceAfterEnd
    )
            throws ESqlDbException {

        TDbSimpleResultSet dbSimpleResultSet = null;

        if (sqlDbResource == null) {
            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithVertConv] Brak obiektu zasobu bazy danych");
        }

        try {
            TSqlNamedPreparedStatement preparedStatementProvider = new TSqlNamedPreparedStatement(sqlTemplate);
            PreparedStatement preparedStatement = sqlDbResource.prepareStatement(preparedStatementProvider.getSqlStatement());
            ResultSet rs = null;
            try {
                fillPreparedStatement(preparedStatementProvider.getParamsMap(), paramList, preparedStatement);
                rs = preparedStatement.executeQuery();
            } finally {
                if (rs == null) {
                    TSqlDbFactory.closeQuietly(preparedStatement);
                }
            }
            // As in the row variant, on success the prepared statement stays open and is owned by
            // the TDbSimpleResultSet built here.
            dbSimpleResultSet
                    = new TDbSimpleResultSet(rs, sqlDbResource, preparedStatement, releaseResourceAfterEnd);

        } catch (SQLException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithVertConv]" + sqlDbResource.getDbControllerDescription() + " Błąd odczytu danych z bazy, Info: " + infoSql, exception);

        } catch (UdrException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithVertConv] " + sqlDbResource.getDbControllerDescription() + "Błąd odczytu danych z bazy, Info: " + infoSql, exception);

        } catch (SqlDbOutOfResourcesException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithVertConv]" + sqlDbResource.getDbControllerDescription() + " Błąd braku zasobów podczas odczytu danych z bazy, Info: " + infoSql, exception);

        } catch (java.lang.RuntimeException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithVertConv]" + sqlDbResource.getDbControllerDescription() + " Błąd braku zasobów podczas odczytu danych z bazy, Info: " + infoSql, exception);

        }

        if (vertConverter == null) {
            return UdrFactory.createUdrClosableIterator(dbSimpleResultSet, sqlTemplate);
        } else {
            return UdrFactory.createUdrClosableIterator(dbSimpleResultSet, vertConverter, sqlTemplate);
        }
    }

    /**
     * Literal-SQL variant for a vertical converter; follows readIteratorWithRowConvStatic step for
     * step.
     */
    public static UdrClosableIterator readIteratorWithVertConvStatic(
            ISqlDbResource sqlDbResource,
            String sqlTemplate,
            UdrVerticalConverter vertConverter,
            boolean releaseResourceAfterEnd
    )
            throws ESqlDbException {

        TDbSimpleResultSet dbSimpleResultSet = null;

        if (sqlDbResource == null) {
            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithVertConvStatic] Brak obiektu zasobu bazy danych");
        }

        Statement st = null;
        try {
            st = sqlDbResource.createStatement();
            ResultSet rs = st.executeQuery(sqlTemplate);
            dbSimpleResultSet
                    = new TDbSimpleResultSet(rs, sqlDbResource, st, releaseResourceAfterEnd);

        } catch (Throwable exception) {

            TSqlDbFactory.closeQuietly(st);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithVertConvStatic]" + sqlDbResource.getDbControllerDescription() + " Błąd odczytu danych z bazy, Info: " + sqlTemplate, exception);

        }

        if (vertConverter == null) {
            return UdrFactory.createUdrClosableIterator(dbSimpleResultSet, sqlTemplate);
        } else {
            return UdrFactory.createUdrClosableIterator(dbSimpleResultSet, vertConverter, sqlTemplate);
        }
    }

    /**
     * Same as the five-argument readIteratorWithVertConv, plus a JDBC fetch-size hint for how many
     * rows the driver pulls per round trip.
     */
    public static UdrClosableIterator readIteratorWithVertConv(
            ISqlDbResource sqlDbResource,
            String sqlTemplate,
            ArrayList<ISqlDbStatementNamedParam> paramList,
            UdrVerticalConverter vertConverter,
            boolean releaseResourceAfterEnd,
            int fetchSize
    )
            throws ESqlDbException {

        TDbSimpleResultSet dbSimpleResultSet = null;

        if (sqlDbResource == null) {
            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithVertConv] Brak obiektu zasobu bazy danych");
        }

        try {

            TSqlNamedPreparedStatement preparedStatementProvider = new TSqlNamedPreparedStatement(sqlTemplate);
            PreparedStatement preparedStatement = sqlDbResource.prepareStatement(preparedStatementProvider.getSqlStatement());
            ResultSet rs = null;
            try {
                fillPreparedStatement(preparedStatementProvider.getParamsMap(), paramList, preparedStatement);
                // The fetch size is set after binding but before executeQuery, the last point at
                // which it can affect this execution; a driver rejecting the value raises
                // SQLException, which closes the statement through the finally below.
                preparedStatement.setFetchSize(fetchSize);
                rs = preparedStatement.executeQuery();
            } finally {
                if (rs == null) {
                    TSqlDbFactory.closeQuietly(preparedStatement);
                }
            }

            dbSimpleResultSet
                    = new TDbSimpleResultSet(rs, sqlDbResource, preparedStatement, releaseResourceAfterEnd);

        } catch (SQLException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithVertConv]" + sqlDbResource.getDbControllerDescription() + " Błąd odczytu danych z bazy, Info: " + infoSql, exception);

        } catch (UdrException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithVertConv] " + sqlDbResource.getDbControllerDescription() + "Błąd odczytu danych z bazy, Info: " + infoSql, exception);

        } catch (SqlDbOutOfResourcesException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithVertConv]" + sqlDbResource.getDbControllerDescription() + " Błąd braku zasobów podczas odczytu danych z bazy, Info: " + infoSql, exception);

        } catch (java.lang.RuntimeException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }

            throw new ESqlDbException("[TSqlDbNamedFactory:readIteratorWithVertConv]" + sqlDbResource.getDbControllerDescription() + " Błąd braku zasobów podczas odczytu danych z bazy, Info: " + infoSql, exception);

        }

        if (vertConverter == null) {
            return UdrFactory.createUdrClosableIterator(dbSimpleResultSet, sqlTemplate);
        } else {
            return UdrFactory.createUdrClosableIterator(dbSimpleResultSet, vertConverter, sqlTemplate);
        }
    }

    /**
     * Reads exactly one record: the first row of the query, with any further rows ignored. An
     * empty result is an error carrying errorMessageIfNull.
     */
    public static UdrStruct readStructWithRowConv(
            ISqlDbResource sqlDbResource,
            String sqlTemplate,
            ArrayList<ISqlDbStatementNamedParam> paramList,
            UdrRowConverter rowConverter,
            String errorMessageIfNull,
            boolean releaseResourceAfterEnd
    )
            throws ESqlDbException {

        UdrStruct result = null;
        // The iterator is opened before the try, so a failure to open it propagates straight from
        // readIteratorWithRowConv, which has already handled release.
        UdrClosableIterator cIter = TSqlDbNamedFactory.readIteratorWithRowConv(sqlDbResource, sqlTemplate, paramList, rowConverter, releaseResourceAfterEnd);

        try {

            if (cIter.next()) {

                result = cIter.getCurrentValue();

            } else {

                // An empty result raises this error, whose text is just errorMessageIfNull after
                // the controller description; the finally still closes the iterator.
                throw new ESqlDbException("[TSqlDbNamedFactory:readStructWithRowConv]" + sqlDbResource.getDbControllerDescription() + " " + errorMessageIfNull);

            }

        } catch (UdrException exception) {

            throw new ESqlDbException("[TSqlDbNamedFactory:readStructWithRowConv]" + sqlDbResource.getDbControllerDescription() + " Błąd typu Udr podczas odczytu rekordu", exception);

        } finally {

            // Closing in finally frees the statement and result set on every path, including when
            // a row was read successfully.
            cIter.close();

        }

        return result;
    }

    /**
     * Like readStructWithRowConv, but an empty result gives null instead of an exception.
     */
    public static UdrStruct readStructOrNullWithRowConv(
            ISqlDbResource sqlDbResource,
            String sqlTemplate,
            ArrayList<ISqlDbStatementNamedParam> paramList,
            UdrRowConverter rowConverter,
            boolean releaseResourceAfterEnd
    )
            throws ESqlDbException {

        UdrStruct result = null;
        UdrClosableIterator cIter = TSqlDbNamedFactory.readIteratorWithRowConv(sqlDbResource, sqlTemplate, paramList, rowConverter, releaseResourceAfterEnd);

        try {

            // Only the first row is taken, so a query that matches several rows still returns one
            // struct, whichever the database delivered first.
            if (cIter.next()) {

                result = cIter.getCurrentValue();

            }

        } catch (UdrException exception) {

            throw new ESqlDbException("[TSqlDbNamedFactory:readStructOrNullWithRowConv]" + sqlDbResource.getDbControllerDescription() + " Błąd typu Udr podczas odczytu rekordu", exception);

        } finally {

            cIter.close();

        }

        return result;
    }

    /**
     * Vertical-converter form of readStructWithRowConv: first row or an error carrying
     * errorMessageIfNull, iterator closed in all cases.
     */
    public static UdrStruct readStructWithVertConv(
            ISqlDbResource sqlDbResource,
            String sqlTemplate,
            ArrayList<ISqlDbStatementNamedParam> paramList,
            UdrVerticalConverter vertConverter,
            String errorMessageIfNull,
            boolean releaseResourceAfterEnd
    )
            throws ESqlDbException {

        UdrStruct result = null;
        UdrClosableIterator cIter = TSqlDbNamedFactory.readIteratorWithVertConv(sqlDbResource, sqlTemplate, paramList, vertConverter, releaseResourceAfterEnd);

        try {

            if (cIter.next()) {

                result = cIter.getCurrentValue();

            } else {

                throw new ESqlDbException("[TSqlDbNamedFactory:readStructWithVertConv]" + sqlDbResource.getDbControllerDescription() + " " + errorMessageIfNull);

            }

        } catch (UdrException exception) {

            throw new ESqlDbException("[TSqlDbNamedFactory:readStructWithVertConv] " + sqlDbResource.getDbControllerDescription() + "Błąd odczytu danych z bazy", exception);

        } finally {

            cIter.close();

        }

        return result;
    }

    /**
     * Vertical-converter form of readStructOrNullWithRowConv; returns null when the query yields
     * no rows.
     */
    public static UdrStruct readStructOrNullWithVertConv(
            ISqlDbResource sqlDbResource,
            String sqlTemplate,
            ArrayList<ISqlDbStatementNamedParam> paramList,
            UdrVerticalConverter vertConverter,
            boolean releaseResourceAfterEnd
    )
            throws ESqlDbException {

        UdrStruct result = null;
        UdrClosableIterator cIter = TSqlDbNamedFactory.readIteratorWithVertConv(sqlDbResource, sqlTemplate, paramList, vertConverter, releaseResourceAfterEnd);

        try {

            if (cIter.next()) {

                result = cIter.getCurrentValue();

            }

        } catch (UdrException exception) {

            throw new ESqlDbException("[TSqlDbNamedFactory:readStructWithVertConv] " + sqlDbResource.getDbControllerDescription() + "Błąd odczytu danych z bazy", exception);

        } finally {

            cIter.close();

        }

        return result;
    }

    /**
     * Executes one parameterised data-changing statement and, if
     * sqlTemplateForLastAutoIncrementValue is not empty, runs that query to fetch a generated key.
     * Returns that key, or -1 when no lookup was requested or it returned no row.
     */
    public static int write(
            ISqlDbResource sqlDbResource,
            String sqlTemplate,
            ArrayList<ISqlDbStatementNamedParam> paramList,
            String sqlTemplateForLastAutoIncrementValue,
            boolean releaseResourceAfterEnd
    )
            throws ESqlDbException {

        if (sqlDbResource == null) {
            throw new ESqlDbException("[TSqlDbNamedFactory:write] Brak obiektu zasobu bazodanowego");
        }

        Statement st = null;
        // -1 is the result whenever no id is read, so callers cannot tell "no lookup" from "lookup
        // returned no row".
        int newId = -1;

        try {

            TSqlNamedPreparedStatement preparedStatementProvider = new TSqlNamedPreparedStatement(sqlTemplate);
            // The prepared statement lives only for this one execution; it is closed in the inner
            // finally before the id query starts.
            PreparedStatement ps = sqlDbResource.prepareStatement(preparedStatementProvider.getSqlStatement());
            try {
                fillPreparedStatement(preparedStatementProvider.getParamsMap(), paramList, ps);
                ps.executeUpdate();
            } finally {
                TSqlDbFactory.closeQuietly(ps);
            }

            // An empty string skips the id lookup; the lookup runs on the same resource, so on
            // engines where the last id is kept per connection it sees this insert.
            if (sqlTemplateForLastAutoIncrementValue.length() > 0) {

                st = sqlDbResource.createStatement();
                ResultSet rs = st.executeQuery(sqlTemplateForLastAutoIncrementValue);

                if (rs.next()) {
                    // The first column is read as a BigDecimal and narrowed with intValue, which
                    // drops any fraction; for example a returned 42 gives 42.
                    newId = rs.getBigDecimal(1).intValue();
                }

                // Closing here and again in the finally is harmless, since closing an already
                // closed JDBC Statement has no effect.
                st.close();

            }

        } catch (SQLException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            throw new ESqlDbException("[TSqlDbNamedFactory:write] " + sqlDbResource.getDbControllerDescription() + "Błąd zapisu do bazy danych, Info: " + infoSql, exception);

        } catch (Exception exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            throw new ESqlDbException("[TSqlDbNamedFactory:write]" + sqlDbResource.getDbControllerDescription() + " Błąd zapisu do bazy danych, Info: " + infoSql, exception);

        } finally {

            // The caller's list is emptied on success and failure alike, so it cannot be reused
            // for a second call without refilling it.
            paramList.clear();

            if (st != null) {

                try {
                    st.close();
                } catch (SQLException exception0) {
                    // olewamy
                }

            }

            // Release comes last, after the statements that used the resource are closed.
            if (releaseResourceAfterEnd) {

                sqlDbResource.release();

            }

        }

        return newId;
    }

    /**
     * Runs each template of the array in order against the same parameter list; each template
     * binds only the names it contains. Statements executed before a failure stay executed, since
     * nothing here rolls back, and neither the resource nor the list is released or cleared.
     */
    public static void delete(
            ISqlDbResource sqlDbResource,
            String[] sqlTemplate,
            ArrayList<ISqlDbStatementNamedParam> paramList
    )
            throws ESqlDbException {

        if (sqlDbResource == null) {
            throw new ESqlDbException("[TSqlDbNamedFactory:write] Brak obiektu zasobu bazodanowego");
        }

        // Holds the template currently being run, so the error message names the statement that
        // failed rather than the whole batch.
        String infoSql = "";

        try {

            // An empty array runs nothing and returns normally.
            for (int i = 0; i < sqlTemplate.length; i++) {

                infoSql = sqlTemplate[i];

                TSqlNamedPreparedStatement preparedStatementProvider = new TSqlNamedPreparedStatement(infoSql);
                PreparedStatement ps = sqlDbResource.prepareStatement(preparedStatementProvider.getSqlStatement());
                try {
                    // Because fillPreparedStatement skips names missing from a template, one list
                    // can carry the parameters of all templates together.
                    fillPreparedStatement(preparedStatementProvider.getParamsMap(), paramList, ps);
                    ps.executeUpdate();
                } finally {
                    TSqlDbFactory.closeQuietly(ps);
                }
            }

        } catch (Exception exception) {

            // The diagnostic is rebuilt from the failing template and the full parameter list.
            infoSql = prepareInfoSql(infoSql, paramList);

            throw new ESqlDbException("[TSqlDbNamedFactory:write]" + sqlDbResource.getDbControllerDescription() + " Błąd zapisu do bazy danych, Info: " + infoSql, exception);

        }

    }

    /**
     * Executes one parameterised statement and returns the row count from executeUpdate; like
     * write, it always clears paramList and releases the resource when asked.
     */
    public static int writeUpdate(
            ISqlDbResource sqlDbResource,
            String sqlTemplate,
            ArrayList<ISqlDbStatementNamedParam> paramList,
            boolean releaseResourceAfterEnd
    )
            throws ESqlDbException {

        if (sqlDbResource == null) {
            throw new ESqlDbException("[TSqlDbNamedFactory:writeUpdate] Brak obiektu zasobu bazodanowego");
        }

        int result;

        try {

            TSqlNamedPreparedStatement preparedStatementProvider = new TSqlNamedPreparedStatement(sqlTemplate);
            PreparedStatement ps = sqlDbResource.prepareStatement(preparedStatementProvider.getSqlStatement());
            try {
                fillPreparedStatement(preparedStatementProvider.getParamsMap(), paramList, ps);
                // The count is assigned inside the inner try; if executeUpdate throws, control
                // goes to the catches and result is never returned unassigned.
                result = ps.executeUpdate();
            } finally {
                TSqlDbFactory.closeQuietly(ps);
            }

        } catch (SQLException exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            throw new ESqlDbException("[TSqlDbNamedFactory:writeUpdate] " + sqlDbResource.getDbControllerDescription() + "Błąd zapisu do bazy danych, Info: " + infoSql, exception);

        } catch (Exception exception) {

            String infoSql = prepareInfoSql(sqlTemplate, paramList);

            throw new ESqlDbException("[TSqlDbNamedFactory:writeUpdate]" + sqlDbResource.getDbControllerDescription() + " Błąd zapisu do bazy danych, Info: " + infoSql, exception);

        } finally {

            // Runs even when the method throws, so the caller's list is empty afterwards in every
            // case.
            paramList.clear();

            if (releaseResourceAfterEnd) {

                sqlDbResource.release();

            }

        }

        return result;
    }

    /**
     * Literal-SQL version of write: executes sqlTemplate with Statement.execute, so no parameters
     * are bound and the error text shows the raw SQL. It returns the generated id from the
     * optional lookup query, or -1.
     */
    public static int writeStatic(
            ISqlDbResource sqlDbResource,
            String sqlTemplate,
            String sqlTemplateForLastAutoIncrementValue,
            boolean releaseResourceAfterEnd
    )
            throws ESqlDbException {

        if (sqlDbResource == null) {
            throw new ESqlDbException("[TSqlDbNamedFactory:writeStatic] Brak obiektu zasobu bazodanowego");
        }

        int newId = -1;
        Statement st = null, st1 = null;

        try {

            st = sqlDbResource.createStatement();
            // execute accepts any statement kind, so this method also serves SQL that returns a
            // result set or nothing, with the outcome ignored.
            st.execute(sqlTemplate);
            st.close();

            // The id query uses a second statement st1, so each statement can be closed
            // independently in the finally.
            if (sqlTemplateForLastAutoIncrementValue.length() > 0) {

                st1 = sqlDbResource.createStatement();
                ResultSet rs = st1.executeQuery(sqlTemplateForLastAutoIncrementValue);
                if (rs.next()) {
                    newId = rs.getBigDecimal(1).intValue();
                }

                st1.close();

            }

        } catch (SQLException exception) {

            throw new ESqlDbException("[TSqlDbNamedFactory:writeStatic] " + sqlDbResource.getDbControllerDescription() + "Błąd zapisu do bazy danych, Info: " + sqlTemplate, exception);

        } catch (Exception exception) {

            throw new ESqlDbException("[TSqlDbNamedFactory:writeStatic]" + sqlDbResource.getDbControllerDescription() + " Błąd zapisu do bazy danych, Info: " + sqlTemplate, exception);

        } finally {

            // Both statements are closed in one try; a close failure is ignored, as in the other
            // write methods.
            try {

                if (st1 != null) {
                    st1.close();
                }

                if (st != null) {
                    st.close();
                }

            } catch (SQLException exception0) {
                // olewamy
            }

            if (releaseResourceAfterEnd) {

                sqlDbResource.release();

            }
        }

        return newId;
    }

    /**
     * Like write, but the prepared statement comes from a pre-parsed ISqlDbStatement, typically
     * from analizeSqlStatement, whose parameter map drives the binding. The statement is closed
     * after execution only if closePreparedStatementAfter or releaseResourceAfterEnd is set;
     * otherwise it is left open.
     */
    public static int writePrepared(
            ISqlDbResource sqlDbResource,
            ISqlDbStatement sqlDbStatement,
            ArrayList<ISqlDbStatementNamedParam> paramList,
            String sqlTemplateForLastAutoIncrementValue,
            boolean releaseResourceAfterEnd,
            boolean closePreparedStatementAfter
    )
            throws ESqlDbException {

        if (sqlDbResource == null) {
            throw new ESqlDbException("[TSqlDbNamedFactory:writePrepared] Brak obiektu zasobu bazodanowego");
        }

        PreparedStatement ps;
        Statement st = null;
        int newId = -1;

        try {

            // The ISqlDbStatement produces the PreparedStatement for this particular resource; how
            // it is created or kept is up to that object.
            ps = sqlDbStatement.getPreparedStatement(sqlDbResource);
            fillPreparedStatement(sqlDbStatement.getParamsMap(), paramList, ps);
            ps.executeUpdate();

            // Releasing the resource forces a close even when the caller asked to keep the
            // statement, since releaseResourceAfterEnd alone also triggers it.
            if ((closePreparedStatementAfter) || (releaseResourceAfterEnd)) {
                ps.close();
            }

            // Same optional id lookup as in write: first column, narrowed to int, -1 if absent.
            if (sqlTemplateForLastAutoIncrementValue.length() > 0) {

                st = sqlDbResource.createStatement();
                ResultSet rs = st.executeQuery(sqlTemplateForLastAutoIncrementValue);

                if (rs.next()) {
                    newId = rs.getBigDecimal(1).intValue();
                }

                st.close();

            }

        } catch (SQLException exception) {

            String infoSql = prepareInfoSql(sqlDbStatement.getSqlStatement(), paramList);

            throw new ESqlDbException("[TSqlDbNamedFactory:writePrepared] " + sqlDbResource.getDbControllerDescription() + "Błąd zapisu do bazy danych, Info: " + infoSql, exception);

        } catch (Exception exception) {

            String infoSql = prepareInfoSql(sqlDbStatement.getSqlStatement(), paramList);

            throw new ESqlDbException("[TSqlDbNamedFactory:writePrepared]" + sqlDbResource.getDbControllerDescription() + " Błąd zapisu do bazy danych, Info: " + infoSql, exception);

        } finally {

            // As in write, the list is cleared and the resource optionally released on every exit
            // path.
            paramList.clear();

            if (st != null) {

                try {
                    st.close();
                } catch (SQLException exception0) {
                    // olewamy
                }

            }

            if (releaseResourceAfterEnd) {

                sqlDbResource.release();

            }

        }

        return newId;
    }

    /**
     * Returns a new mutable list; the write methods empty whatever list they are given, so a fresh
     * one is needed per call if the same values are reused.
     */
    public static ArrayList<ISqlDbStatementNamedParam> createEmptyParamList() {
        return new ArrayList<ISqlDbStatementNamedParam>();
    }

    /**
     * Builds one parameter per struct field, in the struct's iteration order, reusing each field
     * name as the parameter name.
     */
    public static ArrayList<ISqlDbStatementNamedParam> createParamList(UdrStruct udrStruct) {

        ArrayList<ISqlDbStatementNamedParam> paramList = createEmptyParamList();
        Iterator<UdrStruct.UdrStructField> iter = udrStruct.asIterator();

        while (iter.hasNext()) {

            // STRUCT, TABLE and any unhandled field types come back as null from createParam.
            ISqlDbStatementNamedParam param = TSqlDbNamedFactory.createParam(iter.next());

            // Null parameters are dropped, so the list can be shorter than the struct's field
            // count.
            if (param != null) {
                paramList.add(param);
            }
        }

        return paramList;
    }

    /**
     * Converts the identifier to an int through udrIdFactory and wraps it as a single integer
     * parameter; a conversion failure is rethrown as ESqlDbException with the same message.
     */
    public static ArrayList<ISqlDbStatementNamedParam> createOneIntIdParamList(
            String paramName,
            UdrIdentifier id,
            IUdrIdFactory udrIdFactory
    ) throws ESqlDbException {

        Integer intId;

        try {
            // The id factory defines how an identifier becomes an int; this method adds no range
            // or null handling of its own.
            intId = new Integer(udrIdFactory.getIntFromId(id));
        } catch (UdrException exception) {
            throw new ESqlDbException(exception.getMessage(), exception);
        }

        ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<ISqlDbStatementNamedParam>();
        paramList.add(TSqlDbNamedFactory.createParam(paramName, intId));

        return paramList;

    }

    /**
     * Two-identifier form of createOneIntIdParamList, producing the first and second parameters in
     * that order.
     */
    public static ArrayList<ISqlDbStatementNamedParam> createTwoIntIdParamList(
            String paramFirstName,
            UdrIdentifier firstId,
            String paramSecondName,
            UdrIdentifier secondId,
            IUdrIdFactory udrIdFactory
    ) throws ESqlDbException {

        Integer intFirstId;
        Integer intSecondId;

        try {
            intFirstId = new Integer(udrIdFactory.getIntFromId(firstId));
        } catch (UdrException exception) {
            throw new ESqlDbException(exception.getMessage(), exception);
        }

        // The first parameter is added before the second identifier is converted; if that
        // conversion fails the method throws and the partly filled list is discarded.
        ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<ISqlDbStatementNamedParam>();
        paramList.add(TSqlDbNamedFactory.createParam(paramFirstName, intFirstId));

        try {
            intSecondId = new Integer(udrIdFactory.getIntFromId(secondId));
        } catch (UdrException exception) {
            throw new ESqlDbException(exception.getMessage(), exception);
        }

        paramList.add(TSqlDbNamedFactory.createParam(paramSecondName, intSecondId));

        return paramList;

    }

    /**
     * The createOne...ParamList helpers each return a new list with a single parameter, for
     * queries keyed by one value.
     */
    public static ArrayList<ISqlDbStatementNamedParam> createOneDateTimeParamList(
            String paramName,
            IDateTime value
    ) {

        ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<ISqlDbStatementNamedParam>();
        paramList.add(TSqlDbNamedFactory.createParam(paramName, value));

        return paramList;

    }

    public static ArrayList<ISqlDbStatementNamedParam> createOneStringParamList(
            String paramName,
            String value
    ) {

        ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<ISqlDbStatementNamedParam>();
        paramList.add(TSqlDbNamedFactory.createParam(paramName, value));

        return paramList;

    }

    public static ArrayList<ISqlDbStatementNamedParam> createOneIntParamList(
            String paramName,
            int value
    ) {

        ArrayList<ISqlDbStatementNamedParam> paramList = new ArrayList<ISqlDbStatementNamedParam>();
        paramList.add(TSqlDbNamedFactory.createParam(paramName, value));

        return paramList;

    }

    /**
     * Binds every parameter of paramList to each position the template assigned to its name. A
     * parameter whose name is absent from the template is skipped, and a name used several times
     * in the template is bound at all its positions. If the list holds the same name twice, the
     * later entry overwrites the earlier binding.
     */
    private static void fillPreparedStatement(
            HashMap<String, ArrayList<Integer>> preparedStatementParams,
            ArrayList<ISqlDbStatementNamedParam> paramList,
            PreparedStatement ps
    )
            throws SQLException {

        // Loops over the supplied parameters rather than the template's names, so a template name
        // with no matching parameter is simply left unbound here.
        for (int i = 0; i < paramList.size(); i++) {

            ISqlDbStatementNamedParam param = paramList.get(i);
            // The name is lowercased before the lookup, so matching ignores case only if the
            // parsed template stores its keys in lowercase.
            ArrayList<Integer> positions = preparedStatementParams.get(param.getName().toLowerCase());

            // Unknown names are skipped silently; this is what lets delete share one list across
            // several templates.
            if (positions == null) {
                continue;
            }

            // The switch covers STRING, INTEGER, NUMBER and TIMESTAMP; a parameter of any other
            // type is not bound at all.
            for (Integer posn : positions) {
                switch (param.getType()) {

                    case STRING:
                        if (param.isNullValue()) {
                            // Null strings are sent as SQL NULL typed CHAR; each case below uses
                            // its own SQL type for NULL.
                            ps.setNull(posn, Types.CHAR);
                        } else {
                            ps.setString(posn, (String) param.getValue());
                        }
                        break;
                    case INTEGER:
                        if (param.isNullValue()) {
                            ps.setNull(posn, Types.INTEGER);
                        } else {
                            ps.setInt(posn, (Integer) param.getValue());
                        }
                        break;
                    case NUMBER:
                        if (param.isNullValue()) {
                            // A null NUMBER is typed BIGINT for setNull, even though a non-null
                            // value may be bound as an int or as a BigDecimal.
                            ps.setNull(posn, Types.BIGINT);
                        } else {
                            // Rounds via round(4) before binding; if the rounded value is integral and
                            // fits in an int it goes through setInt, otherwise through setBigDecimal.
                            // For example, a value that rounds to 5 is sent as the int 5, while one
                            // that stays fractional is sent as a BigDecimal.
                            INumber number = ((INumber) param.getValue()).round(4);

                            // The magnitude test compares the absolute value with
                            // Integer.MAX_VALUE, so 2147483647 binds as an int while 3000000000
                            // and even -2147483648, whose absolute value is 2147483648, go through
                            // setBigDecimal.
                            if (number.isIntegral()
                                    && number.asBigDecimal().abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
                                ps.setInt(posn, number.asInt());
                            } else {
                                ps.setBigDecimal(posn, number.asBigDecimal());
                            }
                        }
                        break;
                    case TIMESTAMP:
                        if (param.isNullValue()) {
                            ps.setNull(posn, Types.TIMESTAMP);
                        } else {
                            // The value is cast to java.sql.Timestamp, so a TIMESTAMP parameter
                            // has to hold that class at this point or a ClassCastException is
                            // raised.
                            ps.setTimestamp(posn, (Timestamp) param.getValue());
                        }
                        break;
                }
            }

        }
    }

    /**
     * Renders the SQL template and every parameter into one diagnostic string for error messages;
     * it never throws, falling back to a shorter text when formatting fails.
     */
    private static String prepareInfoSql(String sqlTemplate, ArrayList<ISqlDbStatementNamedParam> paramList) {

        try {

            final String TYPES[] = {"N", "T", "V"};
            // Formatting with "%s" as arguments leaves literal %s placeholders, giving the pattern
            // |N=%s;T=%s;V=%s| for the name, type and value of each parameter.
            final String FORMAT_BUILD = String.format("|%s=%s;%s=%s;%s=%s|", TYPES[0], "%s", TYPES[1], "%s", TYPES[2], "%s");
            String paramString = "";

            for (int i = 0; i < paramList.size(); i++) {

                ISqlDbStatementNamedParam param = paramList.get(i);
                String paramValString;

                // A null value is written as the word null, so a null parameter does not fail the
                // formatting.
                if (param.getValue() == null) {
                    paramValString = "null";
                } else {
                    paramValString = param.getValue().toString();
                }

                // For example, a parameter named id with value 5 yields |N=id;T=...;V=5|, where T
                // is the type's toString.
                String tmp = String.format(FORMAT_BUILD, param.getName(), param.getType().toString(), paramValString);
                // Entries are appended with no separator; the bars delimit them, as in
                // |N=a;...||N=b;...|.
                paramString += tmp;

            }

            return "Polecenie SQL: " + sqlTemplate + "  Dane: " + paramString;

        } catch (Throwable ex) {

            // The failure is printed and then described in the returned text, so callers' error
            // paths still get a message and their original exception.
            ex.printStackTrace();

            return "Błędy przy przygotowywaniu InfoSql dla:" + sqlTemplate + " Throwable msg:" + ex.getLocalizedMessage();

        }
    }

    // Podwaja apostrofy, aby wartość mogła być bezpiecznie wstawiona do literału SQL
    private static String escapeSqlLiteral(String value) {
        // A null input returns null, and doubling each quote turns it's into it''s; the schema
        // probes below wrap these results in single quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The converter discards every column: the output column map is empty and each row becomes a
     * zero-length array.
     */
    public static UdrRowConverter createEmptyUdrRowConverter() {
        return new UdrRowConverter() {

            @Override
            public UdrColumnMap convertColumnMap(UdrColumnMap sourceUdrClmnMap) {
                UdrColumnMap result = UdrFactory.createColumnMap();

                return result;
            }

            @Override
            public Object[] convertRow(UdrColumnMap sourceUdrClmnMap, Object[] sourceValues) throws UdrException {
                Object[] resultValues;

                resultValues = new Object[0];

                return resultValues;
            }
        };
    }

    /**
     * Single-name form where the UDR field and the SQL column share valueName.
     */
    public static UdrRowConverter createOneIntUdrRowConverter(
            String valueName
    ) {
        return createOneIntUdrRowConverter(valueName, valueName);
    }

    /**
     * Exposes one SQL column, found by sqlValueName, as output column 0 of type BIGDECIMAL named
     * udrValueName.
     */
    public static UdrRowConverter createOneBigDecimalUdrRowConverter(
            final String udrValueName,
            final String sqlValueName
    ) {
        return new UdrRowConverter() {

            @Override
            public UdrColumnMap convertColumnMap(UdrColumnMap sourceUdrClmnMap) {

                UdrColumnMap result = UdrFactory.createColumnMap();
                // Index 0 here must match the slot convertRow fills in its one-element result
                // array.
                result.put(udrValueName, new TUdrColumnMapItem(0, UdrStruct.FieldType.BIGDECIMAL));

                return result;
            }

            @Override
            public Object[] convertRow(UdrColumnMap sourceUdrClmnMap, Object[] sourceValues) throws UdrException {
                Object[] resultValues;

                resultValues = new Object[1];

                // The source column is looked up by name on every row; a name missing from the
                // source map fails on the get call rather than producing a null.
                Object value = sourceValues[sourceUdrClmnMap.get(sqlValueName).getColumnNumber()];
                resultValues[0] = UdrFactory.getValueAsBigDecimal(value);

                return resultValues;
            }
        };
    }

    /**
     * Exposes one SQL column as an INTEGER field at position 0; a SQL NULL becomes 0 rather than
     * null.
     */
    public static UdrRowConverter createOneIntUdrRowConverter(
            final String udrValueName,
            final String sqlValueName
    ) {
        return new UdrRowConverter() {

            @Override
            public UdrColumnMap convertColumnMap(UdrColumnMap sourceUdrClmnMap) {

                UdrColumnMap result = UdrFactory.createColumnMap();
                result.put(udrValueName, new TUdrColumnMapItem(0, UdrStruct.FieldType.INTEGER));

                return result;
            }

            @Override
            public Object[] convertRow(UdrColumnMap sourceUdrClmnMap, Object[] sourceValues) throws UdrException {
                Object[] resultValues;

                resultValues = new Object[1];

                Object value = sourceValues[sourceUdrClmnMap.get(sqlValueName).getColumnNumber()];

                // Replacing NULL with 0 means readers of this field cannot tell a stored 0 from a
                // missing value.
                if (value == null) {
                    resultValues[0] = new Integer(0);
                } else {
                    resultValues[0] = UdrFactory.getValueAsInteger(value);
                }

                return resultValues;
            }
        };
    }

    /**
     * Turns one column into an identifier through idFactory. The source column is looked up by
     * udrValueName itself, so the SQL must return it under that name.
     */
    public static UdrRowConverter createOneUdrIdentifierRowConverter(
            final String udrValueName,
            final IUdrIdFactory idFactory
    ) {

        return new UdrRowConverter() {

            @Override
            public UdrColumnMap convertColumnMap(UdrColumnMap sourceUdrClmnMap) {

                UdrColumnMap result = UdrFactory.createColumnMap();
                result.put(udrValueName, new TUdrColumnMapItem(0, UdrStruct.FieldType.IDENTIFIER));

                return result;
            }

            @Override
            public Object[] convertRow(UdrColumnMap sourceUdrClmnMap, Object[] sourceValues) throws UdrException {
                Object[] resultValues;

                resultValues = new Object[1];
                int val;
                Object value;

                value = sourceValues[sourceUdrClmnMap.get(udrValueName).getColumnNumber()];

                // NULL is replaced by 0 before conversion, so a missing key still yields an
                // identifier built from 0, not the factory's null identifier.
                if (value == null) {
                    value = new Integer(0);
                }

                // getKeyIdAsInt reduces the raw column object to an int, which createFromInt then
                // turns into the identifier.
                val = UdrFactory.getKeyIdAsInt(value);
                resultValues[0] = idFactory.createFromInt(val);

                return resultValues;
            }
        };
    }

    /**
     * Like createOneUdrIdentifierRowConverter, except that a NULL column becomes
     * idFactory.createNullIdentifier() instead of an identifier built from 0.
     */
    public static UdrRowConverter createOneUdrNullIdentifierRowConverter(
            final String udrValueName,
            final IUdrIdFactory idFactory
    ) {

        return new UdrRowConverter() {

            @Override
            public UdrColumnMap convertColumnMap(UdrColumnMap sourceUdrClmnMap) {

                UdrColumnMap result = UdrFactory.createColumnMap();
                result.put(udrValueName, new TUdrColumnMapItem(0, UdrStruct.FieldType.IDENTIFIER));

                return result;
            }

            @Override
            public Object[] convertRow(UdrColumnMap sourceUdrClmnMap, Object[] sourceValues) throws UdrException {
                Object[] resultValues;

                resultValues = new Object[1];
                int val;
                Object value;

                value = sourceValues[sourceUdrClmnMap.get(udrValueName).getColumnNumber()];

                if (value == null) {
                    resultValues[0] = idFactory.createNullIdentifier();
                } else {
                    val = UdrFactory.getKeyIdAsInt(value);
                    resultValues[0] = idFactory.createFromInt(val);
                }

                return resultValues;
            }
        };
    }

    /**
     * Combines two SQL key columns into one IDENTIFIER field via createFromTwoInt, for keys stored
     * as two integer parts.
     */
    public static UdrRowConverter
            createUdrIdentifierFromTwoIntRowConverter(
                    final String udrValueName,
                    final String sqlFirstValueName,
                    final String sqlSecondValueName,
                    final IUdrIdFactory idFactory
            ) {

        return new UdrRowConverter() {

            @Override
            public UdrColumnMap convertColumnMap(UdrColumnMap sourceUdrClmnMap) {

                UdrColumnMap result = UdrFactory.createColumnMap();
                result.put(udrValueName, new TUdrColumnMapItem(0, UdrStruct.FieldType.IDENTIFIER));

                return result;
            }

            @Override
            public Object[] convertRow(UdrColumnMap sourceUdrClmnMap, Object[] sourceValues) throws UdrException {
                Object[] resultValues;

                resultValues = new Object[1];
                int key1Val;
                int key2Val;
                Object key1Value;
                Object key2Value;

                key1Value = sourceValues[sourceUdrClmnMap.get(sqlFirstValueName).getColumnNumber()];
                key2Value = sourceValues[sourceUdrClmnMap.get(sqlSecondValueName).getColumnNumber()];

                // Both parts must be present: if either column is NULL the whole identifier is the
                // factory's null identifier, for example (7, NULL) gives a null identifier.
                if (key1Value == null || key2Value == null) {
                    resultValues[0] = idFactory.createNullIdentifier();
                } else {

                    key1Val = UdrFactory.getKeyIdAsInt(key1Value);
                    key2Val = UdrFactory.getKeyIdAsInt(key2Value);

                    resultValues[0] = idFactory.createFromTwoInt(key1Val, key2Val);

                }

                return resultValues;
            }
        };
    }

    /**
     * Produces two IDENTIFIER fields at positions 0 and 1, each read from the SQL column of the
     * same name, with NULL mapped independently to a null identifier.
     */
    public static UdrRowConverter createTwoUdrIdentifierRowConverter(
            final String udrFirstValueName,
            final String udrSecondValueName,
            final IUdrIdFactory idFactory
    ) {

        return new UdrRowConverter() {

            @Override
            public UdrColumnMap convertColumnMap(UdrColumnMap sourceUdrClmnMap) {

                UdrColumnMap result = UdrFactory.createColumnMap();

                result.put(udrFirstValueName, new TUdrColumnMapItem(0, UdrStruct.FieldType.IDENTIFIER));

                // Position 1 here must match resultValues[1] in convertRow; swapping one without
                // the other would attach values to the wrong names.
                result.put(udrSecondValueName, new TUdrColumnMapItem(1, UdrStruct.FieldType.IDENTIFIER));

                return result;
            }

            @Override
            public Object[] convertRow(UdrColumnMap sourceUdrClmnMap, Object[] sourceValues) throws UdrException {
                Object[] resultValues;

                resultValues = new Object[2];
                int val;
                Object value;

                value = sourceValues[sourceUdrClmnMap.get(udrFirstValueName).getColumnNumber()];

                if (value == null) {
                    resultValues[0] = idFactory.createNullIdentifier();
                } else {

                    val = UdrFactory.getKeyIdAsInt(value);
                    resultValues[0] = idFactory.createFromInt(val);

                }

                value = sourceValues[sourceUdrClmnMap.get(udrSecondValueName).getColumnNumber()];

                if (value == null) {
                    resultValues[1] = idFactory.createNullIdentifier();
                } else {

                    val = UdrFactory.getKeyIdAsInt(value);
                    resultValues[1] = idFactory.createFromInt(val);
                }

                return resultValues;
            }
        };
    }

    /**
     * Parses a named template once so the resulting ISqlDbStatement can be reused, for example
     * with writePrepared; parse errors surface as ESqlDbException from the constructor.
     */
    public static ISqlDbStatement analizeSqlStatement(String sqlStatement) throws ESqlDbException {
        return new TSqlNamedPreparedStatement(sqlStatement);
    }

    /**
     * Builds the position-and-type entry that column maps store, as used by the converters above.
     */
    public static UdrRowConverter.UdrColumnMapItem createColumnMapItem(
            int columnNumber,
            UdrStruct.FieldType fieldType
    ) {
        return new TUdrColumnMapItem(columnNumber, fieldType);
    }

    /**
     * Reads the first row of the query and turns it into a TBasicUdrStruct; returns null when the
     * query yields no rows.
     */
    public static TBasicUdrStruct readBasicUdrStruct(
            Set<String> segregatedDateFieldNames,
            boolean convertKeysToInt,
            String sqlTemplate,
            ArrayList<ISqlDbStatementNamedParam> paramList,
            ISqlDbResource sqlDbResource,
            boolean releaseResourceAfterEnd
    ) throws ESqlDbException {

        try {
            // The read is given false for release, so the resource is released exactly once, in
            // this method's finally, whatever the outcome.
            UdrStruct udrStruct = TSqlDbNamedFactory.readStructOrNullWithRowConv(sqlDbResource, sqlTemplate, paramList, null, false);

            // The early return still passes through the finally, so release happens on the
            // empty-result path too.
            if (udrStruct == null) {
                return null;
            }

            return UdrFactory.getDataFromUdrStructAsBasicUdrStructConvertKeys(udrStruct, segregatedDateFieldNames, convertKeysToInt);

        } catch (ESqlDbException exception) {
            // Database errors pass through unchanged; only conversion errors from UdrFactory are
            // wrapped.
            throw exception;
        } catch (UdrException exception) {
            throw new ESqlDbException("Odczyt prostej nierzutowanej struktury bazodanowej", exception);
        } finally {
            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }
        }

    }

    /**
     * Returns the table's column names in lowercase, so callers can test membership without caring
     * about case. SYBASE and POSTGRESQL read them from result metadata; other engines query
     * Information_Schema.Columns.
     */
    public static HashSet<String> readColumnListForTable(
            ISqlDbResource sqlDbResource,
            String tableName,
            boolean releaseResourceAfterEnd
    ) throws ESqlDbException {

        HashSet<String> columnList = new HashSet<String>();

        // Both branches honour releaseResourceAfterEnd: the metadata path releases in its own
        // finally, the schema query passes the flag to the iterator.
        if (sqlDbResource.getEngineType() == ISqlDatabase.SqlEngineType.SYBASE || sqlDbResource.getEngineType() == ISqlDatabase.SqlEngineType.POSTGRESQL) {
            columnList = getColumnListForSybase(sqlDbResource, tableName, releaseResourceAfterEnd);
        } else {
            // Here the table name is bound as the single ? parameter rather than concatenated; the
            // result holds one row per column.
            UdrClosableIterator iterator = TSqlDbFactory.readIteratorWithRowConv(
                    sqlDbResource,
                    "SELECT column_name FROM Information_Schema.Columns WHERE table_name= ?",
                    TSqlDbFactory.createOneStringParamList(tableName),
                    null,
                    releaseResourceAfterEnd
            );

            try {
                while (iterator.next()) {
                    // Lowercasing before adding means names differing only in case collapse into
                    // one set entry.
                    String name = iterator.getCurrentValue().getFieldStringValue("column_name").toLowerCase();
                    columnList.add(name);
                }

            } catch (UdrException ex) {
                ex.printStackTrace();
                throw new ESqlDbException(ex.getMessage(), ex);
            } finally {
                iterator.close();
            }
        }
        return columnList;
    }

    /**
     * Lists a table's columns by executing a query that matches no rows and reading the column
     * labels from the result metadata.
     */
    private static HashSet<String> getColumnListForSybase(
            ISqlDbResource sqlDbResource,
            String tableName,
            boolean releaseResourceAfterEnd
    ) throws ESqlDbException {
        HashSet<String> columnList = new HashSet<String>();
        // The condition 1=2 is never true, so no rows are fetched while the result still describes
        // every column; the table name is concatenated into the SQL as given.
        String sqlSelect = "SELECT * FROM " + tableName + " WHERE 1=2";
        PreparedStatement ps = null;
        try {
            ps = sqlDbResource.prepareStatement(sqlSelect);
            // The result set is not kept in a variable; closing ps in the finally also closes it,
            // as a JDBC statement closes its current result set.
            ResultSetMetaData metaData = ps.executeQuery().getMetaData();
            // JDBC column indexes start at 1, hence i + 1 for a zero-based loop.
            for (int i = 0; i < metaData.getColumnCount(); i++) {
                columnList.add(metaData.getColumnLabel(i + 1).toLowerCase());
            }
        } catch (SQLException ex) {
            throw new ESqlDbException(ex.getMessage(), ex);
        } catch (SqlDbOutOfResourcesException ex) {
            throw new ESqlDbException(ex.getMessage(), ex);
        } finally {
            TSqlDbFactory.closeQuietly(ps);
            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }
        }

        return columnList;
    }

    /**
     * Treats the table as existing if a one-row select from it runs without error, even when it
     * returns no rows; any ESqlDbException means absent, and no exception leaves the method.
     */
    public static boolean checkIfTableExists(
            String tableName,
            ISqlDbResource sqlDbResource,
            boolean releaseResourceAfterEnd
    ) {

        // TOP 1 syntax is used for every engine except PostgreSQL, which gets LIMIT 1.
        String sql = "SELECT top 1 * FROM " + tableName;
        if (sqlDbResource.getEngineType() == ISqlDatabase.SqlEngineType.POSTGRESQL) {
            sql = "SELECT * FROM " + tableName + " LIMIT 1";
        }

        boolean tableExist = false;

        try {
            // Release is off here so that this method decides itself when to release, after any
            // rollback.
            TSqlDbFactory.readStructOrNullWithRowConv(
                    sqlDbResource,
                    sql,
                    TSqlDbFactory.createEmptyParamList(),
                    null,
                    false);

            // On PostgreSQL the probe is rolled back on both paths; a failed statement there
            // leaves the transaction aborted until rollback, so this keeps the connection usable
            // for later work.
            if (sqlDbResource.getEngineType() == ISqlDatabase.SqlEngineType.POSTGRESQL) {
                try {
                    sqlDbResource.rollbackTransaction();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                } catch (SqlDbOutOfResourcesException ex) {
                    ex.printStackTrace();
                }
            }
            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }
            // Set only after rollback and release, and only on the path where the select did not
            // throw.
            tableExist = true;
        } catch (ESqlDbException e) {
            // Failure path mirrors the success path: rollback on PostgreSQL, optional release,
            // then false is returned.
            if (sqlDbResource.getEngineType() == ISqlDatabase.SqlEngineType.POSTGRESQL) {
                try {
                    sqlDbResource.rollbackTransaction();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                } catch (SqlDbOutOfResourcesException ex) {
                    ex.printStackTrace();
                }
            }
            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }
        }
        return tableExist;
    }

    /**
     * Checks for a named index on a table with a catalogue query chosen by engine type. Errors are
     * swallowed and give false, engines other than the three handled also give false, and the
     * resource is released in the finally when requested.
     */
    public static boolean checkIfIndexExists(
            String tableName,
            String indexName,
            ISqlDbResource sqlDbResource,
            boolean releaseResourceAfterEnd
    ) {

        boolean indexExist = false;
        String sql = "";
        UdrStruct udrStruct;
        try {

            if (sqlDbResource.getEngineType() == ISqlDatabase.SqlEngineType.MS_SQL_SERVER) {

                // Matches the index name in sys.indexes and restricts it to the table through
                // OBJECT_ID; both names are quote-doubled and placed inside string literals.
                sql = "select * from sys.indexes "
                        + "where name='" + escapeSqlLiteral(indexName) + "' AND object_id = OBJECT_ID('" + escapeSqlLiteral(tableName) + "')";

                try {
                    udrStruct = TSqlDbFactory.readStructOrNullWithRowConv(
                            sqlDbResource,
                            sql,
                            TSqlDbFactory.createEmptyParamList(),
                            null,
                            false);

                    if (udrStruct != null) {
                        indexExist = true;
                    }
                } catch (ESqlDbException e) {

                }
            } else if (sqlDbResource.getEngineType() == ISqlDatabase.SqlEngineType.POSTGRESQL) {

                // Casting the name to regclass fails when no such relation exists in the public
                // schema, and that error becomes false through the empty catch; the table name is
                // not used on this path.
                sql = "SELECT 'public." + escapeSqlLiteral(indexName) + "'::regclass";
                try {
                    udrStruct = TSqlDbFactory.readStructOrNullWithRowConv(
                            sqlDbResource,
                            sql,
                            TSqlDbFactory.createEmptyParamList(),
                            null,
                            false);

                    if (udrStruct != null) {
                        indexExist = true;
                    }
                } catch (ESqlDbException e) {
                } finally {
                    // Rollback runs whether the cast succeeded or not, clearing the transaction
                    // state the probe may have left.
                    try {
                        sqlDbResource.rollbackTransaction();
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    } catch (SqlDbOutOfResourcesException ex) {
                        ex.printStackTrace();
                    }
                }

            } else if (sqlDbResource.getEngineType() == ISqlDatabase.SqlEngineType.SYBASE) {
                // Joins sysobjects and sysindexes on the object id, so a row exists only when the
                // index belongs to the named table.
                sql = "select o.name, i.name from sysobjects o join dbo.sysindexes i on (o.id = i.id) "
                        + "where o.name='" + escapeSqlLiteral(tableName) + "' and i.name='" + escapeSqlLiteral(indexName) + "'";
                try {
                    udrStruct = TSqlDbFactory.readStructOrNullWithRowConv(
                            sqlDbResource,
                            sql,
                            TSqlDbFactory.createEmptyParamList(),
                            null,
                            false);

                    if (udrStruct != null) {
                        indexExist = true;
                    }
                } catch (ESqlDbException e) {

                }
            }
        } finally {
            // Release happens after all engine branches, so each probe above must pass false to
            // avoid releasing twice.
            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }
        }
        return indexExist;
    }

    /**
     * Reports whether a routine of the given name exists using the engine's catalogue; lookup
     * failures are swallowed and give false, and the resource is released in the finally when
     * requested.
     */
    public static boolean checkIfFunctionExists(
            String functionName,
            ISqlDbResource sqlDbResource,
            boolean releaseResourceAfterEnd
    ) {
        boolean functionExist = false;
        String sql = "";
        UdrStruct udrStruct;
        try {

            if (sqlDbResource.getEngineType() == ISqlDatabase.SqlEngineType.MS_SQL_SERVER) {

                // The SQL Server form always returns one row whose IsFunction is 1 when a dbo
                // object of type FN has that name and 0 otherwise, so existence is read from the
                // value, not from whether a row came back.
                sql = "if exists(select 1 from dbo.sysobjects where id = OBJECT_ID(N'[dbo].[" + escapeSqlLiteral(functionName) + "]') and [type] = N'FN') "
                        + " select 1 as IsFunction else select 0 as IsFunction";

                try {
                    udrStruct = TSqlDbFactory.readStructOrNullWithRowConv(
                            sqlDbResource,
                            sql,
                            TSqlDbFactory.createEmptyParamList(),
                            null,
                            false);

                    // These early returns still run the outer finally, so the resource is released
                    // on them as well.
                    if (udrStruct == null) {
                        return functionExist;
                    }

                    if (!udrStruct.hasField("IsFunction")) {
                        return functionExist;
                    }

                    // Only the value 1 counts; 0, or a field that fails conversion and lands in
                    // the UdrException catch, leaves the result false.
                    if (UdrFactory.getValueAsInteger(udrStruct.getFieldIntegerValue("IsFunction")) == 1) {
                        functionExist = true;
                    }
                } catch (ESqlDbException e) {
                } catch (UdrException e) {
                }
            } else if (sqlDbResource.getEngineType() == ISqlDatabase.SqlEngineType.POSTGRESQL) {
                // Any pg_proc row with this name counts, so a single match among several
                // same-named routines is enough.
                sql = "select * from pg_proc where proname='" + escapeSqlLiteral(functionName) + "'";
                try {
                    udrStruct = TSqlDbFactory.readStructOrNullWithRowConv(
                            sqlDbResource,
                            sql,
                            TSqlDbFactory.createEmptyParamList(),
                            null,
                            false);

                    if (udrStruct != null) {
                        functionExist = true;
                    }
                } catch (ESqlDbException e) {
                } finally {
                    // As in checkIfIndexExists, the PostgreSQL probe is always followed by a
                    // rollback.
                    try {
                        sqlDbResource.rollbackTransaction();
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    } catch (SqlDbOutOfResourcesException ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (sqlDbResource.getEngineType() == ISqlDatabase.SqlEngineType.SYBASE) {
                // Sybase matches sysobjects rows of type 'P' with the given name; any returned row
                // means true.
                sql = "select name from sysobjects where type='P' and name='" + escapeSqlLiteral(functionName) + "'";
                try {
                    udrStruct = TSqlDbFactory.readStructOrNullWithRowConv(
                            sqlDbResource,
                            sql,
                            TSqlDbFactory.createEmptyParamList(),
                            null,
                            false);

                    if (udrStruct != null) {
                        functionExist = true;
                    }
                } catch (ESqlDbException e) {

                }
            }
        } finally {
            // Shared release point for all engine branches, reached on normal completion and on
            // the early returns.
            if (releaseResourceAfterEnd) {
                sqlDbResource.release();
            }
        }
        return functionExist;
    }
}
