package pl.com.galnolix.udr;

/**
 * Identyfikator.
 */
public interface UdrIdentifier
{
	/**
	 * True for the identifier from UdrUtils.newNullIdentifier, which copyStruct puts in place of a
	 * null identifier.
	 */
	public boolean isNull();
	public UdrIdentifier copy();

	public default UdrIdentifier duplicateUdr()
	{
		return copy();
	}

	/**
	 * Klucz tekstowy identyfikatora; domyślnie jego postać tekstowa.
	 */
	public default String getHashCode()
	{
		return toString();
	}

	/**
	 * Porównuje identyfikatory tej samej klasy według getHashCode; inna klasa zgłasza
	 * UdrException.
	 */
	public default int compareUdr( UdrIdentifier udr ) throws UdrException
	{
		if( udr.getClass() != getClass() )
			throw new UdrException( "Nieprawidłowa klasa identyfikatora: " + udr.getClass()
					+ ", oczekiwana: " + getClass() );
		return getHashCode().compareTo( udr.getHashCode() );
	}
}
