package pl.com.galnolix.retail.barcode;

/**
 * Błąd kodu kreskowego: niezgodność formatów lub brak opisu wagi albo ilości.
 */
public class EBarcodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public EBarcodeException(String message) {
		super(message);
	}
}
