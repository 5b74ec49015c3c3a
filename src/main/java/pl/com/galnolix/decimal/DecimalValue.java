/*
 * A decimal number that can be read back as a BigDecimal and formatted with a DecimalFormat
 * picture.
 */
package pl.com.galnolix.decimal;

import java.math.BigDecimal;

public interface DecimalValue {
	public BigDecimal toBigDecimal();
	public String format(String picture);
}
