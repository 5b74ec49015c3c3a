package pl.com.galnolix.serialport;

import java.util.ArrayList;

import pl.com.galnolix.stela.tools.TTools;

/**
 * Parses a parameter string into line settings and passes them to the abstract open. Settings that
 * are missing or not recognised fall back to the defaults listed in the Javadoc.
 */
public abstract class ASerialPort {

    /**
     * Otwiera port szeregowy określony przez parametr port. Parametry połączenia
     * są pobierane z parametru port. Parametry są oddzielone znakami '|' lub ','
     * i mają postać nazwa:wartość
     * (np. Port:COM1|Speed:BR__9600|Parity:PARITY_NONE|DataBits:DATABITS_8|StopBits:STOPBITS_1).
     * Pierwszy parametr jest zawsze traktowany jako nazwa portu.
     * Domyślnie speed = BR__9600, parity = PARITY_NONE, dataBits = DATABITS_8, stopBits = STOPBITS_1.
     * Nazwa portu to w Linux np. /dev/ttyUSB0, w Windows COM1.
     *
     * @param port Port szeregowy.
     * @throws ESerialPortException
     */
    public void open(String port) throws ESerialPortException {

        // Rozdziel parametry
        ArrayList<String> params = new ArrayList<String>();
        // Both '|' and ',' separate parameters, so "COM1,Speed:BR_19200" and "COM1|Speed:BR_19200"
        // are parsed the same way.
        int c = TTools.countWords(port, "|,");
        for (int i = 0; i < c; i++) {
            params.add(TTools.selectWord(port, i, "|,").trim());
        }

        String name = null;
        ISerialPort.ESpeed sp = null;
        ISerialPort.EParity pa = null;
        ISerialPort.EDataBits da = null;
        ISerialPort.EStopBits sb = null;

        // Podstaw poprawne wartości
        for (int i = 0; i < params.size(); i++) {

            // Wybierz nazwę i wartość parametru
            String p = TTools.selectWord(params.get(i), 0, ":").trim();
            String v = TTools.selectWord(params.get(i), 1, ":").trim();

            // Sprawdź nazwę parametru
            if (p.compareTo("Port") == 0) {
                name = v;
            } else if (i == 0) {
                // A bare first parameter is the port name; "TCPIP:host;port" gives "host;port".
                name = params.get(i).contains(":") ? v : p;
            } else if (p.equals("Speed")) {
                // Matching against the enum constant names is exact and case-sensitive. An unknown
                // value leaves the setting null, so the default applies. Unknown parameter names
                // are ignored.
                for (ISerialPort.ESpeed sp1 : ISerialPort.ESpeed.values()) {
                    if (v.compareTo(sp1.name()) == 0) {
                        sp = sp1;
                        break;
                    }
                }
            } else if (p.equals("Parity")) {
                for (ISerialPort.EParity pa1 : ISerialPort.EParity.values()) {
                    if (v.compareTo(pa1.name()) == 0) {
                        pa = pa1;
                        break;
                    }
                }
            } else if (p.equals("StopBits")) {
                for (ISerialPort.EStopBits sb1 : ISerialPort.EStopBits.values()) {
                    if (v.compareTo(sb1.name()) == 0) {
                        sb = sb1;
                        break;
                    }
                }
            } else if (p.equals("DataBits")) {
                for (ISerialPort.EDataBits da1 : ISerialPort.EDataBits.values()) {
                    if (v.compareTo(da1.name()) == 0) {
                        da = da1;
                        break;
                    }
                }
            }
        }

        // This is reached when the string produced no parameters, so the loop never set a name.
        if(name == null){
            throw new ESerialPortException("Nieprawidłowy port: "+port);
        }
        if (sp == null) {
            sp = ISerialPort.ESpeed.BR__9600;
        }
        if (pa == null) {
            pa = ISerialPort.EParity.PARITY_NONE;
        }
        if (da == null) {
            da = ISerialPort.EDataBits.DATABITS_8;
        }
        if (sb == null) {
            sb = ISerialPort.EStopBits.STOPBITS_1;
        }

        open(name, sp, da, sb, pa);
    }

    /**
     * Otwiera port szeregowy.
     *
     * @param port     Nazwa portu szeregowego.
     * @param speed    Szybkość połączenia.
     * @param dataBits Liczba bitów danych.
     * @param stopBits Liczba bitów stopu.
     * @param parity   Parzystość.
     */
    public abstract void open(final String port
            , final ISerialPort.ESpeed speed
            , final ISerialPort.EDataBits dataBits
            , final ISerialPort.EStopBits stopBits
            , final ISerialPort.EParity parity)
            throws ESerialPortException;

}
