/*
 * Builds a new ArrayTable of the source's element type, holding independent copies of each
 * element. Value types are rebuilt, identifiers go through copy(), structs through
 * UdrUtils.copyStruct, and nested tables through a recursive TableCopy. Each copy passes through
 * ArrayTable.add, so it is type-checked like any other element.
 */
package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Głęboka kopia tablicy.
 */
class TableCopy extends ArrayTable
{
	TableCopy( UdrTable src ) throws UdrException
	{
		super( src.getElementType() );

		for( int i = 0; i < src.size(); i++ )
		{
			Object value = null;

			switch( src.getElementType() )
			{
				case STRING:
					if( src.get( i ) == null )
						break;

			  		value = new String( (String)src.get( i ) );
					break;

				case INTEGER:
					if( src.get( i ) == null )
						break;

					value = new Integer( ( (Integer)src.get( i ) ).intValue() );
					break;

				case IDENTIFIER:
					if( src.get( i ) == null )
						break;

					value = ( (UdrIdentifier)src.get( i ) ).copy();
					break;

				case BIGDECIMAL:
					if( src.get( i ) == null )
						break;

					BigDecimal b = (BigDecimal)src.get( i );
					// Rebuilding from the unscaled value and scale keeps the exact scale: 12.50
					// becomes unscaled 1250 with scale 2, not 12.5.
					value = new BigDecimal( b.unscaledValue(), b.scale() );
					break;

				case DATE:
					if( src.get( i ) == null )
						break;

					Date theDate = (Date)src.get( i ) ;
					value = new Date( theDate.getTime() );
					break;

				case BOOLEAN:
					if( src.get( i ) == null )
						break;

					value = new Boolean( ( (Boolean)src.get( i ) ).booleanValue() );
					break;

				case STRUCT:
					value = UdrUtils.copyStruct( (UdrStruct)src.get( i ) );
					break;

				case TABLE:
					if( src.get( i ) == null )
						break;

					value = new TableCopy( (UdrTable)src.get( i ) );
					break;

				default:
					throw new UdrException( "Nierozpoznany typ pola" );
			}

			add( value );
		}
	}
}
