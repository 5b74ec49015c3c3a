/*
 * Holds shared constants for common whole numbers and builds DecimalValueImpl instances from text
 * or from a BigDecimal.
 */
package pl.com.galnolix.decimal;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

public class DecimalFactory {
	public final static DecimalValue ZERO = new DecimalValueImpl(0);
	public final static DecimalValue ONE = new DecimalValueImpl(1);
	public final static DecimalValue TEN = new DecimalValueImpl(10);
	public final static DecimalValue HUNDRED = new DecimalValueImpl(100);
	public final static DecimalValue THOUSAND = new DecimalValueImpl(1000);
	/**
	 * Read by DecimalValueImpl.format. While it is null, format falls back to default-locale
	 * symbols with '.' as the decimal separator.
	 */
	private static DecimalFormatSymbols symbols = null;

	static DecimalFormatSymbols getSymbols() {
		return symbols;
	}

	public static DecimalValue fromString(String value) {
		return new DecimalValueImpl(value);
	}

	public static DecimalValue fromBigDecimal(BigDecimal value) {
		return new DecimalValueImpl(value);
	}
}
