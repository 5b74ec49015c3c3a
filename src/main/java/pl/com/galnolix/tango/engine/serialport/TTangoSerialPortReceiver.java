/*
 * Reads Tango frames from a serial port one byte at a time, gathers them in a reused buffer and
 * turns them into packets; it also writes packets out and closes the port. getPacket does all its
 * reads through the two portGet helpers, which turn a closed port or a read with no received bytes
 * into prebuilt exceptions. Frames closed by a checked terminator get a CRC test. A failed read of
 * the check characters, or a failed check, sends a NAK byte back to the device. Every read failure
 * inside getPacket ends as the shared empty packet instead of an exception.
 */
package pl.com.galnolix.tango.engine.serialport;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoReciverException;
import pl.com.galnolix.tango.engine.TTangoPacket;

public class TTangoSerialPortReceiver {

    private IEventJournal journal = null;
    private ISerialPort serialPort = null;
    /**
     * These hold the last value read by the portGet helpers; each call overwrites them, so they
     * carry nothing from one frame to the next.
     */
    private byte byteData;
    private byte[] byteArray;
    private TTangoPacket emptyPacket;
    /**
     * Buffer for the frame being read; it is cleared at the start of each getPacket call, so
     * getPacket calls from two threads would share it.
     */
    private ArrayList<Byte> aBytes;
    /**
     * These exceptions are built once in the constructor and rethrown by every failing read, so
     * their stack traces point at the constructor, not at the read.
     */
    private TimeoutException errorTimeout;
    private ESerialPortException errorNoData;
    private ESerialPortException errorClosedPort;

    TTangoSerialPortReceiver(ISerialPort aSerialPort, IEventJournal aJournal) {
        aBytes = new ArrayList<Byte>();
        emptyPacket = new TTangoPacket();
        errorTimeout = new TimeoutException("Urządzenie nie odpowiada.");
        errorNoData = new ESerialPortException("Urządzenie nie odpowiada.");
        errorClosedPort = new ESerialPortException("Próba odczytu danych z nieotwartego portu.");
        journal = aJournal;
        serialPort = aSerialPort;
        // The timeout is set before any read; both portGet helpers treat a read after which
        // bytesReceived() is zero as no answer.
        serialPort.setTimeout(100);
    }

    public TTangoPacket getPacket() {
        byte[] aResult;
        boolean hasCRC = false;

        try {
            aBytes.clear();
            byte prefix = portGet();

            aBytes.add(prefix);
            // A 0x02 prefix starts a framed message, and bytes are appended until a terminator
            // arrives. The first five cases end the frame with no check characters.
            if (prefix == 0x02) {
                boolean eoTransm = false;

                do {
                    byte curr = portGet();

                    aBytes.add(curr);
                    switch (curr) {
                        case 0x05:
                        case 0x06:
                        case 0x15:
                        case 0x04:
                        case 0x09:
                            eoTransm = true;
                            break;
                        // These two terminators are followed by 4 check characters, which are read
                        // as one block and switch on the CRC test below.
                        case 0x03:
                        case 0x17:
                            try {
                                byte[] buff = portGet(4);

                                for (byte b : buff) {
                                    aBytes.add(b);
                                }
                            } catch (ESerialPortException ex) {
                                byte[] btNAK = new byte[1];
                                btNAK[0] = 0x15;     // NAK
                                journal.logEvent(Level.FINEST,
                                        TTangoTools.parsePacket(btNAK, true));
                                serialPort.write(btNAK, true);
                                return emptyPacket;
                            }
                            hasCRC = true;
                            eoTransm = true;
                            break;
                    }
                } while (!eoTransm);
            } else if (prefix == 0x1B) {
                boolean eoESC = false;

                do {
                    byte curr = portGet();

                    aBytes.add(curr);
                    if (curr == 0x1B) {
                        curr = portGet();

                        aBytes.add(curr);
                        eoESC = true;
                    }
                } while (!eoESC);
            }

            // Unboxes the collected bytes into a plain array, which is then used for logging, the
            // CRC test and the packet.
            aResult = new byte[aBytes.size()];
            for (int i = 0; i < aResult.length; i++) {
                aResult[i] = aBytes.get(i);
            }
            journal.logEvent(Level.FINEST,
                    TTangoTools.parsePacket(aResult, false));

            // Only 0x02 frames closed by 0x03 or 0x17 are checked, also when fewer than 4 check
            // characters came. The CRC of bytes 1 to length-5 is compared, as uppercase hex text,
            // with the 4 trailing characters. For example, CRC 0x1A2F must match the trailing
            // ASCII "1A2F".
            if (hasCRC) {
                String sCRC = String.format("%04X", TTangoTools.calculateCRC(TTangoTools.subTable(aResult, 1, aResult.length - 5)));

                if (!sCRC.substring(sCRC.length() - 4, sCRC.length()).equals(new String(TTangoTools.subTable(aResult, aResult.length - 4, aResult.length)))) {
                    // On a mismatch the device is told with a NAK before the frame is discarded.
                    byte[] btNAK = new byte[1];
                    btNAK[0] = 0x15;     // NAK
                    journal.logEvent(Level.FINEST,
                            TTangoTools.parsePacket(btNAK, true));
                    serialPort.write(btNAK, true);
                    aResult = null;
                }
            }

            // A lone zero byte, as when the first read gives 0x00, which is not a known prefix, is
            // reported as the empty packet rather than as a one-byte packet.
            if ((aResult.length == 1) && (aResult[0] == 0)) {
                return emptyPacket;
            } else {
                return new TTangoPacket(aResult);
            }
        } catch (Throwable ex) {
            // Any communication error yields an empty packet
            return emptyPacket;
        }
    }

    /**
     * Logs the outgoing bytes, then writes them. A port error is rethrown wrapped in
     * ETangoReciverException, so callers see one exception type.
     */
    public void sendPacket(TTangoPacket aPacket) throws ETangoReciverException {
        try {
            journal.logEvent(Level.FINEST,
                    TTangoTools.parsePacket(aPacket.getPacketAsByteArray(), true));
            serialPort.write(aPacket.getPacketAsByteArray(), true);
        } catch (ESerialPortException ex) {
            throw new ETangoReciverException("Błąd podczas wysyłania pakietu", ex);
        }
    }

    public void close() {
        serialPort.close();
    }

    /**
     * Reads one byte. A closed port throws errorClosedPort before any read, and a read that
     * received nothing throws the shared TimeoutException, which the catch in getPacket turns into
     * the empty packet.
     */
    private byte portGet() throws ESerialPortException, TimeoutException {
        try {
            if (serialPort.isActive() == false) {
                throw errorClosedPort;
            }
            byteData = serialPort.get();

            if (serialPort.bytesReceived() == 0) {
                throw errorTimeout;
            }

            return byteData;
        } catch (ESerialPortException ex) {
            throw ex;
        }
    }

    /**
     * Asks the port for memLen bytes and fails with errorNoData only when bytesReceived() reports
     * zero.
     */
    private byte[] portGet(int memLen) throws ESerialPortException {
        try {
            if (serialPort.isActive() == false) {
                throw errorClosedPort;
            }
            byteArray = serialPort.readBytes(memLen);

            if (serialPort.bytesReceived() == 0) {
                throw errorNoData;
            }

            return byteArray;
        } catch (ESerialPortException ex) {
            throw ex;
        }
    }
}
