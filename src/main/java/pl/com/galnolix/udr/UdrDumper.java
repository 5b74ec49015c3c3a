/*
 * Prints a struct or table tree to standard output, one line per field or element, recursing into
 * nested structs and tables with deeper indentation. The two dump overloads call each other, and
 * Java picks the overload from the cast's static type. Dates are printed through DateFactory;
 * other values are printed through string concatenation.
 */
package pl.com.galnolix.udr;

import java.util.Date;
import java.util.Iterator;

import pl.com.galnolix.datetime.DateFactory;
import pl.com.galnolix.udr.UdrStruct.Field;
import pl.com.galnolix.udr.UdrStruct.FieldType;

public class UdrDumper
{
	static String NEWLINE = "\n";

	private static String formatField( String indent, Field field )
	{
		// Dates are routed through DateFactory.fromDate for their text form; any other value,
		// including null, is appended directly, so null prints as "v:null".
		if( field.getValue() instanceof Date )
			return
				indent + field.getName() + " " + field.getType() + " " +
				"v:" + DateFactory.fromDate( (Date)field.getValue() ).toString();
		else
			return
				indent + field.getName() + " " + field.getType() + " " +
				"v:" + field.getValue();
	}

	public static void dump( UdrStruct dataToDump, String indent )
	{
		Iterator itera = dataToDump.fieldIterator();

		while( itera.hasNext() )
		{
			Field f = (Field)itera.next();

			printField( indent, f );

			// Nested containers are printed after their own header line, indented five more
			// spaces.
			if( f.getType() == FieldType.TABLE )
				dump( (UdrTable)f.getValue(), indent + "     " );

			if( f.getType() == FieldType.STRUCT )
				dump( (UdrStruct)f.getValue(), indent + "     " );
		}

	}

	private static void printField( String indent, Field f )
	{
		System.out.println( formatField( indent, f ) );
	}

	public static void dump( UdrTable dataToDump, String indent )
	{
		if( dataToDump == null )
			return;

		if( dataToDump.getElementType() == FieldType.STRUCT || dataToDump.getElementType() == FieldType.TABLE )
		{
			// dump tables
			if( dataToDump.getElementType() == FieldType.STRUCT )
			{
				for( int i = 0; i < dataToDump.size(); i++ )
				{
					UdrStruct row = (UdrStruct)dataToDump.get( i );
					Iterator itera = row.fieldIterator();

					while( itera.hasNext() )
					{
						Field f = (Field)itera.next();

						// Struct rows prefix each field with the row index, as in "row 0 ", so
						// fields from different rows stay distinguishable.
						printField( indent + " " + "row " + i + " ", f );

						if( f.getType() == FieldType.TABLE )
							dump( (UdrTable)f.getValue(), indent + "     " );

						if( f.getType() == FieldType.STRUCT )
							dump( (UdrStruct)f.getValue(), indent + "     " );
					}
				}
			}

			if( dataToDump.getElementType() == FieldType.TABLE )
				for( int i = 0; i < dataToDump.size(); i++ )
					dump( (UdrTable)dataToDump.get( i ), indent + "table " + i + " :     " );
		}
		else
			// dump primitive type arrays
			for( int i = 0; i < dataToDump.size(); i++ )
			{
				Object o = dataToDump.get( i );
				System.out.println( indent + " " + "Pole nr " + i + " " + dataToDump.getElementType() + " v: " + o.toString() );
			}
	}

}
