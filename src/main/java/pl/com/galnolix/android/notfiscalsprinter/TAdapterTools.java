/*
 * Converts one row of prepaid instruction text into printable text by resolving its "$" formatting
 * codes in a fixed order.
 */
package pl.com.galnolix.android.notfiscalsprinter;

import pl.com.galnolix.stela.tools.TTools;

class TAdapterTools {

	static String convertPrepaidInstrLine(String ineStr, int lineWidth) {
		String linePrintable = new String(ineStr)
					.replace("$n", "\n")
					.replace("$r", "\n")
					.replace("$w", "")
					.replace("$i", "")
					.replace("$h", "")
					.replace("$b", "");

		// Zamiana kodów $xHH (szesnastkowo) na znaki; błędne kody są pomijane
		int from = 0;
		int pos = -1;
		do {
			// A successful replacement removes the code, so the search restarts at from; a bad
			// code such as "$xZZ", or "$x4" at the end of the row, moves from past it.
			pos = linePrintable.indexOf("$x", from);
			if (pos != -1) {
				try {
					String codeStr = linePrintable.substring(pos + 2, pos + 4);
					byte codeByte = (byte) (Integer.valueOf(codeStr, 16 /* szesnastkowo */) & 0xff);
					byte[] codeByteArr = new byte[1];
					codeByteArr[0] = codeByte;
					// Every occurrence of the same code is replaced at once.
					linePrintable = linePrintable.replace("$x" + codeStr, TTools.strLSBBytes(codeByteArr));
				}
				catch(NumberFormatException nfe) {
					from = pos + 2;
				}
				catch(StringIndexOutOfBoundsException sioobe) {
					from = pos + 2;
				}
			}
		}
		while(pos != -1);

		// zamiana operatorów $e i $k na centrowanie $c
		linePrintable = linePrintable
				.replace("$e", "$c")
				.replace("$k", "$c");
		
		// Rozwiazanie operatora $c - centrowanie
		if (linePrintable.contains("$c")) {
			linePrintable = linePrintable.replace("$c", "");
        	StringBuilder sb = new StringBuilder(linePrintable);
			// Pads left, then right, in turn until the width is reached: "ABC" at width 8 becomes
			// three spaces, ABC and two spaces; longer lines stay as they are.
			while(sb.length() < lineWidth)
			{
				sb.insert(0,  ' ');
				if (sb.length() < lineWidth) 
					sb.append(' ');
			}
			linePrintable = sb.toString();
		}
		// Rozwiazanie operatora $l - separator z myślników
		if (linePrintable.contains("$l")) {
			// Checked after centring, so a row holding "$l" always becomes a full-width dash line.
			linePrintable = TTools.strMinMax("", lineWidth, lineWidth, '-');
		}
		
		return linePrintable;
	}
}
