package pl.com.galnolix.udrchannel;

/**
 * Błąd konwersji między UdrStruct a XML.
 */
public class EXmlConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	EXmlConversionException(String mess) {
		super(mess);
	}

	EXmlConversionException(String mess, Throwable e) {
		super(mess, e);
	}
}
