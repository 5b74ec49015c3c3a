/*
 * Holds the result of evaluating one loyalty discount coupon: its status, type, a verification
 * flag, its value and the value used, with the coupon itself fixed at construction. Callers fill
 * the fields through setters as evaluation proceeds. getStatusAsString turns the status into
 * display text, and getRuleId reads through to the wrapped coupon.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.coupon;

import pl.com.galnolix.retail.document.sale.shared.ISaleTransactionInfo;
import pl.com.galnolix.retail.loyalty.ILoyaltyCouponCalculated;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TPCLCouponCalculated implements ILoyaltyCouponCalculated {

	/**
	 * Starts as UNKOWN, which getStatusAsString shows as "-" until setStatus replaces it.
	 */
	private ILoyaltyCouponCalculated.TPCLoyaltyCouponStatus status = TPCLoyaltyCouponStatus.UNKOWN;

	private TPCLoyaltyCouponType couponType = TPCLoyaltyCouponType.UNKOWN;
	
	private boolean isCouponVerified = false;
	
	/**
	 * Both amounts start at ZERO, so the getters return a number before any setter has run.
	 */
	private INumber valueUsed = TNumbersFactory.ZERO;
	
	private INumber value = TNumbersFactory.ZERO;
	
	private ISaleTransactionInfo.ILoyaltyDiscountCoupon coupon; 

	/**
	 * The coupon is stored as given, and getRuleId dereferences it, so a null coupon makes that
	 * call throw NullPointerException.
	 */
	public TPCLCouponCalculated(ISaleTransactionInfo.ILoyaltyDiscountCoupon coupon) {
		super();
		this.coupon = coupon;
	}

	@Override
	public ISaleTransactionInfo.ILoyaltyDiscountCoupon getCoupon() {
		return coupon;
	}

	@Override
	public void setCouponType(TPCLoyaltyCouponType couponType) {
		this.couponType = couponType;
	}

	@Override
	public TPCLoyaltyCouponType getCouponType() {
		return couponType;
	}

	@Override
	public TPCLoyaltyCouponStatus getStatus() {
		return status;
	}
	
	@Override
	public String getStatusAsString() {
		// Statuses with no case here fall to default and return the empty string. A null status,
		// which setStatus accepts, throws NullPointerException at the switch.
		String r = "";
		switch (status) {
		case WRONG_CODE:
			r = "Nie rozpoznany kod"; 
			break;
		case RULE_NOT_FIND:
			r = "Nie znaleziono reguły";
			break;
		case TRANSACTIONVALUE_IS_TOO_HIGH:
			r = "Za duża wartość transakcji"; 
			break;
		case TRANSACTIONVALUE_IS_TOO_LOW:
			r = "Za mała wartość transakcji" ;
			break;
		case NO_ITEMS_TO_DISCOUNT:
			r = "Brak pozycji do z rabatowania" ;
			break;
		case UNKOWN:
			r = "-" ;
			break;

		default:
			break;
		}
		return r;
	}

	@Override
	public void setStatus(TPCLoyaltyCouponStatus status) {
		this.status = status;
	}

	public boolean isCouponVerified() {
		return isCouponVerified;
	}

	public void setCouponVerified(boolean isCouponVerified) {
		this.isCouponVerified = isCouponVerified;
	}

	@Override
	public void setValue(INumber value) {
		this.value = value;
	}

	@Override
	public INumber getValue() {
		return this.value;
	}

	@Override
	public void setValueUsed(INumber valueUsed) {
		this.valueUsed = valueUsed;
	}

	@Override
	public INumber getValueUsed() {
		return valueUsed;
	}

	/**
	 * Delegates to the wrapped coupon, so it reflects that coupon's rule id at the moment of the
	 * call.
	 */
	@Override
	public Integer getRuleId() {
		return coupon.getRuleId();
	}

}
