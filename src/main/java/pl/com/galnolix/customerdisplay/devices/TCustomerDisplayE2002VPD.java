/*
 * Drives a serial text display whose size comes from configuration, 2 rows by 20 columns by
 * default. The constructor reads the connect string and dimensions. initialize opens the port if
 * needed and sends a start-up sequence; after that, the output methods write commands and
 * ASCII-converted text, always passing true as the second write argument. posX and posY track the
 * cursor set by gotoXY, so print can cut text to the space left on the row. After initialization,
 * write failures are printed and swallowed.
 */
package pl.com.galnolix.customerdisplay.devices;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.customerdisplay.ICustomerDisplay;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

class TCustomerDisplayE2002VPD implements ICustomerDisplay {

    /**
     * ************************************************************************
     *
     * Section - CONNECTION
     *
     * ************************************************************************
     */
    private final ISIngleSectionConfigParams locCfgParams;
    private final ISerialPort locSerialPort;

    TCustomerDisplayE2002VPD(ISIngleSectionConfigParams aCfgParams,
            ISerialPort aSerialPort) {
        this.locCfgParams = aCfgParams;
        this.locSerialPort = aSerialPort;

        // Parametr CONNECT STRING zawiera parametry połączenia z portem
        connectStringValue = locCfgParams.readParamAsStringWithDefault(
                CFG_CONNECTSTRING_NAME, CONNECTSTRING_DEFAULT);
        // Parametry liczba wierszy i kolumn
        cfgNoRows = locCfgParams.readParamAsIntWithDefault(CFG_NOROWS_NAME, 2);
        // Both dimensions fall back to the defaults when absent; they drive clamping in gotoXY and
        // truncation in print.
        cfgNoColumns = locCfgParams.readParamAsIntWithDefault(CFG_NOCOLS_NAME, 20);
        this.emptyLine = new String();
        for (int i = 0; i < cfgNoColumns; i++) {
            this.emptyLine += " ";
        }
    }

    /**
     * ************************************************************************
     *
     * Section - CONFIG
     *
     * ************************************************************************
     */
    // Nazwa i domyślna wartość parametru do odczytu ciągu CONNECT STRING zawierającego 
    // parametry połączenia z portem szeregowym.
    private final static String CFG_CONNECTSTRING_NAME = "IBMSurePOS500_ConnectString";
    /**
     * Default connect string, used when the configuration has no value under
     * CFG_CONNECTSTRING_NAME.
     */
    private final static String CONNECTSTRING_DEFAULT = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";
    // Parametr konfiguracji wskazujący liczę wierszy
    private final static String CFG_NOROWS_NAME = "IBMSurePOS500_Rows";
    // Parametr konfiguracji wskazujący liczę kolumn
    private final static String CFG_NOCOLS_NAME = "IBMSurePOS500_Columns";

    /**
     * ************************************************************************
     *
     * Section - MEMBER
     *
     * ************************************************************************
     */
    private final String connectStringValue;
    //Liczba wierszy w wyświetlaczu
    private final int cfgNoRows;
    //Liczba kolumn w wyświetlaczu
    private final int cfgNoColumns;
    private String emptyLine;

    /**
     * ************************************************************************
     *
     * Section - METHOD INTERFACE
     *
     * ************************************************************************
     */
    @Override
    public void initialize() throws ECustomerDisplayException {
        try {
            // The timeout is set only when this call opens the port; a port that is already active
            // keeps its existing timeout.
            if (!locSerialPort.isActive()) {
                locSerialPort.open(connectStringValue);
                locSerialPort.setTimeout(5000);
            }
            // Unlike the open step, the start-up writes are sent on every initialize call, even
            // when the port was already active. TTools.sleep(3000) holds the remaining writes back
            // after the first one.
            locSerialPort.write(new byte[]{}, true);
            TTools.sleep(3000);
            locSerialPort.write(new byte[]{}, true);
            locSerialPort.write(new byte[]{}, true);
            locSerialPort.write(new byte[]{}, true);
            locSerialPort.write(new byte[]{}, true);

        } catch (ESerialPortException e) {
            // A serial failure at any step of the sequence stops the remaining writes and is
            // reported as a display exception.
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
            locSerialPort.write(new byte[]{}, true);
        } catch (ESerialPortException e) {
            e.printStackTrace();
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
    public void gotoXY(int aColumn, int aRow) {
        // Coordinates at or beyond the size are clamped to the last column or row; with the
        // default 2x20, gotoXY(30, 5) stores column 19 and row 1.
        if (aColumn >= cfgNoColumns) {
            aColumn = cfgNoColumns - 1;
        }
        if (aRow >= cfgNoRows) {
            aRow = cfgNoRows - 1;
        }
        posX = aColumn;
        posY = aRow;

        //Wyślij pozycję kursora
        try {
            locSerialPort.write(new byte[]{}, true);
        } catch (ESerialPortException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearLine(int aRow) {
        try {
            //Wyślij pozycję kursora
            gotoXY(0, aRow);;
            // gotoXY has already set posX to 0 and posY to the clamped row, so a following print
            // starts at the row's first column with the full width available.
            locSerialPort.write(new byte[]{}, true);
        } catch (ESerialPortException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void print(String aString, boolean isFixed) { //W AKTUALNEJ POZYCJI WYŚWIETL STRINGA I PRZESUŃ 
        // The cut happens on the original UTF-8 string, and conversion to ASCII follows. With posX
        // 12 on 20 columns, a 10-character string keeps 8 characters and posX becomes 20.
        int lbuf = cfgNoColumns - posX;
        if (aString.length() > lbuf) {
            aString = aString.substring(0, lbuf);
        }
        posX += aString.length();

        aString = TTools.convertPl(aString, TTools.PlCharSet.UTF8, TTools.PlCharSet.ASCII);
        byte[] nbuf = TTools.strLSBBytes(aString);

        try {
            locSerialPort.write(nbuf, true);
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
