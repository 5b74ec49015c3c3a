/*
 * Holds one BigDecimal and converts it to and from text. The string constructor reads a comma
 * fraction, and format renders the value through DecimalFormat. Equality is by numeric value
 * regardless of scale, and hashCode strips trailing zeros to match.
 */
package pl.com.galnolix.decimal;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class DecimalValueImpl implements DecimalValue {
	private BigDecimal value = null;

	DecimalValueImpl(int intVal) {
		value = new BigDecimal(intVal);
	}

	// Accepts a comma as the decimal separator; blank text means zero
	DecimalValueImpl(String value) {
		if (value.trim().length() == 0) {
			this.value = new BigDecimal(0);
			return;
		}

		// A plain split drops trailing empty parts, so "12," becomes 12 and "12,5" becomes 12.5.
		// "1,2,3" gives three chunks and is rejected.
		String[] chunk = value.trim().split(",");
		BigDecimal newVal;

		if (chunk.length == 1) {
			newVal = new BigDecimal(chunk[0]);
		} else {
			if (chunk.length != 2)
				throw new NumberFormatException();

			newVal = new BigDecimal(chunk[0] + "." + chunk[1]);
		}

		this.value = newVal;
	}

	DecimalValueImpl(BigDecimal value) {
		this.value = value.add(BigDecimal.ZERO);
	}

	public int compareWith(DecimalValue value) {
		return this.value.compareTo(value.toBigDecimal());
	}

	@Override
	public String format(String picture) {
		DecimalFormatSymbols defaultSymbols = new DecimalFormatSymbols(Locale.getDefault());
		// Only the decimal separator is forced; grouping and the other symbols stay those of the
		// default locale.
		defaultSymbols.setDecimalSeparator('.');

		DecimalFormatSymbols symbols = (DecimalFactory.getSymbols() != null) ? DecimalFactory.getSymbols()
				: defaultSymbols;

		DecimalFormat format = new DecimalFormat(picture, symbols);

		try {
			return format.format(value);
		} catch (Exception e) {
			throw new NumberFormatException(e.getMessage());
		}
	}

	@Override
	public BigDecimal toBigDecimal() {
		return value.add(BigDecimal.ZERO);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DecimalValueImpl))
			return false;

		return compareWith((DecimalValueImpl) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Zero is special-cased so that every zero, whatever its scale, hashes to 0. Otherwise 1.0
		// and 1.00 both strip to 1 and hash alike, as equals requires.
		return (value.signum() == 0) ? 0 : value.stripTrailingZeros().hashCode();
	}

	@Override
	public String toString() {
		// Four fraction digits, so 12.5 prints as 12.5000.
		return format("0.0000");
	}
}
