/*
 * Identifier wrapping one int that never reports null; copy returns a new wrapper with the same
 * value, and the hash is the value itself.
 */
package pl.com.galnolix.udrid;

import pl.com.galnolix.udr.UdrIdentifier;

class IntIdentifier implements UdrIdentifier {
	private int value = 0;

	IntIdentifier(int value) {
		this.value = value;
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public UdrIdentifier copy() {
		return new IntIdentifier(value);
	}

	int intValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return new Integer(value).toString();
	}
}
