/*
 * Wraps an Android Cursor as a UdrClosableIterator, turning each row into a TBasicUdrStruct whose
 * fields are typed by a column-name map. Call next before each getCurrentValue, since next is what
 * moves the cursor; close releases the cursor.
 */
package pl.com.galnolix.sqlite;

import android.content.Context;
import android.database.Cursor;

import java.math.BigDecimal;
import java.util.HashMap;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udridfactory.TUdrIdFactory;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * Klasa iteratora dla bazy Sqlite.
 */
public class TSQLLClosableIterator implements UdrClosableIterator {

	/**
	 * Index of the row the next call to next moves to; it starts at 0, so the first call positions
	 * on row 0.
	 */
	private int pos = 0;
	private final HashMap<String, UdrStruct.FieldType> fields;
	private final Cursor cursor;
	
	public TSQLLClosableIterator(Cursor cursor, HashMap<String, UdrStruct.FieldType> fields) {
		this.fields = fields;
		this.cursor = cursor;
	}


	@Override
	public void close() {
		cursor.close();
	}

	@Override
	public boolean next() throws UdrException {
		// moveToPosition returns false past the last row, so pos is not advanced and every later
		// call keeps returning false.
		boolean t = cursor.moveToPosition(pos);
		if(t){
			pos++;
		}
		return t;
	}

	@Override
	public UdrStruct getCurrentValue() throws UdrException {
		
		TBasicUdrStruct udr = new TBasicUdrStruct();
		int column = 0;
		
		while(column < cursor.getColumnCount()){
			String fieldName = cursor.getColumnName(column);
			UdrStruct.FieldType fType = fields.get(fieldName);
			
			// Columns whose names are missing from the map are skipped, so the struct holds only
			// typed fields.
			if(fType != null){
				switch (fType) {
				case BIGDECIMAL:
					udr.addBigDecimalValue(fieldName, BigDecimal.valueOf(cursor.getDouble(column)));
					break;
				case BOOLEAN:
					udr.addBooleanValue(fieldName, (cursor.getInt(column) != 0));
					break;
				case DATE:
					try {
						// The text must be 10, 16, 19 or 23 characters long; convertDateTime reads
						// it as UTC and shifts it to local time, and a bad value becomes a
						// UdrException naming the field.
						udr.addDateValue(fieldName, TSQLiteTools.convertDateTime(cursor.getString(column)).getTime());
					} catch (EInvalidDateTimeException e) {
						Context context = TApp.getContext();
						throw new UdrException(context.getString(R.string.sqlite_errReadingField) + " " 
								+ fieldName , e);
					}
					break;
				case IDENTIFIER:
					udr.addIdentifierValue(fieldName, TUdrIdFactory.createIdFactory().createFromInt(cursor.getInt(column)));
					// identyfikator zapisywany jest dodatkowo jako tekst
					udr.addStringValue(cursor.getColumnName(column), cursor.getString(column));
					break;
				case INTEGER:
					udr.addIntegerValue(fieldName, cursor.getInt(column));
					break;
				case STRING:
					udr.addStringValue(fieldName, cursor.getString(column));
					break;
				default:
					udr.addStringValue(cursor.getColumnName(column), cursor.getString(column));
				}
				
			}
			column++;
		}
		return udr;
	}


	@Override
	public String getSql() {
		return "";
	}
	
	
	public Cursor getCursor(){
		return cursor;
	}
}
