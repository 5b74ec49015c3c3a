package pl.com.galnolix.udrid;

import pl.com.galnolix.udr.UdrIdentifier;

/**
 * An identifier made of several ints. It keeps its own copy of the array, so copy builds a new
 * identifier with the same values.
 */
class IntArrayIdentifier implements UdrIdentifier {
	private int[] value = null;

	IntArrayIdentifier(int[] value) {
		this.value = value.clone();
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public UdrIdentifier copy() {
		return new IntArrayIdentifier(value);
	}

	int[] values() {
		return value.clone();
	}

	/**
	 * Hashes through toString, so identifiers with the same values hash alike.
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * The values joined with ':', e.g. "3:7".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length; i++) {
			if (i > 0)
				sb.append(':');
			sb.append(value[i]);
		}
		return sb.toString();
	}
}
