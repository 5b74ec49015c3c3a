/*
 * Wraps a String as an identifier, copying the text on the way in and on the way out. It compares
 * only against other string identifiers, and its hash comes from getHashCode, which returns the
 * text itself.
 */
package pl.com.galnolix.udridfactory;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrIdentifier;

/**
 * Klasa identyfikator używana w przypadku, gdy unikalny identyfikator
 * reprezentowany jest łańcuchem (typu <b>String</b>).
 * 
 */
class TUdrIdForString implements UdrIdentifier {
	private String locValue = "";
	
	public TUdrIdForString(String _value) {
		locValue = new String(_value);
	}
	
	public String toString() {
		return new String(locValue);
	}
	
	/**
	 * Uses String.compareTo, so the ordering is case-sensitive and lexicographic; an identifier of
	 * any other class makes it throw UdrException.
	 */
	public int compareUdr(UdrIdentifier _other) throws UdrException {
		if( !(_other instanceof TUdrIdForString) )
			throw new UdrException("Nieprawidłowa klasa identyfikatora: " + _other.getClass() 
					+ ", oczekiwana: " + getClass());
		TUdrIdForString other = (TUdrIdForString)_other;
		return locValue.compareTo(other.locValue);
	}
	
	public boolean isNull() {
		// Returns false even for an empty string, which still counts as a real identifier.
		return false;
	}
	
	public UdrIdentifier duplicateUdr() {
		return new TUdrIdForString(locValue);	
	}

	public UdrIdentifier copy() {
		return duplicateUdr();
	}
	
	public String getHashCode() {
		return toString();
	}
	
	/**
	 * Equal text gives equal hash codes, because getHashCode returns the wrapped string.
	 */
	public int hashCode() {
		String hashCode = getHashCode();
		return hashCode.hashCode();
	}

	//! Metoda zwraca wartość reprezentowaną przez identyfikator.
	/*!
	 * return Identyfikowana wartość.
	 */
	String getValue() {
		return new String(locValue);
	}
}
