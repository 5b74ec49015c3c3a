/*
 * Single-type table view. get, getElementType and size default to the abstract getValue,
 * getTableType and getCount, so implementers need only those three.
 */
package pl.com.galnolix.udr;

import pl.com.galnolix.udr.UdrStruct.FieldType;

/**
 * Tablica elementów jednego typu.
 */
public interface UdrTable
{
	public default Object get( int index )
	{
		return getValue( index );
	}

	public default FieldType getElementType()
	{
		return getTableType();
	}

	public default int size()
	{
		return getCount();
	}

	/**
	 * Indeks spoza 0..getCount()-1 zgłasza IndexOutOfBoundsException.
	 */
	public Object getValue( int index );
	public FieldType getTableType();
	public int getCount();
}
