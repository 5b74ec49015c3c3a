/*
 * Turns SQL text with named placeholders into JDBC text plus a map from each lower-cased name to
 * the positions that name fills. The constructor does the rewrite, and getPreparedStatement
 * prepares the rewritten text on the first resource it receives. Later calls return that same
 * cached statement whatever resource they pass.
 */
package pl.com.galnolix.sqldb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rewrites ":name" placeholders to JDBC "?" when constructed and keeps the name-to-positions map.
 */
class TSqlNamedPreparedStatement implements ISqlDbStatement {

	private HashMap<String,ArrayList<Integer>> locMap = null;
	private String locSqlStatement = "";
	private PreparedStatement locPreparedStmt = null;
	
	@Override
	public HashMap<String,ArrayList<Integer>> getParamsMap() {
		return locMap;
	}

	@Override
	public String getSqlStatement() {
		return locSqlStatement;
	}
	
	@Override
	public PreparedStatement getPreparedStatement(ISqlDbResource resource) 
			throws SQLException, SqlDbOutOfResourcesException {
		if ( locPreparedStmt == null ) locPreparedStmt = resource.prepareStatement(locSqlStatement);
		return locPreparedStmt;
	}

	TSqlNamedPreparedStatement( String sqlStmt) throws ESqlDbException{
		locMap = new HashMap<String, ArrayList<Integer>>(); 
		locSqlStatement = new String(sqlStmt);
		int start = 0;
		int end = 0;
		
		// each ":name" is replaced with "?" and its 1-based position is added to those stored under the lower-cased name
		start = locSqlStatement.indexOf(":");
		int i = 1;
		while ( start != -1 ) {
			end = -1;			
			// Accepts letters, digits and underscore after the colon; end stays -1 when none
			// follows, as with a trailing ':' or '::'.
			for ( int j = start + 1; j < locSqlStatement.length() && (Character.isLetterOrDigit((locSqlStatement.charAt(j))) || locSqlStatement.charAt(j) == '_'); j++ )	end = j;
			if ( end == -1 ) throw new ESqlDbException("Inproper use of ':' found at index: " + start + " in sql statement: " + sqlStmt);
			// end now points just past the name. For "a=:id or b=:ID", the first pass turns ":id"
			// into "?" and records id at 1; the second records id at 2, giving {id=[1, 2]}.
			end++;
			String paramName = locSqlStatement.substring(start + 1, end);
			StringBuffer sb = new StringBuffer(locSqlStatement);
			sb.replace(start, end, "?");
			locSqlStatement = sb.toString();
			if ( !locMap.containsKey(paramName.toLowerCase()) ) locMap.put(paramName.toLowerCase(), new ArrayList<Integer>());
			locMap.get(paramName.toLowerCase()).add(new Integer(i));
			
			start = locSqlStatement.indexOf(":");
			i++;
		}		
	}
}
