/*
 * Drives a fixed 4-row, 20-column serial text display. The constructor reads the connect string
 * and character set from configuration. initialize opens the port only when it is not already
 * active, and the output methods then write commands and converted text to it. posX and posY
 * mirror the cursor so print can cut text to the room left on the current row; gotoXY sets both,
 * and print advances posX. Write failures after initialization are printed and swallowed, so only
 * initialize reports errors to the caller.
 */
package pl.com.galnolix.customerdisplay.devices;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.customerdisplay.ICustomerDisplay;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

/**
 *
 * Wyświetlacz tekstowy Beetle
 *    Wierszy - 4
 *    Kolumn  - 20
 *
 */
class TCustomerDisplayBeetle4x20 implements ICustomerDisplay {

    /**
     * *************************************************************************
     *
     * Connection section
     *
     **************************************************************************
     */
    /**
     * *************************************************************************
     * Parametry konfiguracyjne
     **************************************************************************
     */
    // Nazwa i domyślna wartość parametru do odczytu ciągu CONNECT STRING zawierającego 
    // parametry połączenia z portem szeregowym.
    private final static String CFG_CONNECTSTRING_NAME = "IBMSurePOS500_ConnectString";
    /**
     * Used only when the configuration has no value under CFG_CONNECTSTRING_NAME; the key name is
     * the same one read by the other drivers in this package.
     */
    private final static String CONNECTSTRING_DEFAULT = "Port:COM5|Speed:BR__9600|Parity:PARITY_ODD|StopBits:STOPBITS_1|DataBits:DATABITS_8";
    /**
     * *************************************************************************
     * Connection section - MEMBER
     **************************************************************************
     */

    private final ISIngleSectionConfigParams locCfgParams;
    private final ISerialPort locSerialPort;
    private final String connectStringValue;

    TCustomerDisplayBeetle4x20(ISIngleSectionConfigParams aCfgParams,
            ISerialPort aSerialPort) {
        this.locCfgParams = aCfgParams;
        this.locSerialPort = aSerialPort;

        // Parametr CONNECT STRING zawiera parametry połączenia z portem
        connectStringValue = locCfgParams.readParamAsStringWithDefault(CFG_CONNECTSTRING_NAME, CONNECTSTRING_DEFAULT);

        // With no configured value the name LATINII is resolved; the resulting cfgCharset is the
        // target encoding that print converts text into.
        final String aCfgCharset = locCfgParams.readParamAsStringWithDefault(CFG_CHARSET_NAME, "LATINII");
        cfgCharset = TTools.getCharSet(aCfgCharset);

        StringBuilder nbuf = new StringBuilder();
        for (int i = 0; i < cfgNoColumns; i++) {
            nbuf.append(" ");
        }
    }

    /**
     * *************************************************************************
     * Interface section
     **************************************************************************
     */
    /**
     * *************************************************************************
     * Interface section - CONFIG PARAM
     **************************************************************************
     */
    private final static String CFG_CHARSET_NAME = "Charset";

    /**
     * *************************************************************************
     * Interface section - MEMBER
     **************************************************************************
     */
    private final int cfgNoRows = 4;
    /**
     * Rows and columns are fixed here rather than read from configuration, so getRowCount and
     * getColumnCount always report 4 and 20.
     */
    private final int cfgNoColumns = 20;

    private final TTools.PlCharSet cfgCharset;

    /**
     * *************************************************************************
     * METHOD INTERFACE
     **************************************************************************
     */
    @Override
    public void initialize() throws ECustomerDisplayException {
        try {
            // The start-up writes run only on a fresh open; if the port is already active,
            // initialize returns without sending anything.
            if (!locSerialPort.isActive()) {
                locSerialPort.open(connectStringValue);
                locSerialPort.write(new byte[]{}, false);
                locSerialPort.write(new byte[]{}, false);
            }
        } catch (ESerialPortException e) {
            // Serial errors here are rethrown wrapped, unlike in the output methods, so a caller
            // learns that the display could not be set up.
            throw new ECustomerDisplayException(
                    "Błąd otwarcia portu szeregowego", e);
        }
    }

    @Override
    public void dispose() {
        if (locSerialPort != null) {
            locSerialPort.close();
        }
    }

    private int posX = 0;
    private int posY = 0;

    @Override
    public void clear() {
        //Wykasuj wyświetlacz
        try {
            locSerialPort.write(new byte[]{}, false);
        } catch (ESerialPortException e) {
            e.printStackTrace();
        }
        // Resets the tracked cursor to the top-left corner after clearing, so the next print
        // starts at column 0 with all 20 characters available.
        gotoXY(0, 0);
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
    public void gotoXY(int aColumn, int aRow) {
        // Only values at or beyond the limits are clamped, to the last row or column: gotoXY(25,
        // 6) stores column 19 and row 3.
        if (aRow >= cfgNoRows) {
            aRow = cfgNoRows - 1;
        }
        if (aColumn >= cfgNoColumns) {
            aColumn = cfgNoColumns - 1;
        }
        posX = aColumn;
        posY = aRow;

        // The format receives the row before the column, both converted to one-based numbers; for
        // column 0, row 2 it gets 3 and 1.
        String cmd = String.format("", posY + 1, posX + 1);
        try {
            locSerialPort.write(cmd, false); // Przesłać
        } catch (ESerialPortException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearLine(int aRow) {
        gotoXY(0, aRow);
        try {
            locSerialPort.write(new byte[]{}, false);
        } catch (ESerialPortException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void print(String aString, boolean isFixed) { //W AKTUALNEJ POZYCJI WYŚWIETL STRINGA I PRZESUŃ             
        // Text is converted from UTF-8 to the configured charset before truncation, so the cut is
        // measured on the converted string.
        String buf = TTools.convertPl(aString, TTools.PlCharSet.UTF8, cfgCharset);
        // lbuf is the room left on the row. With posX 15 and an 11-character string, 5 characters
        // are sent and posX becomes 20; after that, later prints keep no characters until gotoXY
        // moves the cursor.
        int lbuf = cfgNoColumns - posX;
        if (buf.length() > lbuf) {
            buf = buf.substring(0, lbuf);
        }
        posX += buf.length();
        byte[] nbuf = TTools.strLSBBytes(buf);

        try {
            locSerialPort.write(nbuf, false);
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
