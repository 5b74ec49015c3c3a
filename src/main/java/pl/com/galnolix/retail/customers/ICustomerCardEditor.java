/*
 * Declares an editor over one customer card. Fields change through setters, isModified reports
 * pending edits, and acceptChanges or cancelChanges ends the edit. Of those two, only
 * acceptChanges declares a failure, ECustomerEditingException.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;

public interface ICustomerCardEditor {

	public void acceptChanges() throws ECustomerEditingException;

	public void cancelChanges();

	public String getCardCode();

	public void setCardCode(String cardCode);

	public int getCardType();

	public void setCardType(int cardType);

	public String getCustomerCode();

	public IDateTime getValidUntil();

	public void setValidUntil(IDateTime validUntil);

	public int getDiscountLevel();

	public boolean isDisabled();

	public void setDisabled(boolean disabled);

	public boolean isModified();

	public boolean isCardSaved();

	public UdrIdentifier getId();

	public void setValidFrom(IDateTime validFrom);

	/**
	 * Checks a card code against a validity window and declares plain Exception, so callers must
	 * catch broadly.
	 */
	public boolean checkCardCodeIsExists(String cardCode, IDateTime validFrom, IDateTime validUntil) throws Exception;

	public void setAccountName(String accountName);
	
	public void setAccountType(int accountType);
	
	public UdrIdentifier getAccountId();
	
	public void setAccountId(UdrIdentifier accountId);
	
	public int getAccountType();

}
