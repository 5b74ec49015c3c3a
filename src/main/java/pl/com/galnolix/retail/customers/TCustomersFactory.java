/*
 * Builds customer-card objects. One path wraps only a card format. The other builds a card from a
 * code, then fills its disabled flag, invalidation time, card type, account id and parent-account
 * id from a customer data source, looked up by the card's customer code. A third method packs a
 * barcode, customer code and validity time into a card-info object.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;

public class TCustomersFactory
{
	static public ICustomerCard createCustomerCard( ICustomerCardFormatListEditor.ICustomerCardFormatDs cardFormatDs )
	{
		return new TCustomerCard( cardFormatDs );
	}

	static public ICustomerCard createCustomerCard( String cardCode, 
		                                          ICustomerCardFormatListEditor.ICustomerCardFormatDs cardFormatDs, 
		                                          ICustomerListEditor.ICustomerDataSource fCustomerSource )
	{
		ICustomerCard card = new TCustomerCard( cardCode, cardFormatDs );
		// The lookups below use the customer code taken from the constructed card, not the raw
		// cardCode, so they see whatever TCustomerCard derives from the code and format.
		String customerCode = card.getCustomerCode();
		boolean wasDisabled = fCustomerSource.isCardDisabled( customerCode );
		IDateTime cardInvalidate = fCustomerSource.isCardInvalidated( customerCode );
		int cardType = fCustomerSource.getCardType( customerCode );
		UdrIdentifier id = fCustomerSource.getAccountId( customerCode );
		// The parent account is only looked up when an account id exists; with no account both ids
		// stay null and are set as null.
		UdrIdentifier id2 = null;
		if ( id != null )
			id2 = fCustomerSource.getAccountMother( id, customerCode );
		
		// The card is filled only after every lookup has returned, so an exception from the data
		// source leaves no card to return.
		card.setDisabled( wasDisabled );
		card.setInvalidate( cardInvalidate );
		card.setAccountId( id );
		card.setAccounMotherId( id2 );
		card.setCardType( cardType );
		
		return card;
	}
	
	static public ICustomerCardInfo createCustomerCardInfo( String barcode, String customerCode, IDateTime invalidate ) 
	{
		return new TCustomerCardInfo( barcode, customerCode, invalidate );		
	}
}
