package pl.com.galnolix.sqldb;

import java.sql.ResultSet;
import java.sql.Statement;

import pl.com.galnolix.udr.AbstractSimpleResultSet;
import pl.com.galnolix.udr.UdrException;

/**
 * TDbSimpleResultSet is internally used result of db sql statement execution.
 */
class TDbSimpleResultSet extends AbstractSimpleResultSet{
	Statement locPstmt = null;
	boolean locIsReleaseDbRsrc = false;
	ISqlDbResource locDbRsrc = null;
	
	/**
	 * Konstruktor.
	 *
	 * @param rs otwarty resultset
	 * @throws UdrException
	 */
	public TDbSimpleResultSet (ResultSet rs, ISqlDbResource locDbRsrc, Statement pstmt, boolean locIsReleaseDbRsrc) throws UdrException{
		super(rs);
		this.locDbRsrc = locDbRsrc;
		this.locPstmt = pstmt;
		this.locIsReleaseDbRsrc = locIsReleaseDbRsrc;
	}//constructor

	/**
	 * Closes the result set, then the statement. Errors are printed, not thrown. The resource is
	 * released in finally, only when locIsReleaseDbRsrc is set, even if closing failed.
	 */
	public void close(){
		try{
			try{
				if (locRs != null)locRs.close();
			}catch (Throwable ex){
				ex.printStackTrace();
			}
			if (locPstmt != null) locPstmt.close(); 
		}catch (Throwable ex){
			ex.printStackTrace();
		}finally{
			//-- release resource
			if (locIsReleaseDbRsrc && locDbRsrc != null)locDbRsrc.release();
		}//finally
	}//close
}
