package pl.com.galnolix.udridfactory;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;

/**
 * Klasa identyfikator używana w przypadku, gdy unikalny identyfikator
 * reprezentowany jest tablicą liczb całkowitych (typu <b>int[]</b>).
 * 
 */
class TUdrIdForIntTab implements UdrIdentifier {
	private int[] locValue = null;
	
	public TUdrIdForIntTab(int[] _value) {
		// Keeps its own copy, so later changes to the array do not reach the identifier.
		locValue = _value.clone();
	}
	
	/**
	 * The values joined with ':', e.g. "3:7".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < locValue.length; ++i) {
			if (i > 0) sb.append(':');
			sb.append(locValue[i]);
		}
		return sb.toString();
	}
	
	/**
	 * Compares only with other int array identifiers; any other kind throws UdrException. Values
	 * are compared element by element, and a shorter array that is a prefix orders first.
	 */
	public int compareUdr(UdrIdentifier _other) throws UdrException {
		if( !(_other instanceof TUdrIdForIntTab) )
			throw new UdrException("Nieprawidłowa klasa identyfikatora: " + _other.getClass() 
					+ ", oczekiwana: " + getClass());
		TUdrIdForIntTab other = (TUdrIdForIntTab)_other;
		for (int i = 0; i < locValue.length && i < other.locValue.length; ++i) {
			if (locValue[i] != other.locValue[i])
				return Integer.compare(locValue[i], other.locValue[i]);
		}
		return Integer.compare(locValue.length, other.locValue.length);
	}
	
	public boolean isNull() {
		return false;
	}
	
	public UdrIdentifier duplicateUdr() {
		return new TUdrIdForIntTab(locValue);	
	}

	public UdrIdentifier copy() {
		return duplicateUdr();
	}
	
	public String getHashCode() {
		return toString();
	}
	
	public int hashCode() {
		return getHashCode().hashCode();
	}

	//! Metoda zwraca kopię wartości reprezentowanej przez identyfikator.
	int[] getValue() {
		return locValue.clone();
	}
}
