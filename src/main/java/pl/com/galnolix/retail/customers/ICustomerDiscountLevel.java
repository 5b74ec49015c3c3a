/*
 * Declares a numbered discount level with an INumber discount value, plus id, deleted flag and
 * UdrStruct conversion; unlike most other entities here it has no isReadOnly.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.numbers.INumber;

public interface ICustomerDiscountLevel {
	
	public int getLevelNumber();
	
	public void setLevelNumber(int levelNumber);
	
	public INumber getDiscountValue();
	
	public void setDiscountValue(INumber discountValue);
	
	public UdrIdentifier getId();
	
	public ICustomerDiscountLevel duplicate(boolean deep);

	public boolean isDeleted();

	public UdrStruct asUdr();

	public void setWriteResult(UdrStruct udr) throws UdrException;

}
