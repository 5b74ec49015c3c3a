// Stand-in for the FirstData card terminal (VeriFone Vx820/Vx520, Ingenico iPP350/iCT220) that
// pl.com.galnolix.cardpayment.firstdata drives; the terminal is not part of this program. A
// loopback server (127.0.0.1) reached by a socket (Ethernet mode: FData_IP / FData_Port settings)
// or over SerialPortFactory's TCP port (RS232 mode). It parses the messages as the driver builds
// them:
//   Ethernet  a 2-byte big-endian length, then the message;
//   RS232     STX, message, ETX, LRC = XOR of message and ETX; a good frame gets ACK (06), a bad
//             LRC gets NAK (15); the driver's ACK / NAK / EOT need no answer;
//   message   "|field|field|...|" - field 1 the message id.
// Answers (same framing):
//   2841011 / 2841111 (initialisation)          -> |2840000|0|
//   2811011 proc amount12 other12 ... reversal (sale 00, sale with cashback 09, refund 20)
//            -> |2820010|0|Proszę czekać...|0|0| (display), then
//               |2810000|0|1|rc|len|TLV| with rc 0 (approved) or 1000 (declined) and the TLV hex
//               of the transaction (9F02 amount, 9F03 cashback, 1A04 card name, 1A05 masked PAN,
//               1A08 approval code, 1A1F MID, 1A20 TID, 1B01 invoice number); field 3 "1" = PIN
//               verified;
//   2881111 (day report) -> |2880300|0|1|count|len|TLV| listing every approved transaction of
//               this stand-in since it started (9F21 time, 9A date, 9C type 00/09/20, 9F02, 9F03,
//               1A05, 1A04, 1B01, then 1A1F MID and 1A20 TID).
// A reversal (last field "1") of an approved transaction removes it from the day's list.
// Decline rule, computed from the amount received: an amount ending in .13 (grosze % 100 == 13)
// is declined with response code 1000, every other amount is approved.
package pl.com.galnolix.standin.firstdata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public class FirstDataStandIn extends ASerialDeviceStandIn {

    public static final String MID = "000123456789";
    public static final String TID = "FD000001";

    /** One approved transaction of the day. */
    public static class Transaction {
        public final int processingCode;
        public final long amount;
        public final long cashback;
        public final int invoice;
        public final Date date;

        Transaction(int processingCode, long amount, long cashback, int invoice, Date date) {
            this.processingCode = processingCode;
            this.amount = amount;
            this.cashback = cashback;
            this.invoice = invoice;
            this.date = date;
        }
    }

    private final boolean rs232;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private int expected = -1;
    private boolean inFrame = false;
    private boolean awaitLrc = false;
    private final List<Transaction> day = new ArrayList<Transaction>();
    private int invoiceCounter = 0;

    private FirstDataStandIn(int port, boolean rs232) throws IOException {
        super(port);
        this.rs232 = rs232;
    }

    /**
     * Starts the terminal on 127.0.0.1:port (0 = any free port).
     * @param rs232 true - RS232 framing (SerialPortFactory's TCP port), false - Ethernet framing
     */
    public static FirstDataStandIn start(int port, boolean rs232) throws IOException {
        FirstDataStandIn s = new FirstDataStandIn(port, rs232);
        s.startServing();
        return s;
    }

    /** Approved transactions of the day, in order. */
    public synchronized List<Transaction> getDay() {
        return new ArrayList<Transaction>(day);
    }

    @Override
    protected void onConnect() {
        in.reset();
        expected = -1;
        inFrame = false;
        awaitLrc = false;
    }

    @Override
    protected void onByte(int b) {
        if (!rs232) {
            in.write(b);
            if (in.size() == 2) {
                byte[] h = in.toByteArray();
                expected = 2 + ((h[0] & 0xFF) << 8) + (h[1] & 0xFF);
            }
            if (in.size() == expected) {
                byte[] d = in.toByteArray();
                in.reset();
                expected = -1;
                onMessage(new String(d, 2, d.length - 2, StandardCharsets.ISO_8859_1));
            }
            return;
        }
        if (awaitLrc) {
            awaitLrc = false;
            inFrame = false;
            byte[] d = in.toByteArray();
            int x = 0x03;
            for (byte v : d) {
                x ^= v;
            }
            if ((x & 0xFF) == b) {
                send(new byte[]{0x06});
                onMessage(new String(d, StandardCharsets.ISO_8859_1));
            } else {
                send(new byte[]{0x15});
            }
        } else if (b == 0x02) {
            in.reset();
            inFrame = true;
        } else if (inFrame && b == 0x03) {
            awaitLrc = true;
        } else if (inFrame) {
            in.write(b);
        }
        // ACK / NAK / EOT from the driver outside a frame need no answer
    }

    private void onMessage(String message) {
        String[] f = message.split("[|]", -1);
        if (f.length < 2) {
            return;
        }
        if (f[1].equals("2841011") || f[1].equals("2841111")) {
            answer("2840000", "0");
        } else if (f[1].equals("2811011") && f.length >= 12) {
            int proc = Integer.parseInt(f[2]);
            long amount = Long.parseLong(f[3]);
            long cashback = f[4].isEmpty() ? 0 : Long.parseLong(f[4]);
            boolean reversal = f[11].equals("1");
            answer("2820010", "0", "Proszę czekać...", "0", "0");
            if (reversal) {
                removeFromDay(proc, amount, cashback);
                answer("2810000", "0", "1", "0", "0", "");
                return;
            }
            if ((amount - cashback) % 100 == 13) {
                String tlv = tlv(0x9F02, bcd(amount, 6)) + tlv(0x1A04, "VISA") + tlv(0x1A1F, MID) + tlv(0x1A20, TID);
                answer("2810000", "0", "1", "1000", Integer.toString(tlv.length()), tlv);
                return;
            }
            Transaction t = new Transaction(proc, amount, cashback, ++invoiceCounter, new Date());
            synchronized (this) {
                day.add(t);
            }
            String tlv = tlv(0x9F02, bcd(amount, 6)) + tlv(0x9F03, bcd(cashback, 6))
                    + tlv(0x1A04, "VISA") + tlv(0x1A05, "************0002")
                    + tlv(0x1A08, String.format("%06d", (amount * 7 + t.invoice) % 1000000))
                    + tlv(0x1A1F, MID) + tlv(0x1A20, TID) + tlv(0x1B01, Integer.toString(t.invoice));
            answer("2810000", "0", "1", "0", Integer.toString(tlv.length()), tlv);
        } else if (f[1].equals("2881111")) {
            StringBuilder tlv = new StringBuilder();
            List<Transaction> list = getDay();
            for (Transaction t : list) {
                tlv.append(tlv(0x9F21, new SimpleDateFormat("HHmmss").format(t.date)));
                tlv.append(tlv(0x9A, new SimpleDateFormat("yyMMdd").format(t.date)));
                tlv.append(tlv(0x9C, bcd(t.processingCode, 1)));
                tlv.append(tlv(0x9F02, bcd(t.amount, 6)));
                tlv.append(tlv(0x9F03, bcd(t.cashback, 6)));
                tlv.append(tlv(0x1A05, "************0002"));
                tlv.append(tlv(0x1A04, "VISA"));
                tlv.append(tlv(0x1B01, Integer.toString(t.invoice)));
            }
            tlv.append(tlv(0x1A1F, MID)).append(tlv(0x1A20, TID));
            answer("2880300", "0", "1", Integer.toString(list.size()),
                    Integer.toString(tlv.length()), tlv.toString());
        }
    }

    private synchronized void removeFromDay(int proc, long amount, long cashback) {
        for (int i = day.size() - 1; i >= 0; i--) {
            Transaction t = day.get(i);
            if (t.processingCode == proc && t.amount == amount && t.cashback == cashback) {
                day.remove(i);
                return;
            }
        }
    }

    /** BCD digits of value on length bytes, as hex text. */
    private static String bcd(long value, int length) {
        String s = Long.toString(value);
        while (s.length() < length * 2) {
            s = "0" + s;
        }
        return s;
    }

    /** A tag as hex text: tag (1 or 2 bytes), length (1 byte, 00 00 for no data), hex data. */
    private static String tlvHex(int tag, String hexData) {
        int len = hexData.length() / 2;
        String t = tag > 0xFF ? String.format("%04X", tag) : String.format("%02X", tag);
        String l = len == 0 ? "0000" : String.format("%02X", len);
        return t + l + hexData;
    }

    private static String tlv(int tag, String value) {
        boolean numeric = tag == 0x9F21 || tag == 0x9A || tag == 0x9C || tag == 0x9F02 || tag == 0x9F03;
        if (numeric) {
            return tlvHex(tag, value);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.ISO_8859_1)) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return tlvHex(tag, hex.toString());
    }

    private void answer(String... fields) {
        StringBuilder sb = new StringBuilder("|");
        for (String f : fields) {
            sb.append(f).append('|');
        }
        byte[] m = sb.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (rs232) {
            out.write(0x02);
            out.write(m, 0, m.length);
            out.write(0x03);
            int x = 0x03;
            for (byte v : m) {
                x ^= v;
            }
            out.write(x & 0xFF);
        } else {
            out.write(m.length >> 8);
            out.write(m.length & 0xFF);
            out.write(m, 0, m.length);
        }
        send(out.toByteArray());
    }
}
