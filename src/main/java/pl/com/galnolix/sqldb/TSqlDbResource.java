/*
 * Wraps a TSqlDatabase as a handle that callers use for statements and transactions until they
 * call release. Each statement-creating and transaction method first tests the closed flag and
 * throws SqlDbOutOfResourcesException once the handle is released; otherwise it delegates to the
 * database. The engine, version and in-transaction queries delegate without that test. The handle
 * also keeps a description and the stack trace passed in at creation, which the package reads back
 * through getStackTrace.
 */
package pl.com.galnolix.sqldb;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

class TSqlDbResource implements ISqlDbResource{
	private TSqlDatabase locDb = null;
	/**
	 * Set to true by release and never reset; the guarded methods test it before touching locDb.
	 */
	private boolean closed = false;

	private String locDescription = "";
	private StackTraceElement[] locStackTraceTab;
	
	@Override
	public boolean isInTransaction() {
		return locDb.isInTransaction();
	}

	@Override
	public PreparedStatement prepareStatement(String sqlStatement)
			throws SQLException , SqlDbOutOfResourcesException{
		if ( closed ) throw new SqlDbOutOfResourcesException();
		return locDb.prepareStatement(sqlStatement);
	}
	
	@Override
	public CallableStatement prepareCall(String sqlStatement)
			throws SQLException, SqlDbOutOfResourcesException{
		if ( closed ) throw new SqlDbOutOfResourcesException();
		return locDb.prepareCall(sqlStatement);
	}
	
	@Override
	public Statement createStatement() throws SQLException, SqlDbOutOfResourcesException {
		if ( closed ) throw new SqlDbOutOfResourcesException();
		return locDb.createStatement();
	}
	
	@Override
	public void release() {
		// Hands this handle back to the database only once, because a second release finds locDb
		// null and just sets the flags again.
		if ( locDb != null ) locDb.releaseResource(this);
		closed = true;
		locDb = null;
	}

	@Override
	public void commitTransaction() throws SQLException, SqlDbOutOfResourcesException {
		if ( closed ) throw new SqlDbOutOfResourcesException();
		locDb.commitTransaction();
	}

	@Override
	public void rollbackTransaction() throws SQLException, SqlDbOutOfResourcesException {
		if ( closed ) throw new SqlDbOutOfResourcesException();
		locDb.rollbackTransaction();
	}

	@Override
	public void startTransaction() throws SqlDbOutOfResourcesException, SqlDbNoneTransactionException {
		if ( closed ) throw new SqlDbOutOfResourcesException();
		locDb.startTransaction();
	}

	@Override
	public void startTransactionLower() throws SqlDbOutOfResourcesException, SqlDbNoneTransactionException {
		if ( closed ) throw new SqlDbOutOfResourcesException();
		locDb.startTransactionLower();
	}

	TSqlDbResource(TSqlDatabase db, String descr, StackTraceElement[] stackTraceTab)
	{
		locDb = db;
		closed = false;
		// The description is copied here and copied again on each getDbControllerDescription call.
		locDescription = new String(descr);
		locStackTraceTab = stackTraceTab;
	}

	@Override
	public String getDbControllerDescription() {
		return new String(locDescription);
	}

	@Override
	public ISqlDatabase.SqlEngineType getEngineType() {
		return locDb.getEngineType();
	}

	@Override
	public String getLastAddedIdSql() {
		// After release locDb is null, so this returns an empty string instead of asking the
		// database.
		if ( locDb != null ) return locDb.getLastAddedIdSql();		
		return "";
	}

	@Override
	public ISqlDatabase.SqlEngineVersion getEngineVersion() {
		return locDb.getEngineVersion();
	}

	StackTraceElement[] getStackTrace() {
		return locStackTraceTab;
	}

}
