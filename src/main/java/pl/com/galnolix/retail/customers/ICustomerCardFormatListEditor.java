/*
 * Holds only the nested data-source interface. It finds the format compatible with a card code,
 * lists active formats, writes formats and deletes them by id, reports whether the list is
 * read-only and supplies a default valid-until date.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;

public interface ICustomerCardFormatListEditor {

	public interface ICustomerCardFormatDs {
		public ICustomerCardFormat getCompatibleCustomerCardFormat(String customerCardCode) throws ECustomerException;
		
		public ICustomerCardFormat[] getActiveICustomerCardFormats();
		
		public boolean isCustomerCardFormatListReadOnly();
		
		public void writeCustomerCardFormat(ICustomerCardFormat cfCardFormat) throws ECustomerException;
		
		public void deleteCustomerCardFormat(UdrIdentifier cardFormatId) throws ECustomerException;
		
		public IDateTime getDefaultCustomerCardDateValidUntil();
	}
	
}
