package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Rekord "Rodzaj klienta" (wartość parametru "Klient").
 *  
 *
 */
public interface ICustomerPersonType  {
	/**
	 * Identifier, display name and UDR form of one customer person type record.
	 */
	UdrIdentifier getId();

	String getName();
	
	UdrStruct asUdr();
}
