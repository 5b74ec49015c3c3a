/*
 * Runs one card sale against the payment terminal and reports the outcome back to the payment
 * editor. executePayment locks the visual editor, rejects refunds and calls doTransaction.
 * doTransaction opens the service's serial port, sends a framed sale packet with the amount in
 * grosze, waits for an ACK and then reads terminal packets in getResponse until a result code
 * arrives. createPacket builds the frames and receivePacket parses them, while every read and
 * write passes through portGet and portWrite, which dispatch on the service's medium setting.
 */
package pl.com.galnolix.cardpayment.polcard26;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Holds only the editor and the service; port, timeouts, connect string and event log all come
 * from the service, so transactions created from one service share one serial port.
 */
class TPolcard26Transaction implements ICardPaymentTransaction {

    /*
     * Typy komunikacji z terminalem płatności po RS232
     */
    private static final int CFG_MEDIUM_RS232 = 0;
    /*
     * Typy komunikacji z terminalem płatności po TCP/IP
     */
    private static final int CFG_MEDIUM_TCPIP = 1;

    // Referencja do obiektu formatki edycyjnej
    private final ICardPaymentVisualEditorListener visualEditor;
    // Referencja do usługi realizującej transakcję
    private final TPolcard26Service service;

    /**
     * Konstruktor klasy realizującej transakcję rozliczenia pozycji
     * rachunku/opłaty za pomocą karty płatniczej.
     *
     * @param visualEditor formatka edytora płatności kartą.
     * @param service usługa płatności kartą.
     */
    TPolcard26Transaction(ICardPaymentVisualEditorListener visualEditor, TPolcard26Service service) {
        this.visualEditor = visualEditor;
        this.service = service;
    }

    /**
     * Both outcomes mark the session finished and clear the account number. Success closes the
     * editor after a 1.5 s pause so the acceptance message stays visible, while failure unlocks
     * the editor and uses the exception text as the declined message.
     */
    @Override
    public void executePayment(ICardPaymentEditor sender) {
        visualEditor.lockEditor();
        visualEditor.setMessage("Komunikacja z terminalem...");
        try {
            service.eventLog.logEvent(Level.FINE, String.format("-> Rozpoczęcie transakcji na kwotę %sz\u0142", sender.getAmount().toStringFormatted("0.00")));
            // Swipe
            visualEditor.getMSRTrack2("");
            // Wykonanie transakcji (transakcja, korekta)
            if (sender.getDirection() == ICardPaymentEditor.CP_Direction.CPD_Refund) {
                // A refund fails before any port is opened and goes through the same catch path as
                // a declined sale.
                throw new ECardPaymentException("Zwrot na kartę nie jest osługiwany przez terminal Polcard!");
            } else {
                doTransaction(sender.getAmount());
            }
            service.eventLog.logEvent(Level.FINE, String.format("<- Zakończono transakcję"));
            sender.setAcceptance(true);
            sender.setSessionFinished(true);
            sender.setDeclinedMessage("");
            sender.setAccountNumber("");
            visualEditor.setMessage("Transakcja zaakceptowana.");
            TTools.sleep(1500);
            visualEditor.closeEditor();
        } catch (ECardPaymentException e) {
            this.service.eventLog.logEvent(Level.WARNING, "<- " + e.getMessage());
            sender.setAcceptance(false);
            sender.setSessionFinished(true);
            sender.setDeclinedMessage(e.getMessage());
            sender.setAccountNumber("");
            visualEditor.setMessage(e.getMessage());
            visualEditor.unlockEditor();
        }
    }

    //
    // Funkcje transakcyjne
    //
    /*
     * Procedura realizująca transakcję sprzedaży kartą
     *
     */
    private void doTransaction(INumber transactionValue) throws ECardPaymentException {
        // openPort must come before portSetTimeout, because opening a closed port sets a 0.5 s
        // timeout that the 16 s value then replaces. The amount is scaled to grosze and padded to
        // twelve digits, e.g. 12.34 becomes 000000001234.
        try {
            openPort();
            // Wydłużenie czasu oczekiwania na odpowiedź terminala
            portSetTimeout(16000);
            // Formatowanie kwoty transakcji
            String transactionGroszeValue = transactionValue.multiply(TNumbersFactory.HUNDRED)
                    .toStringFormatted(("000000000000"));
            // Wysłanie pakietu inicjującego transakcję - ponowna realizacja
            // w przypadku braku odpowiedzi z terminala
            byte[] packet = createPacket("1864200", "00", transactionGroszeValue);
            // The packet is sent at most four times: retry counts from 0 to 3, and the exception
            // comes only after the fourth write gets no ACK. A timeout while waiting counts as no
            // ACK.
            for (int retry = 0;; retry++) {
                portWrite(packet);
                if (getACK()) {
                    break;
                } else {
                    if (retry == 3) {
                        throw new ECardPaymentException("Błąd komunikacji z terminalem.");
                    }
                }
            }
            // postępuj zgodnie z instrukcjami na terminalu
            visualEditor.setMessage("Postępuj zgodnie z instrukcjami na terminalu.\n\n"
                    + "Naciśnij [x], aby przerwać transakcję.");
            // Blocks while the cardholder works on the terminal, with each single read bounded by
            // the 16 s timeout.
            int result = getResponse();
            // Zakończenie komunikacji z terminalem (DLE EOT), błędy są pomijane
            try {
                // Two more bytes are read and discarded before DLE EOT is sent; any failure here
                // is swallowed so that a result code already received is still acted on.
                portGet();
                portGet();
                portWrite(new byte[]{16, 4});
            } catch (Exception e) {
            }
            // Only result code 0 counts as success; any other value becomes a
            // declined-or-cancelled error.
            if (result != 0) {
                throw new ECardPaymentException("Transakcja odrzucona lub anulowana.");
            }
        } finally {
            // Runs even when openPort or the handshake throws, so the port is not left open
            // between transactions.
            closePort();
        }
    }

    /*
     * Odebranie potwierdzenia pakietu (ACK).
     */
    private boolean getACK() throws ECardPaymentException {
        try {
            // Any byte other than 6 means no acknowledgement; port errors still propagate as
            // ECardPaymentException.
            return (portGet() == 6) ? true : false;
        } catch (TimeoutException ex) {
        }
        return false;
    }

    /*
     * Odebranie pakietu danych z terminala
     */
    private int getResponse() throws ECardPaymentException {
        // Allows up to three attempts. Each attempt ends either by asking for retransmission with
        // 0x15 or by a read timeout, and after the third the connection is treated as lost. Within
        // one attempt the loop keeps reading for as long as packets with command 1111300 arrive,
        // acknowledging each.
        for (int retries = 0; retries < 3; retries++) {
            try {
                for (String[] data;;) {
                    data = receivePacket();
                    // Sprawdzenie, czy odebrano kompletny pakiet danych
                    if (data.length < 3) {
                        // Inicjacja retransmisji
                        portWrite(new byte[]{0x15});
                        // A packet with fewer than three fields uses up one of the three attempts.
                        break;
                    }
                    // Odpowiedź na kod komendy
                    int command;
                    try {
                        // Field 1 holds the command code and field 2 the result code; a
                        // non-numeric field is answered with 0x15, just like a short packet.
                        command = Integer.valueOf(data[1]);
                    } catch (NumberFormatException e) {
                        // Błędny parametr
                        service.eventLog.logEvent(Level.WARNING, "Błędny parametr w odebranym pakiecie.");
                        portWrite(new byte[]{0x15});
                        break;
                    }
                    // The result field is parsed before the ACK is sent, so a bad field gets 0x15
                    // instead of an acknowledgement.
                    if (command == 1111100 || command == 1111200) {
                        // Pobranie kodu wyniku
                        int errorCode;
                        try {
                            errorCode = Integer.valueOf(data[2]);
                        } catch (NumberFormatException e) {
                            // Błędny parametr
                            service.eventLog.logEvent(Level.WARNING, "Błędny parametr w odebranym pakiecie.");
                            portWrite(new byte[]{0x15});
                            break;
                        }
                        // ACK
                        portWrite(new byte[]{0x06});
                        return errorCode;
                    } else if (command == 1111300) {
                        // Potwierdzenie i oczekiwanie na kolejny pakiet
                        portWrite(new byte[]{0x06});
                    } else if (command == 1871200) {
                        // Terminal zajęty
                        portWrite(new byte[]{0x06});
                        // The busy report is acknowledged first and then aborts the whole
                        // transaction without further attempts.
                        throw new ECardPaymentException("Terminal jest zajęty.");
                    } else {
                        // Retransmisja
                        portWrite(new byte[]{0x15});
                        break;
                    }
                }
            } catch (TimeoutException timeout) {
                // A timeout is only logged; nothing is sent to the terminal before the next
                // attempt.
                service.eventLog.logEvent(Level.SEVERE, "Błąd komunikacji.");
            }
        }
        throw new ECardPaymentException("Utracono komunikację z terminalem.");
    }

    /**
     * Restarts the buffer on every STX, so bytes before the last STX are dropped. The byte after
     * ETX is consumed but not checked, and the text between STX and ETX is split on the pipe
     * character. A read timeout ends the call with TimeoutException.
     */
    private String[] receivePacket() throws ECardPaymentException, TimeoutException {
        StringBuffer data = new StringBuffer();
        for (;;) {
            byte b = portGet();
            if (b == 0x02) {
                // Nowy pakiet
                data.setLength(0);
            } else if (b == 0x03) {
                // Koniec pakietu, odczyt bajtu LRC (bez weryfikacji)
                portGet();
                return TTools.strSplit(data.toString(), "[|]");
            } else {
                data.append((char) b);
            }
        }
    }

    /**
     * Example: the arguments "1864200", "00" and "000000001234" give STX,
     * "|1864200|00|000000001234|FFF|", ETX and a zero placeholder. After conversion to bytes, the
     * placeholder is overwritten with the LRC of the inner block selected by TTools.subTable.
     */
    private byte[] createPacket(String... params) {
        // Format pakietu: STX (0x02) + parametry + ETX (0x03) + LRC
        StringBuilder data = new StringBuilder().append((char) 0x02).append('|');
        // Dodawanie parametrów
        for (String p : params) {
            data.append(p).append('|');
        }
        // Sufiks pakietu
        data.append("FFF").append('|').append((char) 0x03).append((char) 0x00);
        byte[] result = TTools.strLSBBytes(data.toString());
        // LRC
        byte lrc = calculateLRC(TTools.subTable(result, 1, result.length - 2));
        result[result.length - 1] = lrc;
        return result;
    }

    /**
     * XOR of all bytes, so an empty block gives 0 and order does not matter; e.g. bytes 0x31 and
     * 0x33 give 0x02.
     */
    private byte calculateLRC(byte[] block) {
        byte lrc = 0;
        for (int i = 0; i < block.length; i++) {
            lrc ^= block[i];
        }
        return lrc;
    }

    //
    // Funkcje obsługi portu
    //
    private void openPort() throws ECardPaymentException {
        // The service constructor fixes the medium at 0, so the RS-232 branch is the one taken.
        switch (this.service.cfgMedium) {
            case CFG_MEDIUM_RS232:
                openRS232Port();
                break;
            case CFG_MEDIUM_TCPIP:
                throw new ECardPaymentException("Obsługa TCP/IP nie jest jeszcze zaimplementowana.");
            default:
                throw new ECardPaymentException("Nieznane medium komunikacyjne (TCP/IP, czy RS-232).");
        }
    }

    /**
     * Never throws because it runs from a finally block; other media are only logged.
     */
    private void closePort() {
        switch (this.service.cfgMedium) {
            case CFG_MEDIUM_RS232:
                closeRS232Port();
                break;
            case CFG_MEDIUM_TCPIP:
                this.service.eventLog.logEvent(Level.WARNING, "Obsługa TCP/IP nie jest jeszcze zaimplementowana.");
                break;
            default:
                this.service.eventLog.logEvent(Level.WARNING, "Nieznane medium komunikacyjne (TCP/IP, czy RS-232).");
        }
    }

    /*
     * Otwarcie portu RS-232 z parametrami z konfiguracji, jeśli nie jest
     * jeszcze otwarty.
     */
    private void openRS232Port() throws ECardPaymentException{
        try {
            // An already open port is reused as it is and keeps whatever timeout it last had.
            if (!service.serialPort.isActive()) {
            service.serialPort.open(service.cfgRs232ConnectString);
            // Domyślnie ustawienie timeout na 0,5s
            service.serialPort.setTimeout(500);
            }
        } catch (ESerialPortException e) {
            throw new ECardPaymentException("Błąd otwarcia portu szeregowego.", e);
        }
    }

    private void closeRS232Port() {
        if (service.serialPort.isActive()) {
            service.serialPort.close();
        }
    }

    private byte portGet() throws ECardPaymentException, TimeoutException {
        switch (service.cfgMedium) {
            case CFG_MEDIUM_RS232:
                try {
                    if (!service.serialPort.isActive()) {
                        throw new ECardPaymentException("Próba odczytu znaku z nieotwartego portu.");
                    }
                    byte b = service.serialPort.get();
                    // A read that completes with no byte received is reported as TimeoutException,
                    // which getACK and getResponse treat as no answer.
                    if (service.serialPort.bytesReceived() == 0) {
                        throw new TimeoutException("Terminal nie odpowiada.");
                    }
                    return b;
                } catch (ESerialPortException e) {
                    throw new ECardPaymentException("Błąd komunikacji.", e);
                }
            case CFG_MEDIUM_TCPIP:
            default:
                throw new ECardPaymentException("Nieznane medium komunikacyjne (TCP/IP, czy RS-232).");
        }
    }

    /**
     * A closed port or a port error becomes ECardPaymentException, which aborts the transaction.
     */
    private void portWrite(byte[] data) throws ECardPaymentException {
        switch (service.cfgMedium) {
            case CFG_MEDIUM_RS232:
                if (!service.serialPort.isActive()) {
                    throw new ECardPaymentException("Próba wysłania znaków na nieotwarty port.");
                } else {
                    try {
                        service.serialPort.write(data, true);
                    } catch (ESerialPortException ex) {
                        throw new ECardPaymentException("Błąd wysyłania danych do terminala.", ex);
                    }
                    break;
                }
            case CFG_MEDIUM_TCPIP:
            default:
                throw new ECardPaymentException("Nieznane medium komunikacyjne (TCP/IP, czy RS-232).");
        }
    }

    /**
     * Only the RS-232 branch changes anything; other media leave the timeout untouched.
     */
    private void portSetTimeout(int ms) {
        switch (service.cfgMedium) {
            case CFG_MEDIUM_RS232:
                service.serialPort.setTimeout(ms);
                break;
            case CFG_MEDIUM_TCPIP:
        }
    }

}
