/*
 * Describes a database handle. It reports its engine type and version, hands out single resources,
 * checks whether a table exists, lists a table's columns, and holds a log prefix and isolation
 * setting until close.
 */
package pl.com.galnolix.sqldb;

import java.util.HashSet;

public interface ISqlDatabase {

	public static enum SqlEngineType {MS_SQL_SERVER, POSTGRESQL, SYBASE, MYSQL};
	public static enum SqlEngineVersion {UNKNOW_VERSION, MS_2000, MS_2005, MS_2010};

	public abstract SqlEngineType        getEngineType();
	public abstract SqlEngineVersion     getEngineVersion();

	/**
	 * Throws SqlDbOutOfResourcesException when no resource can be handed out.
	 */
	public abstract ISqlDbResource       getSingleResource() throws SqlDbOutOfResourcesException;
	public abstract String               getLastAddedIdSql();
	public abstract boolean              isTableExists(String tableName) throws ESqlDbException;
	public abstract HashSet<String>      getColumnList(String tableName) throws ESqlDbException;
	public abstract void                 setLogPrefix(String logPrefix);
	public abstract void                 close();
	public abstract void                 setTransactionIsolationType(int type);
}
