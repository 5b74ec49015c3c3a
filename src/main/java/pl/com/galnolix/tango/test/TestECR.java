/*
 * Runs a test setup from main. It opens a native serial port at 9600 baud, 8 data bits, 1 stop bit
 * and no parity, and opens a TCP/IP server port on 5001. It then fills TTangoFTPManagerOptions,
 * builds a TTangoEngine with a TestListener and console journals, and enables communication. Any
 * exception along the way is only printed, so main still ends normally.
 */
package pl.com.galnolix.tango.test;

import java.util.BitSet;

import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.tango.TTangoEngine;
import pl.com.galnolix.tango.engine.ftpmanager.TTangoFTPManagerOptions;

public class TestECR {

    public static void main(String argv[]) {
        try {
            SerialPortFactory.createSerialPortNative("C:\\Program Files\\Vendor\\PC-Petrol\\pcpetrolpos\\TNativeSerialPort.dll").open(
                    "", ISerialPort.ESpeed.BR__9600, ISerialPort.EDataBits.DATABITS_8, ISerialPort.EStopBits.STOPBITS_1,
                    ISerialPort.EParity.PARITY_NONE);

            SerialPortFactory.createSerialPortTCPIPServer().open(
                    "5001", null, null, null, null);

            TTangoFTPManagerOptions cfg = new TTangoFTPManagerOptions();
            cfg.cfgConfigAddress = "ftp.vendor.example";
            cfg.cfgConfigPort = 21;
            cfg.cfgConfigLogin = "test";
            cfg.cfgConfigPassword = "<password>";
            cfg.cfgConfigDirectory = "";
            cfg.cfgOptionsUseRECREQ = true;
            cfg.cfgOptionsChangeTaskFileName = true;
            cfg.cfgScheduleInterval = 1;
            cfg.cfgScheduleStart = "00:00";
            cfg.cfgScheduleStop = "23:59";
            BitSet schedule = new BitSet();
            schedule.set(24);
            schedule.set(20);
            cfg.cfgScheduleExport = schedule;
            // Export and report schedules share the same BitSet instance, so a change made to one
            // is seen by the other.
            cfg.cftScheduleReport = schedule;

            TestListener li = new TestListener();
                   TTestJournal tj = new TTestJournal();
                   // ej refers to the same journal object as tj, so both journal parameters of the
                   // engine print to the same console.
                   TTestJournal ej = tj;
                   new TTangoEngine(li, tj, ej, cfg, "").enableCommunication();

             } catch (Exception e) {
                   e.printStackTrace();
               }

    }
}
