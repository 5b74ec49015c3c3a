/*
 * Serves as the static entry point for numbers, providing constants, createNumber overloads that
 * each build a TNumber, helpers over several INumber values and conversions to words. It also
 * holds one shared DecimalFormatSymbols that TNumber formatting reads through
 * getDecimalFormatSymbols.
 */
package pl.com.galnolix.utilities.numbers;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

/**
 * Klasa dostarczająca instancji obsługującej
 * wszystkie operacje na liczbach
 */
 public class TNumbersFactory {

	public static final INumber ZERO = new TNumber(0);
	public static final INumber ONE = new TNumber(1);
	public static final INumber TEN = new TNumber(10);
	public static final INumber HUNDRED = new TNumber(100);
	public static final INumber THOUSAND = new TNumber(1000);
	/**
	 * null means TNumber formats with symbols of the default locale.
	 */
	private static DecimalFormatSymbols locDfs = null;
	

	public static INumber createNumber(byte[][] liczba) {
		return new TNumber(liczba);
	}
	
	public static INumber createNumber(INumber liczba) {
		return new TNumber(liczba);
	}

	public static INumber createNumber(BigDecimal liczba) {
		return new TNumber(liczba);
	}

	public static INumber createNumber(int liczba) {
		return new TNumber(liczba);
	}
	public static INumber createNumber(long liczba) {
		return new TNumber(liczba);
	}
	
	public static INumber createNumber(double liczba) {
		return new TNumber(liczba);
	}

	public static INumber createNumber(String liczba) throws NumberFormatException {
		return new TNumber(liczba);
	}
	
	public static INumber sum(INumber... liczby) {
		// Starts from ZERO, so a call with no arguments returns ZERO.
		INumber sum = ZERO;
		for (INumber lb : liczby) {
			sum = sum.add(lb);
		}
		return sum;
	}
	

	/**
	 * Metoda przeliczająca liczbę na słowa
	 */
	public static String numberToText(INumber liczba) {
		// Each call creates a new converter.
		return (new TPolNumberTxtConversion()).convertNumber(liczba);
	}
	
	public static String numberToTextEng(INumber liczba) {
		return (new TEngNumberTxtConversion()).convertNumber(liczba);
	}

	public static INumber max(INumber... numbers){
		INumber maxNumber = null;
		for(INumber number : numbers){
			// Strict comparison keeps the first of equal values, and no arguments give null; the
			// result is a new TNumber holding the winner's value, and min below works the same
			// way.
			if(maxNumber == null || number.compareTo(maxNumber)>0){
				maxNumber = TNumbersFactory.createNumber(number);
			}
		}
		return maxNumber;
	}
	
	public static INumber min(INumber... numbers){
		INumber minNumber = null;
		for(INumber number : numbers){
			if(minNumber == null || number.compareTo(minNumber)<0){
				minNumber = TNumbersFactory.createNumber(number);
			}
		}
		return minNumber;
	}
	
	public static void setDecimalFormatSymbols ( DecimalFormatSymbols symbols ) {
		// The setting is static and so shared by all TNumber formatting; passing null brings back
		// the default-locale symbols.
		locDfs = symbols;
	}

	static DecimalFormatSymbols getDecimalFormatSymbols () {
		return locDfs;
	}

	
}
