package pl.com.galnolix.udridfactory;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;

/**
 * Klasa identyfikator używana w przypadku, gdy unikalny identyfikator
 * reprezentowany jest liczbą całkowitą (typu <b>int</b>).
 * 
 */
class TUdrIdForInt implements UdrIdentifier {
	private int locValue = 0;
	
	public TUdrIdForInt(int _value) {
		locValue = _value;
	}
	
	public String toString() {
		return Integer.toString(locValue);
	}
	
	/**
	 * Compares only with other int identifiers; any other kind throws UdrException. The order is
	 * numeric.
	 */
	public int compareUdr(UdrIdentifier _other) throws UdrException {
		if( !(_other instanceof TUdrIdForInt) )
			throw new UdrException("Nieprawidłowa klasa identyfikatora: " + _other.getClass() 
					+ ", oczekiwana: " + getClass());
		TUdrIdForInt other = (TUdrIdForInt)_other;
		return Integer.compare(locValue, other.locValue);
	}
	
	public boolean isNull() {
		return false;
	}
	
	public UdrIdentifier duplicateUdr() {
		return new TUdrIdForInt(locValue);	
	}

	public UdrIdentifier copy() {
		return duplicateUdr();
	}
	
	/**
	 * The hash key is the value as text.
	 */
	public String getHashCode() {
		return toString();
	}
	
	public int hashCode() {
		return locValue;
	}

	//! Metoda zwraca wartość reprezentowaną przez identyfikator.
	int getValue() {
		return locValue;
	}
}
