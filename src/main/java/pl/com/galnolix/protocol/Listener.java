/*
 * Callback interface with two no-argument hooks, onOpen and onClose.
 */
package pl.com.galnolix.protocol;

public interface Listener
{
	public void onOpen();
	public void onClose();
}
