/*
 * Runs a card payment against a payment terminal over either a serial line or a TCP/IP socket,
 * with the medium chosen by service.cfgMedium. executePayment locks the visual editor and hands
 * off to doTransaction. doTransaction opens the port, sends one 0x9000 request frame and then
 * reads frames until a 0x9990 frame ends the operation, acknowledging each 0x9006 status frame
 * with a 0x9016 frame. The connection, streams, serial port, log and timeouts all live on the
 * shared TElavonService, so every open, read, write and close helper works through that object,
 * and the port is closed in a finally block whatever the outcome. Failures surface as
 * ECardPaymentException, which executePayment turns into a declined result on the editor.
 */
package pl.com.galnolix.cardpayment.elavon;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.cardpayment.TTag;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Zdefiniowanie procesu płatności kartą.
 */
class TElavonTransaction implements ICardPaymentTransaction {

    /**
     * Values that service.cfgMedium is compared against in every dispatch switch: 0 selects the
     * serial (RS232) framing and port, 1 the TCP/IP socket.
     */
    private static final int CFG_MEDIUM_RS232 = 0;
    private static final int CFG_MEDIUM_TCPIP = 1;

    /**
     * UI callback used to lock and unlock the editor, show progress text and ask the cashier
     * yes/no questions when the terminal goes quiet.
     */
    private final ICardPaymentVisualEditorListener visualEditor;
    /**
     * Shared holder of configuration, the event log and the live serial port or socket with its
     * streams; the port helpers below read and replace its fields directly.
     */
    private final TElavonService service;

    TElavonTransaction(ICardPaymentVisualEditorListener aVisualEditor, TElavonService aService) {
        this.visualEditor = aVisualEditor;
        this.service = aService;
    }

    @Override
    public void executePayment(ICardPaymentEditor aEditor) {
        // The editor stays locked for the whole exchange; success closes it, while an
        // ECardPaymentException unlocks it again instead.
        visualEditor.lockEditor();
        visualEditor.setMessage("");

        try {

            service.eventLog.logEvent(Level.FINE, String.format("", aEditor.getAmount().toStringFormatted("0.00")));

            visualEditor.getMSRTrack2("");
            // Only sales go through: a refund direction is rejected before any port is opened, so
            // it ends in the catch block as a declined result.
            if (aEditor.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Refund) {
                throw new ECardPaymentException("");
            }
            // Returns normally only when the terminal reported success, or when the cashier
            // confirmed success after a timeout; every other outcome throws.
            doTransaction(aEditor.getAmount(), aEditor.getPOSNumber());

            service.eventLog.logEvent(Level.FINE, String.format("", aEditor.getAmount().toStringFormatted("0.00")));

            aEditor.setAcceptance(true);
            aEditor.setSessionFinished(true);
            aEditor.setDeclinedMessage("");
            aEditor.setAccountNumber("");
            visualEditor.setMessage("Transakcja zaakceptowana.");
            // Keeps the acceptance message visible for 1.5 s before the editor is closed.
            sleepMs(1500);
            visualEditor.closeEditor();

        } catch (ECardPaymentException ex) {

            // The exception text doubles as the declined message and the on-screen message, so the
            // texts thrown further down are what the cashier reads.
            service.eventLog.logEvent(Level.WARNING, "<- " + ex.getMessage());

            aEditor.setAcceptance(false);
            aEditor.setSessionFinished(true);
            aEditor.setDeclinedMessage(ex.getMessage());
            aEditor.setAccountNumber("");
            visualEditor.setMessage(ex.getMessage());
            visualEditor.unlockEditor();
        }
    }

    /**
     * An interrupt just ends the pause early; the InterruptedException is swallowed.
     */
    private void sleepMs(int aTimeMs) {
        try {
            Thread.sleep(aTimeMs);
        } catch (InterruptedException e) {
        }
    }

    private void doTransaction(INumber aAmount, int aPosNumber) throws ECardPaymentException {
        try {

            // Opens the configured medium; the finally at the end closes it on every path,
            // including the early return and all throws.
            openPort();
            // The short 5000 ms limit applies until the first valid reply. It only changes the
            // serial port, since portSetTimeout ignores TCP/IP, where the socket timeout is
            // cfgWaitTimeoutMs from the moment of opening.
            portSetTimeout(5000);

            // Built once from the POS number and reused in every 0x9016 acknowledgement, so each
            // acknowledgement carries the same DC tag as the request.
            TTag tag_DC = TTag.createDC(String.valueOf(aPosNumber));

            // Request frame 0x9000 carries the DC tag, a DF01 tag from bytes 1 and 0, the amount
            // as a 6-byte BCD value under the tag built from 0x9F and 0x02, and an empty 0xE3 tag.
            portWrite(createPacketBytes(0x9000, tag_DC,
                    TTag.createDF01((byte) 1, (byte) 0),
                    TTag.createBCDValue((byte) 0x9F, (byte) 2, aAmount, 6),
                    TTag.createEmpty((byte) 0xe3)));

            TElavonPacket packet;
            // ostatni wyświetlony komunikat - przywracany po pytaniu o brak odpowiedzi
            String lMessage;

// czekam na odpowiedź
            byte[] b;
            // A timeout on the first reply is not offered to the cashier as in the loop below; it
            // fails the payment at once.
            try {
                b = receiveBytes();
            } catch (TimeoutException e) {
                throw new ECardPaymentException(e.getMessage(), e);
            } catch (SocketTimeoutException e) {
                throw new ECardPaymentException(e.getMessage(), e);
            }
            // Parsed into a message type and tags; findTag is used below to read single tags from
            // it.
            packet = new TElavonPacket(b);

// jeśli 9006 to czekam dalej
            if (packet.messageType == 0x9006) {
                // 9006 - raport stanu terminala
                lMessage = tDF02Message(packet.findTag(0xDF02).getValueAsB());
                // wyświetlam ewentualny komunikat
                visualEditor.setMessage(lMessage);
                // Each status report is acknowledged before the next frame is read.
                on9006StateReport(packet, tag_DC);
                portSetTimeout(service.cfgWaitTimeoutMs); // Poprawny pakiet - ustawiam docelowy czas oczekiwania
                lMessage = "Postępuj zgodnie z instrukcjami na terminalu.\n\n"
                        + "Jeśli chcesz przerwać - naciśnij CANCEL.";
                visualEditor.setMessage(lMessage);

// jeśli 9990 to koniec - sprawdzam wynik operacji
            } else if (packet.messageType == 0x9990) {
                // 9990 - Terminate - zakończenie danej operacji
                on9990Terminate(packet);
                // Terminate straight after the request only reaches this line when its error code
                // was zero, because a non-zero code has already thrown inside on9990Terminate.
                service.eventLog.logEvent(Level.WARNING, "Otrzymano niespodziewaną odpowiedź Terminate z kodem błędu 0x0000");
                return;

// inny pakiet - błąd
            } else {
                // Any other first reply ends the payment as an error.
                throw new ECardPaymentException("Nieprawidłowa odpowiedź terminala");
            }

// czekam na zakończenie transakcji
            while (true) {
                // Loops until a 0x9990 frame with error code zero arrives or the cashier resolves
                // a timeout; lMessage keeps the last status text so it can be shown again after a
                // question.
                try {
                    b = receiveBytes();
                    packet = new TElavonPacket(b);

// następny 9006 - wyświetlanie postępu operacji
                    if (packet.messageType == 0x9006) {
                        // 9006 - raport stanu terminala
                        lMessage = tDF02Message(packet.findTag(0xDF02).getValueAsB());
                        // wyświetlam ewentualny komunikat
                        visualEditor.setMessage(lMessage);
                        on9006StateReport(packet, tag_DC);
// jeśli 9990 to koniec - sprawdzam wynik operacji
                    } else if (packet.messageType == 0x9990) {
                        // 9990 - Terminate - zakończenie danej operacji
                        on9990Terminate(packet);
                        break;
// inny pakiet - błąd
                    } else {
                        throw new ECardPaymentException("Nieprawidłowa odpowiedź terminala");
                    }

                } catch (TimeoutException e) {
                    // A read timeout first asks whether the terminal is still busy, and a yes
                    // keeps waiting. A no leads to a second question, whose yes counts as success
                    // and whose no counts as failure.
                    service.eventLog.logEvent(Level.WARNING, "");
                    if (visualEditor.getYesNo("Terminal dość długo nie odpowiada...\n\nCzy transakcja na terminalu jeszcze trwa?")) {
                        visualEditor.setMessage(lMessage);
                        continue;
                    } else {
                        if (visualEditor.getYesNo("")) {
                            service.eventLog.logEvent(Level.WARNING, "Kasjer ręcznie potwierdził, że transakcja się udała");
                            break;
                        } else {
                            service.eventLog.logEvent(Level.WARNING, "Kasjer ręcznie stwierdził, że transakcja nie powiodła się");
                            throw new ECardPaymentException("Transakcja nie powiodła się.");
                        }
                    }

                } catch (SocketTimeoutException ex) {
                    // A TCP/IP socket read timeout is handled the same way as the serial
                    // TimeoutException above.
                    service.eventLog.logEvent(Level.WARNING, "");
                    if (visualEditor.getYesNo("Terminal dość długo nie odpowiada...\n\nCzy transakcja na terminalu jeszcze trwa?")) {
                        visualEditor.setMessage(lMessage);
                        continue;
                    } else {
                        if (visualEditor.getYesNo("")) {
                            service.eventLog.logEvent(Level.WARNING, "Kasjer ręcznie potwierdził, że transakcja się udała");
                            break;
                        } else {
                            service.eventLog.logEvent(Level.WARNING, "Kasjer ręcznie stwierdził, że transakcja nie powiodła się");
                            throw new ECardPaymentException("Transakcja nie powiodła się.");
                        }
                    }

                }
            } // while True

        } finally {
            // Closing here also nulls the TCP/IP streams, so the next transaction opens a fresh
            // connection.
            closePort();
        }
    }

    /**
     * Checks the terminal's result code in tag 0xDE: zero returns, and anything else throws with a
     * readable cause.
     */
    private void on9990Terminate(TElavonPacket aPacket) throws ECardPaymentException {
        // jeśli ok to OK.
        TTag errorTag = aPacket.findTag(0xDE);
        if (errorTag.getValueAsB() == 0x00) {
            return;
        }
        // w przeciwnym przypadku szukam komunikatu o błędzie i wywalam wyjątek
        String lCause = tDEErrorMessage(errorTag.getValueAsB());
        // Optional extra text from tag 0x8a; if reading that tag throws ECardPaymentException, the
        // text stays empty and only the DE cause is shown.
        String lCardSchemeMessage = "";
        try {
            TTag tag = aPacket.findTag(0x8a);
            lCardSchemeMessage = String.format("", tag.getValueAsAN());
        } catch (ECardPaymentException e) {
        }
        lCause = String.format("Transakcja nieudana!\n%s%s", lCause, lCardSchemeMessage);
        throw new ECardPaymentException(lCause);

    }

    /**
     * Acknowledges a 0x9006 report with a 0x9016 frame holding the request's DC tag and a DE tag
     * of two zero bytes; the report's own content is not read here.
     */
    private void on9006StateReport(TElavonPacket aPacket, TTag aTagDC) throws ECardPaymentException {
        portWrite(createPacketBytes(0x9016,
                aTagDC,
                TTag.createDE((byte) 0x00, (byte) 0x00))
        );
    }

    /**
     * Chooses the framing by medium; both variants share an inner layout of 0xF4, a two-byte
     * length and the two-byte message type, followed by the tags.
     */
    private byte[] createPacketBytes(int aMessageType, TTag... aAppenders) {
        switch (service.cfgMedium) {
            case CFG_MEDIUM_RS232:
                return createPacketRS232(aMessageType, aAppenders);
            case CFG_MEDIUM_TCPIP:
                return createPacketTCPIP(aMessageType, aAppenders);
            default:
                return null;
        }
    }

    /**
     * Serial frame is 0x02, then the escaped body, then 0x03 and the LRC. Example: type 0x9000
     * with 20 tag bytes gives length 22, so the body starts F4 00 16 90 00.
     */
    private byte[] createPacketRS232(int aMessageType, TTag... aAppenders) {
        int i;

        byte[] b = new byte[2];
        b[0] = (byte) ((aMessageType >> 8) & 0xff);
        b[1] = (byte) (aMessageType & 0xff);

        byte[][] tagBytes = new byte[aAppenders.length][];
        for (i = 0; i < aAppenders.length; i++) {
            tagBytes[i] = aAppenders[i].getBytes();
        }

        byte[] tagsData = TTools.joinTables(tagBytes);

        // length
        int length = b.length + tagsData.length;
        // Length counts the message type plus the tags, but not the 0xF4 byte or the length bytes
        // themselves; the high byte comes first.
        byte[] lenArray = new byte[2];
        lenArray[0] = (byte) ((length >> 8) & 0xff);
        lenArray[1] = (byte) (length & 0xff);

        byte[] dataArray = TTools.joinTables(new byte[]{(byte) 0xf4}, lenArray, b, tagsData);

        // wyliczenie LRC
        byte lrc = calculateLRC(dataArray);

        // teraz trzeba wstawić "double" <DLE> przed każdym wystąpieniem <ETX> czy też <DLE>
        byte[] dataWithDLEArray = insertDLE(dataArray);

        // The LRC is taken over the unescaped body, before DLE insertion. The 0x02 and 0x03
        // wrapper bytes are added after escaping, so they are never escaped themselves.
        dataArray = TTools.joinTables(new byte[]{(byte) 0x02}, dataWithDLEArray, new byte[]{(byte) 0x03, lrc});

        return dataArray;
    }

    /**
     * TCP/IP frame is the same body as the serial one, without 0x02/0x03, escaping or LRC.
     */
    private byte[] createPacketTCPIP(int aMessageType, TTag... aAppenders) {
        int i;

        byte[] b = new byte[2];
        b[0] = (byte) ((aMessageType >> 8) & 0xff);
        b[1] = (byte) (aMessageType & 0xff);

        byte[][] tagBytes = new byte[aAppenders.length][];
        for (i = 0; i < aAppenders.length; i++) {
            tagBytes[i] = aAppenders[i].getBytes();
        }

        byte[] tagsData = TTools.joinTables(tagBytes);

        // length
        int length = b.length + tagsData.length;
        byte[] lenArray = new byte[2];
        lenArray[0] = (byte) ((length >> 8) & 0xff);
        lenArray[1] = (byte) (length & 0xff);

        byte[] dataArray = TTools.joinTables(new byte[]{(byte) 0xf4}, lenArray, b, tagsData);

        dataArray = TTools.joinTables(new byte[]{}, dataArray);

        return dataArray;
    }

    /**
     * XOR of every byte, so an empty array gives 0. Example: F4 ^ 00 ^ 02 = F6.
     */
    private byte calculateLRC(byte[] aByteArray) {
        int i;
        byte lrc = 0;
        for (i = 0; i < aByteArray.length; i++) {
            lrc ^= aByteArray[i];
        }
        return lrc;
    }

    /**
     * Puts a 0x10 before every 0x03 or 0x10 byte. Example: F4 10 03 becomes F4 10 10 10 03.
     */
    private byte[] insertDLE(byte[] aByteArray) {
        int i;
        // przepisuje do tablicy, zeby zrobić tam insert
        ArrayList lByteList = new ArrayList();
        for (byte lByte : aByteArray) {
            lByteList.add(Byte.valueOf(lByte));
        }
        // od końca zeby nie przeleźc dwa razy
        for (i = lByteList.size() - 1; i >= 0; i--) {
            // Walking from the end, an insertion at i shifts only already-checked bytes to the
            // right, so the inserted 0x10 is never examined and doubled again.
            byte lByte = ((Byte) lByteList.get(i)).byteValue();
            if ((lByte == (byte) 0x03) || (lByte == (byte) 0x10)) {
                lByteList.add(i, Byte.valueOf((byte) 0x10));
            }
        }
        byte[] lByteArray = new byte[lByteList.size()];
        for (i = 0; i < lByteArray.length; i++) {
            lByteArray[i] = ((Byte) lByteList.get(i)).byteValue();
        }
        return lByteArray;
    }

    /**
     * Returns one whole received frame for TElavonPacket; an unknown medium throws.
     */
    private byte[] receiveBytes() throws ECardPaymentException, TimeoutException, SocketTimeoutException {
        switch (service.cfgMedium) {
            case CFG_MEDIUM_RS232:
                return receiveBytesRS232();
            case CFG_MEDIUM_TCPIP:
                return receiveBytesTCPIP();
        }
        throw new ECardPaymentException("");
    }

    /**
     * Reads until an unescaped 0x03, dropping each DLE (0x10) and keeping the byte after it
     * literally, so an escaped 0x03 does not end the frame. One more byte, the LRC, is then read.
     */
    private byte[] receiveBytesRS232() throws ECardPaymentException, TimeoutException {
        List<Byte> bytesList = new ArrayList<Byte>();
        byte b;
        boolean escaped;
        do {
            b = portGet();
            escaped = b == (byte) 0x10; // DLE
            if (escaped) {
                b = portGet();
            }
            bytesList.add(Byte.valueOf(b));
        } while (escaped || b != (byte) 0x03);
        bytesList.add(Byte.valueOf(portGet()));
        byte[] result = new byte[bytesList.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = bytesList.get(i).byteValue();
        }
        service.eventLog.logEvent(Level.FINEST, "<- " + TTools.bytes2LogString(result));

        // The received LRC must match the XOR recomputed over the inner part of the frame taken by
        // TTools.subTable; a mismatch throws.
        byte lrc = calculateLRC(TTools.subTable(result, 1, result.length - 3));
        if (lrc != result[result.length - 1]) {
            throw new ECardPaymentException("");
        }
        return result;
    }

    /**
     * Reads a two-byte big-endian length followed by that many data bytes from the socket,
     * reopening the socket first if the input stream was cleared.
     */
    private byte[] receiveBytesTCPIP() throws ECardPaymentException, TimeoutException, SocketTimeoutException {
        if (service.iStream == null) {
            openTCPIPPort();
        }

        List<Byte> bytesList = new ArrayList<Byte>();
        List<Byte> headerList = new ArrayList<Byte>();
        int headerFromTCP;
        int len = -1;
        int numberOfBytesReceived = 0;
        byte b;
        byte[] nakedResult;

        try {

            do {
                try {
                    headerFromTCP = service.iStream.read();
                } catch (SocketTimeoutException ex) {
                    throw ex;
                }
                b = (byte) (headerFromTCP & 0xff);
                headerList.add(Byte.valueOf(b));
                // Example: header 00 0A gives len 10 after the second byte, and the loop stops
                // once 10 data bytes have followed; a header of 00 00 stops at once with no data.
                if (headerList.size() >= 2) {
                    if (headerList.size() == 2) {
                        // długość danych - dwa bajty bez znaku, starszy pierwszy
                        len = (headerList.get(1).byteValue() & 0xff) + (headerList.get(0).byteValue() & 0xff) * 256;
                    } else { // headerList.size() > 2
                        // reszta bajtów to dane programu
                        bytesList.add(Byte.valueOf(b));
                        numberOfBytesReceived++;
                    }
                }
            } while (len != numberOfBytesReceived);

        } catch (SocketTimeoutException ex) {
            // Socket timeouts pass through unchanged so that doTransaction can ask the cashier;
            // other IO errors become ECardPaymentException.
            throw ex;
        } catch (IOException ex) {
            throw new ECardPaymentException("Błąd podczas odczytu danych z portu TCP", ex);
        } finally {
            byte[] prefixedResult = new byte[bytesList.size()];
            for (int i = 0; i < prefixedResult.length; i++) {
                prefixedResult[i] = bytesList.get(i).byteValue();
            }
            // Only the data bytes are kept, with 0x02 prepended; the two header bytes are dropped.
            nakedResult = TTools.joinTables(new byte[]{0x02}, prefixedResult, new byte[]{});
        }

        return nakedResult;
    }

    /**
     * Unknown medium values fail here, before anything is sent.
     */
    private void openPort() throws ECardPaymentException {
        switch (service.cfgMedium) {
            case CFG_MEDIUM_RS232:
                openRS232Port();
                break;
            case CFG_MEDIUM_TCPIP:
                openTCPIPPort();
                break;
            default:
                throw new ECardPaymentException("");
        }
    }

    private void closePort() {
        switch (service.cfgMedium) {
            case CFG_MEDIUM_RS232:
                closeRS232Port();
                break;
            case CFG_MEDIUM_TCPIP:
                closeTCPIPPort();
                break;
            default:
                service.eventLog.logEvent(Level.WARNING, "");
        }
    }

    /**
     * Opens the serial port only if it is not already active and sets a 500 ms read timeout, which
     * doTransaction then raises to 5000 ms.
     */
    private void openRS232Port() throws ECardPaymentException {
        try {
            if (!service.serialPort.isActive()) {
                service.serialPort.open(service.cfgRs232ConnectString);
                service.serialPort.setTimeout(500);
            }
        } catch (ESerialPortException ex) {
            throw new ECardPaymentException("Błąd otwarcia portu szeregowego", ex);
        }
    }

    /**
     * Always builds a new Socket. cfgWaitTimeoutMs serves as both the connect timeout and the read
     * timeout, and the streams are stored on the service for portWrite and receiveBytesTCPIP.
     */
    private void openTCPIPPort() throws ECardPaymentException {
        try {
            service.socket = new Socket();
            InetSocketAddress addr = new InetSocketAddress(service.cfgHostIP, service.cfgPortIP);
            int timeoutMs = service.cfgWaitTimeoutMs;
            service.socket.connect(addr, timeoutMs);
            service.socket.setSoTimeout(service.cfgWaitTimeoutMs);
            service.iStream = service.socket.getInputStream();
            service.oStream = service.socket.getOutputStream();
        } catch (IOException ex) {
            throw new ECardPaymentException("Błąd otwarcia portu TCP/IP", ex);
        }
    }

    private void closeRS232Port() {
        if (service.serialPort.isActive()) {
            service.serialPort.close();
        }
    }

    /**
     * Clears the socket and streams even when close fails, so later reads and writes see null
     * streams and reconnect.
     */
    private void closeTCPIPPort() {
        if (service.socket != null) {
            try {
                service.socket.close();
            } catch (IOException ex) {
                service.eventLog.logEvent(Level.SEVERE, "Zamykanie portu TCP/IP nie powiodło się");
            }
            service.socket = null;
        }
        service.iStream = null;
        service.oStream = null;
    }

    /**
     * Serial-only read of one byte: the port's get is followed by bytesReceived(), and a count of
     * zero is reported as a TimeoutException, which doTransaction handles.
     */
    private byte portGet() throws ECardPaymentException, TimeoutException {
        if (service.cfgMedium != CFG_MEDIUM_RS232) {
            throw new ECardPaymentException("");
        }
        try {
            if (!service.serialPort.isActive()) {
                throw new ECardPaymentException("Próba odczytu znaku z nieotwartego portu.");
            }
            byte b = service.serialPort.get();
            if (service.serialPort.bytesReceived() == 0) {
                throw new TimeoutException("Terminal nie odpowiada.");
            }
            return b;
        } catch (ESerialPortException ex) {
            throw new ECardPaymentException("", ex);
        }
    }

    /**
     * Logs every outgoing frame, then writes it to the serial port or the TCP stream; on TCP/IP a
     * cleared output stream triggers a reconnect first.
     */
    private void portWrite(byte[] aBytes) throws ECardPaymentException {
        service.eventLog.logEvent(Level.FINEST, "-> " + TTools.bytes2LogString(aBytes));

        if (service.cfgMedium == CFG_MEDIUM_RS232) {
            if (!service.serialPort.isActive()) {
                throw new ECardPaymentException("Próba wysłania znaków na nieotwarty port.");
            }
            try {
                service.serialPort.write(aBytes, true);
            } catch (ESerialPortException ex) {
                throw new ECardPaymentException("Błąd wysyłania danych do terminala.", ex);
            }
        } else if (service.cfgMedium == CFG_MEDIUM_TCPIP) {
            if (service.oStream == null) {
                openTCPIPPort();
            }
            try {
                service.oStream.write(aBytes);
            } catch (IOException ex) {
                throw new ECardPaymentException("Błąd wysyłania danych do terminala.", ex);
            }
        } else {
            throw new ECardPaymentException("");
        }
    }

    /**
     * Only the serial port timeout is changed; on TCP/IP this does nothing.
     */
    private void portSetTimeout(int aMilliseconds) {
        if (service.cfgMedium == CFG_MEDIUM_RS232) {
            service.serialPort.setTimeout(aMilliseconds);
        }
    }

    /**
     * Turns the DE result code into text: the high byte picks the category and, for 0x10xx, the
     * low byte picks the detail. Example: 0x1055 masks to 0x1000, then 0x55 gives "Nieprawidłowy
     * PIN". Codes without text, or codes not listed, leave lMessage empty.
     */
    private String tDEErrorMessage(int aErrorTagValue) {
        String lMessage = "";

        switch (aErrorTagValue & 0xFF00) {
            case 0x0000:
                break;
            case 0x0100:
                break;
            case 0x0200:
                lMessage = "";
                break;
            case 0x0300:
                lMessage = "Błąd związany z obsługą terminala";
                break;
            case 0x0400:
                lMessage = "";
                break;
            case 0x0500:
                lMessage = "Błąd komunikacji terminal-centrum";
                break;
            case 0x1000:
                // szczegółowy kod w młodszym bajcie
                switch (aErrorTagValue & 0x00FF) {
                    case 0x01:
                        lMessage = "Serwer: \"na konsultację!\"";
                        break;
                    case 0x02:
                        lMessage = "Serwer: \"na konsultację!\"";
                        break;
                    case 0x43: // 'C'
                        lMessage = "Karta zatrzymana";
                        break;
                    case 0x51: // 'Q'
                        lMessage = "Odmowa wykonania transakcji";
                        break;
                    case 0x54: // 'T'
                        lMessage = "Karta przeterminowana";
                        break;
                    case 0x55: // 'U'
                        lMessage = "Nieprawidłowy PIN";
                        break;
                    case 0xa0:
                        lMessage = "Brak danych karty";
                        break;
                    case 0xa1:
                        lMessage = "Brak danych karty";
                        break;
                    case 0xa2:
                        lMessage = "Nieprawidłowe dane karty";
                        break;
                    case 0xa3:
                        lMessage = "";
                        break;
                    case 0xa4:
                        lMessage = "";
                        break;
                    case 0xa5:
                        lMessage = "Karta nieważna";
                        break;
                    case 0xa6:
                        lMessage = "";
                        break;
                    case 0x58: // 'X'
                        lMessage = "Transakcja niedozwolona";
                        break;
                    case 0xf0:
                        lMessage = "";
                        break;
                    case 0xf1:
                        lMessage = "Kod karty nie może być wpisany ręcznie";
                        break;
                    case 0xf2:
                        lMessage = "";
                        break;
                    case 0xf3:
                        lMessage = "";
                        break;
                    case 0xf4:
                        lMessage = "";
                        break;
                    case 0xf5:
                        lMessage = "";
                        break;
                    case 0xf6:
                        lMessage = "Transakcja anulowana";
                        break;
                    case 0xf7:
                        lMessage = "Błąd biblioteki EMV";
                        break;
                    case 0xf8:
                        lMessage = "";
                        break;
                    case 0xf9:
                        lMessage = "Nieudane potwierdzenie kwoty";
                        break;
                    case 0xfa:
                        lMessage = "";
                        break;
                    case 0xfb:
                        lMessage = "Błąd karty ICC";
                        break;
                    case 0xfc:
                        lMessage = "Karta ICC zablokowana";
                        break;
                    case 0xff:
                        lMessage = "";
                        break;
                }
                break;
            case 0x1500:
                lMessage = "Błąd konfiguracji terminala";
                break;
        }

        // Both branches pass the code value through String.format; the chosen text is passed along
        // only when there is one.
        if (lMessage.length() == 0) {
            lMessage = String.format("", aErrorTagValue);
        } else {
            lMessage = String.format("", lMessage, aErrorTagValue);
        }

        return lMessage;
    }

    /**
     * Maps the low byte of a DF02 status value to progress text, and the mask ignores the high
     * byte. Example: 0x0150 masks to 0x50, giving "Wysyłanie danych...".
     */
    private String tDF02Message(int aEventTagValue) {
        String message = "";

        switch (aEventTagValue & 0x00FF) {
            case 0x00:
                message = "";
                break;
            case 0x10:
                break;
            case 0x20:
                break;
            case 0x30:
                break;
            case 0x50:
                message = "Wysyłanie danych...";
                break;
            case 0x60:
                message = "Odbiór danych...";
                break;
            case 0x80:
                message = "";
                break;
            case 0x90:
                message = "Przetwarzanie...";
                break;
            case 0xa0:
                break;
            case 0xb0:
                message = "Drukowanie potwierdzenia (kopia)...";
                break;
            case 0xc0:
                message = "Drukowanie potwierdzenia (oryginał)...";
                break;
            default:
                break;
        }

        // With no text chosen, the raw value is formatted instead.
        if (message.length() == 0) {
            message = String.format("", aEventTagValue);
        } else {
            message = String.format("", message);
        }

        return message;
    }

}
