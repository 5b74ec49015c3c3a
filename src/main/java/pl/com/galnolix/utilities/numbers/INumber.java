package pl.com.galnolix.utilities.numbers;

import java.math.BigDecimal;

/**
 * Decimal number used for amounts; TNumber, its implementation, is created only through
 * TNumbersFactory.
 */
public interface INumber {
	
	/**
	 * Same names as java.math.RoundingMode, minus HALF_EVEN and UNNECESSARY.
	 */
	public enum ROUNDING_MODE {CEILING,DOWN,FLOOR,HALF_DOWN,HALF_UP,UP};
	
	public String toStringFormatted(String format) throws NumberFormatException;

	public String toStringFormattedNoTrailingZeros(int scale) throws NumberFormatException;
	
	public INumber abs();
	
	public INumber add(INumber number);
	
	public int compareTo(INumber number);
	
	/**
	 * scale is the number of digits after the decimal point in the result; a zero divisor throws.
	 */
	public INumber divide(INumber number,int scale,ROUNDING_MODE mode) throws ArithmeticException;

	public INumber divideStd(INumber divisor, int scale) throws ArithmeticException;
	
	/**
	 * Próba dzielenia przez zero rzuca wyjątkiem
	 * @return INumber[0] iloraz, INumber[1] reszta
	 * @throws ArithmeticException
	 */
	public INumber[] divideAndRemainder(INumber divisor) throws ArithmeticException;
	
	public double asDouble();
	
	public int asInt();
	
	public long asLong();
	
	public Integer asInteger();
	
	public BigDecimal asBigDecimal();
	
	public INumber max(INumber number);
	
	public INumber min(INumber number);
	
	public INumber multiply(INumber number);
	
	public INumber negate();
	
	public int signum();
	
	public INumber subtract(INumber number);
	
	/**
	 * Negated scale after stripping trailing zeros, e.g. 1.25 gives -2 and 1200 gives 2.
	 */
	public int getPrecission();
	
	public boolean isZero();
	
	public boolean isPositive();

	public boolean isNegative();

	public boolean isIntegral();
	
	/**
	 * Zaokrąglanie do określonej liczby miejsc 
	 * po przecinku zgodne z RoundingMode.HALF_UP
	 * @param scale Liczba miejsc po przecinku
	 * @return TNumber
	 */
	public INumber round(int scale);

	/**
	 * Zaokrąglanie do określonej liczby miejsc 
	 * po przecinku zgodne z podanym ROUNDING_MODE
	 * @param scale
	 * @param mode
	 * @return INumber
	 */
	public INumber round(int scale,ROUNDING_MODE mode);
	
	/**
	 * Przesunięcie przecinka dziesiętnego
	 * @param positions Liczba miejsc
	 * 					dodatnia - w prawo
	 * 					ujemna - w lewo
	 * @return TNumber
	 */
	public INumber moveDecimalPoint(int positions);
	
}
