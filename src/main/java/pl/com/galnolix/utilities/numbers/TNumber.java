/*
 * Implements INumber over a single BigDecimal field. Arithmetic, comparison and conversion
 * delegate to BigDecimal and wrap each result in a new TNumber. Both round methods work on the
 * magnitude: they derive the count of significant digits to keep from the digits before the point
 * plus the requested scale, round with a MathContext, and then reapply the sign. Formatting goes
 * through DecimalFormat, using symbols set in TNumbersFactory when there are any.
 */
package pl.com.galnolix.utilities.numbers;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Klasa implementujaca metody interfejsu INumber
 * Konstruowanie klasy dostępne tylko z poziomu pakietu
 *
 */
class TNumber implements INumber{
	
	private BigDecimal value=null;

	TNumber(double wartosc) {
		super();
		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
		// 0.1000000000000000055511151231257827021181583404541015625.
		this.value = new BigDecimal(wartosc);
	}
	
	TNumber(int wartosc) {
		super();
		this.value = new BigDecimal(wartosc);
	}

	TNumber(long wartosc) {
		super();
		this.value = new BigDecimal(wartosc);
	}
	

	TNumber (String wartosc) throws NumberFormatException {
		super();
		
		// A blank string is read as 0.
		if (wartosc.trim().length()==0) {
			value = new BigDecimal(0);
			return;
		}
		
		// A comma works as the decimal separator, so "12,5" gives 12.5, while "1,234,5" splits
		// into three parts and throws NumberFormatException; a dot is also accepted, since a
		// single part goes straight to BigDecimal.
		String[] wartoscRozbita = wartosc.trim().split(",");  
		
		if (wartoscRozbita.length == 1) {
			value = new BigDecimal(wartoscRozbita[0]);
		} else if (wartoscRozbita.length == 2) {
			value = new BigDecimal(wartoscRozbita[0] + "." + wartoscRozbita[1]);
		} else {    
			throw new NumberFormatException();
		}
	}

	TNumber(BigDecimal wartosc) {
		super();
		this.value = wartosc.add(BigDecimal.ZERO);
	}

	TNumber(INumber wartosc) {
		super();
		this.value = wartosc.asBigDecimal().add(BigDecimal.ZERO);
	}

	TNumber(byte[][] liczba) {
		super();
		// liczba[0] holds the unscaled value and liczba[1] the scale, both as big-endian
		// two's-complement bytes; {{0x04,0xD2},{0x02}} gives 1234 with scale 2, i.e. 12.34.
		BigInteger wartosc     = new BigInteger(liczba[0]);
		BigInteger wartoscSkal = new BigInteger(liczba[1]);
		this.value = new BigDecimal(wartosc,wartoscSkal.intValue());
	}
	
	/**
	 * Formatuje wartość wg podanego wzorca; separatorem dziesiętnym jest '.',
	 * chyba że w TNumbersFactory ustawiono własne symbole.
	 */
	@Override
	public String toStringFormatted(String drukFormat)
			throws NumberFormatException {
		DecimalFormatSymbols locDfs = new DecimalFormatSymbols(
				Locale.getDefault());
		locDfs.setDecimalSeparator('.');
		
		if(TNumbersFactory.getDecimalFormatSymbols()!=null)
			locDfs = TNumbersFactory.getDecimalFormatSymbols();

		DecimalFormat df = new DecimalFormat(drukFormat, locDfs);
		try {
			return df.format(value);
		} catch (Exception e) {
			throw new NumberFormatException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		// Four decimals, e.g. 2.5 prints as "2.5000"; DecimalFormat rounds with HALF_EVEN by
		// default.
		return toStringFormatted("0.0000");
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is numeric, so 2.0 equals 2.00; only TNumber arguments can be equal.
		return (o instanceof TNumber && compareTo((TNumber)o) == 0);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: values differing only in scale share a hash.
		return isZero() ? 0 : value.stripTrailingZeros().hashCode();
	}

	@Override
	public String toStringFormattedNoTrailingZeros(int scale)
			throws NumberFormatException {
		BigDecimal noTrailingZeros = value.stripTrailingZeros();
		boolean hasFractionalPart = true;
		try {
			noTrailingZeros.toBigIntegerExact();
			hasFractionalPart = false;
		} catch (ArithmeticException ex) {
		}

		// An integral value, or a non-positive scale, gets the pattern "0". Otherwise the pattern
		// has as many decimals as the stripped value needs, capped at scale: with scale 3, 2.500
		// gives "0.0" and prints "2.5", and 1.23456 with scale 2 gives "0.00" and prints "1.23".
		String format = "0";
		if (noTrailingZeros.scale() > 0 && hasFractionalPart) {
			if (noTrailingZeros.scale() <= scale) {
				format = String.format("0.%0" + noTrailingZeros.scale() + "d", 0);
			} else if (scale > 0) {
				format = String.format("0.%0" + scale + "d", 0);
			}
		}

		DecimalFormatSymbols locDfs = new DecimalFormatSymbols(Locale.getDefault());
		if(TNumbersFactory.getDecimalFormatSymbols() != null){
			locDfs = TNumbersFactory.getDecimalFormatSymbols();
		}
		// Unlike toStringFormatted, the '.' is set after the symbols are chosen, so it also
		// applies over custom symbols.
		locDfs.setDecimalSeparator('.');

		DecimalFormat df = new DecimalFormat(format, locDfs);
		try {
			return df.format(value);
		} catch (Exception e) {
			throw new NumberFormatException(e.getMessage());
		}
	}

	@Override
	public INumber abs() {
		return new TNumber(value.abs());
	}

	@Override
	public INumber add(INumber liczba) {
		return new TNumber(value.add(liczba.asBigDecimal()));
	}

	@Override
	public int compareTo(INumber wartosc) {
		return this.value.compareTo(wartosc.asBigDecimal());
	}

	@Override
	public INumber divide(INumber dzielnik,int zaokr, ROUNDING_MODE tryb)
			throws ArithmeticException {
		if (dzielnik.isZero())
			throw new ArithmeticException("Próba dzielenia przez 0");

		// Each ROUNDING_MODE maps to the RoundingMode of the same name, and zaokr is the number of
		// decimals in the quotient.
		switch (tryb) {
		case CEILING:
			return new TNumber(this.value.divide(dzielnik.asBigDecimal(), zaokr,
					RoundingMode.CEILING));
		case DOWN:
			return new TNumber(this.value.divide(dzielnik.asBigDecimal(), zaokr,
					RoundingMode.DOWN));
		case FLOOR:
			return new TNumber(this.value.divide(dzielnik.asBigDecimal(), zaokr,
					RoundingMode.FLOOR));
		case HALF_DOWN:
			return new TNumber(this.value.divide(dzielnik.asBigDecimal(), zaokr,
					RoundingMode.HALF_DOWN));
		case HALF_UP:
			return new TNumber(this.value.divide(dzielnik.asBigDecimal(), zaokr,
					RoundingMode.HALF_UP));
		case UP:
			return new TNumber(this.value.divide(dzielnik.asBigDecimal(), zaokr,
					RoundingMode.UP));
		}
		throw new ArithmeticException();
	}
	@Override
	public INumber divideStd(INumber dzielnik, int zaokr)
			throws ArithmeticException {		
		// HALF_UP, e.g. 2 / 3 with scale 2 gives 0.67.
		return divide(dzielnik,zaokr,ROUNDING_MODE.HALF_UP);
	}

	@Override
	public double asDouble() {
		return value.doubleValue();
	}

	@Override
	public int asInt() {
		// intValue here and longValue below drop the fraction and, out of range, keep only the
		// low-order bits.
		return value.intValue();
	}

	@Override
	public long asLong() {
		return value.longValue();
	}
	
	@Override
	public Integer asInteger() {
		return new Integer(value.intValue());
	}

	@Override
	public BigDecimal asBigDecimal() {
		return value.add(BigDecimal.ZERO);
	}

	@Override
	public INumber max(INumber liczba) {
		return new TNumber(value.max(liczba.asBigDecimal()));
	}

	@Override
	public INumber min(INumber liczba) {
		return new TNumber(value.min(liczba.asBigDecimal()));
	}

	@Override
	public INumber multiply(INumber liczba) {
		return new TNumber(value.multiply(liczba.asBigDecimal()));
	}

	@Override
	public INumber negate() {
		return new TNumber(value.negate());
	}

	@Override
	public int signum() {
		return value.signum();
	}

	@Override
	public INumber subtract(INumber liczba) {
		return new TNumber(value.subtract(liczba.asBigDecimal()));
	}

	@Override
	public int getPrecission() {
		// Gives the power of ten of the lowest non-zero digit: 12.340 strips to scale 2 and gives
		// -2, while 1200 strips to 1.2E+3 (scale -2) and gives 2.
		return value.stripTrailingZeros().scale()*-1;
	}


	@Override
	public INumber round(final int scale) {
		BigDecimal val = value.abs();
		if (val.unscaledValue() == BigInteger.ZERO) {
			val = BigDecimal.ZERO;
			value = BigDecimal.ZERO;
		}
		
		// After stripping, precision - scale is the position of the leading digit (2 for 12.345,
		// -2 for 0.004), and adding scale gives the count of significant digits to keep.
		val = val.stripTrailingZeros();

		// A negative count would be an invalid MathContext; such a value lies below half a unit of
		// the last kept place, e.g. 0.004 to 1 place gives 0.
		if (val.precision() - val.scale() + scale < 0) {
			return new TNumber(0);
		} else if (val.precision() - val.scale() + scale == 0) {
			val = val.round(
					new MathContext(val.precision() - val.scale()
							+ scale + 1, RoundingMode.DOWN))
					.stripTrailingZeros();
			int scl = val.scale();			
			BigDecimal newval = (val.movePointRight(val.scale())
					.compareTo(new BigDecimal(5)) >= 0) ? BigDecimal.ONE
					.movePointLeft(scl - 1) : BigDecimal.ZERO;
			INumber res = new TNumber(newval);
			return (value.signum() < 0 ? res.negate() : res);
		} else {
			
			// 12.345 to 2 places keeps 4 significant digits and gives 12.35; with the sign
			// reapplied, -2.5 to 0 places gives -3.
			INumber res =  new TNumber(val.round(new MathContext(val.precision() - val.scale()
							+ scale, RoundingMode.HALF_UP)));
			
			return (value.signum() < 0 ? res.negate() : res);
		}
	}
	
	@Override
	public INumber round(int scale, ROUNDING_MODE mode) {
		// The magnitude is rounded and the sign put back, so CEILING and FLOOR become UP or DOWN.
		if (mode == INumber.ROUNDING_MODE.CEILING || mode == INumber.ROUNDING_MODE.FLOOR) {
			mode = ((mode == INumber.ROUNDING_MODE.CEILING) == (value.signum() < 0)) ? INumber.ROUNDING_MODE.DOWN : INumber.ROUNDING_MODE.UP;
		}
		BigDecimal val = value.abs();
		if (val.unscaledValue() == BigInteger.ZERO) {
			BigDecimal newval = BigDecimal.ZERO;
			value = BigDecimal.ZERO;
			return  new TNumber(newval);
		}
		
		val = val.stripTrailingZeros();
		
		// The value lies wholly below the last kept place, so UP still gives one unit of that
		// place, e.g. 0.0003 to 2 places gives 0.01 and 3 to -2 places gives 100; every other mode
		// gives 0.
		if (val.precision() - val.scale() + scale < 0) {
			if(mode == INumber.ROUNDING_MODE.UP){
				BigDecimal newval = BigDecimal.ONE.movePointLeft(scale > 0 ? scale : 0);
				if(scale < 0){
					newval = newval.movePointRight(scale*-1);
				}
				return new TNumber(value.signum() < 0 ? newval.negate() : newval);
				
			} else {
				return new TNumber(0);
			}
			
		} else if (val.precision() - val.scale() + scale == 0) {
			val = val.round(
					new MathContext(val.precision() - val.scale()
							+ scale + 1, RoundingMode.DOWN))
					.stripTrailingZeros();
			int scl = val.scale();			
			BigDecimal newval;
			
			// Here the leading digit is the first one dropped, so DOWN gives 0 and UP gives one
			// unit. HALF_DOWN lets setScale round the full magnitude, and HALF_UP compares the
			// leading digit with 5 as round(int) does.
			switch (mode) {
			case DOWN:
				newval = BigDecimal.ZERO;				
				break;
			case UP:
				newval = BigDecimal.ONE.movePointLeft(scale > 0 ? scale : 0);
				if(scale < 0){
					newval = newval.movePointRight(scale*-1);
				}
				break;
			case HALF_DOWN: 
				newval = value.abs().setScale(scale, RoundingMode.HALF_DOWN);
				break;
			case HALF_UP:
			default:
				newval = (val.movePointRight(val.scale())
				.compareTo(new BigDecimal(5)) >= 0) ? BigDecimal.ONE
				.movePointLeft(scl - 1) : BigDecimal.ZERO;
				break;
			}
			
			
			INumber res = new TNumber(newval);
			return (value.signum() < 0 ? res.negate() : res);
		} else {
			INumber res =  new TNumber(val.round(new MathContext(val.precision() - val.scale()
							+ scale, RoundingMode.HALF_UP)));
			
			// The mode picks the RoundingMode for the significant-digit rounding, e.g. 12.341 to 2
			// places gives 12.35 with UP and 12.34 with DOWN.
			switch (mode) {
			case DOWN:
				res =  new TNumber(val.round(new MathContext(val.precision() - val.scale()
						+ scale, RoundingMode.DOWN)));
				break;
			case UP:
				res =  new TNumber(val.round(new MathContext(val.precision() - val.scale()
						+ scale, RoundingMode.UP)));
				break;
			case HALF_DOWN:
				res =  new TNumber(val.round(new MathContext(val.precision() - val.scale()
						+ scale, RoundingMode.HALF_DOWN)));
				break;
			case HALF_UP:
			default:
				res =  new TNumber(val.round(new MathContext(val.precision() - val.scale()
						+ scale, RoundingMode.HALF_UP)));
				break;
			}
			
			return (value.signum() < 0 ? res.negate() : res);
		}
	}

	@Override
	public INumber[] divideAndRemainder(INumber divisor)
			throws ArithmeticException {
		TNumber res[] = new TNumber[2];

		if (divisor.isZero())
			throw new ArithmeticException("Próba dzielenia przez 0");

		// BigDecimal truncates the quotient toward zero and gives the remainder the dividend's
		// sign: -7 divided by 2 gives -3 and -1.
		BigDecimal[] results = value.divideAndRemainder(divisor.asBigDecimal());
		
		res[0] = new TNumber(results[0]);
		res[1] = new TNumber(results[1]);

		return res;
	}


	@Override
	public boolean isZero() {
		// compareTo ignores scale, so 0.00 counts as zero here and in the sign tests below.
		return value.compareTo(BigDecimal.ZERO) == 0;
	}

	@Override
	public boolean isPositive() {
		return value.compareTo(BigDecimal.ZERO) > 0;
	}

	@Override
	public boolean isNegative() {
		return value.compareTo(BigDecimal.ZERO) < 0;
	}

	@Override
	public boolean isIntegral() {
		// A zero remainder after dividing by one means no fraction: 2.000 is integral, 2.5 is not.
		BigDecimal[] divrem = value.divideAndRemainder(BigDecimal.ONE);
		return divrem[1].compareTo(BigDecimal.ZERO) == 0;
	}
	
	@Override
	public INumber moveDecimalPoint(int positions) {
	
		// movePointRight and movePointLeft never leave a negative scale, so 1234.56 moved by 2
		// gives 123456; 0 positions returns a new TNumber of the same value.
		if (positions > 0) 
			return new TNumber(value.movePointRight(positions));
		else if (positions < 0)
			return new TNumber(value.movePointLeft(-positions));
		else
			return new TNumber(this);
	}

}
