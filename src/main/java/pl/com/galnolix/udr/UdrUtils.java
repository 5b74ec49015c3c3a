/*
 * Helper factories for fields and null identifiers, plus copyStruct, which deep-copies any
 * UdrStruct into a new MapStruct. It copies each field according to its type and stores it through
 * putTyped. copyStruct and TableCopy call each other to handle structs inside tables and tables
 * inside structs.
 */
package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import pl.com.galnolix.udr.UdrStruct.Field;
import pl.com.galnolix.udr.UdrStruct.FieldType;

/**
 * Funkcje pomocnicze.
 */
public class UdrUtils
{
	/**
	 * Sends the value to the setter matching type; the cast throws ClassCastException if the value
	 * is of another class. It returns out so the caller can reassign it in one expression.
	 */
	static private MapStruct putTyped( MapStruct out, String name, Object value, FieldType type )
	{
		switch( type )
		{
			case BIGDECIMAL:
				out.setBigDecimal( name, (BigDecimal)value );
				break;

			case BOOLEAN:
				out.setBoolean( name, (Boolean)value );
				break;

			case DATE:
				out.setDate( name, (Date)value );
				break;

			case IDENTIFIER:
				out.setIdentifier( name, (UdrIdentifier)value );
				break;

			case INTEGER:
				out.setInteger( name, (Integer)value );
				break;

			case STRING:
				out.setString( name, (String)value );
				break;

			case STRUCT:
				out.setStruct( name, (UdrStruct)value );
				break;

			case TABLE:
				out.setTable( name, (UdrTable)value );
				break;
		}

		return out;
	}
	
	/**
	 * Fabryka identyfikatora NULL.
	 */
	public static UdrIdentifier newNullIdentifier()
	{
		return new NullIdentifier();
	}

	/**
	 * Fabryka pola.
	 */
	public static Field newField( String name, FieldType type, Object value ) throws UdrException
	{
		// Goes through FieldImpl, so a non-null value is checked against type and a mismatch
		// throws UdrException.
		return new FieldImpl( name, type, value );
	}

	
	/** 
	 * Converts struct passed into new object independent from parent.
	 * 
	 * @param src struct to be copied
	 * @return copy of the struct passed
	 * @throws pl.com.galnolix.udr.UdrException if something goes wrong
	 */
	public static UdrStruct copyStruct( UdrStruct src ) throws UdrException
	{
		// The result is always a MapStruct, whatever implementation src is, so the copy shares no
		// map with it.
		MapStruct out = new MapStruct();

		Iterator<Field> copyFrom = src.fieldIterator();

		while( copyFrom.hasNext() )
		{
			Field c = copyFrom.next();
			Object value = null;

			switch( c.getType() )
			{

				case STRING:
					if( c.getValue() == null )
						break;

			  		value = new String( (String)c.getValue() );
					break;

				case INTEGER:
					if( c.getValue() == null )
						break;

					value = new Integer( ( (Integer)c.getValue() ).intValue() );
					break;

				case IDENTIFIER:
					// A null identifier is replaced with a NullIdentifier, so the copy never holds
					// null in an identifier field.
					value = ( c.getValue() == null ) ? UdrUtils.newNullIdentifier() : ( (UdrIdentifier)c.getValue() ).copy();
					break;

				case BIGDECIMAL:
					if( c.getValue() == null )
						break;

					BigDecimal b = (BigDecimal)c.getValue();
					// Same scale-preserving rebuild as in TableCopy: 12.50 stays 12.50.
					value = new BigDecimal( b.unscaledValue(), b.scale() );
					break;

				case DATE:
                    // null support
                    if( c.getValue() == null )
                    {
                        value = null;
                        break;
                    }

					value = new Date( ( (Date)c.getValue() ).getTime() );
					break;

				case BOOLEAN:
					if( c.getValue() == null )
						break;

					value = new Boolean( ( (Boolean)c.getValue() ).booleanValue() );
					break;

				case STRUCT:
					if( c.getValue() == null )
						break;

					value = copyStruct( (UdrStruct)c.getValue() );
					break;

				case TABLE:
					value = new TableCopy( (UdrTable)c.getValue() );
					break;

				default:
					throw new UdrException( "Nierozpoznany typ pola" );
			}

			out = putTyped( out, c.getName(), value, c.getType() );
		}		
		
		return out;
	}


}
