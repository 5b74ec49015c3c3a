/*
 * Declares an editor over a customer's cards, addressed by int index. Per-item getters read card
 * fields. getItemEditor and createNewItemEditor hand out ICustomerCardEditor instances, deleteItem
 * removes a row, and acceptChanges or cancelChanges ends the edit. dispose is declared as a
 * separate step.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;

public interface ICustomerCardListEditor {

	public void dispose();

	/**
	 * These four flags report which of discount rules, customer accounts, multiple accounts and
	 * multiple cards this list supports.
	 */
	public boolean isSupportDiscountRule();
	
	public boolean isSupportCustomerAccount();

	public boolean isSupportMultipleCustomerAccounts();

	public boolean isMultipleCustomerCardSupported();

	/**
	 * Item-name and editor access declare ECustomerEditingException, while the field getters below
	 * declare ECustomerException, so the two groups need separate handlers.
	 */
	public String getItemName(int itemIndex) throws ECustomerEditingException;

	public int getCount();

	public String getCardCode(int ItemIndex) throws ECustomerException;
	
	public IDateTime getCardInvalidate(int ItemIndex) throws ECustomerException;

	public int getCardType(int ItemIndex) throws ECustomerException;
	
	public boolean isDeleted(int ItemIndex) throws ECustomerException;

	public boolean isDiscountLevel(int ItemIndex) throws ECustomerException;

	public boolean isValidUntil(int ItemIndex) throws ECustomerException;

	public boolean isInvalidDateFrom(int ItemIndex) throws ECustomerException;
	
	public boolean isInvalidated(int ItemIndex) throws ECustomerException;
	
	public boolean isDisabled(int ItemIndex) throws ECustomerException;

	public String getCustomerCode(int ItemIndex) throws ECustomerException;
	
	public IDateTime getValidUntil(int ItemIndex) throws ECustomerException;

	public int getDiscountLevel(int ItemIndex) throws ECustomerException;
	
	public UdrIdentifier getCardId(int ItemIndex) throws ECustomerException;
	
	public boolean isModified();
	
	public ICustomerCardEditor getItemEditor(int itemIndex) throws ECustomerEditingException;

	public ICustomerCardEditor createNewItemEditor() throws ECustomerEditingException;
	
	public void deleteItem(int itemIndex) throws ECustomerEditingException;

	/**
	 * Unlike ICustomerCardEditor.acceptChanges, the list-level acceptChanges and cancelChanges
	 * declare no checked exception.
	 */
	public void acceptChanges();
	
	public void cancelChanges();

}
