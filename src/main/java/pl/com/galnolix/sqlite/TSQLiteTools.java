package pl.com.galnolix.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.progress.ProgressListener;
import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * Helpers for SQLite. Named parameters ":name" are rewritten to "?" and bound in the order their
 * colons appear. Dates are stored as UTC text "yyyy-MM-dd HH:mm:ss.SSS".
 */
public class TSQLiteTools {

	/**
	 * Wykonuje kolejno polecenia SQL znajdujace sie w source. Polecenia oddzielone sa wierszami "go",
	 * komentarze blokowe sa pomijane.
	 *  
	 * @param source - strumien ze zbatchowanymi poleceniami SQL do wykonania
	 * 
	 * @param db - baza SQLiteDatabase
	 * 
	 * @param progressListener - odbiorca informacji o postepie
	 *
	 * @param stageDescription - opis etapu wykonywanego tu i teraz
	 * 
	 * @param updateInterval - iloœæ komend, które nale¿y wykonaæ zanim zostanie wykonany callback progressListener.setOperationProgress
	 *
	 * @throws ESQLLException
	 */
	public static void execSQLFromInputStream(InputStream source, SQLiteDatabase db, ProgressListener progressListener, 
			String stageDescription, int updateInterval) throws ESQLLException {
		
		InputStreamReader inputStreamreader = new InputStreamReader(source);
		BufferedReader bufferedReader = new BufferedReader(inputStreamreader);
		String line;
		StringBuffer command = new StringBuffer();
		boolean enterComment = false;
		// counter only advances when a listener is given. With updateInterval 10, progress is
		// reported at commands 10, 20, 30. An updateInterval of 0 fails the modulo and ends up as
		// ESQLLException.
		int counter = 1;
		
		try {

			while ((line = bufferedReader.readLine())!= null){
				line = line.trim();
				if(line.length() == 0) {
					continue;
				}
				if(line.startsWith("/*")){
					enterComment = true;
				}
				if(line.endsWith("*/")){
					int commentStart = line.lastIndexOf("/*");
					if(enterComment || commentStart <= 0){
						enterComment = false;
						continue;
					}
					line = line.substring(0, commentStart).trim();
				}
				if(!enterComment){
					//komenda "go" oddziela poszczególne polecenia sql 
					if(line.equalsIgnoreCase("go")){
						if(progressListener != null) {
							if(counter%updateInterval==0) {
								if(stageDescription.length() != 0){
									progressListener.setOperationStageDescription(String.format("%s [%d]", stageDescription, counter));
								}
								progressListener.setOperationProgress(ProgressListener.ProgressValueType.COUNT, counter);
							}
							counter++;
						}
						execSQL(db, command.toString());
						command.setLength(0);
					}else{
						// The trailing space keeps the last token of one line from merging with
						// the first token of the next.
						command.append(line+" ");
					}
				}
			}

			if(command.toString().trim().length() != 0) {
				execSQL(db, command.toString());
				command.setLength(0);
			}

			if(progressListener != null) {
				progressListener.setOperationProgress(ProgressListener.ProgressValueType.COUNT, 0);
			}

		}catch(Exception e) {
			Context context = TApp.getContext();
			// The message carries the command being built or run when the failure happened.
			throw new ESQLLException(context.getString(R.string.sqlite_errExecutingSQLFromFile)+" \n" + command.toString(), e);
		}
		
	}
	
	/**
	 * Metoda wykonuje polecenie SQL lub skrypt SQL.
	 * 
	 * @param db - baza
	 * @param sql - treœæ polecenia sql do wykonania 
	 * 
	 * @throws ESQLLException
	 */
	public static void execSQL(SQLiteDatabase db, String sql) throws ESQLLException{
		
		StringBuilder sqlCommand = new StringBuilder(sql);
		// Runs of spaces shrink to one, including inside quoted literals.
		deleteDoubleSpaces(sqlCommand);
		
		try{
			db.execSQL(sqlCommand.toString());
		}catch(SQLException e){
			throw new ESQLLException(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Metoda wykonuje polecenie SQL typu: UPDATE (zmiana rekordu), INSERT, DELETE (usuniecie rekordu).
	 *
	 * Je¿eli zosta³o przekazane zapytanie lastIdSql (np "SELECT LAST_INSERT_ROWID() AS LastId"),
	 *  to zwracana jest wartoœæ pola LastId z jego wyniku.
	 *   
	 * @param db - baza SQLiteDatabase
	 * @param sql - treœæ polecenia sql do wykonania 
	 * @param arguments - tablica parametrów sql 
	 * @param lastIdSql - je¿eli null - to nie zwraca ¿adnej wartoœci, je¿eli pusty - to zwraca wynik last_insert_rowid()
	 * 
	 * @return zwraca wartoœæ pola autoinkrementuj¹cego dla insert-a lub -1
	 */
	public static int execSQL(SQLiteDatabase db, String sql, ArrayList<ISqlDbStatementNamedParam> arguments, String lastIdSql) throws ESQLLException{
		
		try{
			// Bind values are collected from the original sql, one per colon, in the same order as
			// the "?" marks.
			db.execSQL(replaceGetDate(createSelectionQuery(sql, arguments)), createBindArgs(sql, arguments)); 
		
		    if(lastIdSql != null){
			   	if(lastIdSql.isEmpty()){
			    	lastIdSql = "SELECT last_insert_rowid() AS LastId";
			    }
				
				HashMap<String, UdrStruct.FieldType> rowFields = new HashMap<String, UdrStruct.FieldType>();
			    rowFields.put("LastId", UdrStruct.FieldType.INTEGER);
		
			    // pocz¹tek pobrania LastId
			    UdrClosableIterator udrIter = null;
				try {
					// lastIdSql runs without parameters. Its result must have a column named
					// LastId.
					udrIter = TSQLiteTools.readIterator(db, lastIdSql, new ArrayList<ISqlDbStatementNamedParam>(), rowFields);
					if(udrIter.next()) {
						int lastId = udrIter.getCurrentValue().getFieldIntegerValue("LastId");
						return lastId;
					}else{
						Context context = TApp.getContext();
						throw new ESQLLException(context.getString(R.string.sqlite_errReadingLastId) + " " + sql);
				    }
				}finally {
					if(udrIter != null) {
						udrIter.close(); 	
					}
				}
				// koniec pobrania LastId
				
		    }else{
		    	return -1;
		    }
			
		}catch(UdrException e){
			Context context = TApp.getContext();
	  		throw new ESQLLException(context.getString(R.string.sqlite_errExecuteSQL), e);
		
		}catch(SQLException ex) {
			Context context = TApp.getContext();
	  		throw new ESQLLException(context.getString(R.string.sqlite_errExecuteSQL), ex);
		}
		
	}
	
	private static String replaceGetDate(String sql){
		// Produces UTC text with milliseconds, 23 characters long, which convertDateTime(String)
		// reads back.
		return sql.replace("GETDATE()", "strftime('%Y-%m-%d %H:%M:%f', 'now')"); 
	}
	
	private static void deleteDoubleSpaces(StringBuilder sql){
		
		// Each pass removes one space of the first pair, so four spaces take three passes to
		// become one.
		while(true){
			String query = sql.toString(); 
			int index = query.indexOf("  ");
			
			if(index == -1){
				break;
			}else{
				sql.deleteCharAt(index);
			}
		}
	}

	/**
	 * Metoda wykonuje polecenie SQL typu: select.
	 *   
	 * @param db - baza SQLiteDatabase
	 * @param sql - treœæ polecenia sql do wykonania 
	 * @param arguments – tablica parametrów sql
	 * @param rowFields - typy odczytywanych pól
	 */
	public static UdrClosableIterator readIterator(SQLiteDatabase db, String sql, ArrayList<ISqlDbStatementNamedParam> arguments, 
			HashMap<String, UdrStruct.FieldType> rowFields) throws ESQLLException {
	 
		Cursor cursor = null;
		// Without arguments the text goes to SQLite unchanged apart from GETDATE().
		if((arguments == null) || (arguments.size() == 0)){
			cursor = db.rawQuery(replaceGetDate(sql), null);
		}else{
			final String[] argValues = createArgValues(sql, arguments, false);
			cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
				@Override
				public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
					for(int i = 0; i < argValues.length; i++) {
						if(argValues[i] == null) {
							query.bindNull(i + 1);
						}else {
							query.bindString(i + 1, argValues[i]);
						}
					}
					return new SQLiteCursor(masterQuery, editTable, query);
				}
			}, replaceGetDate(createSelectionQuery(sql, arguments)), null, null);
		}
		return new TSQLLClosableIterator(cursor, rowFields);
	}
	
	private static String createSelectionQuery(String sql, ArrayList<ISqlDbStatementNamedParam> params) throws ESQLLException {
		
		String[] argNames = createArgNames(params);
		
		for(String argName : argNames) {
			// A name is replaced only when followed by a space, comma, ')' or ';'. This way ":id "
			// does not match inside ":idx ".
			sql = sql.replace(":" + argName + " ", "? ");
			sql = sql.replace(":" + argName + ",", "?,");
			sql = sql.replace(":" + argName + ")", "?)");
			sql = sql.replace(":" + argName + ";", "?;");
			//parametr na koñcu zapytania
			if(sql.endsWith(":" + argName)) {
				sql = sql.substring(0, sql.length() - argName.length() - 1) + "?";
			}
		}
	
		// Any colon left over, including one inside a literal, rejects the whole query.
		if(sql.contains(":")) {
			Context context = TApp.getContext();
	  		throw new ESQLLException(context.getString(R.string.sqlite_errBadParamsList));
		}
		
		return sql;
	}
	
	private static String[] createArgNames(ArrayList<ISqlDbStatementNamedParam> params){
		ArrayList<String> names = new ArrayList<String>();
		
		for(ISqlDbStatementNamedParam param : params) {
			names.add(param.getName());
		}
		
		String[] t = new String[names.size()];
		return names.toArray(t);
	}
	
	private static ArrayList<ISqlDbStatementNamedParam> findParamsInOrder(String sql, ArrayList<ISqlDbStatementNamedParam> params)
			throws ESQLLException{
		
		ArrayList<Integer> indicies = new ArrayList<Integer>();
		int index = -1;
		
		//nazwy parametrów wystêpuj¹ po dwukropkach
		while ((index = sql.indexOf(':', index+1)) != -1){
  			indicies.add(index);
  		}
		
		ArrayList<ISqlDbStatementNamedParam> found = new ArrayList<ISqlDbStatementNamedParam>();
		
  		for(Integer i : indicies) {
  			//odczyt nazwy
  			StringBuilder sb = new StringBuilder();
  			// The name ends at a space, comma, ')', ';' or the end of the text. For example, "a = :x
  			// AND b = :y" gives x, y.
  			for(int j = i; j < sql.length()-1; j++) {
  				char c = sql.charAt(j+1);
  				if((c == ' ') || (c == ',') || (c == ')') || (c == ';')) {
  	  				break;
  	  			}
  				sb.append(c);
  			}

  			//szukam 
  			ISqlDbStatementNamedParam param = null; 
  			for(ISqlDbStatementNamedParam p : params) {
  				// Names match case-insensitively. Listed parameters that are never referenced are
  				// ignored.
  				if(p.getName().equalsIgnoreCase(sb.toString())) {
  					param = p; break;
  				}
  			}
  			
  			if(param == null) {
  				Context context = TApp.getContext();
  		  		throw new ESQLLException(context.getString(R.string.sqlite_errParamNotFound)+" "+sb.toString()+".");
  			}
  			found.add(param);
  		}
		return found;
	}
	
	private static Object[] createBindArgs(String sql, ArrayList<ISqlDbStatementNamedParam> params)
			throws ESQLLException{
		
		ArrayList<Object> values = new ArrayList<Object>();
		
		for(ISqlDbStatementNamedParam param : findParamsInOrder(sql, params)) {
			// A null parameter binds SQL NULL.
			if(param.isNullValue()) {
				values.add(null);
				continue;
			}
			switch (param.getType()) {
				case BOOLEAN:
					values.add(((Boolean)param.getValue() == true) ? Long.valueOf(1) : Long.valueOf(0));
					break;
				case INTEGER:
					values.add((Integer)param.getValue());
					break;
				case NUMBER:
					Object o = param.getValue();
					INumber parNum = (o instanceof BigDecimal) ? TNumbersFactory.createNumber((BigDecimal)o) : (INumber)o;
					values.add(parNum.toStringFormattedNoTrailingZeros(6));
					break;
				case STRING:
					values.add((String)param.getValue());
					break;
				case TIMESTAMP:
					Timestamp t = (Timestamp)param.getValue();
					// Timestamps are stored as UTC text, matching the format the iterator parses.
					values.add(convertDateTime(TDateTimeFactory.createDateTime(t.getTime())));
					break;
				default:
					break;
			}
		}
		return values.toArray();
	}
	
	private static String[] createArgValues(String sql, ArrayList<ISqlDbStatementNamedParam> params, boolean replaceIsCheck)
			throws ESQLLException{
		
		ArrayList<String> values = new ArrayList<String>();
		
  		for(ISqlDbStatementNamedParam param : findParamsInOrder(sql, params)) {
  			
  			//odczyt wartoœci
  			if(param.isNullValue()) {
  				// Inlined by compileSQLWithParams this is the keyword NULL. Passed to readIterator it
  				// is bound as SQL NULL.
  				values.add(replaceIsCheck ? "null" : null);
  			}else {
  	  			switch (param.getType()) {
  	  				case BOOLEAN:  	  					
  	  					values.add(((Boolean)param.getValue() == true) ? "1" : "0" );
  	  					break;  	  					
  	  				case INTEGER: 
  	  					values.add(((Integer)param.getValue()).toString());  
  	  					break;
  	  				case NUMBER: 
  	  					INumber parNum = null;  
  	  					Object o = param.getValue();
		  					if(o instanceof BigDecimal) {
		  						parNum = TNumbersFactory.createNumber((BigDecimal)o);
  	  						
  	  						}else {
  	  							parNum = (INumber)o;
  	  						}
  	  					values.add(parNum.toStringFormattedNoTrailingZeros(6));  	  				
  	  					break;
  	  				case STRING: 
  	  					String s = (String)param.getValue();
  	  					// When values are inlined into SQL text, strings and timestamps are quoted
  	  					// and single quotes are doubled, so it's becomes 'it''s'.
  	  					if(replaceIsCheck) {
  	  						values.add("'" + replaceSpecialChars(s) + "'");
  	  					}else {
  	  						values.add(s);
  	  					}
  	  					break;
  	  				case TIMESTAMP: 
  	  					Timestamp t = (Timestamp)param.getValue();  	  					  	  					
  	  					IDateTime dt = TDateTimeFactory.createDateTime(t.getTime());  	    	  	    	  	    		
  	  					String value = convertDateTime(dt);
  	  					
  	  					if(replaceIsCheck) {
  	  						values.add("'" + value + "'");
  	  					}else {
  	  						values.add(value);
  	  					}
  	  					break;
  	
  	  				default:
  	  					break;
  	  			}
  			}
  		}
  		
  		String[] t = new String[values.size()]; 
		return values.toArray(t);
	}
	
	private static String replaceSpecialChars(String source){
		source = source.replace("'", "''");
		return source;
	}

	private static String compileSQLWithParams(String sql, ArrayList<ISqlDbStatementNamedParam> params)
			throws ESQLLException{
		
		String[] argValues = createArgValues(sql, params, true);
		
		StringBuilder sb = new StringBuilder(createSelectionQuery(sql, params));
		
		int lastQuestionMarkPos = 0;
		// The search resumes after the inserted value, so a "?" inside a value is not replaced
		// again. For example, "x = ? AND y = ?" with 'a?b' and 5 gives "x = 'a?b' AND y = 5".
		for(String paramValue : argValues) {
			int i = sb.indexOf("?", lastQuestionMarkPos);
			if(i >= 0) {
				sb.replace(i, i+1 , paramValue);
				lastQuestionMarkPos = i + paramValue.length();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Metoda konwertuje datê w formacie SQLite na obiekt klasy IDateTime. 
	 * 
	 * @param sqliteDateTime - data i czas w formacie sqlite, nie mniejszym niz "yyyy-MM-dd"
	 * @return obiekt IDateTime
	 * @throws EInvalidDateTimeException
	 */
	public static IDateTime convertDateTime(String sqliteDateTime) throws EInvalidDateTimeException{
		
		// The length picks the format: 23 "yyyy-MM-dd HH:mm:ss.SSS", 19 without ms, 16 without
		// seconds, 10 date only. Any other length throws.
		int l = sqliteDateTime.length(); 
		
		if(l == 23) {
			return convertTimeUTC2LOC(TDateTimeFactory.createDateTime("yyyy-MM-dd HH:mm:ss.SSS", sqliteDateTime));
			
		}else if(l == 19) {
			return convertTimeUTC2LOC(TDateTimeFactory.createDateTime("yyyy-MM-dd HH:mm:ss", sqliteDateTime));
			
		}else if(l == 16) {
			return convertTimeUTC2LOC(TDateTimeFactory.createDateTime("yyyy-MM-dd HH:mm", sqliteDateTime));
		
		}else if(l == 10) {
			return convertTimeUTC2LOC(TDateTimeFactory.createDateTime("yyyy-MM-dd", sqliteDateTime));
		
		}else {
			Context context = TApp.getContext();
	  		throw new EInvalidDateTimeException(context.getString(R.string.sqlite_errBadDateTime)+" " +sqliteDateTime);
		}
	}
	
	/**
	 * Metoda konwertuje datê w obiekcie klasy IDateTime na tekst w czasie UTC
	 * u¿ywany w SQLite. 
	 * 
	 * @param dateTime - obiekt IDateTime 
	 * @return data i czas w formacie SQLite: "yyyy-MM-dd HH:mm:ss.SSS"
	 */
	public static String convertDateTime(IDateTime dateTime){
		return convertTimeLOC2UTC(dateTime).toStringFormatted("yyyy-MM-dd HH:mm:ss.SSS");
	}
	
	private static IDateTime convertTimeUTC2LOC(IDateTime utcTime){
		IDateTime localTime = utcTime.duplicate();
		
		// The offset is taken for the instant being converted, so daylight saving applies to that
		// date.
		int offset = TimeZone.getDefault().getOffset(localTime.getCalendar().getTimeInMillis());
		
		localTime.addMiliseconds(offset);
		
		return localTime;
	}

	private static IDateTime convertTimeLOC2UTC(IDateTime localTime){
		IDateTime utcTime = localTime.duplicate();
		
		int offset = TimeZone.getDefault().getOffset(utcTime.getCalendar().getTimeInMillis());
		
		// The zone offset is subtracted. With +01:00, a local 12:00 becomes 11:00 UTC.
		utcTime.addMiliseconds(offset*-1);
		
		return utcTime;
	}

}
