/*
 * Declares a row-by-row view over card formats: getCount gives the number of rows, and each
 * accessor reads one column of the row at an index, declaring CustomerInvalidParameterException
 * for an index it cannot serve.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;

public interface ICustomerCardFormatTableView {
	
	public int getCount();

	public String getValidUntilValueAt(int index) throws CustomerInvalidParameterException;

	public String getPrefixValueAt(int index) throws CustomerInvalidParameterException;

	public String getDiscountLevelValueAt(int index) throws CustomerInvalidParameterException;

	public String getCustomerCodeValueAt(int index) throws CustomerInvalidParameterException;

	public boolean isObjectReadOnlyAt(int index) throws CustomerInvalidParameterException;

	public UdrIdentifier getIdAt(int index) throws CustomerInvalidParameterException;
	
}
