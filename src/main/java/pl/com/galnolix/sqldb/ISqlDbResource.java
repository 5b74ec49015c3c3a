package pl.com.galnolix.sqldb;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A connection slot lent to one caller. Both commitTransaction() and rollbackTransaction() hand it
 * back, and release() frees it otherwise.
 */
public interface ISqlDbResource {
  
/**
 * @return the engineType
 */
public abstract ISqlDatabase.SqlEngineType getEngineType();

/**
 * @return the engineVersion
 */
public abstract ISqlDatabase.SqlEngineVersion getEngineVersion();

/**
 * startTransactionLower() may return without opening a transaction, so check this before
 * committing or rolling back.
 */
public abstract boolean isInTransaction();

/**
   * Blokuje zasób pod wykonanie zapytań w transakcji
   * @throws SqlDbOutOfResourcesException 
   */
  public abstract void startTransaction() throws SqlDbOutOfResourcesException, SqlDbNoneTransactionException;

  /**
   * Blokuje zasób pod wykonanie zapytań w transakcji.
   * Jeśli zasób jest już zajęty, lub nie ma żadnego wolnego, to metoda
   * nie zgłasza wyjątków. W takim wypadku transakcja nie jest otwierana.
   * W innym wypadku działa tak samo jak startTransaction().    
   * @throws SqlDbOutOfResourcesException 
   */
  public abstract void startTransactionLower() throws SqlDbOutOfResourcesException, SqlDbNoneTransactionException;
  /**
   * Zwalnia zasób, przekazuje status obsługi transakcji do kontrolera obsługi bazy danych
   * zezwalając na wykonywania zapytań w dowolnym czasie, nie powodując aborta w poprzednio wykonywanej transakcji
   */
  public abstract void commitTransaction() throws SQLException, SqlDbOutOfResourcesException;

  /**
   * Zwalnia zasób, przekazuje status obsługi transakcji do kontrolera obsługi bazy danych
   * zezwalając na wykonywania zapytań w dowolnym czasie, powodując aborta w poprzednio wykonywanej transakcji
   */
  public abstract void rollbackTransaction() throws SQLException, SqlDbOutOfResourcesException;

  /**
   * Tworzy nowy standardowy statement
   * @return Statement
   * @throws SQLException
   * @throws SqlDbOutOfResourcesException Gdy zasób nie ma połączenia z bazą danych
   */
  public abstract Statement createStatement() throws SQLException, SqlDbOutOfResourcesException;
     
  /**
   * Tworzy nowy statement, przygotowuje go do massowej kompilacji
   * @return PreparedStatement
   * @throws SQLException
   * @throws SqlDbOutOfResourcesException Gdy zasób nie ma połączenia z bazą danych
   */
  public abstract PreparedStatement prepareStatement(String sql) throws SQLException, SqlDbOutOfResourcesException;



  /**
   * Tworzy nowy obiekt CallableStatement przeznaczony sa wywołanie procedury
   * @return CallableStatement
   * @throws SQLException
   * @throws SqlDbOutOfResourcesException Gdy zasób nie ma połączenia z bazą danych
   */
  public abstract CallableStatement prepareCall(String sql) throws SQLException, SqlDbOutOfResourcesException;

  /**
   * @return the lastAddedIdSql
   */
  public abstract String getLastAddedIdSql();

  /**
	 * Zwalnia zasób.
	 */
	public abstract void release();
	
	/**
	 * Free-form text for logs. Callers should not parse it.
	 */
	public abstract String getDbControllerDescription();


}
