// Stand-in for a fiscal printer speaking the Elzab protocol (Elzab Mera, Omega), as the
// TFiscalPrinterOmega14 / TFiscalPrinterElzabMera30x drivers talk to it. The device is not part of
// this program. Each command is ESC <command byte> followed by data whose length the command
// fixes; the stand-in parses it, keeps the state a receipt needs and answers:
//   ESC 0x94, ESC 0x95   status bytes 1 and 2 (1: bit 5 VAT error; 2: bit 1 paper end).
//   commands answered with ACK (0x06, NAK 0x15 when refused) right after the command byte:
//     0x21 begin receipt, 0x24 finish receipt (NAK when the total given by 0x07 is not the sum of
//     the lines), 0x25 daily report, 0x31 periodic report (13 bytes, then result byte 0),
//     0x36 clock correction (3 bytes: forward flag, minutes tens, units), 0x43 cashier (4),
//     0x4d invoice number (20, then result byte 0), 0x57 drawer, 0x73 formatted printout (up to
//     ESC 'Q'), and the reads 0x40 clock (12 digits YYMMDDhhmmss), 0xd1 VAT table (7 x 2 bytes,
//     high first, rate x 100; 16384 tax-free, 32768 undefined), 0x66 receipt counter and
//     0xd9 report counter (2 bytes, low first), 0x71 unique number (11), 0xda totals (7 x 5 bytes,
//     grosze, low first), 0xff firmware (1).
//   commands without ACK: 0x05 item (61 bytes: storno, name 40, discount flag, quantity x 1000,
//     3, unit 4, price, ESC, VAT digit, value; numbers 4 bytes low first), 0x06 item (name 28,
//     49 bytes), 0x18 discount of the last item ('-' or ' ', value), 0x1a discount on a VAT rate
//     (69), 0x19 receipt discount (ESC + percent, or sign + value), 0x07 receipt total (4),
//     0x09 extra line (up to LF), 0x81 payment / 0x82 change (type digit, label 13, value),
//     0x17 package (10, then ACK), 0x23 cancel (answers one byte), 0x2a, 0x80,
//     0x4e buyer (240) and 0x4f buyer NIP (13), each answering result byte 0.
// VAT digits 1 2 3 4 6 7 5 stand for the table positions A..G. An item whose digit has no rate
// sets the VAT error bit. Reached through SerialPortFactory's TCP port at getAddress().
package pl.com.galnolix.standin.elzab;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public class ElzabFiscalPrinterStandIn extends ASerialDeviceStandIn {

    private static final int ESC = 0x1b;
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int TAX_FREE = 16384;
    private static final int UNDEFINED = 32768;
    /** VAT table, positions A..G, rates x 100. */
    private static final int[] RATES = {2300, 800, 500, 0, UNDEFINED, UNDEFINED, TAX_FREE};
    /** Table position of the VAT digits '1'..'7'. */
    private static final int[] POSITION_OF_DIGIT = {0, 1, 2, 3, 6, 4, 5};
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** One receipt line as the printer registered it. */
    public static class Item {
        public final String name;
        public final BigDecimal quantity;
        public final BigDecimal price;
        public final char vatLetter;
        /** Value of the line less its discount line. */
        public BigDecimal value;
        public final boolean storno;

        Item(String name, BigDecimal quantity, BigDecimal price, char vatLetter, BigDecimal value, boolean storno) {
            this.name = name;
            this.quantity = quantity;
            this.price = price;
            this.vatLetter = vatLetter;
            this.value = value;
            this.storno = storno;
        }
    }

    private enum DataEnd { FIXED, LINE_FEED, ESC_Q, DISCOUNT }

    // parsing
    private boolean afterEsc = false;
    private int command = -1;
    private DataEnd dataEnd;
    private int dataLength;
    private final StringBuilder data = new StringBuilder();

    // device state
    private int status1 = 0;
    private boolean paperEnd = false;
    private boolean receiptOpen = false;
    private final List<Item> items = new ArrayList<Item>();
    private final BigDecimal[] receiptByRate = zeros();
    private BigDecimal receiptDiscount = BigDecimal.ZERO;
    private BigDecimal declaredTotal = null;
    private BigDecimal payments = BigDecimal.ZERO;
    private final List<String> extraLines = new ArrayList<String>();
    private final BigDecimal[] dailyByRate = zeros();
    private int receiptCount = 0;
    private int cancelledCount = 0;
    private int reportCount = 0;
    private long clockOffset = 0;
    private final List<Integer> commands = new ArrayList<Integer>();

    private ElzabFiscalPrinterStandIn(int port) throws IOException {
        super(port);
    }

    /** Starts the printer on 127.0.0.1:port (0 = any free port). */
    public static ElzabFiscalPrinterStandIn start(int port) throws IOException {
        ElzabFiscalPrinterStandIn s = new ElzabFiscalPrinterStandIn(port);
        s.startServing();
        return s;
    }

    public synchronized boolean isReceiptOpen() {
        return receiptOpen;
    }

    /** Lines of the receipt now open, or of the last one closed. */
    public synchronized List<Item> getItems() {
        return new ArrayList<Item>(items);
    }

    /** Total of the receipt now open, or of the last one closed. */
    public synchronized BigDecimal getReceiptTotal() {
        return sum(receiptByRate).subtract(receiptDiscount);
    }

    /** Payments of the receipt now open, or of the last one closed (change taken off). */
    public synchronized BigDecimal getPayments() {
        return payments;
    }

    /** Extra lines (0x09) of the receipt now open, or of the last one closed. */
    public synchronized List<String> getExtraLines() {
        return new ArrayList<String>(extraLines);
    }

    public synchronized int getReceiptCount() {
        return receiptCount;
    }

    public synchronized int getCancelledCount() {
        return cancelledCount;
    }

    public synchronized int getReportCount() {
        return reportCount;
    }

    /** Sales since the last daily report, all rates. */
    public synchronized BigDecimal getDailyTotal() {
        return sum(dailyByRate);
    }

    /** Command bytes received so far, in order (status requests left out). */
    public synchronized List<Integer> getCommands() {
        return new ArrayList<Integer>(commands);
    }

    /** Paper runs out (true) or is put back (false). */
    public synchronized void setPaperEnd(boolean aPaperEnd) {
        paperEnd = aPaperEnd;
    }

    @Override
    protected void onConnect() {
        afterEsc = false;
        command = -1;
        data.setLength(0);
    }

    @Override
    protected void onByte(int b) {
        if (command >= 0) {
            collect(b);
            return;
        }
        if (!afterEsc) {
            afterEsc = b == ESC;
            return;
        }
        afterEsc = false;
        startCommand(b);
    }

    private void startCommand(int cmd) {
        switch (cmd) {
            case 0x94: {
                int s = status1;
                status1 = 0; // an error is reported once
                send(s);
                return;
            }
            case 0x95:
                send(paperEnd ? 0x02 : 0);
                return;
            default:
                break;
        }
        commands.add(cmd);
        data.setLength(0);
        dataEnd = DataEnd.FIXED;
        switch (cmd) {
            case 0x05: dataLength = 61; break;
            case 0x06: dataLength = 49; break;
            case 0x07: case 0x43: dataLength = 4; break;
            case 0x17: dataLength = 10; break;
            case 0x18: dataLength = 5; break;
            case 0x1a: dataLength = 69; break;
            case 0x31: dataLength = 13; break;
            case 0x36: dataLength = 3; break;
            case 0x4d: dataLength = 20; break;
            case 0x4e: dataLength = 240; break;
            case 0x4f: dataLength = 13; break;
            case 0x81: case 0x82: dataLength = 18; break;
            case 0x09: dataEnd = DataEnd.LINE_FEED; break;
            case 0x73: dataEnd = DataEnd.ESC_Q; break;
            case 0x19: dataEnd = DataEnd.DISCOUNT; break;
            default: dataLength = 0; break;
        }
        if (answersAck(cmd)) {
            if (refused(cmd)) {
                send(NAK); // the driver sends no data after a NAK
                return;
            }
            send(ACK);
        }
        command = cmd;
        if (dataEnd == DataEnd.FIXED && dataLength == 0) {
            finish();
        }
    }

    private void collect(int b) {
        data.append((char) b);
        boolean complete;
        switch (dataEnd) {
            case LINE_FEED:
                complete = b == '\n';
                break;
            case ESC_Q:
                complete = data.length() >= 2 && b == 'Q' && data.charAt(data.length() - 2) == ESC;
                break;
            case DISCOUNT:
                complete = data.length() == (data.charAt(0) == ESC ? 2 : 5);
                break;
            default:
                complete = data.length() == dataLength;
        }
        if (complete) {
            finish();
        }
    }

    private void finish() {
        int cmd = command;
        String d = data.toString();
        command = -1;
        execute(cmd, d);
    }

    private static boolean answersAck(int cmd) {
        switch (cmd) {
            case 0x21: case 0x24: case 0x25: case 0x31: case 0x36: case 0x40: case 0x43: case 0x4d:
            case 0x57: case 0x66: case 0x71: case 0x73: case 0xd1: case 0xd9: case 0xda: case 0xff:
                return true;
            default:
                return false;
        }
    }

    /** Whether an ACK command is refused in the current state. */
    private boolean refused(int cmd) {
        switch (cmd) {
            case 0x21: case 0x25: case 0x31: case 0x4d:
                return receiptOpen;
            case 0x24:
                return !receiptOpen || declaredTotal == null || declaredTotal.compareTo(getReceiptTotal()) != 0;
            default:
                return false;
        }
    }

    private void execute(int cmd, String d) {
        switch (cmd) {
            case 0x21:
            case 0x4d:
                openReceipt();
                if (cmd == 0x4d) {
                    send(0);
                }
                return;
            case 0x05:
                addItem(d, 40);
                return;
            case 0x06:
                addItem(d, 28);
                return;
            case 0x18:
                if (receiptOpen && !items.isEmpty()) {
                    Item last = items.get(items.size() - 1);
                    BigDecimal v = amount(d.substring(1), 2);
                    BigDecimal change = d.charAt(0) == '-' ? v.negate() : v;
                    last.value = last.value.add(change);
                    int pos = position(last.vatLetter);
                    receiptByRate[pos] = receiptByRate[pos].add(change);
                }
                return;
            case 0x1a:
                if (receiptOpen) {
                    int pos = positionOfDigit('0' + d.charAt(42));
                    BigDecimal v = amount(d.substring(43, 47), 2);
                    receiptByRate[pos] = d.charAt(1) == 'R' ? receiptByRate[pos].subtract(v) : receiptByRate[pos].add(v);
                }
                return;
            case 0x19:
                if (receiptOpen) {
                    BigDecimal total = sum(receiptByRate);
                    if (d.charAt(0) == ESC) {
                        receiptDiscount = total.multiply(new BigDecimal(d.charAt(1))).divide(HUNDRED, 2, RoundingMode.HALF_UP);
                    } else {
                        BigDecimal v = amount(d.substring(1), 2);
                        receiptDiscount = d.charAt(0) == '-' ? v : v.negate();
                    }
                }
                return;
            case 0x07:
                declaredTotal = amount(d, 2);
                return;
            case 0x09:
                if (receiptOpen) {
                    extraLines.add(d.substring(0, d.length() - 1));
                }
                return;
            case 0x81:
            case 0x82:
                if (receiptOpen) {
                    BigDecimal v = amount(d.substring(14), 2);
                    payments = cmd == 0x81 ? payments.add(v) : payments.subtract(v);
                }
                return;
            case 0x24:
                receiptOpen = false;
                receiptCount++;
                for (int i = 0; i < RATES.length; i++) {
                    dailyByRate[i] = dailyByRate[i].add(receiptByRate[i]);
                }
                if (receiptDiscount.signum() != 0) {
                    int first = firstUsedRate();
                    dailyByRate[first] = dailyByRate[first].subtract(receiptDiscount);
                }
                return;
            case 0x23:
                if (receiptOpen) {
                    cancelledCount++;
                }
                receiptOpen = false;
                send(ACK);
                return;
            case 0x25:
                reportCount++;
                for (int i = 0; i < dailyByRate.length; i++) {
                    dailyByRate[i] = BigDecimal.ZERO;
                }
                return;
            case 0x31:
            case 0x4e:
            case 0x4f:
                send(0);
                return;
            case 0x17:
                send(ACK);
                return;
            case 0x36: {
                int minutes = d.charAt(1) * 10 + d.charAt(2);
                clockOffset += (d.charAt(0) == 1 ? 1 : -1) * minutes * 60000L;
                return;
            }
            case 0x40:
                send(clock());
                return;
            case 0xd1: {
                byte[] r = new byte[RATES.length * 2];
                for (int i = 0; i < RATES.length; i++) {
                    r[i * 2] = (byte) (RATES[i] >> 8);
                    r[i * 2 + 1] = (byte) RATES[i];
                }
                send(r);
                return;
            }
            case 0x66:
                send(new byte[]{(byte) receiptCount, (byte) (receiptCount >> 8)});
                return;
            case 0xd9:
                send(new byte[]{(byte) reportCount, (byte) (reportCount >> 8)});
                return;
            case 0x71:
                send("ELZ12345678".getBytes());
                return;
            case 0xff:
                send(0x31);
                return;
            case 0xda: {
                byte[] r = new byte[RATES.length * 5];
                for (int i = 0; i < RATES.length; i++) {
                    long grosze = dailyByRate[i].multiply(HUNDRED).longValue();
                    for (int k = 0; k < 5; k++) {
                        r[i * 5 + k] = (byte) (grosze >> (8 * k));
                    }
                }
                send(r);
                return;
            }
            default:
                // 0x2a, 0x43, 0x57, 0x73, 0x80 need no more than the ACK (if any)
                return;
        }
    }

    private void openReceipt() {
        receiptOpen = true;
        items.clear();
        for (int i = 0; i < receiptByRate.length; i++) {
            receiptByRate[i] = BigDecimal.ZERO;
        }
        receiptDiscount = BigDecimal.ZERO;
        declaredTotal = null;
        payments = BigDecimal.ZERO;
        extraLines.clear();
    }

    private void addItem(String d, int nameWidth) {
        if (!receiptOpen) {
            return;
        }
        int p = 1 + nameWidth + 1;
        boolean storno = d.charAt(0) == '-';
        String name = d.substring(1, 1 + nameWidth).trim();
        BigDecimal quantity = amount(d.substring(p, p + 4), 3);
        BigDecimal price = amount(d.substring(p + 9, p + 13), 2);
        if (d.charAt(p + 13) != ESC) {
            status1 |= 0x20;
            return;
        }
        int pos = positionOfDigit(d.charAt(p + 14));
        if (pos < 0 || RATES[pos] == UNDEFINED) {
            status1 |= 0x20; // VAT error
            return;
        }
        BigDecimal value = amount(d.substring(p + 15, p + 19), 2);
        items.add(new Item(name, quantity, price, (char) ('A' + pos), value, storno));
        receiptByRate[pos] = storno ? receiptByRate[pos].subtract(value) : receiptByRate[pos].add(value);
    }

    private int firstUsedRate() {
        for (int i = 0; i < receiptByRate.length; i++) {
            if (receiptByRate[i].signum() != 0) {
                return i;
            }
        }
        return 0;
    }

    private static int positionOfDigit(int digit) {
        int i = digit - '1';
        return i >= 0 && i < POSITION_OF_DIGIT.length ? POSITION_OF_DIGIT[i] : -1;
    }

    private static int position(char letter) {
        return letter - 'A';
    }

    /** Four bytes, low first, as a number with the given decimals. */
    private static BigDecimal amount(String bytes, int decimals) {
        long v = 0;
        for (int i = 3; i >= 0; i--) {
            v = (v << 8) | (bytes.charAt(i) & 0xff);
        }
        return BigDecimal.valueOf((int) v, decimals);
    }

    private byte[] clock() {
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        int[] parts = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        byte[] r = new byte[12];
        for (int i = 0; i < parts.length; i++) {
            r[i * 2] = (byte) (parts[i] / 10);
            r[i * 2 + 1] = (byte) (parts[i] % 10);
        }
        return r;
    }

    private static BigDecimal[] zeros() {
        BigDecimal[] r = new BigDecimal[RATES.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = BigDecimal.ZERO;
        }
        return r;
    }

    private static BigDecimal sum(BigDecimal[] values) {
        BigDecimal s = BigDecimal.ZERO;
        for (BigDecimal v : values) {
            s = s.add(v);
        }
        return s;
    }

    private void send(int b) {
        send(new byte[]{(byte) b});
    }
}
