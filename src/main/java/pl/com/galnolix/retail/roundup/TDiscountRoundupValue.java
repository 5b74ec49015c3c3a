/*
 * Holds the result of calculateValuedDiscount in final fields set once by the constructor: the
 * line value after discount, the discount taken off, and the unit price applied.
 */
package pl.com.galnolix.retail.roundup;

import pl.com.galnolix.utilities.numbers.INumber;

public class TDiscountRoundupValue {
	private final INumber valueAfterDiscount;
	private final INumber totalDiscountedValue;
	private final INumber price;

	public TDiscountRoundupValue( INumber valueAfterDiscount, INumber totalDiscountedValue, INumber price ) {
		this.valueAfterDiscount = valueAfterDiscount;
		this.totalDiscountedValue = totalDiscountedValue;
		this.price = price;
	}

	public INumber getValueAfterDiscount() {
		return valueAfterDiscount;
	}

	public INumber getTotalDiscountedValue() {
		return totalDiscountedValue;
	}

	public INumber getPrice() {
		return price;
	}
}
