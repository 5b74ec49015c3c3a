/*
 * Passes a raw string message to a handler; MessageHandler declares no methods.
 */
package pl.com.galnolix.protocol;

public interface MessageDispatcher
{
	public interface MessageHandler
	{
	}

	public void dispatch(String message, MessageHandler handler);
}
