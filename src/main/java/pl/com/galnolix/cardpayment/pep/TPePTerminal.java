package pl.com.galnolix.cardpayment.pep;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.TTag;
import pl.com.galnolix.cardpayment.eservice.TEserviceTerminal;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

/**
 * Łącze z terminalem Polskie ePłatności w wersji 2 (Ingenico iPP3XX).
 * <p>
 * Ramka i łącze jak w eService ({@link TEserviceTerminal}: nagłówek UP0/UP1, typ zadania, kod
 * operacji, pole danych, znaczniki TLV, ACK/NAK, TID przed ramką w połączeniu Ethernet); własne są
 * kody operacji i odczyt pakietu.
 */
class TPePTerminal extends TEserviceTerminal {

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

    /**
     * @param serialPort port terminala (dla Ethernet - port TCP "host;port")
     * @param log dziennik zdarzeń
     * @param medium 0 - RS232, 1 - Ethernet
     * @param tid identyfikator terminala (tylko Ethernet)
     * @param connectString parametry otwarcia portu
     * @param timeoutMs czas oczekiwania na kolejną ramkę terminala w milisekundach
     */
    TPePTerminal(ISerialPort serialPort, IEventJournal log, int medium, String tid, String connectString, int timeoutMs) {
        super(serialPort, log, medium, tid, connectString, timeoutMs);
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
}
