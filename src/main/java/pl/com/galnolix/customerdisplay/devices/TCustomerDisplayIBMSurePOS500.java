/*
 * Drives a serial text display, 2 rows by 20 columns by default and sized from configuration, that
 * places the cursor by a single linear cell index. initialize opens the port when needed and
 * writes a fixed start-up byte sequence. gotoXY clamps the target, records it in posX and posY and
 * sends the index; print converts text to the LATINII charset, cuts it to the room left on the row
 * and advances posX. clear and clearLine are built from gotoXY and print by overwriting rows with
 * emptyLine, so they share the same cursor tracking. Write errors after initialization are printed
 * and swallowed.
 */
package pl.com.galnolix.customerdisplay.devices;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.customerdisplay.ICustomerDisplay;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

class TCustomerDisplayIBMSurePOS500 implements ICustomerDisplay {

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
    private final static String CONNECTSTRING_DEFAULT = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";

    /**
     * *************************************************************************
     * Connection section - MEMBER
     **************************************************************************
     */

    private final ISIngleSectionConfigParams locCfgParams;
    private final ISerialPort locSerialPort;
    private final String connectStringValue;

    TCustomerDisplayIBMSurePOS500(ISIngleSectionConfigParams aCfgParams,
            ISerialPort aSerialPort) {
        this.locCfgParams = aCfgParams;
        this.locSerialPort = aSerialPort;

        // Parametr CONNECT STRING zawiera parametry połączenia z portem
        connectStringValue = locCfgParams.readParamAsStringWithDefault(
                CFG_CONNECTSTRING_NAME, CONNECTSTRING_DEFAULT);
        // Parametry liczba wierszy i kolumn
        cfgNoRows = locCfgParams.readParamAsIntWithDefault(CFG_NOROWS_NAME, 2);
        // The column count also sets the length of emptyLine and the row stride in the index that
        // gotoXY sends.
        cfgNoColumns = locCfgParams.readParamAsIntWithDefault(CFG_NOCOLS_NAME, 20);
        this.emptyLine = new String();
        for (int i = 0; i < cfgNoColumns; i++) {
            // emptyLine holds exactly cfgNoColumns spaces, 20 by default, so printing it from
            // column 0 fills a whole row without being truncated.
            this.emptyLine += " ";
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
    // Parametr konfiguracji wskazujący liczę wierszy
    private final static String CFG_NOROWS_NAME = "IBMSurePOS500_Rows";
    // Parametr konfiguracji wskazujący liczę kolumn
    private final static String CFG_NOCOLS_NAME = "IBMSurePOS500_Columns";

    /**
     * *************************************************************************
     * Interface section - MEMBER
     **************************************************************************
     */
    //Liczba wierszy w wyświetlaczu
    private final int cfgNoRows;
    //Liczba kolumn w wyświetlaczu
    private final int cfgNoColumns;

    /**
     * *************************************************************************
     * METHOD INTERFACE
     **************************************************************************
     */
    @Override
    public void initialize() throws ECustomerDisplayException {
        try {
            if (!locSerialPort.isActive()) {
                locSerialPort.open(connectStringValue);
            }
            // These start-up bytes are written on every initialize call, not only when the port is
            // opened here. A serial failure at any step skips the rest and is rethrown wrapped.
            locSerialPort.put((byte) (0x1F), false);
            locSerialPort.write(new byte[]{(byte) 0x00, (byte) 0x01}, false);
            locSerialPort.write(new byte[]{(byte) 0x02, (byte) 0x03}, false);
            locSerialPort.put((byte) (0x14), false);
            locSerialPort.put((byte) (0x11), false);
        } catch (ESerialPortException e) {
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
        for (int i = 0; i < cfgNoRows; i++) {
            clearLine(i);
        }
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
        if (aColumn >= cfgNoColumns) {
            aColumn = cfgNoColumns - 1;
        }
        if (aRow >= cfgNoRows) {
            aRow = cfgNoRows - 1;
        }
        posX = aColumn;
        posY = aRow;
        // The cell index is posX + cfgNoColumns * posY: on 20 columns, column 5 of row 1 is 25.
        // The (byte) cast keeps only the low 8 bits, so an index of 300 would be sent as 44.
        byte[] nbuf = new byte[]{(byte) (0x10), (byte) ((posX + (cfgNoColumns * posY)))};

        try {
            locSerialPort.write(nbuf, false);
        } catch (ESerialPortException e) {
            e.printStackTrace();
        }
    }

    private String emptyLine;

    @Override
    public void clearLine(int aRow) {
        // Printing emptyLine leaves posX at cfgNoColumns, so the second gotoXY puts both the
        // device cursor and posX back at the start of the cleared row.
        gotoXY(0, aRow);
        print(emptyLine, false);
        gotoXY(0, aRow);
    }

    @Override
    public void print(String aString, boolean isFixed) { //W AKTUALNEJ POZYCJI WYŚWIETL STRINGA I PRZESUŃ 
        // Conversion comes before truncation, so the room left, cfgNoColumns - posX, is compared
        // with the converted length. With posX 18 on 20 columns, 2 characters are kept and posX
        // becomes 20.
        aString = TTools.convertPl(aString, TTools.PlCharSet.UTF8, TTools.PlCharSet.LATINII);
        int lbuf = cfgNoColumns - posX;
        if (aString.length() > lbuf) {
            aString = aString.substring(0, lbuf);
        }
        posX += aString.length();
        byte[] nbuf = TTools.strLSBBytes(aString);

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
