package pl.com.galnolix.retail.roundup;

import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Immutable result of calculateDiscountedBrutto: total before discount, discount amount, total
 * after discount, the discount rate after rounding and whether the price floor changed it.
 */
public class TDiscountRoundupResult {
	private final INumber valueBeforeDiscount;
	private final INumber totalDiscountedValue;
	private final INumber valueAfterDiscount;
	private final INumber discountValue;
	private final boolean discountedValue;

	public TDiscountRoundupResult( INumber valueBeforeDiscount, INumber totalDiscountedValue, INumber valueAfterDiscount, INumber discountValue, boolean discountedValue ) {
		this.valueBeforeDiscount = valueBeforeDiscount;
		this.totalDiscountedValue = totalDiscountedValue;
		this.valueAfterDiscount = valueAfterDiscount;
		this.discountValue = discountValue;
		this.discountedValue = discountedValue;
	}

	public INumber getValueAfterDiscount() {
		return valueAfterDiscount;
	}

	public INumber getTotalDiscountedValue() {
		return totalDiscountedValue;
	}

	/**
	 * The discount rate in percent after rounding; it can differ from the rate passed in when the
	 * price floor was reached.
	 */
	public INumber getDiscountValue() {
		return discountValue;
	}
}
