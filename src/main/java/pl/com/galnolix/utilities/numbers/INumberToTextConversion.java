package pl.com.galnolix.utilities.numbers;

/**
 * Zamiana kwoty na tekst (słownie).
 */
interface INumberToTextConversion {
	public String convertNumber(INumber number) throws NumberFormatException;
}
