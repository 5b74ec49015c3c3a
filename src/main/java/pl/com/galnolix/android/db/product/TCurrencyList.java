/*
 * Loads every UDR from an iterator into a list of TCurrency and offers linear lookups by id, by
 * external id and for the default currency. The hasActive and hasNotActive flags are stored as
 * passed in and are not checked against the loaded rows.
 */
package pl.com.galnolix.android.db.product;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;

public class TCurrencyList extends TList<TCurrency> {
	public final boolean hasActive;
	public final boolean hasNotActive;
	
	public TCurrencyList(UdrClosableIterator currencyIt, boolean hasActive, boolean hasNotActive) throws UdrException {
		super();
		
		this.hasActive = hasActive;
		this.hasNotActive = hasNotActive;

		while(currencyIt.next())
			add(new TCurrency(currencyIt.getCurrentValue()));
	}
	
	public TCurrency getById(int currencyId) {
		for (TCurrency currancy : getElements())
			if (currancy.getCurrencyId() == currencyId)
				return currancy;

		return null;
	}
	
	/**
	 * externalId must not be null, because equals is called on it.
	 */
	public TCurrency getByExternalId(String externalId) {
		for (TCurrency currency : getElements())
			if (externalId.equals(currency.getExternalId()))
				return currency;
		
		return null;
	}
	
	/**
	 * Returns the first currency that is both default and active, or null if there is none. An
	 * inactive default is skipped.
	 */
	public TCurrency getDefault() {
		for (TCurrency currency : getElements())
			if (currency.isDefault() && currency.isActive())
				return currency;
		
		return null;
	}
}
