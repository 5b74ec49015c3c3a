/*
 * Identifier wrapping a string that never reports null. The constructor, stringValue and toString
 * each build a new String from the held text. The hash matches the text's own hash, because text
 * just calls toString.
 */
package pl.com.galnolix.udrid;

import pl.com.galnolix.udr.UdrIdentifier;

class StringIdentifier implements UdrIdentifier {
	private String value = "";

	public StringIdentifier(String value) {
		this.value = new String(value);
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public UdrIdentifier copy() {
		return new StringIdentifier(value);
	}

	public String text() {
		return toString();
	}

	String stringValue() {
		return new String(value);
	}

	@Override
	public int hashCode() {
		return text().hashCode();
	}

	@Override
	public String toString() {
		return new String(value);
	}
}
