/*
 * Declares the contract for a named category that holds an ordered list of ICategoryValue entries.
 * Entries are read by int index alongside getValuesCount and can be moved up or down one place at
 * a time. It also has the id, read-only, deleted and UdrStruct accessors that the other retail
 * interfaces here share.
 */
package pl.com.galnolix.retail.category;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;

public interface ICategory {
	
	public String getName();

	public void setName(String Name);

	public boolean isIcon();
	
	public ICategoryValue getValue(int ValueIndex);
	
	public void moveUpInList(ICategoryValue value);

	public void moveDownInList(ICategoryValue value);
	
	public int getValuesCount();

	public void removeValue(ICategoryValue value);

	/**
	 * This is the only member here that declares a checked exception, so callers of getOrdinal
	 * must handle CategoryInvalidParameterException.
	 */
	public int getOrdinal(ICategoryValue value) throws CategoryInvalidParameterException;

	public UdrIdentifier getId();

	public ICategory duplicate(boolean deep);
	
	public boolean isReadOnly();
	
	public boolean isDeleted();

	public UdrStruct asUdr();

	public void setWriteResult(UdrStruct udr) throws UdrException;
	
}
