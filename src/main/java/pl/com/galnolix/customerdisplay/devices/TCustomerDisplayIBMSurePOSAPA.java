/*
 * Drives a serial-port customer display whose size (default 2 rows by 20 columns) and connect
 * string are read from a single config section in the constructor. initialize must be called
 * before any output: it opens the port and clears the display, but only when the port is not
 * already active. gotoXY clamps the cursor and records its column in posX, and print then uses
 * posX to cut text to the space left on the row. Output methods print write failures and swallow
 * them, so only initialize reports errors to the caller.
 */
package pl.com.galnolix.customerdisplay.devices;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.customerdisplay.ICustomerDisplay;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

/**
 * Wyświetlacz klienta IBM SurePOS500 2x20
 */
public class TCustomerDisplayIBMSurePOSAPA implements ICustomerDisplay {
	private static final String CFG_CONNECTSTRING_NAME = "IBMSurePOS500_ConnectString";
	private static final String CFG_NOROWS_NAME = "IBMSurePOS500_Rows";
	private static final String CFG_NOCOLS_NAME = "IBMSurePOS500_Columns";
	private static final String CONNECTSTRING_DEFAULT = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";

	private final ISIngleSectionConfigParams locCfgParams;
	private final ISerialPort locSerialPort;

	private final String connectStringValue;
	private final int cfgNoRows;
	private final int cfgNoColumns;
	private String emptyLine;
	/**
	 * Cursor column kept in software. gotoXY sets it and print advances it by the number of
	 * characters actually sent.
	 */
	private int posX=0;
	private int posY=0;

	TCustomerDisplayIBMSurePOSAPA(ISIngleSectionConfigParams locCfgParams, ISerialPort locSerialPort) {
		this.locCfgParams=locCfgParams;
		this.locSerialPort=locSerialPort;
		connectStringValue=this.locCfgParams.readParamAsStringWithDefault(CFG_CONNECTSTRING_NAME, CONNECTSTRING_DEFAULT);
		cfgNoRows=this.locCfgParams.readParamAsIntWithDefault(CFG_NOROWS_NAME, 2);
		cfgNoColumns=this.locCfgParams.readParamAsIntWithDefault(CFG_NOCOLS_NAME, 20);
		emptyLine=new String();
		for(int i=0; i<cfgNoColumns; i++)
			emptyLine += " ";
	}

	@Override
	public void initialize() throws ECustomerDisplayException {
		try {
			// When the port is already active the whole block is skipped, so a second call neither
			// reopens nor clears the display.
			if(!locSerialPort.isActive()) {

				locSerialPort.open(connectStringValue);

				locSerialPort.write(new byte[] {}, false);
				locSerialPort.write(new byte[] {}, false);
				locSerialPort.write(new byte[] {}, false);
				
				clear();
			}
		} catch (ESerialPortException e) {
			// A failure while opening the port or during the start-up writes reaches the caller as
			// ECustomerDisplayException, with the port exception as its cause.
			throw new ECustomerDisplayException("Błąd otwarcia portu szeregowego", e);
		}
	}

	@Override
	public void dispose() {
		if(locSerialPort!=null) {
			// The display is cleared before the port is closed, because clear writes through the
			// port.
			clear();
			locSerialPort.close();
		}
	}

	@Override
	public int getColumnCount() {
		return cfgNoColumns;
	}

	@Override
	public int getRowCount() {
		return cfgNoRows;
	}

	@Override
	public void gotoXY(int column, int row) {
		// Only the upper bounds are clamped. With 20 columns, gotoXY(25, 0) sets posX to 19, while
		// a negative value passes through unchanged.
		column = (column >= cfgNoColumns ? cfgNoColumns-1 : column);
		row = (row >= cfgNoRows ? cfgNoRows-1 : row);
		posX=column;
		posY=row;
		if(posY==1)
			posY=3;
		try {
			byte[] outbuf = {};
			locSerialPort.write(outbuf, false);
		} catch (ESerialPortException e) {
			// The failure is only printed, so the caller carries on as if the move succeeded.
			e.printStackTrace();
		}
	}

	@Override
	public void print(String s, boolean isFixed) {
		// The isFixed flag plays no part here. Text is converted from the UTF8 to the ASCII
		// charset before its length is measured, so truncation counts converted characters.
		s = TTools.convertPl(s, TTools.PlCharSet.UTF8, TTools.PlCharSet.ASCII);
		// Characters still free on the row. With posX 15 on a 20-column display this is 5, so
		// "Hello world" is cut to "Hello" and posX becomes 20; after that, prints are cut to
		// nothing until gotoXY moves the cursor.
		int dl = cfgNoColumns - posX;
		if(s.length() > dl)
			s = s.substring(0, dl);
		posX+=s.length();
		byte[] outbuf = TTools.strLSBBytes(s);
		try {
			locSerialPort.write(outbuf, false);
		} catch (ESerialPortException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void clear() {
		// Homing first resets posX to 0, so the next print gets the full row width.
		gotoXY(0,0);
		try {
			locSerialPort.write(new byte[] {}, false);
		} catch (ESerialPortException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void clearLine(int row) {
		// Moves to column 0 of the given row, clamped as in gotoXY, before the write.
		gotoXY(0, row);
		try {
			locSerialPort.write(new byte[] {}, false);
		} catch (ESerialPortException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isAllLinesOnce() {
		return false;
	}

	@Override
	public void sleep() {
	}
}
