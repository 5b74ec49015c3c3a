/*
 * Holds the JVM's default socket and server socket factories, fetched once when the class loads.
 */
package org.apache.commons.net;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public abstract class SocketClient {
	private static final SocketFactory DEFAULT_SOCKET_FACTORY = SocketFactory.getDefault();
	private static final ServerSocketFactory DEFAULT_SERVER_SOCKET_FACTORY = ServerSocketFactory.getDefault();
	
}
