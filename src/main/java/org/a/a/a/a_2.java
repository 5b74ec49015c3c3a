package org.a.a.a;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/**
 * Takes the default client and server socket factories once, at class load.
 */
public abstract class a_2 {
	private static final SocketFactory a = SocketFactory.getDefault();
	private static final ServerSocketFactory b = ServerSocketFactory.getDefault();
	
}
