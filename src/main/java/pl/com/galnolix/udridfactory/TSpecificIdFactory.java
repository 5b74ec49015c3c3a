/*
 * Builds and unpacks this package's identifier objects: int, int array and String identifiers,
 * plus the null identifier taken from UdrFactory. The get methods check the concrete class and
 * return the wrapped value, throwing UdrException for any other class. serialize writes
 * "tag|value", using the four class-name fields as type tags. deSerialize reads that form back and
 * matches the tag case-insensitively, so the two methods must keep the tags and value formats in
 * step.
 */
package pl.com.galnolix.udridfactory;

import java.util.List;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrIdentifier;

/**
 * Fabryka identyfikatorów typu int, int[] oraz String.
 * 
 */
class TSpecificIdFactory implements IUdrIdFactory {
	/**
	 * Type tags written by serialize and matched by deSerialize; changing one stops strings
	 * already written with the old tag from being read back.
	 */
	private String locUdrIdForString = "pl.com.galnolix.udridfactory.TUdrIdForString";
	private String locUdrIdForInt = "pl.com.galnolix.udridfactory.TUdrIdForInt";
	private String locUdrIdForIntTab = "pl.com.galnolix.udridfactory.TUdrIdForIntTab";
	private String locUdrIdForNull = "pl.com.galnolix.udr.TNullIdentifier";

	public UdrIdentifier createFromInt(final int value) {
		return new TUdrIdForInt(value);
	}
	
	public UdrIdentifier createFromIntTab(final int[] value) {
		return new TUdrIdForIntTab(value);
	}
	
	/**
	 * Packs the two ints into a two-element array identifier, so getIntTabFromId returns {v1, v2}.
	 */
	public UdrIdentifier createFromTwoInt(final int v1, final int v2) {
		final int[] idvalue = { v1, v2 };
		return new TUdrIdForIntTab(idvalue);
	}
	
	public UdrIdentifier createFromString(final String value) {
		return new TUdrIdForString(value);
	}
	
	/**
	 * An int-array identifier with one element is still rejected here, because only TUdrIdForInt
	 * instances pass the check.
	 */
	public int getIntFromId(final UdrIdentifier id) throws UdrException {
		if( !(id instanceof TUdrIdForInt) )
			throw new UdrException("Nieprawidłowa klasa identyfikatora: " + id.getClass() 
					+ ", oczekiwana: " + getClass());
		TUdrIdForInt idInt = (TUdrIdForInt)id;
		return idInt.getValue();
	}
	
	public int[] getIntTabFromId(final UdrIdentifier id) throws UdrException {
		if( !(id instanceof TUdrIdForIntTab) )
			throw new UdrException("Nieprawidłowa klasa identyfikatora: " + id.getClass() 
					+ ", oczekiwana: " + getClass());
		TUdrIdForIntTab idTab = (TUdrIdForIntTab)id;
		return idTab.getValue();
	}
	
	public String getStringFromId(final UdrIdentifier id) throws UdrException {
		if( !(id instanceof TUdrIdForString) )
			throw new UdrException("Nieprawidłowa klasa identyfikatora: " + id.getClass() 
					+ ", oczekiwana: " + getClass());
		TUdrIdForString idStr = (TUdrIdForString)id;
		return idStr.getValue();
	}
	
	public UdrIdentifier createNullIdentifier() {
		return UdrFactory.createNullIdentifier();
	}
	
	/**
	 * Expects "className|value"; the value may be empty. A value containing '|' does not split
	 * into exactly two parts and is rejected.
	 */
	public UdrIdentifier deSerialize(final String id) throws UdrException {
		// The -1 limit keeps a trailing empty part, so "tag|" with an empty value still splits
		// into two parts instead of one.
		final String tmp[] = id.split("\\|", -1);
		if( tmp.length != 2 ) 
			throw new UdrException("Nieprawidłowa format identyfikatora: " + id);

		final String className = tmp[0];
		final String value = tmp[1];
		if( className.compareToIgnoreCase(locUdrIdForInt) == 0 ) {
			// A non-numeric value makes the Integer constructor throw NumberFormatException, not
			// UdrException.
			Integer iId = new Integer(value);
			return this.createFromInt(iId.intValue());
		} else if( className.compareToIgnoreCase(locUdrIdForIntTab) == 0 ) {
			// The empty check is needed because "".split(":") yields one empty string, which would
			// fail to parse; with it, an empty array round-trips. split drops trailing empty
			// parts, so the trailing colon that serialize writes, as in "3:7:", still gives {3,
			// 7}.
			final String tabTmpTab[] = value.length() == 0 ? new String[0] : value.split(":");
			final int[] intTab = new int[tabTmpTab.length];
			for (int i = 0; i < tabTmpTab.length; ++i) {
				final String intStr = tabTmpTab[i];
				final Integer iId = new Integer(intStr);
				intTab[i] = iId.intValue();
			}
			return this.createFromIntTab(intTab);
		} else if( className.compareToIgnoreCase(locUdrIdForString) == 0 ) {
			return this.createFromString(value);
		} else if( className.compareToIgnoreCase(locUdrIdForNull) == 0 ) {
			// The stored value, "<null>" when serialize wrote it, is not read.
			return this.createNullIdentifier();
		} else
			throw new UdrException("Nieprawidłowa nazwa klasy: " + className);
	}
	
	public String serialize(final UdrIdentifier id) throws UdrException {
		String className = "";
		String value = "";
		
		// The concrete classes are tested before isNull, so the null tag is used only for an
		// identifier of some other class whose isNull returns true.
		if( id instanceof TUdrIdForString ) {
			className = locUdrIdForString;
			value = this.getStringFromId(id);
		} else if( id instanceof TUdrIdForInt ) {
			className = locUdrIdForInt;
			final int iId = this.getIntFromId(id);
			Integer ii = new Integer(iId);
			value = ii.toString();
		} else if( id instanceof TUdrIdForIntTab ) {
			className = locUdrIdForIntTab;
			final int tabId[] = this.getIntTabFromId(id);
			for (int i = 0; i < tabId.length; ++i) {
				int i_value = tabId[i];
				// A colon follows every element, the last one included; an empty array leaves the
				// value empty.
				value += i_value; value += ":";
			}
		} else if( id.isNull() ) {
			className = locUdrIdForNull;
			value = "<null>";
		} else
			throw new UdrException("Nieprawidłowa klasa identyfikatora: " + id.getClass());
		// Example: createFromTwoInt(3, 7) gives "pl.com.galnolix.udridfactory.TUdrIdForIntTab|3:7:".
		return new String(className + "|" + value);
	}
	
	/**
	 * Joins each identifier's toString with commas and no spaces, with a comma before every
	 * element but the first; an empty list gives an empty string.
	 */
	public String convertToComaSeparatedList(final List<UdrIdentifier> ids) {
		String out = "";
		for( UdrIdentifier id: ids ) {
			if( out != "" ) out += ",";
			out += id.toString();
		}
		return out;
	}
}
