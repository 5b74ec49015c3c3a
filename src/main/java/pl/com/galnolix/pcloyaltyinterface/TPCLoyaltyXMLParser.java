package pl.com.galnolix.pcloyaltyinterface;

import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilities.xml.IXMLElement;

/**
 * Odczyt wartości podelementów pakietów serwisu PC-Loyalty. Brak podelementu daje null; dla liczb
 * i dat także pusta wartość daje null.
 */
final class TPCLoyaltyXMLParser {

	/**
	 * Formaty dat serwisu, od najdłuższego: "2019-12-31 23:59:59.999", "2019-12-31 23:59:59",
	 * "2019-01-01".
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	private TPCLoyaltyXMLParser() {
	}

	static String getStringValue(IXMLElement element, String name) {
		if (!element.hasSubelement(name)) {
			return null;
		}
		return element.getSubelementValueNoThrow(name);
	}

	/**
	 * Wartość nieliczbowa rzuca NumberFormatException.
	 */
	static Integer getIntegerValue(IXMLElement element, String name) {
		String value = getStringValue(element, name);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return Integer.valueOf(value.trim());
	}

	/**
	 * Wartość nieliczbowa rzuca NumberFormatException.
	 */
	static INumber getINumberValue(IXMLElement element, String name) {
		String value = getStringValue(element, name);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return TNumbersFactory.createNumber(value);
	}

	/**
	 * Data, której nie da się odczytać w żadnym z formatów, daje null.
	 */
	static IDateTime getIDateTimeValue(IXMLElement element, String name) {
		String value = getStringValue(element, name);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		value = value.trim().replace('T', ' ');
		for (String format : DATE_FORMATS) {
			if (value.length() != format.length()) {
				continue;
			}
			try {
				return TDateTimeFactory.createDateTime(format, value);
			} catch (Exception ex) {
				// następny format
			}
		}
		return null;
	}
}
