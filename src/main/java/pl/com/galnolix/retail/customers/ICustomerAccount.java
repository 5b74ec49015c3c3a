/*
 * Declares a customer account with an id, a name and a boxed Integer type that can hold null.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;

public interface ICustomerAccount {

	public UdrIdentifier getId();

	public ICustomerAccount duplicate();

	public String getAccountName();

	public Integer getAccountType();
	
}
