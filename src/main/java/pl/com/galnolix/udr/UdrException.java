/*
 * Checked exception for UDR errors; the two-argument constructor keeps the underlying cause.
 */
package pl.com.galnolix.udr;

/**
 * Wyjątek.
 */
public class UdrException extends Exception
{
	public UdrException( String message )
	{
		super( message );
	}

	public UdrException( String message, Throwable exception )
	{
		super( message, exception );
	}
}
