/*
 * Stands in for a customer display without any hardware. Each interface call does nothing except,
 * when the config flag "Spoof_LogToConsole" is true, print a line naming the call and its
 * arguments to standard output. The reported size is fixed at 20 columns by 4 rows and is never
 * read from the config.
 */
package pl.com.galnolix.customerdisplay.devices;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.customerdisplay.ICustomerDisplay;

/**
 * Symulacja wyświetlacza klienta
 */
class TCustomerDisplaySpoof implements ICustomerDisplay {
	
	private final boolean showDebug;
	
	TCustomerDisplaySpoof(ISIngleSectionConfigParams cfgParams) {
		// The flag is read once at construction. When it is absent, logging stays off, so the
		// spoof is silent by default.
		showDebug = cfgParams.readParamAsBooleanWithDefault("Spoof_LogToConsole", false);
	}

	@Override
	public void clear() {
		debugIt("[CUST.DISPLAY] clear()");
	}

	@Override
	public void initialize() throws ECustomerDisplayException {
		debugIt("[CUST.DISPLAY] initialize()");
	}

	@Override
	public void dispose() {
		debugIt("[CUST.DISPLAY] dispose()");
	}

	@Override
	public void gotoXY(int x, int y) {
		debugIt(String.format("[CUST.DISPLAY] gotoXY(%d, %d)", x, y));
	}

	@Override
	public void clearLine(int y) {
		debugIt(String.format("[CUST.DISPLAY] clearLine(%d)", y));
	}

	@Override
	public void print(String text, boolean withEnter) {
		// Only the text is logged; the withEnter flag is not shown.
		debugIt(String.format("[CUST.DISPLAY] print(\"%s\")", text));
	}

	private void debugIt(String text) {
		if(showDebug)
			System.out.println(text);
	}

	@Override
	public void sleep() {
		debugIt(String.format("[CUST.DISPLAY] sleep()"));
	}

	@Override
	public int getColumnCount() {
		// Returned regardless of configuration, so callers lay out for 20 columns by 4 rows.
		return 20;
	}

	@Override
	public int getRowCount() {
		return 4;
	}

	@Override
	public boolean isAllLinesOnce() {
		return false;
	}
}
