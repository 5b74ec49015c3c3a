package pl.com.galnolix.sqldb;

/**
 * Zgłaszany, gdy zasób bazy danych nie ma już połączenia (np. po zwolnieniu).
 */
public class SqlDbOutOfResourcesException extends Exception {
	private static final long serialVersionUID = 1L;

	public SqlDbOutOfResourcesException() {
		super();
	}
}
