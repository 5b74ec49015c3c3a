package org.apache.commons.net.ftp;

public class FTPSClient extends FTPClient {

	/**
	 * Fixed table of four single-letter strings, built once at class load.
	 */
	private static final String[] a = new String[] {
		"C",
		"E",
		"S",
		"P"
	};
	

}
