package pl.com.galnolix.sqldb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import pl.com.galnolix.stela.tools.TTools;

/**
 * Wykonuje zapytanie SQL (update lub execute). Uruchamia zapytanie
 * w wątku osobnym tylko dla systemu Android. W pozostałych przypadkach
 * wykonuje je w wątku, w którym zostało wywołane. Atrybut 
 * outIsFinished przyjmuje wartość true, gdy proces się zakończy. Wartość
 * tę trzeba testować w pętli.
 */
class TThreadSaveExecuteQuery  implements Runnable {
    /** Atrybuty wejściowe */
    private final Statement stm;
    private final String sqlQuery;
    private final boolean updateMode;
    
    /** Atrybuty wyjściowe - prawidłowa sytuacja */
    private volatile       boolean    outIsFinished  = false;
    private volatile       ResultSet  outResultSet   = null;
    private volatile       int        outUpdateCount = 0;
    
    /** Atrybuty wyjściowe - sytuacja wyjątkowa */
    private volatile       SQLException outException  = null;
    private volatile       Throwable    outThrowable  = null;
    
    /**
     * Konstruktor wewnętrzny
     * @param stm obiekt JDBC, na którym wykonywane jest zapytanie
     * @param sqlQuery - w przypadku typu Statement. Musi 
     * zawsze być null dla PreparedStatement.
     * @param updateMode true dla operacji update
     */
    private TThreadSaveExecuteQuery(final Statement stm, final String sqlQuery, final boolean updateMode) {
        this.stm = stm;
        this.sqlQuery = sqlQuery;
        this.updateMode = updateMode;
    }

    /** 
     * Wykonuje zapytanie select
     * @param select Obiekt PreparedStatement, 
     */ 
    static ResultSet executeQuery(PreparedStatement select) throws SQLException {
    	// sqlQuery is null here because the PreparedStatement branch never reads it.
    	return executeQueryLocal(select, null);
    }

    /** 
     * Wykonuje zapytanie select
     * @param stm Obiekt statement, 
     * @param sqlQuery zapytanie do wykonania
     */ 
    static ResultSet executeQuery(Statement stm, String sqlQuery) throws SQLException {
    	return executeQueryLocal(stm, sqlQuery);
    }    

    /** 
     * Wykonuje zapytanie select, pod Androidem w osobnym wątku
     * @param stm Obiekt statement, 
     * @param sqlQuery zapytanie do wykonania
     */ 
    private static ResultSet executeQueryLocal(Statement stm, String sqlQuery) throws SQLException {
    	// Only the Dalvik VM runs the query on a separate thread. The caller still blocks, polling
    	// every 5 ms until the worker is done.
    	if (System.getProperty("java.vm.name").equals("Dalvik")) {
    		final boolean updateMode = false;
    		TThreadSaveExecuteQuery prg = new TThreadSaveExecuteQuery(stm, sqlQuery, updateMode);
    		Thread thr = new Thread(prg, "TThreadSaveExecuteQuery");
    		thr.start();
    		// outIsFinished is volatile and written last in run(). Once it reads true, the result
    		// and error fields written before it are visible here.
    		while ( !prg.outIsFinished ) 
    			TTools.sleep(5);

    		if ( prg.outException != null ) throw prg.outException;
    		// Non-SQL errors come back as a SQLException carrying only the message, so the
    		// original cause and stack trace are dropped.
    		if ( prg.outThrowable != null ) throw new SQLException(prg.outThrowable.getMessage());
    		return prg.outResultSet;
    	}
    	else
    		if ( stm instanceof PreparedStatement ) {
    			PreparedStatement pst = (PreparedStatement) stm;    			
    			return pst.executeQuery();
    		}
    		else
    			return stm.executeQuery(sqlQuery);
    }

    /** 
     * Wykonuje operację update
     * @param update Obiekt PreparedStatement na którym zostanie
     * wywołana operacja update. 
     * @return Liczba modyfiowanych rekordów
     */
    static int executeUpdate(PreparedStatement update) throws SQLException {
    	// Same threading rule as executeQueryLocal: a separate worker only on Dalvik, with the
    	// caller polling every 5 ms.
    	if (System.getProperty("java.vm.name").equals("Dalvik")) {
    		final boolean updateMode = true;
    		TThreadSaveExecuteQuery prg = new TThreadSaveExecuteQuery(update, null, updateMode);
    		Thread thr = new Thread(prg, "TThreadSaveExecuteQuery");
    		thr.start();
    		while ( !prg.outIsFinished ) 
    			TTools.sleep(5);

    		if ( prg.outException != null ) throw prg.outException;
    		if ( prg.outThrowable != null ) throw new SQLException(prg.outThrowable.getMessage());
    		return prg.outUpdateCount;
    	}
    	else
    		return update.executeUpdate();
    }

    /**
     * Wykonuje zapytanie SQL. Jeśli updateMode na true to robi update
     * (używane dla update, delete lub insert). Jeśli nie, zwraca 
     * ResultSet dla zapytania select. 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
        	if ( updateMode ) {
        		if ( stm instanceof PreparedStatement ) 
        			outUpdateCount = ((PreparedStatement)stm).executeUpdate();
        		else
            		outUpdateCount = stm.executeUpdate(sqlQuery);        			
        	}
        	else {
        		// The same PreparedStatement-first order as executeQueryLocal.
        		if ( stm instanceof PreparedStatement ) {
        			PreparedStatement pst = (PreparedStatement) stm;        			
        			outResultSet = pst.executeQuery();
        		}
        		else
        			outResultSet = stm.executeQuery(sqlQuery);
        	}
        } 
        catch (SQLException ex) {
        	outException = ex;
        }
        /** Pozostałe błędy są przekazywane wywołującemu jako SQLException. */
        catch (Throwable ex) {
        	outThrowable = ex;
        }
        // Set after both catch blocks, so it is reached on success and on any error. Without it
        // the caller would poll forever.
        outIsFinished = true;
    }
}
