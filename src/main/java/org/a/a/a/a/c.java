package org.a.a.a.a;

public class c extends b {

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
