/*
 * Exchanges messages with a card payment terminal over either a serial port or a TCP socket,
 * picked once by cfgMedium; every public send, read, open, close and timeout call branches on that
 * value. Outgoing data is built by createPacket as '|'-separated fields with an optional TLV
 * block, then framed as STX, body, ETX and LRC for serial, or behind a two-byte length for
 * Ethernet. readMessage keeps reading frames into one TFirstDataPacket until that packet reports
 * its last part, then decodes the gathered TLV text. openPort must run before any send or read,
 * because the serial reads check the port is active and the Ethernet path uses the socket it
 * creates.
 */
package pl.com.galnolix.cardpayment.firstdata;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

class TFirstDataTerminal {

    /**
     * Values accepted for cfgMedium; any other value makes openPort and sendMessage throw, makes
     * closePort only log a warning, and makes setTimeout do nothing.
     */
    private static final int CFG_MEDIUM_RS232 = 0;
    private static final int CFG_MEDIUM_ETHERNET = 1;

    private final ISerialPort serialPort;
    private final IEventJournal log;
    private final int cfgMedium;
    private final String cfgRs232ConnectString;
    private final int cfgTimeoutSec;
    private final String cfgIP;
    private final int cfgPort;
    /**
     * Stays null until openEthernetPort succeeds, and sendEthernet and readEthernet dereference it
     * directly.
     */
    private Socket ethernetSocket = null;

    TFirstDataTerminal(ISerialPort serialPort,
            IEventJournal log,
            int cfgMedium,
            String cfgRs232ConnectString,
            int cfgTimeoutSec,
            String cfgIP,
            int cfgPort) {
        this.serialPort = serialPort;
        this.log = log;
        this.cfgMedium = cfgMedium;
        this.cfgRs232ConnectString = cfgRs232ConnectString;
        this.cfgTimeoutSec = cfgTimeoutSec;
        this.cfgIP = cfgIP;
        this.cfgPort = cfgPort;
    }

    public void openPort() throws ECardPaymentException {
        switch (cfgMedium) {
            case CFG_MEDIUM_RS232:
                openRS232Port();
                break;
            case CFG_MEDIUM_ETHERNET:
                openEthernetPort();
                break;
            default:
                throw new ECardPaymentException("Nieznane medium komunikacyjne (Ethernet, czy RS-232).");
        }
    }

    public void closePort() {
        switch (cfgMedium) {
            case CFG_MEDIUM_RS232:
                closeRS232Port();
                break;
            case CFG_MEDIUM_ETHERNET:
                closeEthernetPort();
                break;
            default:
                log.logEvent(Level.WARNING, "Nieznane medium komunikacyjne (Ethernet, czy RS-232).");
        }
    }

    /**
     * Each string in message_bytes becomes one field between '|' separators; the tags are appended
     * as a TLV block after them.
     */
    public void sendMessage(List<TFirstDataTag> tags, String... message_bytes) throws ECardPaymentException {
        sendData(createPacket(tags, message_bytes));
    }

    public void sendMessage(String... message_bytes) throws ECardPaymentException {
        sendData(createPacket(new ArrayList<>(), message_bytes));
    }

    /**
     * addPacket clears isLastPart only for the multipart message IDs whose third field is above
     * zero, so any other reply ends the loop after one frame. Each frame is read through readData,
     * and the TLV text is decoded once, after the last part.
     */
    public TFirstDataPacket readMessage(boolean nackOnError) throws ECardPaymentException, IOException {
        boolean isLast = false;
        TFirstDataPacket packet = new TFirstDataPacket();
        do {
            byte[] pckt = readData(nackOnError);
            packet.addPacket(pckt);
            if (packet.getIsLastPart()) {
                isLast = true;
            }
        } while (!isLast);
        if (packet.getPacketsNumber() > 0) {
            packet.decodeTLV();
        }
        return packet;
    }

    private void sendData(byte[] data) throws ECardPaymentException {
        switch (cfgMedium) {
            case CFG_MEDIUM_RS232:
                sendRS232(data);
                break;
            case CFG_MEDIUM_ETHERNET:
                sendEthernet(data);
                break;
            default:
                throw new ECardPaymentException("Nieznane medium komunikacyjne (Ethernet, czy RS-232).");
        }
    }

    private byte[] readData(boolean nackOnError) throws ECardPaymentException, IOException {
        byte[] data = null;
        switch (cfgMedium) {
            case CFG_MEDIUM_RS232:
                data = readRS232(nackOnError);
                break;
            case CFG_MEDIUM_ETHERNET:
                data = readEthernet();
                break;
        }
        return data;
    }

    /**
     * Sends a frame up to three times with a fixed 5000 timeout, waiting each time for one reply
     * byte; 6 (ACK) ends the call at once, and a read timeout only logs and moves on to the next
     * attempt. After three failed attempts it sends EOT and reports NAK if the last byte received
     * was 0x15, otherwise no answer. Either way the finally block sets the timeout to
     * cfgTimeoutSec / 3, for example 30 gives 10, whatever it was before the call.
     */
    private void sendRS232(byte[] data) throws ECardPaymentException {
        final int nofRetries = 3;
        byte rsp = 0;
        try {
            setTimeout(5000);

            for (int i = 0; i < nofRetries; i++) {
                portWriteRS232(data);
                try {
                    rsp = portGetRS232();
                    log.logEvent(Level.FINEST, "<- " + TTools.bytes2LogString(new byte[]{rsp}));
                    if (rsp == 6) {
                        return;
                    }
                } catch (TimeoutException e) {
                    log.logEvent(Level.FINEST, "<- (timeout)");
                }
            }
            portWriteRS232(new byte[]{4}); //EOT

            if (rsp == 0x15) {
                throw new ECardPaymentException("Błąd komunikacji z terminalem (NAK)");
            } else {
                throw new ECardPaymentException("Terminal nie odpowiada");
            }
        } finally {
            // Integer division, so a cfgTimeoutSec below 3 gives 0 here.
            setTimeout(cfgTimeoutSec / 3);
        }
    }

    private void sendEthernet(byte[] data) throws ECardPaymentException {
        log.logEvent(Level.FINEST, "-> " + TTools.bytes2LogString(data));
        try {
            ethernetSocket.getOutputStream().write(data);
        } catch (IOException e) {
            throw new ECardPaymentException("Błąd wysyłania danych do terminala.", e);
        }
    }

    /**
     * Reads one framed reply and answers it with ACK or NAK. Only failures inside
     * receiveBytesRS232, such as a timeout, count toward the limit of three and are rethrown on
     * the third. A frame whose LRC does not match just gets a NAK, and the loop waits for the
     * terminal to send it again. nackOnError decides whether a failed receive is also answered
     * with NAK.
     */
    private byte[] readRS232(boolean nackOnError) throws ECardPaymentException {
        int nrRetries = 0;
        while (true) {
            byte[] response;
            try {
                response = receiveBytesRS232();
            } catch (Exception e) {
                if (nackOnError) {
                    portWriteRS232(new byte[]{0x15}); //NAK
                }
                nrRetries++;
                if (nrRetries >= 3) {
                    throw new ECardPaymentException(e.getMessage(), e);
                }
                continue;
            }
            // A frame starting with EOT means the terminal gave up the exchange, so it is raised
            // as an error and not checked for an LRC.
            if ((response.length >= 1) && (response[0] == 4)) {
                throw new ECardPaymentException("Komunikacja została przerwana przez terminal (EOT)");
            }
            // The LRC is the XOR of the frame bytes after STX, as selected by subTable, and it is
            // compared with the final byte, matching how createPacket computes it over the body
            // plus ETX.
            byte[] body1 = TTools.subTable(response, 1, response.length - 2);
            byte lrc = 0;
            for (int i = 0; i < body1.length; i++) {
                lrc ^= body1[i];
            }
            if (lrc == response[response.length - 1]) {
                portWriteRS232(new byte[]{6}); //ACK
                // Frames longer than 4 bytes are returned with their framing bytes cut off by
                // subTable; shorter ones are returned whole.
                return (response.length > 4) ? TTools.subTable(response, 1, response.length - 3) : response;
            } else {
                portWriteRS232(new byte[]{0x15}); //NAK
            }
        }
    }

    /**
     * Reads one byte at a time until the whole length-prefixed frame has arrived. Once two bytes
     * are in, len becomes their big-endian value plus 2 for the header itself; for 0x00 0x1A that
     * is 28 bytes in total. End of stream and socket timeouts both land in the catch block. With
     * nothing read it throws "Brak danych"; otherwise it logs the partial bytes and rethrows the
     * original error. On success the two header bytes are dropped whenever the frame is longer
     * than 2.
     */
    private byte[] readEthernet() throws IOException {
        ArrayList<Byte> inp = new ArrayList<>();
        int i = 0;
        int len = -1;
        do {
            try {
                // While len is still -1 the loop condition cannot be met, because i is at least 1
                // here, so reading goes on until the header is complete.
                int res = ethernetSocket.getInputStream().read();
                if (res != -1) {
                    inp.add((byte) res);
                    i++;
                } else {
                    throw new IOException("Brak danych");
                }
                if (inp.size() >= 2) {
                    if (inp.size() == 2) {
                        len = ((inp.get(0) & 0xFF) * 256 + (inp.get(1) & 0xFF));
                        len += 2;
                    }
                }
            } catch (Throwable e) {
                if (inp.size() == 0) {
                    throw new IOException("Brak danych");
                } else {
                    byte[] result = new byte[inp.size()];
                    for (i = 0; i < result.length; i++) {
                        result[i] = inp.get(i);
                    }
                    log.logEvent(Level.FINEST, "<- " + TTools.bytes2LogString(result));
                    if (result.length > 2) {
                        result = TTools.subTable(result, 2, result.length);
                    }
                    throw e;
                }
            }
        } while (len != i);

        if (inp.size() == 0) {
            throw new IOException("Brak danych");
        } else {
            byte[] result = new byte[inp.size()];
            for (i = 0; i < result.length; i++) {
                result[i] = inp.get(i);
            }
            log.logEvent(Level.FINEST, "<- " + TTools.bytes2LogString(result));
            if (result.length > 2) {
                result = TTools.subTable(result, 2, result.length);
            }
            return result;
        }
    }

    /**
     * Collects bytes until EOT, or until ETX followed by its LRC byte. Each STX clears the buffer,
     * so noise before the latest STX is dropped and the result starts with STX. A TimeoutException
     * from portGetRS232 passes straight through to readRS232, which counts it as a failed attempt.
     */
    private byte[] receiveBytesRS232() throws ECardPaymentException, TimeoutException {
        ArrayList<Byte> inp = new ArrayList<>();
        while (true) {
            byte ch = portGetRS232();
            if (ch == 2) // STX
            {
                inp.clear();
            }
            inp.add(ch);
            if (ch == 4) // EOT
            {
                break;
            }
            if (ch == 3) // ETX
            {
                inp.add(portGetRS232()); // LRC
                break;
            }
        }
        byte[] result = new byte[inp.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = inp.get(i);
        }
        log.logEvent(Level.FINEST, "<- " + TTools.bytes2LogString(result));
        return result;
    }

    /**
     * Does nothing when the port is already active, so the timeout is applied only when this call
     * opens the port.
     */
    private void openRS232Port() throws ECardPaymentException {
        try {
            if (!serialPort.isActive()) {
                serialPort.open(cfgRs232ConnectString);
                serialPort.setTimeout(cfgTimeoutSec);
            }
        } catch (ESerialPortException e) {
            throw new ECardPaymentException("Błąd otwarcia portu szeregowego", e);
        }
    }

    private void openEthernetPort() throws ECardPaymentException {
        try {
            ethernetSocket = new Socket(cfgIP, cfgPort);
            ethernetSocket.setSoTimeout(cfgTimeoutSec);
        } catch (Exception e) {
            throw new ECardPaymentException("Błąd otwarcia połączenia ethernetowego", e);
        }
    }

    private void closeRS232Port() {
        if (serialPort.isActive()) {
            serialPort.close();
        }
    }

    /**
     * Errors while closing are ignored, and the field keeps its reference to the closed socket.
     */
    private void closeEthernetPort() {
        try {
            if (ethernetSocket != null) {
                ethernetSocket.close();
            }
        } catch (IOException ex) {

        }
    }

    /**
     * Treats a bytesReceived() count of zero after get() as no byte having arrived in time, and
     * turns it into TimeoutException; sendRS232 retries on this exception. Serial port errors are
     * wrapped as ECardPaymentException.
     */
    private byte portGetRS232() throws ECardPaymentException, TimeoutException {

        try {
            if (!serialPort.isActive()) {
                throw new ECardPaymentException("Próba odczytu znaku z nieotwartego portu.");
            }
            byte b = serialPort.get();
            if (serialPort.bytesReceived() == 0) {
                throw new TimeoutException("Terminal nie odpowiada.");
            }
            return b;
        } catch (ESerialPortException e) {
            throw new ECardPaymentException("Błąd komunikacji.", e);
        }
    }

    /**
     * The data is logged before the port check, so an attempt on a closed port still shows in the
     * log.
     */
    private void portWriteRS232(byte[] data) throws ECardPaymentException {
        log.logEvent(Level.FINEST, "-> " + TTools.bytes2LogString(data));
        if (!serialPort.isActive()) {
            throw new ECardPaymentException("Próba wysłania znaków na nieotwarty port.");
        }
        try {
            serialPort.write(data, false);
        } catch (ESerialPortException e) {
            throw new ECardPaymentException("Błąd wysyłania danych do terminala.", e);
        }
    }

    /**
     * All exceptions are swallowed, including the one raised for a socket that has not been opened
     * yet, so a call before openPort leaves the timeout unchanged.
     */
    public void setTimeout(int timeout) {
        try {
            switch (cfgMedium) {
                case CFG_MEDIUM_RS232:
                    serialPort.setTimeout(timeout);
                    break;
                case CFG_MEDIUM_ETHERNET:
                    ethernetSocket.setSoTimeout(timeout);
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds the message body first: fields "A" and "B" give "|A|B|". When tags are given, their
     * bytes are joined and followed by the TLV length as decimal text padded to four characters
     * with '0' by strPadRight, then by '|', the TLV bytes and a final '|'. The body uses the
     * platform default charset. The serial frame is STX, body, ETX and LRC, with the LRC being the
     * XOR of the body and ETX. The Ethernet frame puts the body length in two big-endian bytes in
     * front, for example 300 gives 0x01 0x2C, and keeps only the low 16 bits. Any other medium
     * gives null.
     */
    public byte[] createPacket(List<TFirstDataTag> tags, String... message_bytes) {
        StringBuilder message = new StringBuilder();
        byte[] message_buff = null, tlvData = new byte[0];
        message.append('|');
        for (String arg : message_bytes) {
            message.append(arg);
            message.append('|');
        }
        if (tags.size() > 0) {
            for (TFirstDataTag tag : tags) {
                tlvData = TTools.joinTables(tlvData, tag.getBytes());
            }
            byte[] tlvDataLen = TTools.strPadRight(Integer.toString(tlvData.length), 4, '0').getBytes();
            message_buff = TTools.joinTables(message.toString().getBytes(), tlvDataLen, "|".getBytes(), tlvData, "|".getBytes());
        } else {
            message_buff = message.toString().getBytes();
        }
        switch (cfgMedium) {
            case CFG_MEDIUM_RS232:
                byte[] message_buff2 = TTools.joinTables(message_buff, new byte[]{0x03});//ETX
                byte lrc = 0;
                for (int i = 0; i < message_buff2.length; i++) {
                    lrc ^= message_buff2[i];
                }
                return TTools.joinTables(new byte[]{0x02}, message_buff2, new byte[]{lrc}); //STX + LRC
            case CFG_MEDIUM_ETHERNET:
                byte[] len = new byte[2];
                len[1] = (byte) (message_buff.length & 0xFF);
                len[0] = (byte) ((message_buff.length & 0xFF00) >> 8);
                return TTools.joinTables(len, message_buff);
        }
        return null;
    }

    /**
     * Gathers every frame of one reply, keeping the split fields of each frame and joining their
     * TLV text into one string for decodeTLV.
     */
    public class TFirstDataPacket {

        /**
         * Taken from field 1 of the frame added most recently, so it reflects the last part of a
         * multipart reply.
         */
        private int MESSAGE_ID;
        private ArrayList<String[]> FIELDS = null;
        private ArrayList<TFirstDataTag[]> TLV = null;
        private String tlvString = "";
        /**
         * isLastPart starts true, so a single-frame reply ends readMessage's loop.
         */
        private boolean isMultiplePartPacket = false, isLastPart = true;

        TFirstDataPacket() {
            FIELDS = new ArrayList<>();
            TLV = new ArrayList<>();
        }

        /**
         * Decodes the frame as UTF-8, splits it on '|' and stores all fields before looking at the
         * ID. For the listed multipart IDs, field 2 greater than zero means more parts follow. The
         * TLV length and text sit in fields 5 and 6, or in 3 and 4 for 2821311. If those fields
         * are missing or not numeric, the method returns with the fields kept but no TLV text
         * added. A declared length that differs from the text length throws.
         */
        public void addPacket(byte[] data) throws ECardPaymentException {
            try {
                String temp = new String(data, "UTF-8");
                String[] str = TTools.strSplit(temp, "[|]");
                MESSAGE_ID = Integer.parseInt(str[1]);

                FIELDS.add(str);

                if ((MESSAGE_ID == 2810000)
                        || (MESSAGE_ID == 2880300)
                        || (MESSAGE_ID == 2880400)
                        || (MESSAGE_ID == 2821311)
                        || (MESSAGE_ID == 2810200))
                {
                    isMultiplePartPacket = true;
                    if (Integer.parseInt(str[2]) > 0) {
                        isLastPart = false;
                    } else {
                        isLastPart = true;
                    }
                    int tlvStringLen = -1;
                    String tlvStringTmp = "";
                    try {
                        if ((MESSAGE_ID == 2810000)
                                || (MESSAGE_ID == 2880300)
                                || (MESSAGE_ID == 2880400)
                                || (MESSAGE_ID == 2810200)) {
                            tlvStringLen = Integer.parseInt(str[5]);
                            tlvStringTmp = str[6];
                        } else if (MESSAGE_ID == 2821311) {
                            tlvStringLen = Integer.parseInt(str[3]);
                            tlvStringTmp = str[4];
                        }
                    } catch (Exception e) {
                        return;
                    }
                    if (tlvStringLen != tlvStringTmp.length()) {
                        throw new ECardPaymentException("Zła długość danych TLV.");
                    }
                    tlvString += tlvStringTmp;
                }

            } catch (UnsupportedEncodingException uee) {
                throw new ECardPaymentException("Błąd odczytu danych");
            }
        }

        /**
         * Turns the joined TLV text into bytes with strLSBBytes and hexString2Bytes, then walks
         * them tag by tag, moving on by each tag's getLenght. All parts of the reply end up as a
         * single array in TLV. Replies that are not multipart add nothing.
         */
        public void decodeTLV() {
            if (isMultiplePartPacket) {
                ArrayList<TFirstDataTag> tag_data = new ArrayList<>();
                byte[] b = TTools.hexString2Bytes(TTools.strLSBBytes(tlvString.getBytes()));
                for (int i = 0; i < b.length;) {
                    TFirstDataTag tag = new TFirstDataTag();
                    tag.createTag(b, i);
                    tag_data.add(tag);
                    i += tag.getLenght();
                }
                TLV.add(tag_data.toArray(new TFirstDataTag[tag_data.size()]));
            }
        }

        public int getMessageID() {
            return MESSAGE_ID;
        }

        public boolean getIsMultiplePartPacket() {
            return isMultiplePartPacket;
        }

        public boolean getIsLastPart() {
            return isLastPart;
        }

        public int getPacketsNumber() {
            return FIELDS.size();
        }

        /**
         * packet is the zero-based index of the frame in arrival order, and fNr indexes that
         * frame's split fields.
         */
        public String getField(int packet, int fNr) {
            return FIELDS.get(packet)[fNr];
        }

        public ArrayList<TFirstDataTag[]> getTLVList() {
            return TLV;
        }

        /**
         * Returns the value of the first tag found with this number, searching arrays in the order
         * they were added, or null if no tag matches.
         */
        public String getTLVStringValue(int nr) {
            for (TFirstDataTag[] tlv : TLV) {
                for (TFirstDataTag field : tlv) {
                    if (field.getTag() == nr) {
                        return field.getValueAsString();
                    }
                }
            }
            return null;
        }

        /**
         * Returns -1 when no tag matches, which looks the same as a tag whose value is -1.
         */
        public int getTLVNumberValue(int nr) {
            for (TFirstDataTag[] tlv : TLV) {
                for (TFirstDataTag field : tlv) {
                    if (field.getTag() == nr) {
                        return field.getValueAsNumber();
                    }
                }
            }
            return -1;
        }
    }
}
