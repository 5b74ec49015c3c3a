/*
 * Declares a customer card format: a mask that splits a card code into prefix, customer code,
 * valid-until, discount level and control parts, and a code type of plain text or EAN13. The
 * is...Available flags tell which parts a format provides. The three decoding getters pull those
 * parts out of a given card code, and each declares CustomerInvalidParameterException.
 */
package pl.com.galnolix.retail.customers;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;

public interface ICustomerCardFormat {

	/**
	 * Each getter returns the mask's text for one part, and getMask returns the mask itself as a
	 * String.
	 */
	public interface ICardFormatMask {

		public String getPrefixValue();
		
		public String getCustomerCodeValue();
		
		public String getValidUntilValue();
		
		public String getDiscountLevelValue();
		
		public String getControlValue();
		
		public String getMask();
		
	}
	
	public enum CardCodeType {
		PLAIN_TEXT, EAN13
	};

	public boolean isCustomerCodeAvailable();

	public boolean isDiscountLevelAvailable();

	public boolean isValidUntilDateAvailable();

	public UdrIdentifier getId();

	public boolean isReadOnly();

	public boolean isDeleted();

	public UdrStruct asUdr();

	public void setWriteResult(UdrStruct cfCard) throws UdrException;

	public ICustomerCardFormat duplicate(boolean withNewId);

	public CardCodeType getCardCodeType();

	public void setCardCodeType(CardCodeType type);
	
	public ICardFormatMask getFormatMask();
	
	/**
	 * Setting a mask can be refused with CustomerInvalidParameterException.
	 */
	public void setFormatMask(ICardFormatMask mask) throws CustomerInvalidParameterException;

	public String getCustomerCode(String customerCardCode) throws CustomerInvalidParameterException;

	public IDateTime getValidUntilDate(String customerCardCode) throws CustomerInvalidParameterException;

	public int getDiscountLevel(String customerCardCode) throws CustomerInvalidParameterException;
	
}
