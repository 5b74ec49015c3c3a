/*
 * A Runnable connection that accepts a state listener, can be closed and reports whether it is
 * closed.
 */
package pl.com.galnolix.remoteresources.server;

import pl.com.galnolix.remoteresources.transmtypes.IConnectionStateListener;

public interface IRunRemoteConnection  extends Runnable    {
  void setStateListener( IConnectionStateListener csl);
	boolean isClosed();
	void closeConnection();
}
