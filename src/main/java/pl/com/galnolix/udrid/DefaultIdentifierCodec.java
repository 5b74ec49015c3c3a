/*
 * Turns the three concrete identifier kinds and null identifiers into one line of text tagged with
 * a class name, and parses that text back. toText picks the tag by the identifier's runtime type
 * and reads the value through the typed accessors. fromText splits off the tag, matches it
 * ignoring case and rebuilds the identifier through the factory methods. The tag strings serve
 * only as labels written into and matched against the text.
 */
package pl.com.galnolix.udrid;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.udr.UdrUtils;

class DefaultIdentifierCodec implements IdentifierCodec {
	/**
	 * These tags are written before the '|' and compared in fromText, so changing one makes text
	 * already written unreadable.
	 */
	private String stringIdClass = "pl.com.galnolix.udridfactory.TUdrIdForString";
	private String intIdClass = "pl.com.galnolix.udridfactory.TUdrIdForInt";
	private String intArrayIdClass = "pl.com.galnolix.udridfactory.TUdrIdForIntTab";
	private String nullIdClass = "pl.com.galnolix.udr.TNullIdentifier";

	// Text form is "<class name>|<value>"; int arrays are written as "1:2:3:"
	@Override
	public String toText(UdrIdentifier id) throws UdrException {
		String className;
		String strValue;

		if (id instanceof StringIdentifier) {
			className = stringIdClass;
			strValue = stringValue(id);
		} else if (id instanceof IntIdentifier) {
			className = intIdClass;
			strValue = new Integer(intValue2(id)).toString();
		} else if (id instanceof IntArrayIdentifier) {
			className = intArrayIdClass;

			int[] value = intArrayValue(id);
			// Each element is followed by ':', so {1, 2, 3} gives "1:2:3:" and an empty array
			// gives an empty value.
			strValue = "";
			for (int i = 0; i < value.length; i++) {
				strValue += value[i];
				strValue += ":";
			}
		} else if (id.isNull()) {
			className = nullIdClass;
			strValue = "<null>";
		} else {
			throw new UdrException(
					"Nieprawidłowa klasa identyfikatora: " + id.getClass());
		}

		return new String(className + "|" + strValue);
	}

	public UdrIdentifier nullIdentifier() {
		return UdrUtils.newNullIdentifier();
	}

	public UdrIdentifier intIdentifier(int value) {
		return new IntIdentifier(value);
	}

	@Override
	public UdrIdentifier fromText(String text) throws UdrException {
		// Exactly one '|' must split the text into two parts, and the value may be empty. The
		// negative limit keeps trailing empty strings, so "X|" yields two chunks, and a value
		// containing '|' yields three.
		String[] chunk = text.split("\\|", -1);

		if (chunk.length != 2)
			throw new UdrException("Nieprawidłowa format identyfikatora: " + text);

		String className = chunk[0];
		String value = chunk[1];

		if (className.compareToIgnoreCase(intIdClass) == 0)
			return intIdentifier(new Integer(value).intValue());

		if (className.compareToIgnoreCase(intArrayIdClass) == 0) {
			// An empty value maps to an empty array, because "".split(":") would yield one empty
			// chunk that fails to parse. The trailing ':' from toText adds no chunk, since split
			// drops trailing empties.
			String[] intChunk = value.length() == 0 ? new String[0] : value.split(":");
			int[] intValue = new int[intChunk.length];

			for (int i = 0; i < intChunk.length; i++) {
				intValue[i] = new Integer(intChunk[i]);
			}

			return intArrayIdentifier(intValue);
		}

		if (className.compareToIgnoreCase(stringIdClass) == 0)
			return stringIdentifier(value);

		// The value part is ignored, so any text after this tag yields a null identifier.
		if (className.compareToIgnoreCase(nullIdClass) == 0)
			return nullIdentifier();

		throw new UdrException("Nieprawidłowa nazwa klasy: " + className);
	}

	public UdrIdentifier intArrayIdentifier(int[] value) {
		return new IntArrayIdentifier(value);
	}

	/**
	 * Typed accessor used by toText; an identifier of another class is rejected with UdrException.
	 */
	public int intValue2(UdrIdentifier id) throws UdrException {
		if (!(id instanceof IntIdentifier))
			throw new UdrException(
					"Nieprawidłowa klasa identyfikatora: " + id.getClass() + ", oczekiwana: " + this.getClass());

		IntIdentifier uid = (IntIdentifier) id;
		return uid.intValue();
	}

	public UdrIdentifier stringIdentifier(String value) {
		return new StringIdentifier(value);
	}

	/**
	 * Same check as intValue2, for int array identifiers.
	 */
	public int[] intArrayValue(UdrIdentifier id) throws UdrException {
		if (!(id instanceof IntArrayIdentifier))
			throw new UdrException(
					"Nieprawidłowa klasa identyfikatora: " + id.getClass() + ", oczekiwana: " + this.getClass());

		IntArrayIdentifier uid = (IntArrayIdentifier) id;
		return uid.values();
	}

	public String stringValue(UdrIdentifier id) throws UdrException {
		if (!(id instanceof StringIdentifier))
			throw new UdrException(
					"Nieprawidłowa klasa identyfikatora: " + id.getClass() + ", oczekiwana: " + this.getClass());

		StringIdentifier uid = (StringIdentifier) id;
		return uid.stringValue();
	}
}
