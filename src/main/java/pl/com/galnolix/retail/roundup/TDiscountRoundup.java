/*
 * Computes discounted gross totals and prices, and the quantity behind a given discounted total,
 * rounding values to two decimals at each step. The discount argument is a percentage, moved two
 * decimal places to a fraction before use. The main calculateDiscountedBrutto keeps the discounted
 * result from falling below a lower bound and recomputes the percentage when it must.
 * calculateValuedDiscount subtracts an absolute amount while keeping a minimum unit price.
 */
package pl.com.galnolix.retail.roundup;

import pl.com.galnolix.retail.unitname.IUnitName;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TDiscountRoundup {

	/**
	 * Picks where the discount is applied: on the unit price, on the line total as a multiplier,
	 * or as a rounded amount subtracted from the line total.
	 */
	public static enum DiscountRoundupMethod {
		DISCOUNT_IN_PRICE( 1 ),
		DISCOUNT_IN_VALUE_1( 2 ),
		DISCOUNT_IN_VALUE_2( 3 );

		private final int value;
		private DiscountRoundupMethod( int value ) {
			this.value = value;
		}

		/**
		 * Matches by stored code; an unmatched code, such as 7, falls back to DISCOUNT_IN_VALUE_1.
		 */
		public static DiscountRoundupMethod createEnum( final int value ) {
			for( DiscountRoundupMethod roundup : DiscountRoundupMethod.values() ) {
				if( roundup.value == value )
					return roundup;
			}
			return DISCOUNT_IN_VALUE_1;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Decimal places for every rounding of prices, totals and discount amounts in this class.
	 */
	private static final int RoundPosition = 2;

	/**
	 * discountValue is a lower bound: a unit price for DISCOUNT_IN_PRICE, a per-unit value
	 * multiplied by quantity for DISCOUNT_IN_VALUE_1, and a line total for DISCOUNT_IN_VALUE_2;
	 * the returned flag is true only on branches where that bound was hit.
	 */
	public static TDiscountRoundupResult calculateDiscountedBrutto( INumber discount, INumber price, INumber discountValue, INumber quantity, DiscountRoundupMethod method ) {
		INumber discountValueResult = TNumbersFactory.ZERO;
		INumber bruttoWithoutDiscount = TNumbersFactory.ZERO;
		INumber bruttoWithDiscount = TNumbersFactory.ZERO;
		boolean isDiscountedValue = true;

		// Price is rounded before multiplying, so 3 units at 3.333 give 9.99, not 10.00.
		bruttoWithoutDiscount = quantity.multiply( price.round( RoundPosition ) ).round( RoundPosition );
		switch( method ) {
			case DISCOUNT_IN_PRICE:
				INumber discountPrice = TNumbersFactory.createNumber( 1 ).subtract( discount.moveDecimalPoint( -2 ) ).multiply( price ).round( RoundPosition );
				// Example: price 10, discount 50 and bound 6 give 5.00, below 6, so the discount
				// becomes (1 - 0.6000) * 100 = 40 and the unit price 6.00; quantity 3 then gives
				// 18.00.
				if( discountPrice.compareTo( discountValue ) < 0 ) {
					if( !price.isZero() ){
						// Rounding the ratio UP lowers the recomputed discount, so the new price
						// stays at or above the bound; with a zero price the old discount is kept.
						discount = TNumbersFactory.ONE.subtract( discountValue.divide( price, 4, INumber.ROUNDING_MODE.UP ) ).moveDecimalPoint( 2 );
					}
					discountPrice = TNumbersFactory.createNumber( 1 ).subtract( discount.moveDecimalPoint( -2 ) ).multiply( price ).round( RoundPosition );
				} else {
					isDiscountedValue = false;
				}
				bruttoWithDiscount = discountPrice.multiply( quantity ).round( RoundPosition );
				break;

			case DISCOUNT_IN_VALUE_1:
				INumber discountMultiply = TNumbersFactory.createNumber( 1 ).subtract( discount.moveDecimalPoint( -2 ) );
				bruttoWithDiscount = price.multiply( quantity ).round( RoundPosition ).multiply( discountMultiply ).round( RoundPosition );
				INumber discountDocument = discountValue.multiply( quantity ).round( RoundPosition ) ;
				// A negative total, as from a negative quantity, is compared by its magnitude
				// against the bound.
				if( bruttoWithDiscount.isNegative()) {
					if(bruttoWithDiscount.multiply(TNumbersFactory.createNumber(-1)).compareTo( discountDocument ) < 0 ) {
						if(!price.multiply(quantity).isZero()) {
							// Example: price 10, quantity 2 and discount 50 give 10.00 against a
							// bound of 12.00; the ratio 12/20 = 0.6 sets the discount to 40 and
							// the total to 12.00.
							discount = TNumbersFactory.ONE.subtract( discountDocument.divide( price.multiply(quantity).round( RoundPosition ), 4, INumber.ROUNDING_MODE.UP ) ).moveDecimalPoint( 2 );
						}
						discountMultiply = TNumbersFactory.createNumber( 1 ).subtract( discount.moveDecimalPoint( -2 ) );
						bruttoWithDiscount = price.multiply( quantity ).round( RoundPosition ).multiply( discountMultiply ).round( RoundPosition );
						isDiscountedValue = true;
					} else {
						isDiscountedValue = false;
					}
				} else {
					if( bruttoWithDiscount.compareTo( discountDocument ) < 0 ) {
						if(!price.multiply(quantity).isZero()) {
							discount = TNumbersFactory.ONE.subtract( discountDocument.divide( price.multiply(quantity).round( RoundPosition ), 4, INumber.ROUNDING_MODE.UP ) ).moveDecimalPoint( 2 );
						}
						discountMultiply = TNumbersFactory.createNumber( 1 ).subtract( discount.moveDecimalPoint( -2 ) );
						bruttoWithDiscount = price.multiply( quantity ).round( RoundPosition ).multiply( discountMultiply ).round( RoundPosition );
						isDiscountedValue = true;
					} else {
						isDiscountedValue = false;
					}
				}
				break;

			case DISCOUNT_IN_VALUE_2:
				INumber discountFactor = discount.moveDecimalPoint( -2 );
				bruttoWithoutDiscount = quantity.multiply( price.round( RoundPosition ) ).round( RoundPosition );
				bruttoWithDiscount = bruttoWithoutDiscount.subtract( bruttoWithoutDiscount.multiply( discountFactor ).round( RoundPosition ) );
				// Zero or negative quantities keep the plain discount with the flag false.
				if( bruttoWithDiscount.compareTo( discountValue ) < 0 && quantity.compareTo( TNumbersFactory.ZERO ) > 0  ) {
					// This total rounds price times quantity, while bruttoWithoutDiscount rounds
					// the price first; they differ only when price has more than two decimals.
					INumber bruttoValue = price.multiply( quantity ).round( RoundPosition );
					if(!bruttoValue.isZero()){
						// Rounding DOWN lowers the discount. When discountValue exceeds the total the
						// ratio is negative, giving a negative discount that raises the total.
						discount = bruttoValue.subtract( discountValue ).divide( bruttoValue, 4, INumber.ROUNDING_MODE.DOWN ).moveDecimalPoint( 2 );
					}
					discountFactor = discount.moveDecimalPoint( -2 );
					bruttoValue = price.multiply( quantity ).round( RoundPosition );
					bruttoWithDiscount = bruttoValue.subtract( bruttoValue.multiply( discountFactor ).round( RoundPosition ) );
					isDiscountedValue = true;
				}
				else {
					isDiscountedValue = false;
				}
				break;

			default:
				isDiscountedValue = false;
				break;
		}

		// The discount amount is the difference of the two totals, returned with the possibly
		// recomputed percentage.
		return new TDiscountRoundupResult( bruttoWithoutDiscount, bruttoWithoutDiscount.subtract( bruttoWithDiscount ), bruttoWithDiscount, discount, isDiscountedValue );
	}

	/**
	 * Single-unit variant with no lower bound; the flag is always false, and DISCOUNT_IN_PRICE
	 * returns the price unchanged with a zero discount amount.
	 */
	public static TDiscountRoundupResult calculateDiscountedBrutto( INumber discount, INumber price, DiscountRoundupMethod method ) {
		INumber bruttoWithDiscount = TNumbersFactory.ZERO;
		INumber discountValue = TNumbersFactory.ZERO;
		switch( method ) {
			case DISCOUNT_IN_VALUE_1:
				INumber discountMultiply = TNumbersFactory.createNumber( 1 ).subtract( discount.moveDecimalPoint( -2 ) );
				bruttoWithDiscount = price.multiply( discountMultiply ).round( RoundPosition );
				discountValue = price.subtract( bruttoWithDiscount );
				break;

			case DISCOUNT_IN_VALUE_2:
				INumber discountFactor = discount.moveDecimalPoint( -2 );
				// Example: price 9.99 at discount 15 gives 1.4985, rounded to 1.50, and a
				// discounted price of 8.49.
				discountValue = price.round( RoundPosition ).multiply( discountFactor ).round( RoundPosition );
				bruttoWithDiscount = price.subtract( discountValue ).round( RoundPosition );
				break;

			case DISCOUNT_IN_PRICE:
			default:
				bruttoWithDiscount = price;
				break;
		}

		return new TDiscountRoundupResult( price, discountValue, bruttoWithDiscount, discount, false );
	}

	/**
	 * Reverses the per-method formula: divides by the rounded discounted unit price, or by the
	 * discount multiplier and then the price. Example: total 18.00, price 10, discount 40 under
	 * DISCOUNT_IN_PRICE divides by 6.00, giving 3.
	 */
	public static INumber calculateQuantityFromDiscountedBrutto( INumber discount, INumber price, INumber brutto, int scale, DiscountRoundupMethod method ) {
		INumber quantity = TNumbersFactory.ZERO;
		switch( method ) {
			case DISCOUNT_IN_PRICE:
				quantity = brutto.divideStd( TNumbersFactory.ONE.subtract( discount.moveDecimalPoint( -2 ) ).multiply( price ).round( RoundPosition ), scale * -1 );
				break;

			case DISCOUNT_IN_VALUE_1:
			case DISCOUNT_IN_VALUE_2:
				quantity = brutto.divideStd( TNumbersFactory.ONE.subtract( discount.moveDecimalPoint( -2 ) ), 2 ).divideStd( price, scale * -1 );
				break;
		}

		return quantity;
	}

	/**
	 * Same reversal as above, dividing at four places and letting the unit round the quantity.
	 */
	public static INumber calculateQuantityFromDiscountedBrutto( INumber discount, INumber price, INumber brutto, IUnitName unitName, DiscountRoundupMethod method ) {
		INumber quantity = TNumbersFactory.ZERO;
		switch( method ) {
			case DISCOUNT_IN_PRICE:
				quantity = unitName.round( brutto.divideStd( TNumbersFactory.ONE.subtract( discount.moveDecimalPoint( -2 ) ).multiply( price ).round( RoundPosition ), 4 ) );
				break;

			case DISCOUNT_IN_VALUE_1:
			case DISCOUNT_IN_VALUE_2:
				quantity = unitName.round( brutto.divideStd( TNumbersFactory.ONE.subtract( discount.moveDecimalPoint( -2 ) ), 2 ).divideStd( price, 4 ) );
				break;
		}

		return quantity;
	}


	public static enum ValueDiscountPriceRoundup {
		VDPR_ALWAYS_DOWN,
		VDPR_ALWAYS_UP,
		VDPR_STANDARD,
		VDPR_STANDARD_WITH_SPLIT_ITEMS,
	}

	/**
	 * The returned price is the unit price actually applied: at least 0.01 and at least
	 * minUnitPrice.
	 */
	public static TDiscountRoundupValue calculateValuedDiscount( INumber discountValue, INumber unitPrice, INumber minUnitPrice, INumber quantity ) {
		INumber newPrice = TNumbersFactory.createNumber( "0.01" );
		INumber valueBase = quantity.multiply( unitPrice ).round( RoundPosition );
		INumber value;
		INumber unitDiscount;
		// compareTo below 1 means 0.01 or less remains; the line is then charged 0.01 per unit, so
		// 2 units give 0.02.
		if( valueBase.subtract( discountValue ).compareTo( newPrice ) < 1 ){
			value = newPrice.multiply( quantity ).round( RoundPosition );
		} else {
			value = valueBase.subtract( discountValue );
			newPrice = value.divideStd( quantity, RoundPosition );
		}

		// Example: price 5.00, quantity 2, discount 3 give 7.00 and 3.50 per unit; a minimum of
		// 4.00 makes the value 8.00 and the discount 2.00.
		if( newPrice.compareTo( minUnitPrice ) < 0 ) {
			value = minUnitPrice.multiply( quantity ).round( RoundPosition );
			unitDiscount = valueBase.subtract( value );
		} else {
			unitDiscount = valueBase.subtract( value );
			minUnitPrice = newPrice;
		}

		return new TDiscountRoundupValue( value, unitDiscount, minUnitPrice );
	}
}
