/*
 * Single-method callback; implementers receive notifyThreadEnded with no arguments and return
 * nothing.
 */
package pl.com.galnolix.android.application;

public interface IThreadExecutionListener
{
	public void notifyThreadEnded();
}
