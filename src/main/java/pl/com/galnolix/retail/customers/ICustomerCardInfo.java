/*
 * Declares a read-only summary of a customer card: code, account and parent-account ids, customer
 * code, and a valid-until date with its matching flag.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;

/**
 * Interfejs przecowujący informację o karcie klienta.
 */
public interface ICustomerCardInfo {
	
	public String getCardCode();

	public UdrIdentifier getCustomerAccountId();
	
	public UdrIdentifier getCustomerAccountMotherId();
	
	public String getCustomerCode();
	
	public IDateTime getValidUntil();

	public boolean isValidUntil();
}
