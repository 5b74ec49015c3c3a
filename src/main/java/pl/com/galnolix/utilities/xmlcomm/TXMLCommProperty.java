package pl.com.galnolix.utilities.xmlcomm;

/**
 * Nagłówek HTTP wysyłany z zapytaniem (nazwa i wartość).
 */
public class TXMLCommProperty {

	private final String name;
	private final String value;

	public TXMLCommProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
