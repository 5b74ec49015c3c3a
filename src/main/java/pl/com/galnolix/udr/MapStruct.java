/*
 * Struct backed by a ConcurrentHashMap whose keys are upper-cased field names, so every lookup,
 * setter and containsField is case-insensitive. Each FieldEntry keeps the name as originally
 * spelled for iteration and dumping. Typed setters record the FieldType alongside the value. Typed
 * getters fetch through getField and cast, turning a ClassCastException into UdrException.
 * fieldIterator and asIterator yield per-entry copies as UdrStructField objects.
 */
package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mapa pól danych.
 */
public class MapStruct implements UdrStruct
{
	/**
	 * The key is name.toUpperCase(), and the entry carries the original name, type and
	 * possibly-null value; wrapping in FieldEntry lets a field hold null, which ConcurrentHashMap
	 * would not accept as a value directly.
	 */
	private ConcurrentHashMap<String, FieldEntry> fields = new ConcurrentHashMap<String, FieldEntry>();

	private class FieldEntry
	{
		String name;
		Object value;
		FieldType type;
	};

	public Object getField( String name ) throws UdrException
	{
		// A missing key throws UdrException, whereas a present field whose value is null returns
		// null; hasField tells these cases apart without an exception.
		FieldEntry fe = fields.get( name.toUpperCase() );
		if( fe == null )
			throw new UdrException( "Brak pola: " + name );

		return fe.value;
	}

	/**
	 * remove throws UnsupportedOperationException, and the class has no other removal method, so
	 * fields can only be replaced, never removed.
	 */
	public Iterator<Field> fieldIterator()
	{
		return new Iterator()
		{

			// Walks the live key set; ConcurrentHashMap iterators are weakly consistent, so fields
			// set during iteration may or may not appear, and no ConcurrentModificationException
			// is thrown. Order follows the hash map, not insertion.
			Iterator<String> keys = fields.keySet().iterator();

			public Field nextField()
			{
				final String key = keys.next();
				FieldEntry fe = fields.get( key );

				final FieldEntry entry = fe;

				// Copies the entry's three values into the returned field, so a later setter on
				// the same name does not change a field already handed out.
				return new UdrStructField()
				{
					Object value = entry.value;
					FieldType type = entry.type;
					String name = entry.name;

					public Object getValue()
					{
						return value;
					}

					public FieldType getType()
					{
						return type;
					}

					public String getName()
					{
						return name;
					}
				};
			}

			public boolean hasNext()
			{
				return keys.hasNext();
			}

			public Object next()
			{
				return nextField();
			}

			public void remove()
			{
				throw new UnsupportedOperationException( "Operacja usuwania nie jest obsługiwana" );
			}

		};
	}


	public void setBoolean( String name, Boolean value )
	{
		FieldEntry fe = new FieldEntry();
		fe.type = FieldType.BOOLEAN;
		fe.value = value;
		// The original spelling is kept for iteration; setting "id" and then "ID" replaces the
		// single entry, and its stored name becomes "ID".
		fe.name = new String( name );

		fields.put( name.toUpperCase(), fe );
	}

	public void setInteger( String name, Integer value )
	{
		FieldEntry fe = new FieldEntry();
		fe.type = FieldType.INTEGER;
		fe.value = value;
		fe.name = new String( name );

		fields.put( name.toUpperCase(), fe );
	}

	public void setString( String name, String value )
	{
		FieldEntry fe = new FieldEntry();
		fe.type = FieldType.STRING;
		fe.value = value;
		fe.name = new String( name );

		fields.put( name.toUpperCase(), fe );
	}

	public void setBigDecimal( String name, BigDecimal value )
	{
		FieldEntry fe = new FieldEntry();
		fe.type = FieldType.BIGDECIMAL;
		fe.value = value;
		fe.name = new String( name );

		fields.put( name.toUpperCase(), fe );
	}

	public void setDate( String name, Date value )
	{
		FieldEntry fe = new FieldEntry();
		fe.type = FieldType.DATE;
		fe.value = value;
		fe.name = new String( name );

		fields.put( name.toUpperCase(), fe );
	}

	public void setIdentifier( String name, UdrIdentifier value )
	{
		FieldEntry fe = new FieldEntry();
		fe.type = FieldType.IDENTIFIER;
		fe.value = value;
		fe.name = new String( name );

		fields.put( name.toUpperCase(), fe );
	}

	public void setStruct( String name, UdrStruct value )
	{
		FieldEntry fe = new FieldEntry();
		fe.type = FieldType.STRUCT;
		fe.value = value;
		fe.name = new String( name );

		fields.put( name.toUpperCase(), fe );
	}

	public void setTable( String name, UdrTable value )
	{
		FieldEntry fe = new FieldEntry();
		fe.type = FieldType.TABLE;
		fe.value = value;
		fe.name = new String( name );

		fields.put( name.toUpperCase(), fe );
	}

	public void setField( Field field )
	{
		// Dispatches on the field's declared type and casts its value; a value whose class does
		// not match that type raises ClassCastException from the cast.
		switch( field.getType() )
		{
			case BOOLEAN:
				setBoolean( field.getName(), (Boolean)field.getValue() );
				break;

			case INTEGER:
				setInteger( field.getName(), (Integer)field.getValue() );
				break;
				
			case STRING:
				setString( field.getName(), (String)field.getValue() );
				break;
				
			case BIGDECIMAL:
				setBigDecimal( field.getName(),  (BigDecimal)field.getValue() );
				break;
				
			case DATE:
				setDate( field.getName(), (Date)field.getValue() );
				break;
				
			case IDENTIFIER:
				setIdentifier( field.getName(), (UdrIdentifier)field.getValue() );
				break;
				
			case STRUCT:
				setStruct( field.getName(), (UdrStruct)field.getValue() );
				break;
				
			case TABLE:
				setTable( field.getName(), (UdrTable)field.getValue() );
				break;
		}
		
	}

	public BigDecimal getBigDecimal( String name ) throws UdrException
	{
		try
		{
			// A missing field's UdrException passes through unchanged; only a cast failure, a
			// RuntimeException, is wrapped with the field name.
			return (BigDecimal)getField( name );
		}
		catch(RuntimeException e)
		{
			throw new UdrException( "Błąd odczytu pola: " + name + ", nieprawidłowy typ", e );
		}
	}

	public Boolean getBoolean( String name ) throws UdrException
	{
		try
		{
			return (Boolean)getField( name );
		}
		catch(RuntimeException e)
		{
			throw new UdrException( "Błąd odczytu pola: " + name + ", nieprawidłowy typ", e );
		}
	}

	public Integer getInteger( String name ) throws UdrException
	{
		try
		{
			Object field = getField( name );
			if( field == null )
				return null;

			// Accepts BigDecimal as well as Integer, converting with intValue, which drops the
			// fraction: 7.9 becomes 7, and values beyond int range keep only their low 32 bits.
			if( field instanceof BigDecimal )
				return ( (BigDecimal)field ).intValue();

			return (Integer)field;
		}
		catch(RuntimeException e)
		{
			throw new UdrException( "Błąd odczytu pola: " + name + ", nieprawidłowy typ", e );
		}
	}

	public String getString( String name ) throws UdrException
	{
		try
		{
			return (String)getField( name );
		}
		catch(RuntimeException e)
		{
			throw new UdrException( "Błąd odczytu pola: " + name + ", nieprawidłowy typ", e );
		}
	}

	public UdrStruct getStruct( String name ) throws UdrException
	{
		try
		{
			return (UdrStruct)getField( name );
		}
		catch(RuntimeException e)
		{
			throw new UdrException( "Błąd odczytu pola: " + name + ", nieprawidłowy typ", e );
		}
	}

	public boolean containsField( String name )
	{
		// Upper-cases the name like the setters do, so the check matches regardless of case.
		return fields.containsKey( name.toUpperCase() );
	}

	/**
	 * The getFieldXxxValue methods fulfil the abstract UdrStruct contract, either by forwarding to
	 * the matching typed getter or, for Date, identifier and table, by casting with the same
	 * wrapping.
	 */
	public Object getFieldObjectValue( String name ) throws UdrException
	{
		return getField( name );
	}

	public BigDecimal getFieldBigDecimalValue( String name ) throws UdrException
	{
		return getBigDecimal( name );
	}

	public Boolean getFieldBooleanValue( String name ) throws UdrException
	{
		return getBoolean( name );
	}

	public Date getFieldDateValue( String name ) throws UdrException
	{
		try
		{
			return (Date)getField( name );
		}
		catch(RuntimeException e)
		{
			throw new UdrException( "Błąd odczytu pola: " + name + ", nieprawidłowy typ", e );
		}
	}

	public UdrIdentifier getFieldIdentifierValue( String name ) throws UdrException
	{
		try
		{
			return (UdrIdentifier)getField( name );
		}
		catch(RuntimeException e)
		{
			throw new UdrException( "Błąd odczytu pola: " + name + ", nieprawidłowy typ", e );
		}
	}

	public Integer getFieldIntegerValue( String name ) throws UdrException
	{
		return getInteger( name );
	}

	public String getFieldStringValue( String name ) throws UdrException
	{
		return getString( name );
	}

	public UdrStruct getFieldStructValue( String name ) throws UdrException
	{
		return getStruct( name );
	}

	public UdrTable getFieldTableValue( String name ) throws UdrException
	{
		try
		{
			return (UdrTable)getField( name );
		}
		catch(RuntimeException e)
		{
			throw new UdrException( "Błąd odczytu pola: " + name + ", nieprawidłowy typ", e );
		}
	}

	public FieldType getFieldType( String name ) throws UdrException
	{
		// Reads the entry directly rather than through getField because it needs the stored type,
		// not the value; an absent name throws UdrException.
		FieldEntry fe = fields.get( name.toUpperCase() );
		if( fe == null )
			throw new UdrException( "Brak pola: " + name );

		return fe.type;
	}

	public boolean hasField( String name )
	{
		return containsField( name );
	}

	/**
	 * Returns the same iterator as fieldIterator; the raw cast holds because every element it
	 * yields is a UdrStructField.
	 */
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	public Iterator<UdrStructField> asIterator()
	{
		// fieldIterator hands out UdrStructField objects
		return (Iterator)fieldIterator();
	}
}
