/*
 * Keeps application serialization parameters as name/value rows in one SQLite table, and tags each
 * row with a group and a protect flag. Every public method opens the database through the shared
 * helper, stores the handle in the db field and closes the helper before it returns. insertParam
 * and calcSum write rows. getParam reads a parameter together with its companion demo-date and
 * station-count rows. checkSum recomputes the checksum over the protected rows and compares it
 * with the stored _sum row. calcSum has to run after all protected parameters are inserted,
 * because a protected row added later changes the concatenated text and makes checkSum fail.
 */
package pl.com.galnolix.android.serialization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import pl.com.galnolix.encfile.EEncCryptException;
import pl.com.galnolix.encfile.TEncFileFactory;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

/**
 * Plik z danymi serializacyjnymi aplikacji.
 * 
 * Zawiera w/w dane, które są przechowywane w strukturze BD 
 */
public class TAppSerializationDBFile {
	/**
	 * Column names of the serial table. KEY_NO is the autoincrement key and this class never reads
	 * it.
	 */
	public static final String KEY_NO = "_no";
	public static final String KEY_NAME = "_name";
	public static final String KEY_VALUE = "_value";
	public static final String KEY_GROUP = "_group";
	public static final String KEY_PROTECT = "_protect";

	private static final String DATABASE_NAME = "db";
    private static final String DATABASE_TABLE = "serial";
    /**
     * Raising this version makes onUpgrade drop and recreate the table, which loses every stored
     * parameter.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_CREATE =
        "CREATE TABLE " + DATABASE_TABLE + " (" + 
    	KEY_NO + " integer PRIMARY KEY autoincrement," + 
        KEY_NAME + "," +
        KEY_VALUE + "," +
        KEY_GROUP + "," +
        KEY_PROTECT +
        ");";
    
    private final Context context; 
    
    /**
     * Shared helper and last opened handle. Every method overwrites db, and the handle is closed
     * again when the helper is closed.
     */
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    /**
     * Konstruktor
     * 
     * @param ctx
     */
    public TAppSerializationDBFile(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
  
    /**
     * Creates the table on first open. On any version change it drops the table and creates it
     * anew, so no data survives an upgrade.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
    	DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("onUpgrade", "Upgrade bazy z wersji " + oldVersion + " do " +
                    newVersion);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }    
    
    /**
     * Czyszczenie danych serializacyjnych
     */
    public void cleanTable()
    {
    	// Dropping and recreating the table removes every row, including _sum. If protected
    	// parameters are re-inserted without calling calcSum again, checkSum finds no stored sum
    	// and returns true.
    	db = DBHelper.getWritableDatabase();
    	db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE);
        db.execSQL(DATABASE_CREATE);
        DBHelper.close();
    }
    
	/**
	 * Wstawia parametr do bazy
	 * 
	 * @param nazwaZnacznika
	 * @param wartosc
	 * @param grupa
	 * @param sumuj
	 */
    public void insertParam(String nazwaZnacznika, String wartosc, String grupa, String sumuj)
    {
        // Nothing checks for uniqueness, so inserting an existing name adds a second row. The
        // sumuj argument is stored as the protect flag, and only the exact text true puts the row
        // into the checksum.
        db = DBHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_NAME, nazwaZnacznika);
        cv.put(KEY_VALUE, wartosc);
        cv.put(KEY_GROUP, grupa);
        cv.put(KEY_PROTECT, sumuj);
        db.insert(DATABASE_TABLE, null, cv);
        
        DBHelper.close();
    }
    
    /**
     * Obiekt przechowujący parametry serializacji
     *
     */
    public class SerialParam
    {
    	/**
    	 * Holds the raw value, the date parsed from the parameter itself, the parsed companion
    	 * demo date and the station count. A date stays null when its text is absent or cannot be
    	 * parsed.
    	 */
    	private IDateTime deadline;
    	private IDateTime demodate;
    	private String value;
    	private int stations;
    	SerialParam(String value,IDateTime deadline,IDateTime demodate,int stations)
    	{
    		this.value = value;
    		this.deadline = deadline;
    		this.demodate = demodate;
    		this.stations = stations;
    	}
    	public String getValue()
    	{
    		return this.value;
    	}
		/**
		 * getDateValue returns the deadline field, while getDeadline below returns the demodate
		 * field.
		 */
		public IDateTime getDateValue() {
			return deadline;
		}
		public IDateTime getDeadline() {
			return demodate;
		}
		public int getStations() {
			return stations;
		}
    }

    /**
     * Zwraca parametr o danej nazwie
     * 
     * @param nazwaZnacznika
     * @return class SerialParam
     */
    public SerialParam getParam(String nazwaZnacznika)
    {
    	// Both dates start as null and stay null unless their source text parses, because parse
    	// errors are swallowed below.
    	IDateTime deadline = null;
    	IDateTime demodate = null;

    	// The companion rows use the same name with a suffix. For example, DataExpDemo also reads
    	// DataExpDemo_DataDemo and DataExpDemo_IloscStanowisk. Every cursor obtained is closed in
    	// the finally block.
    	Cursor curValue = getParamValue(nazwaZnacznika);
    	Cursor curDemodate = null;
    	Cursor curStations = null;
    	
    	try 
    	{
    		curDemodate = getParamValue(nazwaZnacznika+"_DataDemo");
    		curStations = getParamValue(nazwaZnacznika+"_IloscStanowisk");
    		if (curValue != null) 
    		{
    			// Column 1 is KEY_VALUE, following the projection order in getParamValue.
    			String value = curValue.getString(1);
        		// Only these four names parse their own value as a date. For any other name,
        		// deadline stays null even if the value looks like a date.
        		if(nazwaZnacznika.equals("DataSerializacji") ||
       			   nazwaZnacznika.equals("DataExpDemo") ||
       			   nazwaZnacznika.equals("DataUpgrade") || 
       			   nazwaZnacznika.equals("DataExpDemoLite"))
       			{
       				try { deadline = convertToDate(value); } catch(EInvalidDateTimeException e){}
       			}
    			if (curDemodate != null) try { demodate = convertToDate(curDemodate.getString(1)); } catch(EInvalidDateTimeException e){}
    			int stations = 0;
    			// When the station row is missing, the count stays 0.
    			if (curStations != null) stations = curStations.getInt(1);
				return new SerialParam(value,deadline,demodate,stations);
    		}
    		// A missing main row yields null even when companion rows exist.
    		return null;
    	}
		finally {
			if (curValue != null) curValue.close();
			if (curDemodate != null) curDemodate.close();
			if (curStations != null) curStations.close();
		}
    }
    
	/**
	 * Wylicza sumę kontrolną parametrów serializacyjnych i zapisuje w bazie danych
	 * 
	 * @param kod
	 */
    public void calcSum(String kod)
    {
    	Cursor cur = null;
    	try
    	{
	        db = DBHelper.getWritableDatabase();
	        // The query is distinct over name, value, group and protect, so fully identical
	        // protected rows count once. Only rows whose protect text is exactly true are
	        // included.
	        cur = db.query(true, DATABASE_TABLE,
	                new String[] {KEY_NAME, KEY_VALUE, KEY_GROUP, KEY_PROTECT}, 
	                KEY_PROTECT + "=?", new String[] { "true" },
	                null, null, null, null);
	
	        // Values are joined with no separator. For example, values 12 and 3 give 123, which is
	        // the same text as 1 and 23.
	        String tekst = "";
	        // With no protected rows the body is skipped and no _sum row is written.
	        if (cur.moveToFirst()) 
	        {
	        	do
	        		tekst = tekst+cur.getString(1);
	        	while (cur.moveToNext());
	        		
	        	String value = "";
	
	        	try
	        	{
	        		// checkSum calls the same routine with the same fixed arguments, so it must
	        		// receive the same kod for the two results to match.
	        		value = TEncFileFactory.encToolsBinaryEncryptToStr(true, "PcMarket dla Windows", kod, tekst.getBytes(), false);
	        	}
	        	catch(EEncCryptException e)
	        	{
	        		// If encryption fails, the empty string is stored as the sum.
	        		Log.d("calcSum", e.toString());
	        	}
	        		
	        	ContentValues cv = new ContentValues();
	            // The sum row has protect set to false, so it never feeds into a later checksum.
	            // Each call adds another _sum row rather than replacing the old one.
	            cv.put(KEY_NAME, "_sum");
	            cv.put(KEY_VALUE, value);
	            cv.put(KEY_GROUP, "Suma");
	            cv.put(KEY_PROTECT, "false");
	            db.insert(DATABASE_TABLE, null, cv);
	             
	        }
	        DBHelper.close();
    	}
		finally {
			if (cur != null) cur.close();
		}
    }
    
 	/**
 	 * Sprawdza sumę kontrolną parametrów serializacyjnych w bazie danych
 	 * 
 	 * @param kod
 	 */
    public boolean checkSum(String kod) 
    { 
     	Cursor cur = null;
     	Cursor cur1 = null;
    	try
    	{
	        // Rebuilds the same text and encrypted value as calcSum. It returns true when there
	        // are no protected rows or no _sum row, and false only when a stored sum differs.
	        db = DBHelper.getWritableDatabase();
	        cur1 = db.query(true, DATABASE_TABLE,
	                new String[] {KEY_NAME, KEY_VALUE, KEY_GROUP, KEY_PROTECT}, 
	                KEY_PROTECT + "=?", new String[] { "true" },
	                null, null, null, null);

	        String tekst="";
	        if (cur1.moveToFirst())
	        {
		        do
		        	tekst = tekst+cur1.getString(1);
		        while (cur1.moveToNext());

		        String encrypted = "";
	 			try
	 			{
	       			encrypted = TEncFileFactory.encToolsBinaryEncryptToStr(true, "PcMarket dla Windows", kod, tekst.getBytes(), false);
	 			}
				catch(EEncCryptException e)
				{
					// A failed encryption leaves the empty string, which still matches a sum that
					// calcSum also stored as empty.
					Log.d("DB", "ex: "+e.toString());
				}
	         
		        // If several _sum rows exist, only the first one the query returns is compared.
		        cur = db.query(true, DATABASE_TABLE,
		                new String[] {KEY_VALUE}, 
		                KEY_NAME + "=?", new String[] { "_sum"},
		                null, null, null, null);
		         
		        if (cur.moveToFirst())
		        {
		         	String sum =  cur.getString(0);
		         	if (!encrypted.equals(sum))
		         	{
		         		DBHelper.close();
		         		return false;
		         	}
		         	else
		         	{
		         		DBHelper.close();
		         		return true;
		         	}
		        }
	        }
	        DBHelper.close();
	        return true;
    	}
		finally 
		{
			if (cur1 != null) cur1.close();
			if (cur != null) cur.close();
		}
    }
    
    // zwraca kursor z wartością param
    private Cursor getParamValue(String nazwa) throws SQLException 
    {
 	   	// Returns a cursor already positioned on the first matching row, or null when no row
 	   	// matches. Callers read it directly without calling moveToFirst and must close it
 	   	// themselves.
 	   	db = DBHelper.getWritableDatabase();
        Cursor cur = db.query(true, DATABASE_TABLE,
                new String[] {KEY_NAME, KEY_VALUE, KEY_GROUP, KEY_PROTECT}, 
                KEY_NAME + "=?", new String[] { nazwa },
                null, null, null, null);
         
        if (cur != null) {
        	if (cur.moveToFirst()) 
        	{
        		DBHelper.close();
        		return cur;
        	}
        	else
        	{
        		DBHelper.close();
        		cur.close();
        		return null;
        	}
        }
        else
        	return null;
    }

    // Konwersja na datę na podstawie stringa
    private IDateTime convertToDate(String txt)
    throws EInvalidDateTimeException
    {
    	// Only the first eight characters are parsed as yyyyMMdd, so any time part after them is
    	// dropped. The literal 18991230 and blank text give null instead of a date.
    	if (txt.length() > 8) txt = txt.substring(0,8);
    	if (txt.compareToIgnoreCase("18991230") == 0) return null;
    	if (txt.trim().length() == 0) return null;
    	return TDateTimeFactory.createDateTime("yyyyMMdd", txt);
    }
}
