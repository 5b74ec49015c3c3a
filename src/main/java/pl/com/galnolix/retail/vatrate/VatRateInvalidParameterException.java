/*
 * Checked exception with a message only; no cause can be attached.
 */
package pl.com.galnolix.retail.vatrate;

/**
 * Niepoprawna stawka VAT.
 */
public class VatRateInvalidParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public VatRateInvalidParameterException(String message) {
		super(message);
	}
}
