/*
 * Holds one positional statement parameter: its index, a ParamType, a value and a flag that marks
 * SQL NULL. Constructors pick the type from the Java argument type and store the value in the form
 * that getValue hands out. A BigDecimal becomes an INumber through TNumbersFactory, an IDateTime
 * or Date becomes a java.sql.Timestamp built from milliseconds, and a null argument becomes the
 * string "NULL" with the flag set.
 */
package pl.com.galnolix.sqldb;

import java.math.BigDecimal;
import java.util.Date;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TSqlParam implements ISqlDbStatementParam{
	
	private boolean locIsNULL = false;
	private ParamType locType = null;
	private Object locValue = null;
	private int locInx;
	
	TSqlParam(int inx, Integer value) {
		locType = ParamType.INTEGER;
		locValue = value;
		locInx = inx;
		locIsNULL = false;
		if ( value == null ) setNull();
	}
	
	TSqlParam(int inx, String value) {
		locType = ParamType.STRING;
		locValue = value;
		locInx = inx;
		locIsNULL = false;
		if ( value == null ) setNull();
	}
	
	TSqlParam(int inx, int value) {
		locType = ParamType.INTEGER;
		locValue = new Integer(value);
		locInx = inx;
		locIsNULL = false;
	}
	
	TSqlParam(int inx, INumber value) {
		locType = ParamType.NUMBER;
		locValue = value;
		locInx = inx;
		locIsNULL = false;
		if ( value == null ) setNull();
	}
	
	TSqlParam(int inx, BigDecimal value) {
		locType = ParamType.NUMBER;
		locValue = TNumbersFactory.createNumber(value);
		locInx = inx;
		locIsNULL = false;
	}
	
	TSqlParam(int inx, IDateTime value) {
		locType = ParamType.TIMESTAMP;
		// The Timestamp is built only for a non-null date; for null, setNull below overwrites
		// locValue with "NULL".
		locValue = ( value == null ) ? null : new java.sql.Timestamp(value.getTime().getTime());
		locInx = inx;
		locIsNULL = false;
		if ( value == null ) setNull();
	}
	
	TSqlParam(int inx, Date value) {
		locType = ParamType.TIMESTAMP;
		locValue = ( value == null ) ? null : new java.sql.Timestamp(value.getTime());
		locInx = inx;
		locIsNULL = false;
		if ( value == null ) setNull();
	}
	
	/**
	 * Used for a typed NULL when no value object exists; the index is stored exactly as given.
	 */
	TSqlParam(int inx, ParamType type) {
		locType = type;
		locValue = new String("NULL");
		locInx = inx;
		locIsNULL = true;
	}
	
	private void setNull() {
		locValue = new String("NULL");
		locIsNULL = true;		
	}
	
	@Override
	public ParamType getType() {
		return locType;
	}

	@Override
	public Object getValue() {
		return locValue;
	}

	@Override
	public boolean isNullValue() {
		return locIsNULL;
	}

	@Override
	public int getIndex() {
		return locInx;
	}
}
