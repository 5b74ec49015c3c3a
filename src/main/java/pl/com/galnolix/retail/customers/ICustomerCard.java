/*
 * Declares a customer card: its code, type, validity window, invalidation date, disabled flag,
 * discount level, and links to an account and a parent account. Boolean state checks such as
 * isValidUntil, isInvalidDateFrom and isInvalidated sit beside the raw date getters. The nested
 * validator applies checks either to a card or to one row of an ICustomerCardListEditor.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;

public interface ICustomerCard {

	/**
	 * Each check comes in a boolean form and an OrThrow form; the card form may throw
	 * ECustomerCardException, while the editor-row form declares plain Exception.
	 */
	public interface ICustomerCardValidator {
		
		public boolean isValid(ICustomerCard card);
		
		public boolean isValid(ICustomerCardListEditor editor, int itemIndex);
		
		public boolean isValidOrThrow(ICustomerCard card) throws ECustomerCardException;
		
		public boolean isValidOrThrow(ICustomerCardListEditor editor, int itemIndex) throws Exception;
		
	}

	public String getCardCode();

	public void setCardCode(String cardCode);

	public IDateTime getValidUntil();

	public void setValidUntil(IDateTime validUntil);

	public IDateTime getValidFrom();

	public void setValidFrom(IDateTime validFrom);

	public int getCardType();

	public void setCardType(int cardType);

	public boolean isDiscountLevel();

	public int getDiscountLevel();

	public boolean isValidUntil();
	
	public boolean isInvalidDateFrom();
	
	public boolean isInvalidated();
	
	public IDateTime getInvalidate();
	
	public void setInvalidate(IDateTime invalidate);
	
	public boolean isDisabled();

	public void setDisabled(boolean disabled);

	public boolean isCardFormat();

	/**
	 * Account and parent-account ids have separate setters, setAccountId and setAccounMotherId,
	 * while setAccountName has no matching getter in this interface.
	 */
	public UdrIdentifier getAccountId();

	public void setAccountId(UdrIdentifier accountId);

	public UdrIdentifier getAccountMotherId();

	public void setAccounMotherId(UdrIdentifier accountMotherId);

	public void setAccountName(String accountName);
	
	public int getAccountType();
	
	public void setAccountType(int accountType);
	
	public UdrIdentifier getId();

	public boolean isReadOnly();

	public boolean isDeleted();

	public ICustomerCard duplicate(boolean deep);

	public UdrStruct asUdr();

	/**
	 * Pobiera kod klienta bez zer wiodących.
	 * @return
	 */
	public String getCustomerCodeWithoutLeadingZeros();
	
	/**
	 * Pobiera kod klienta dla karty.
	 * Kod klienta może zawierać wiodące zera.
	 * @return
	 */
	public String getCustomerCode();

}
