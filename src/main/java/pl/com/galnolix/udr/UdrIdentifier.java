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
}
