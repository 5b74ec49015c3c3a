/*
 * Immutable name, type and value triple. When the value is not null, it checks that the value is
 * an instance of the class matching its FieldType and throws UdrException otherwise. A null value
 * is accepted for every type. UdrUtils.newField creates instances.
 */
package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.util.Date;

import pl.com.galnolix.udr.UdrStruct.Field;
import pl.com.galnolix.udr.UdrStruct.FieldType;
import pl.com.galnolix.udr.UdrStruct.UdrStructField;

/**
 * Pole o nazwie, typie i wartości.
 */
class FieldImpl implements UdrStructField
{
	private Object value = null;
	private String name = "";
	private FieldType type;

	/**
	 * Fields are assigned before validation, but a failed check throws from the constructor, so no
	 * half-valid instance is returned.
	 */
	FieldImpl( String name, FieldType type, Object value ) throws UdrException
	{
		this.name = name;
		this.type = type;
		this.value = value;
		
		// Null skips the check, so a field of any type can carry an absent value; new
		// FieldImpl("A", INTEGER, null) succeeds, while a Long value for INTEGER throws.
		if(value != null)
		{
			switch( type )
			{
				case BIGDECIMAL:
					if( !( value instanceof BigDecimal ) )
						throw new UdrException( "Typ obiektu nie jest BigDecimal" );
	
					break;
	
				case BOOLEAN:
					if( !( value instanceof Boolean ) )
						throw new UdrException( "Typ obiektu nie jest Boolean" );
	
					break;
	
				case DATE:
					if( !( value instanceof Date ) )
						throw new UdrException( "Typ obiektu nie jest Date" );
	
					break;
	
				case IDENTIFIER:
					if( !( value instanceof UdrIdentifier ) )
						throw new UdrException( "Typ obiektu nie jest UdrIdentifier" );
	
					break;
	
				case INTEGER:
					if( !( value instanceof Integer ) )
						throw new UdrException( "Typ obiektu nie jest Integer" );
	
					break;
	
				case STRING:
					if( !( value instanceof String ) )
						throw new UdrException( "Typ obiektu nie jest String" );
	
					break;
	
				case STRUCT:
					if( !( value instanceof UdrStruct ) )
						throw new UdrException( "Typ obiektu nie jest UdrStruct" );
	
					break;
	
				case TABLE:
					if( !( value instanceof UdrTable ) )
						throw new UdrException( "Typ obiektu nie jest UdrTable" );
	
					break;
			}
		}
	}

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
}
