package pl.com.galnolix.cardpayment.pep;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.TTag;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

/**
 * Łącze z terminalem Polskie ePłatności w wersji 2 (Ingenico iPP3XX).
 * <p>
 * Ramka jak w eService: STX, nagłówek ("UP0" - do terminala, "UP1" - do kasy), typ zadania (2
 * cyfry), kod operacji (2 cyfry), FS, pole danych (znaki ASCII), FS, znaczniki TLV zapisane
 * cyframi szesnastkowymi, ETX, LRC. LRC to XOR bajtów od nagłówka do ETX włącznie.
 * <p>
 * Odbiorca poprawnej ramki odpowiada ACK, ramki z błędnym LRC - NAK; nadawca powtarza ramkę
 * najwyżej 3 razy. W połączeniu Ethernet (medium 1) przed każdą wysyłaną ramką idzie identyfikator
 * terminala (TID), którym sieć kieruje ramkę do właściwego terminala.
 */
class TPePTerminal {

    /** Kierunek ramki; kod to trzy pierwsze znaki nazwy. */
    enum UPHeader {
        UP0_toTerminal, UP1_toPC
    }

    /** Identyfikator zadania (aplikacji terminala); kod to cyfry po "tt_". */
    enum TaskType {
        tt_01CardPayment, tt_02Fleet, tt_03TopUp, tt_04EVoucher
    }

    /**
     * Kod operacji; kod to cyfry po "op_". TPePTransaction rozpoznaje część operacji po pozycji
     * (ordinal): 1 - postęp, 2 - zapis rekordu, 3 - rekord transakcji, 6 - koniec transakcji,
     * 7 - dialog z kasjerem; kolejność stałych nie może się zmienić.
     */
    enum Operation {
        op_01StartApplication,
        op_52Progress,
        op_53RecordSaving,
        op_54RecordData,
        op_55RaportHeadline,
        op_56RaportData,
        op_51EndTransaction,
        op_70CashierDialog,
        op_71CashierDialogResult
    }

    static final int STX = 0x02;
    static final int ETX = 0x03;
    static final int ACK = 0x06;
    static final int NAK = 0x15;
    static final int FS = 0x1C;

    /** Tyle razy ramka jest wysyłana (odbierana), zanim łącze uzna, że terminal jej nie przyjął. */
    private static final int ATTEMPTS = 3;
    /** Najdłuższa przerwa między bajtami jednej ramki i czas oczekiwania na ACK/NAK. */
    private static final int CHAR_TIMEOUT_MS = 2000;
    /** Czas jednego odczytu portu; krótki, by limity liczyło samo łącze. */
    private static final int POLL_MS = 20;

    private final ISerialPort serialPort;
    private final IEventJournal log;
    private final int medium;
    private final String tid;
    private final String connectString;
    private final int timeoutMs;
    /** Czas oczekiwania na kolejną ramkę terminala, zmieniany przez portSetTimeout. */
    private int readTimeoutMs;

    /**
     * @param serialPort port terminala (dla Ethernet - port TCP "host;port")
     * @param log dziennik zdarzeń
     * @param medium 0 - RS232, 1 - Ethernet
     * @param tid identyfikator terminala (tylko Ethernet)
     * @param connectString parametry otwarcia portu
     * @param timeoutMs czas oczekiwania na kolejną ramkę terminala w milisekundach
     */
    TPePTerminal(ISerialPort serialPort, IEventJournal log, int medium, String tid, String connectString, int timeoutMs) {
        this.serialPort = serialPort;
        this.log = log;
        this.medium = medium;
        this.tid = tid;
        this.connectString = connectString;
        this.timeoutMs = timeoutMs;
        this.readTimeoutMs = timeoutMs;
    }

    /**
     * Odebrany pakiet: nagłówek, typ zadania, operacja, pole danych i znaczniki.
     */
    class TPePPacket {

        final UPHeader _01upHeader;
        final TaskType _02taskType;
        final Operation _03operation;
        final String _04data;
        final TTag[] _05tags;

        /**
         * @param packet ramka od STX do ETX (bez LRC)
         * @throws ECardPaymentException gdy nagłówek, zadanie lub operacja są nieznane
         */
        TPePPacket(byte[] packet) throws ECardPaymentException {
            // najkrótszy pakiet: STX "UP1" zadanie operacja FS dane(1) FS ETX
            if (packet.length < 12) {
                throw new ECardPaymentException("Nieprawidłowa długość odebranego pakietu");
            }
            String s = TTools.bytes2String(TTools.subTable(packet, 1, 3));
            UPHeader header = null;
            for (UPHeader h : UPHeader.values()) {
                if (h.name().startsWith(s)) {
                    header = h;
                }
            }
            if (header == null) {
                throw new ECardPaymentException("Nieprawidłowy nagłówek (UP0/UP1): " + s);
            }
            _01upHeader = header;

            s = TTools.bytes2String(TTools.subTable(packet, 4, 2));
            TaskType task = null;
            for (TaskType t : TaskType.values()) {
                if (t.name().substring(3, 5).equals(s)) {
                    task = t;
                }
            }
            if (task == null) {
                throw new ECardPaymentException("Nieprawidłowy identyfikator zadania w pakiecie: " + s);
            }
            _02taskType = task;

            s = TTools.bytes2String(TTools.subTable(packet, 6, 2));
            Operation operation = null;
            for (Operation o : Operation.values()) {
                if (o.name().substring(3, 5).equals(s)) {
                    operation = o;
                }
            }
            if (operation == null) {
                throw new ECardPaymentException("Nieprawidłowy typ operacji w pakiecie: " + s);
            }
            _03operation = operation;

            if (packet[8] != FS) {
                throw new ECardPaymentException("Ósmym znakiem pakietu nie jest FS");
            }
            int i = 9;
            while (i < packet.length && packet[i] != FS) {
                i++;
            }
            _04data = TTools.bytes2String(TTools.subTable(packet, 9, i - 9));

            // znaczniki: od FS po danych do ETX; błąd w znacznikach zostawia te odczytane dotąd
            List<TTag> tags = new ArrayList<TTag>();
            i++;
            int l = packet.length - i - 1;
            if (l > 0) {
                try {
                    byte[] tmp = TTools.hexString2Bytes(TTools.strLSBBytes(TTools.subTable(packet, i, l)));
                    int o = 0;
                    while (o < tmp.length) {
                        TTag tag = TTag.createReceived(tmp, o);
                        tags.add(tag);
                        o += tag.getBytes().length;
                    }
                } catch (Exception e) {
                }
            }
            _05tags = tags.toArray(new TTag[tags.size()]);
        }
    }

    void openPort() throws ECardPaymentException {
        if (serialPort == null) {
            throw new ECardPaymentException("Nie skonfigurowano portu terminala.");
        }
        try {
            if (!serialPort.isActive()) {
                serialPort.open(connectString);
            }
            serialPort.setTimeout(POLL_MS);
        } catch (ESerialPortException e) {
            log.logEvent(Level.WARNING, "Nie można otworzyć portu terminala: " + connectString, e);
            throw new ECardPaymentException("Nie można otworzyć portu terminala: " + e.getMessage(), e);
        }
        resetTimeout();
    }

    void closePort() {
        if (serialPort != null && serialPort.isActive()) {
            serialPort.close();
        }
    }

    /** Czas oczekiwania na kolejną ramkę terminala (np. krótki przy odpytywaniu w dialogu kasjera). */
    void portSetTimeout(int ms) {
        readTimeoutMs = ms;
    }

    /** Przywraca czas oczekiwania z konfiguracji. */
    void resetTimeout() {
        readTimeoutMs = timeoutMs;
    }

    /**
     * Buduje ramkę gotową do wysłania. Znaczniki null są pomijane.
     */
    byte[] createPacket(UPHeader header, TaskType taskType, Operation operation, String data, TTag... tags) {
        StringBuilder hexTags = new StringBuilder();
        for (TTag tag : tags) {
            if (tag != null) {
                hexTags.append(TTools.bytes2HexString(tag.getBytes()));
            }
        }
        String body = header.name().substring(0, 3) + taskType.name().substring(3, 5) + operation.name().substring(3, 5)
                + (char) FS + data + (char) FS + hexTags + (char) ETX;
        byte[] b = TTools.strLSBBytes(body);
        int x = 0;
        for (byte v : b) {
            x ^= v & 0xFF;
        }
        return TTools.splitTables(new byte[]{STX}, b, new byte[]{(byte) x});
    }

    /**
     * Wysyła ramkę i czeka na jej potwierdzenie (ACK); po NAK lub braku odpowiedzi powtarza.
     */
    void sendAndCheck(byte[] packet) throws ECardPaymentException {
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            log.logBytes(Level.FINEST, "->", packet);
            write(medium == 1 ? TTools.splitTables(TTools.strLSBBytes(tid), packet) : packet);
            long deadline = System.currentTimeMillis() + CHAR_TIMEOUT_MS;
            int b;
            while ((b = readByte(deadline)) >= 0 && b != ACK && b != NAK) {
            }
            if (b == ACK) {
                return;
            }
        }
        log.logEvent(Level.WARNING, "Terminal nie potwierdził ramki");
        throw new ECardPaymentException("Terminal nie potwierdził odebrania danych.");
    }

    /**
     * Odbiera kolejną ramkę terminala i potwierdza ją.
     * @return ramka od STX do ETX
     * @throws ECardPaymentException gdy ramka nie nadeszła w czasie oczekiwania albo była błędna
     */
    byte[] readAndConfirm() throws ECardPaymentException {
        byte[] frame = readFrame();
        if (frame == null) {
            log.logEvent(Level.WARNING, "Upłynął czas oczekiwania na odpowiedź terminala");
            throw new ECardPaymentException("Upłynął czas oczekiwania na odpowiedź terminala.");
        }
        return frame;
    }

    /**
     * Jak readAndConfirm, do odpytywania: brak ramki w (krótkim) czasie oczekiwania nie jest
     * zapisywany w dzienniku jako błąd, tylko zgłaszany wyjątkiem.
     */
    byte[] readAndConfirmWithoutTimeOutException() throws ECardPaymentException {
        byte[] frame = readFrame();
        if (frame == null) {
            throw new ECardPaymentException("Brak danych z terminala.");
        }
        return frame;
    }

    private byte[] readFrame() throws ECardPaymentException {
        long deadline = System.currentTimeMillis() + readTimeoutMs;
        int errors = 0;
        while (true) {
            int b = readByte(deadline);
            if (b < 0) {
                return null;
            }
            if (b != STX) {
                continue;
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(STX);
            int x = 0;
            do {
                b = readByte(System.currentTimeMillis() + CHAR_TIMEOUT_MS);
                if (b < 0) {
                    break;
                }
                frame.write(b);
                x ^= b;
            } while (b != ETX);
            int l = b < 0 ? -1 : readByte(System.currentTimeMillis() + CHAR_TIMEOUT_MS);
            byte[] data = frame.toByteArray();
            log.logBytes(Level.FINEST, "<-", data);
            if (l >= 0 && l == x) {
                write(new byte[]{ACK});
                return data;
            }
            write(new byte[]{NAK});
            if (++errors >= ATTEMPTS) {
                throw new ECardPaymentException("Błędna ramka odebrana z terminala.");
            }
            deadline = System.currentTimeMillis() + CHAR_TIMEOUT_MS * 2;
        }
    }

    /** @return bajt 0..255 albo -1, gdy do deadline nic nie nadeszło */
    private int readByte(long deadline) throws ECardPaymentException {
        try {
            do {
                byte b = serialPort.get();
                if (serialPort.bytesReceived() > 0) {
                    return b & 0xFF;
                }
            } while (System.currentTimeMillis() < deadline);
            return -1;
        } catch (ESerialPortException e) {
            throw new ECardPaymentException("Błąd odczytu z portu terminala: " + e.getMessage(), e);
        }
    }

    private void write(byte[] data) throws ECardPaymentException {
        try {
            serialPort.write(data, false);
        } catch (ESerialPortException e) {
            throw new ECardPaymentException("Błąd zapisu do portu terminala: " + e.getMessage(), e);
        }
    }
}
