/*
 * UdrIdentifier whose isNull is true; copy returns a new, separate NullIdentifier instance.
 */
package pl.com.galnolix.udr;

/**
 * Identyfikator NULL.
 */
class NullIdentifier extends TNullIdentifier
{
	public boolean isNull()
	{
		return true;
	}

	public UdrIdentifier copy()
	{
		return new NullIdentifier();
	}
	
	public String toString()
	{
		return "";
	}
}
