package org.apache.commons.net;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/**
 * Takes the default client and server socket factories once, at class load.
 */
public abstract class SocketClient {
	private static final SocketFactory a = SocketFactory.getDefault();
	private static final ServerSocketFactory b = ServerSocketFactory.getDefault();
	
}
