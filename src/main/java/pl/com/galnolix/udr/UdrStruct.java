package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.util.Iterator;

/**
 * Obiekt złożony z pól.
 */
public interface UdrStruct
{
	/**
	 * Shared by struct fields and table elements. FieldImpl and ArrayTable check values against
	 * these types.
	 */
	public static enum FieldType
	{
		IDENTIFIER, DATE, BIGDECIMAL, BOOLEAN, INTEGER, STRING, STRUCT, TABLE
	};

	public static interface Field
	{
		public Object getValue();
		public FieldType getType();
		public String getName();
	}

	/**
	 * Pobiera dowolne pole.
	 * Obiekt powinie być wcześniej sprawdzony i zrzutowany do właściwego rodzaju.
	 */
	public Object getField( String name ) throws UdrException;

	/**
	 * Iterator po wszystkich polach.
	 */
	public Iterator<Field> fieldIterator();

	public BigDecimal getBigDecimal( String name ) throws UdrException;

	public Boolean getBoolean( String name ) throws UdrException;

	/**
	 * MapStruct also accepts a BigDecimal here and truncates it to an int.
	 */
	public Integer getInteger( String name ) throws UdrException;

	public String getString( String name ) throws UdrException;

	public UdrStruct getStruct( String name ) throws UdrException;

	public boolean containsField( String name );
}
