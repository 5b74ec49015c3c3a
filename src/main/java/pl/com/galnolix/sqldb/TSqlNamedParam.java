/*
 * Holds one named statement parameter as a name, a ParamType, a value and a flag that marks SQL
 * NULL. Each constructor fixes the type from its Java argument type and normalises the value. A
 * BigDecimal becomes an INumber through TNumbersFactory, an IDateTime or Date becomes a
 * java.sql.Timestamp built from its millisecond time, and a null argument goes through setNull.
 */
package pl.com.galnolix.sqldb;

import java.math.BigDecimal;
import java.util.Date;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TSqlNamedParam implements ISqlDbStatementNamedParam{
	
	private boolean locIsNULL = false;
	private ParamType locType = null;
	private Object locValue = null;
	private String locName;
	
	TSqlNamedParam(String name, Integer value) {
		locType = ParamType.INTEGER;
		locValue = value;
		locName = name;
		locIsNULL = false;
		if ( value == null ) setNull();
	}
	
	TSqlNamedParam(String name, String value) {
		locType = ParamType.STRING;
		locValue = value;
		locName = name;
		locIsNULL = false;
		if ( value == null ) setNull();
	}
	
	TSqlNamedParam(String name, int value) {
		locType = ParamType.INTEGER;
		locValue = new Integer(value);
		locName = name;
		locIsNULL = false;
	}

	TSqlNamedParam(String name, INumber value) {
		locType = ParamType.NUMBER;
		locValue = value;
		locName = name;
		locIsNULL = false;
		if ( value == null ) setNull();
	}
	
	TSqlNamedParam(String name, BigDecimal value) {
		locType = ParamType.NUMBER;
		locName = name;
		locIsNULL = false;
		if ( value == null ) setNull();
		else
			locValue = TNumbersFactory.createNumber(value);
	}
	
	TSqlNamedParam(String name, IDateTime value) {
		locType = ParamType.TIMESTAMP;
		locName = name;
		locIsNULL = false;
		if ( value == null ) setNull();
		else
			locValue = new java.sql.Timestamp(value.getTime().getTime());
	}
	
	TSqlNamedParam(String name, Date value) {
		locType = ParamType.TIMESTAMP;
		locName = name;
		locIsNULL = false;
		if ( value == null ) setNull();
		else
			locValue = new java.sql.Timestamp(value.getTime());
	}
	
	/**
	 * Gives a NULL of the caller's chosen type, since with no value object there is nothing to
	 * infer the type from.
	 */
	TSqlNamedParam(String name, ParamType type) {
		locType = type;
		locValue = new String("NULL");
		locName = name;
		locIsNULL = true;
	}
	
	/**
	 * Null parameters carry the string "NULL" as their value, so users must check isNullValue
	 * rather than test getValue for null.
	 */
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
	public String getName() {
		return locName;
	}
}
