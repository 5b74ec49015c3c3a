package pl.com.galnolix.retail.loyalty.pcl.rule;

import pl.com.galnolix.retail.loyalty.IWebLoyaltyDiscountRule;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Rabat za punkty PC-Loyalty wybrany w paragonie: punkty dostępne na karcie w chwili wyboru,
 * oczekiwana kwota rabatu i reguła, z której jest udzielany. Przeliczenie reguły wpisuje kwotę
 * rabatu faktycznie udzieloną i zużyte punkty albo odrzuca rabat.
 */
public class TPCLoyaltyDiscountForPoints implements IWebLoyaltyDiscountRule.IPCLoyaltyDiscountForPoints {

	private UdrIdentifier ruleId;
	private final INumber pointsAvailable;
	private INumber discountExpected;
	private INumber discountValue = TNumbersFactory.ZERO;
	private INumber pointsUsed = TNumbersFactory.ZERO;
	private boolean discountRejected = false;

	public TPCLoyaltyDiscountForPoints(INumber pointsAvailable, INumber discountExpected, UdrIdentifier ruleId) {
		this.pointsAvailable = pointsAvailable;
		this.discountExpected = discountExpected;
		this.ruleId = ruleId;
	}

	@Override
	public UdrIdentifier getRuleId() {
		return ruleId;
	}

	@Override
	public void setRuleId(UdrIdentifier ruleIdentifier) {
		this.ruleId = ruleIdentifier;
	}

	/**
	 * Punkty zużyte na rabat.
	 */
	@Override
	public INumber getPoints() {
		return pointsUsed;
	}

	@Override
	public INumber getPointsAvailable() {
		return pointsAvailable;
	}

	@Override
	public INumber getDiscountValue() {
		return discountValue;
	}

	@Override
	public INumber getDiscountExpected() {
		return discountExpected;
	}

	@Override
	public void setDiscountExpected(INumber value) {
		this.discountExpected = value;
	}

	@Override
	public void setDiscountValue(INumber value) {
		this.discountValue = value;
	}

	@Override
	public void setPointsUsed(INumber value) {
		this.pointsUsed = value;
	}

	@Override
	public boolean isDiscountRejected() {
		return discountRejected;
	}

	@Override
	public void setDiscountRejected(boolean value) {
		this.discountRejected = value;
	}
}
