/*
 * Describes an SQL text that can be turned into a PreparedStatement on a given ISqlDbResource.
 */
package pl.com.galnolix.sqldb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public interface ISqlDbStatement {

	   /**
	   * @return the sqlStatement
	   */
	  public abstract String getSqlStatement();

	  /**
	   * @return preparedStatement
	 * @throws SqlDbOutOfResourcesException 
	   * @throws SQLException 
	   */
	  public abstract PreparedStatement getPreparedStatement(ISqlDbResource sqlDbResource) throws SQLException, SqlDbOutOfResourcesException;

	  /**
	   * Maps each parameter key to a list of integers.
	   */
	  public abstract HashMap<String, ArrayList<Integer>> getParamsMap();


}
