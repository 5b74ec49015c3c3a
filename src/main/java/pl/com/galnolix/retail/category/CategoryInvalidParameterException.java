package pl.com.galnolix.retail.category;

/**
 * Nieprawidłowy parametr kategorii (np. wartość spoza listy kategorii).
 */
public class CategoryInvalidParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public CategoryInvalidParameterException(String message) {
		super(message);
	}
}
