/*
 * Declares four read-only customer values: number, card code, INumber discount and external id.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.utilities.numbers.INumber;

public interface ICustomerDataExchangeFacet {

	public String getCustomerNumber();
	
	public String getCustomerCardCode();
	
	public INumber getCustomerDiscount();
	
	public String getCustomerExtId();
	
}
