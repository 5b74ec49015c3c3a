package pl.com.galnolix.sqldb;

/**
 * Parametr zapytania SQL wskazywany numerem pozycji.
 */
public interface ISqlDbStatementParam extends ISqlDbStatementBaseParam {

	public int getIndex();
}
