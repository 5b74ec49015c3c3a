package pl.com.galnolix.retail.product;

/**
 * Brak żądanej właściwości produktu (np. kodu kreskowego o podanym indeksie).
 */
public class ProductPropertyNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProductPropertyNotFoundException(String message) {
		super(message);
	}
}
