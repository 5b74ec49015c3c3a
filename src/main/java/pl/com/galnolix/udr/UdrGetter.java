package pl.com.galnolix.udr;

/**
 * Odczyt pól opcjonalnych struktury UDR.
 */
public class UdrGetter {

	/**
	 * Wartość pola tekstowego; "" gdy pola brak lub ma wartość null.
	 */
	public static String getFieldAsString(UdrStruct struct, String fieldName) throws UdrException {
		if (!struct.hasField(fieldName))
			return "";
		String value = struct.getFieldStringValue(fieldName);
		return value == null ? "" : value;
	}
}
