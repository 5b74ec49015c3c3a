/*
 * Growable list whose elements must all match one FieldType given at construction. add runs
 * checkType before appending, so the list never holds a value of another class. get checks the
 * index bounds itself. The UdrTable accessors getValue, getTableType and getCount simply forward
 * to get, getElementType and size.
 */
package pl.com.galnolix.udr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import pl.com.galnolix.udr.UdrStruct.FieldType;

/**
 * Tablica z indeksowaniem.
 */
public class ArrayTable implements UdrTable
{
	private FieldType elementType = null;

	private ArrayList<Object> elements = null;

	public ArrayTable( FieldType elementType )
	{
		this.elementType = elementType;
		elements = new ArrayList<Object>();
	}

	public Object get( int index )
	{
		// An explicit check makes out-of-range indices raise a plain IndexOutOfBoundsException, as
		// the UdrTable contract states; for example, index 3 on a 3-element table.
		if( index < 0 || index >= elements.size() )
			throw new IndexOutOfBoundsException();

		return elements.get( index );
	}

	public FieldType getElementType()
	{
		return this.elementType;
	}

	public void add( Object element ) throws UdrException
	{
		// Validation runs before the append, so a rejected element leaves the table unchanged;
		// null never passes, because instanceof is false for null.
		checkType( element );
		elements.add( element );
	}

	public int size()
	{
		return elements.size();
	}

	public Object getValue( int index )
	{
		return get( index );
	}

	public FieldType getTableType()
	{
		return getElementType();
	}

	public int getCount()
	{
		return size();
	}

	private void checkType( Object element ) throws UdrException
	{
		// Each case also accepts subclasses and implementations: a STRUCT table takes any
		// UdrStruct, not only MapStruct.
		switch( elementType )
		{
			case BIGDECIMAL:
				if( !( element instanceof BigDecimal ) )
					throw new UdrException( "Typ elementu niezgodny z zadeklarowanym, oczekiwano: BigDecimal" );
				break;

			case BOOLEAN:
				if( !( element instanceof Boolean ) )
					throw new UdrException( "Typ elementu niezgodny z zadeklarowanym, oczekiwano: Boolean" );
				break;

			case DATE:
				if( !( element instanceof Date ) )
					throw new UdrException( "Typ elementu niezgodny z zadeklarowanym, oczekiwano: Date" );
				break;

			case IDENTIFIER:
				if( !( element instanceof UdrIdentifier ) )
					throw new UdrException( "Typ elementu niezgodny z zadeklarowanym, oczekiwano: UdrIdentifier" );
				break;

			case INTEGER:
				if( !( element instanceof Integer ) )
					throw new UdrException( "Typ elementu niezgodny z zadeklarowanym, oczekiwano: Integer" );
				break;

			case STRING:
				if( !( element instanceof String ) )
					throw new UdrException( "Typ elementu niezgodny z zadeklarowanym, oczekiwano: String" );
				break;

			case STRUCT:
				if( !( element instanceof UdrStruct ) )
					throw new UdrException( "Typ elementu niezgodny z zadeklarowanym, oczekiwano: UdrStruct" );
				break;

			case TABLE:
				if( !( element instanceof UdrTable ) )
					throw new UdrException( "Typ elementu niezgodny z zadeklarowanym, oczekiwano: UdrTable" );
				break;

		}
	}
}
