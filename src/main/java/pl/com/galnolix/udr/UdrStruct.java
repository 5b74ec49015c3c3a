package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.util.Date;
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
	 * Pole struktury w postaci zwracanej przez asIterator; to samo co Field.
	 */
	public static interface UdrStructField extends Field
	{
	}

	/**
	 * Pobiera dowolne pole.
	 * Obiekt powinie być wcześniej sprawdzony i zrzutowany do właściwego rodzaju.
	 */
	public default Object getField( String name ) throws UdrException
	{
		return getFieldObjectValue( name );
	}

	/**
	 * Iterator po wszystkich polach.
	 */
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	public default Iterator<Field> fieldIterator()
	{
		// every UdrStructField is a Field
		return (Iterator)asIterator();
	}

	public default BigDecimal getBigDecimal( String name ) throws UdrException
	{
		return getFieldBigDecimalValue( name );
	}

	public default Boolean getBoolean( String name ) throws UdrException
	{
		return getFieldBooleanValue( name );
	}

	/**
	 * MapStruct also accepts a BigDecimal here and truncates it to an int.
	 */
	public default Integer getInteger( String name ) throws UdrException
	{
		return getFieldIntegerValue( name );
	}

	public default String getString( String name ) throws UdrException
	{
		return getFieldStringValue( name );
	}

	public default UdrStruct getStruct( String name ) throws UdrException
	{
		return getFieldStructValue( name );
	}

	public default boolean containsField( String name )
	{
		return hasField( name );
	}

	/**
	 * Pobiera wartość pola; brak pola zgłasza UdrException, pole o wartości null zwraca null.
	 */
	public Object getFieldObjectValue( String name ) throws UdrException;

	public BigDecimal getFieldBigDecimalValue( String name ) throws UdrException;

	public Boolean getFieldBooleanValue( String name ) throws UdrException;

	public Date getFieldDateValue( String name ) throws UdrException;

	public UdrIdentifier getFieldIdentifierValue( String name ) throws UdrException;

	public Integer getFieldIntegerValue( String name ) throws UdrException;

	public String getFieldStringValue( String name ) throws UdrException;

	public UdrStruct getFieldStructValue( String name ) throws UdrException;

	public UdrTable getFieldTableValue( String name ) throws UdrException;

	/**
	 * Pobiera typ pola; brak pola zgłasza UdrException.
	 */
	public FieldType getFieldType( String name ) throws UdrException;

	public boolean hasField( String name );

	/**
	 * Iterator po wszystkich polach.
	 */
	public Iterator<UdrStructField> asIterator();
}
