/*
 * Extends FTPClient and keeps four one-letter command values in fixed order.
 */
package org.apache.commons.net.ftp;

public class FTPSClient extends FTPClient {

	private static final String[] PROT_COMMAND_VALUE = new String[] {
		"C",
		"E",
		"S",
		"P"
	};
	

}
