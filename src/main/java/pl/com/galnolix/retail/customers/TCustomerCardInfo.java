/*
 * Holds a snapshot of a customer card's codes, expiry date and account identifiers. The public
 * constructor copies these from an ICustomerCard. The package-private constructor takes the card
 * code, customer code and expiry directly and leaves both account ids null. isValidUntil only
 * reports whether an expiry date was stored.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;

class TCustomerCardInfo implements ICustomerCardInfo {

	private String locCardCode = "";
	private String locCustomerCode = "";
	private IDateTime locValidUntil = null;
	private UdrIdentifier locAccountId = null;
	private UdrIdentifier locAccountMotherId = null;
	
	TCustomerCardInfo (String cardCode, String customerCode, IDateTime validUntil) {
		this.locCardCode = cardCode;
		this.locCustomerCode = customerCode;
		this.locValidUntil = validUntil;
	}
	
	public TCustomerCardInfo (ICustomerCard card) {
		this.locCardCode = new String(card.getCardCode());
		this.locCustomerCode = new String(card.getCustomerCode());
		// Expiry is copied only when the card reports one. Otherwise it stays null and
		// isValidUntil returns false.
		if (card.isValidUntil()) {
			this.locValidUntil = card.getValidUntil().duplicate();
		}
		
		locAccountId = card.getAccountId();
		locAccountMotherId = card.getAccountMotherId();
	}
	
	public String getCardCode() {
		return this.locCardCode;
	}

	public String getCustomerCode() {
		return this.locCustomerCode;
	}

	public IDateTime getValidUntil() {
		return this.locValidUntil;
	}

	public boolean isValidUntil() {
		return this.locValidUntil != null;
	}

	@Override
	public UdrIdentifier getCustomerAccountId() {
		return locAccountId;
	}

	@Override
	public UdrIdentifier getCustomerAccountMotherId() {
		return locAccountMotherId;
	}
}
