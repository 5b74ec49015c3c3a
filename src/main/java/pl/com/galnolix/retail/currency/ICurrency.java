/*
 * Declares a currency record: code, name, abbreviation, default-currency and change-payout flags,
 * an INumber rate with its table date and sell table number, an external id and a hide-on-POS
 * setting. Amounts move between this currency and the default one through calculateToDefault and
 * calculateToOriginal, which take and return INumber values. The UdrStruct accessors follow the
 * same pattern as the other retail interfaces.
 */
package pl.com.galnolix.retail.currency;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.numbers.INumber;

public interface ICurrency {

	public String getCode();

	public void setCode(String Code);

	public String getName();

	public void setName(String Name);

	public String getAbbreviation();

	public void setAbbreviation(String Abbreviation);

	public boolean isDefaultCurrency();

	public void setDefaultCurrency(boolean DefaultCurrency);

	public boolean isChangePayoutAllowed();

	public void setChangePayoutAllowed(boolean ChangePayoutAllowed);

	public INumber calculateToDefault(INumber amount);

	public INumber calculateToOriginal(INumber amount);

	public INumber getRate();

	public void setRate(INumber rate);
	
	public IDateTime getTableDate();
	
	public void setTableDate(IDateTime tableDate);
	
	public String getSellTableNumber();
	
	public void setSellTableNumber(String sellTableNumber);
	
	/**
	 * Only a flag is read and written here; hasRateLog pairs with setHasRateLog, not with a log
	 * accessor.
	 */
	public boolean hasRateLog();
	
	public void setHasRateLog(boolean hasLog);

	public UdrIdentifier getId();

	public ICurrency duplicate(boolean deep);

	public boolean isReadOnly();

	public boolean isDeleted();

	public UdrStruct asUdr();

	public void setWriteResult(UdrStruct udr) throws UdrException;

	public String getExternalId();
	
	public void setExternalId(String externalId);
	
	/**
	 * hideOnPos is typed as int rather than boolean, so nothing in the signature limits its range.
	 */
	public int getHideOnPos();
	
	public void setHideOnPos(int hideOnPos);
	
}
