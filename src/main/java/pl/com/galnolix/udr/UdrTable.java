package pl.com.galnolix.udr;

import pl.com.galnolix.udr.UdrStruct.FieldType;

/**
 * Tablica elementów jednego typu.
 */
public interface UdrTable
{
	/**
	 * Read-only view. ArrayTable adds add, which checks each element's type.
	 */
	public Object get( int index );
	public FieldType getElementType();
	public int size();
}
