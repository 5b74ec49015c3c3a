/*
 * Holds a balance and a points amount given at construction and returns them as a
 * TDefaultPointsInfo without a detail table. Because waitForAnswer and completed do nothing,
 * getPoints can be called straight after construction.
 */
package pl.com.galnolix.retail.loyalty.def;

import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsInfo;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsSession;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Definicja sesji do fiskalizacji pozycji kuponu podarunkowego
 * 
 */
class TDefaultLoyaltyPointsSessionGiftFiscal implements ILoyaltyPointsSession {

	private INumber locPoints = TNumbersFactory.ZERO;
	private INumber locBalance = TNumbersFactory.ZERO;
	private boolean locIsSupportCustomerAccounts = false;
    
    /**
     * Konstruktor klasy
     * 
     * @param balance stan konta przed sprzedazą
     * @param points punkty uzyskane w sprzedaży
     */
	public TDefaultLoyaltyPointsSessionGiftFiscal(INumber balance, INumber points, boolean isSupportCustomerAccounts) {
		this.locBalance = balance;
		this.locPoints = points;
		this.locIsSupportCustomerAccounts = isSupportCustomerAccounts;
	}
	
	@Override
	public boolean isSavePointsLocal() {
		return true;
	}

	@Override
	public ILoyaltyPointsInfo getPoints() throws ELoyaltyException {			
		// A new info object is built on each call, and its account balance works out as balance
		// plus points, so a balance of 100 with 20 points reports 120.
		return new TDefaultPointsInfo(locBalance, locPoints, locIsSupportCustomerAccounts);
	}

	/**
	 * Empty because the result is already fixed at construction, so there is nothing to wait for.
	 */
	@Override
	public void waitForAnswer(long timeout) throws ELoyaltyException {
	}

	@Override
	public void completed() {
	}

}
