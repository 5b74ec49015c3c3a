/*
 * Declares one value inside an ICategory: a name, an icon flag and a link back to its parent
 * category, plus the id, read-only and deleted state and conversion to and from a UdrStruct.
 */
package pl.com.galnolix.retail.category;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;

public interface ICategoryValue {

	public String getName();

	public void setName(String name);

	public boolean isIcon();

	public ICategory getParentCategory();

	public ICategoryValue duplicate(boolean withNewId);

	public UdrIdentifier getId();

	public boolean isReadOnly();

	public boolean isDeleted();

	public UdrStruct asUdr();

	public void setWriteResult(UdrStruct udr) throws UdrException;

}
