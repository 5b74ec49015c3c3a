/*
 * Takes the sale transaction's total loyalty points and forces them to be zero or negative. It
 * then has TLoyaltyPointsCalculation build a detail table for that value from the rules and the
 * card identifier. All work happens in the constructor, and getPoints only wraps the balance, the
 * points and the detail table into a TDefaultPointsInfo. waitForAnswer and completed are empty.
 */
package pl.com.galnolix.retail.loyalty.def;

import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.ELoyaltyException;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsInfo;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsRule;
import pl.com.galnolix.retail.loyalty.ILoyaltyPointsSession;
import pl.com.galnolix.retail.loyalty.TLoyaltyPointsCalculation;
import pl.com.galnolix.udr.TBaseUdrTable;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Definicja sesji do wystawienia dokumentu kuponu podarunkowego
 * 
 */
class TDefaultLoyaltyPointsSessionGiftIssue implements ILoyaltyPointsSession {

	private INumber locPoints = TNumbersFactory.ZERO;
	private INumber locBalance = TNumbersFactory.ZERO;
    private TBaseUdrTable locPointsDetailTab = null;
	private boolean locIsSupportCustomerAccounts;

	/**
	 * Konstruktor klasy
	 * 
	 * @param receiptTransactionInfo informacja o transakcji
	 * @param pointsRules reguły		
	 * @param locBalance stan konta przed sprzedaż
	 * @param identifier identyfikator karty
	 */
	public TDefaultLoyaltyPointsSessionGiftIssue(ISaleTransactionInfo receiptTransactionInfo,
			ILoyaltyPointsRule[] pointsRules, INumber locBalance, UdrIdentifier identifier, boolean isSupportCustomerAccounts) {
		this.locBalance = locBalance;

		locPoints = receiptTransactionInfo.getTotalLoyaltyPoints();
       	// The sign is flipped only when the total is positive, so 30 becomes -30 while -30 and 0
       	// stay as they are. With a balance of 100 and 30 points, the reported account balance is
       	// then 100 + (-30) = 70.
       	if(locPoints.isPositive())
       		locPoints = locPoints.negate();     		
   			
    	// The already negated value is passed, so the detail rows describe the deduction rather
    	// than the original positive total.
    	locPointsDetailTab = TLoyaltyPointsCalculation.calculatePointsFiscalIssuePoints(pointsRules, identifier, locPoints);
    	
    	this.locIsSupportCustomerAccounts = isSupportCustomerAccounts;
	}
	
	@Override
	public boolean isSavePointsLocal() {
		return true;
	}

	@Override
	public ILoyaltyPointsInfo getPoints() throws ELoyaltyException {			
		// Unlike the fiscal session, the detail table is handed over, so isCalculatedZeroPoints
		// can look for rule type 15 in it when the points are zero.
		return new TDefaultPointsInfo(locBalance, locPoints, locPointsDetailTab, locIsSupportCustomerAccounts);
	}

	@Override
	public void waitForAnswer(long timeout) throws ELoyaltyException {
	}

	@Override
	public void completed() {
	}



}
