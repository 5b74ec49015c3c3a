package pl.com.galnolix.channel;

/**
 * Wyjątek zgłaszany przez <code>UdrField</code> w przypadku, gdy konstruktor otrzyma typ pola, który nie
 * jest przez niego obsługiwany.
 */
@SuppressWarnings("serial")
public class UnsupportedTypeException extends Exception {
	/**
	 * Constructors are package-private, so only classes in this package can raise this exception.
	 */
	UnsupportedTypeException(String text) { super(text); }
	UnsupportedTypeException(String text, Throwable cause) { super(text, cause); }
}
