/*
 * A discount given as one of five kinds plus a numeric value.
 */
package pl.com.galnolix.retail.discount;

import pl.com.galnolix.utilities.numbers.INumber;

public interface IDiscount
{
	public enum DiscountType
	{
		NONE,
		RATE,
		VALUE,
		MARKUP_RATE,
		MARKUP_VALUE
	};

	public DiscountType getType();

	public INumber getValue();
}
