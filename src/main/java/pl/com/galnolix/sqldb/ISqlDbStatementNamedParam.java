package pl.com.galnolix.sqldb;

/**
 * Parametr zapytania SQL wskazywany nazwą (":nazwa" w treści zapytania).
 */
public interface ISqlDbStatementNamedParam extends ISqlDbStatementBaseParam {

	public String getName();
}
