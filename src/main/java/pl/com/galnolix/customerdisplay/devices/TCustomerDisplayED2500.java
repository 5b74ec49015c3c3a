/*
 * Drives a serial text display, 2x20 by default and sized from configuration, that is expected to
 * answer each command with a status byte. Every output goes through sendAndCheck, which writes the
 * bytes, reads one reply byte, and turns a missing reply or one of four error codes into
 * ECustomerDisplayException. initialize opens the port if needed, sends a fixed start-up sequence
 * and then the current hour and minute. The other methods track the cursor in posX and posY, and
 * print maps characters through the convertPl tables before sending. Outside initialize,
 * exceptions are printed and swallowed.
 */
package pl.com.galnolix.customerdisplay.devices;

import java.util.Calendar;
import java.util.GregorianCalendar;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.customerdisplay.ICustomerDisplay;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

class TCustomerDisplayED2500 implements ICustomerDisplay {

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

    TCustomerDisplayED2500(ISIngleSectionConfigParams aCfgParams,
            ISerialPort aSerialPort) {
        this.locCfgParams = aCfgParams;
        this.locSerialPort = aSerialPort;

        // Parametr CONNECT STRING zawiera parametry połączenia z portem
        connectStringValue = locCfgParams.readParamAsStringWithDefault(
                CFG_CONNECTSTRING_NAME, CONNECTSTRING_DEFAULT);
        // Parametry liczba wierszy i kolumn
        cfgNoRows = locCfgParams.readParamAsIntWithDefault(CFG_NOROWS_NAME, 2);
        // Rows and columns default to 2 and 20 and bound both gotoXY clamping and print
        // truncation.
        cfgNoColumns = locCfgParams.readParamAsIntWithDefault(CFG_NOCOLS_NAME, 20);
        this.emptyLine = new String();
        for (int i = 0; i < cfgNoColumns; i++) {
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
    private String emptyLine;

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
                // The timeout is applied only when this call opens the port; an already active
                // port keeps its existing setting.
                locSerialPort.setTimeout(5000);
            }
            // The start-up commands are sent on every initialize call, whether or not the port was
            // already open. Each needs an acceptable reply; otherwise the
            // ECustomerDisplayException from sendAndCheck passes straight out of initialize, since
            // only ESerialPortException is caught here.
            sendAndCheck(new byte[]{});
            sendAndCheck(new byte[]{});
            sendAndCheck(new byte[]{});
            sendAndCheck(new byte[]{});
            sendAndCheck(new byte[]{});
            sendAndCheck(new byte[]{});

            // Ustaw date i czas
            GregorianCalendar nnow = new GregorianCalendar();
            int now_year = nnow.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1; January yields 1.
            int now_month = nnow.get(Calendar.MONTH) + 1;
            int now_day = nnow.get(Calendar.DAY_OF_MONTH);
            int now_hours = nnow.get(Calendar.HOUR_OF_DAY);
            int now_minutes = nnow.get(Calendar.MINUTE);

            sendAndCheck(new byte[]{});
            // Hour and minute are sent as raw binary values, not ASCII digits: at 14:05 the third
            // and fourth bytes are 14 and 5.
            sendAndCheck(new byte[]{(byte) (0x1F), (byte) (0x54), (byte) (now_hours), (byte) (now_minutes), (byte) (0x01)}); // Wskaż godzinę i minuty

        } catch (ESerialPortException e) {
            // Wraps serial failures raised outside sendAndCheck, such as from open or setTimeout;
            // sendAndCheck already converts its own.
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
            sendAndCheck(new byte[]{});
        } catch (ECustomerDisplayException e) {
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
        if (aColumn >= cfgNoColumns) {
            aColumn = cfgNoColumns - 1;
        }
        if (aRow >= cfgNoRows) {
            aRow = cfgNoRows - 1;
        }
        posX = aColumn;
        posY = aRow;
        try {
            // The clamped position is sent zero-based as raw bytes: gotoXY(25, 3) on a 2x20
            // display sends column 19 and row 1.
            sendAndCheck(new byte[]{(byte) (0x1F), (byte) (0x24), (byte) (posX), (byte) (posY)});  // 1F 24 x y
        } catch (ECustomerDisplayException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearLine(int aRow) {
        try {
            // The row goes to the device as given, without the clamping that gotoXY applies, and
            // posX and posY keep their previous values.
            sendAndCheck(new byte[]{(byte) (0x19), (byte) (aRow)}); // 19 Y
        } catch (ECustomerDisplayException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void print(String aString, boolean isFixed) { //W AKTUALNEJ POZYCJI WYŚWIETL STRINGA I PRZESUŃ
        // The remaining width is measured on the string before convertPl, so posX advances by the
        // unconverted length.
        String buf = new String(aString);
        int lbuf = cfgNoColumns - posX;
        if (buf.length() > lbuf) {
            buf = buf.substring(0, lbuf);
        }
        posX += buf.length();

        buf = convertPl(buf);
        try {
            sendAndCheck(TTools.strLSBBytes(buf));
        } catch (ECustomerDisplayException e) {
            e.printStackTrace();
        }
    }

    // Wysyła dane i sprawdza bajt odpowiedzi urządzenia
    private void sendAndCheck(byte[] data) throws ECustomerDisplayException {
        try {
            locSerialPort.write(data, true);
            // One reply byte is read after every write. The received count is checked after the
            // read, and zero is treated as no answer from the device.
            byte nbyte = locSerialPort.get();
            if (locSerialPort.bytesReceived() == 0) {
                throw new ECustomerDisplayException("");
            }
            // Replies 0xA0 through 0xA3 each raise an exception; any other byte counts as success.
            switch (nbyte) {
                case (byte) (0xA0):
                    throw new ECustomerDisplayException("");
                case (byte) (0xA1):
                    throw new ECustomerDisplayException("");
                case (byte) (0xA2):
                    throw new ECustomerDisplayException("");
                case (byte) (0xA3):
                    throw new ECustomerDisplayException("");
            }

        } catch (ESerialPortException ex) {
            // Serial failures in the write or the read are passed on as a display exception
            // keeping the message and cause, so callers handle a single exception type.
            throw new ECustomerDisplayException(ex.getMessage(), ex);
        }
    }

    /**
     * Paired with charSetED by index: entry i of this table is replaced by entry i of charSetED,
     * so both tables must keep the same length and order.
     */
    private final static String[] charSetUTF8 = new String[]{
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",};
    private final static String[] charSetED = new String[]{
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",};

    /**
     * Replacements run in table order with String.replaceAll, which treats each charSetUTF8 entry
     * as a regular expression, so later entries also see the output of earlier ones. If charSetED
     * were shorter, the loop would throw ArrayIndexOutOfBoundsException.
     */
    private String convertPl(String aString) {
        for (int i = 0; i < charSetUTF8.length; i++) {
            aString = aString.replaceAll(charSetUTF8[i], charSetED[i]);
        }
        return new String(aString);
    }

    @Override
    public boolean isAllLinesOnce() {
        return false;
    }

    @Override
    public void sleep() {
    }

}
