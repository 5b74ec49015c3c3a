/*
 * Declares FTP as a subclass of SocketClient that adds no members of its own.
 */
package org.apache.commons.net.ftp;

public class FTP extends org.apache.commons.net.SocketClient {
}
