package pl.com.galnolix.sqldb;

/**
 * Parametr zapytania SQL: typ, wartość i znacznik wartości NULL.
 */
public interface ISqlDbStatementBaseParam {

	/**
	 * Typ parametru; decyduje o sposobie ustawienia wartości w zapytaniu.
	 */
	public enum ParamType {
		INTEGER, NUMBER, STRING, TIMESTAMP, BOOLEAN
	};

	public ParamType getType();

	/**
	 * Wartość parametru; dla NULL jest to ciąg "NULL", więc najpierw należy sprawdzić isNullValue().
	 */
	public Object getValue();

	public boolean isNullValue();
}
