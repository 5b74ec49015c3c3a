// Stand-in for a fiscal printer (and its fiscal module) of the Thermal family: the printers that
// speak ESC P ... ESC \ frames, as the TFiscalPrinterThermal* drivers and TFiscalModule do. The
// device is not part of this program. It parses each frame, checks its checksum, keeps the state a
// receipt needs and answers the status and error requests:
//   frame     ESC 'P' <params separated by ';'> <mnemonic: one of # $ @ ^ ! and a letter> <data>
//             <checksum> ESC '\'. The checksum is two hex digits: 255 XOR every byte after ESC P up
//             to the checksum. A request without data (e.g. "#s") may come without a checksum.
//   ENQ 0x05  -> 0x60 | FSK 0x08 (fiscal mode) | CMD 0x04 (last command done) | PAR 0x02 (receipt
//             open) | TRF 0x01 (last receipt closed correctly).
//   DLE 0x10  -> 0x70 | ONL 0x04 | PE 0x02 (paper end, setPaperEnd) | ERR 0x01 (setMechanismError).
//   #s        status line, no checksum: "1#X" err;fiscal;work;receipt open;RAM resets;0;yy;mm;dd
//             then "/" rate A../rate D/receipt number/gross A../gross D/gross tax-free/cash/unique no.
//             Errors (the status line's first field): 1 unknown command, 2 checksum, 3 bad data,
//             5 command not allowed in the current state (e.g. an item with no receipt open).
//   #c        clock: "1#C" yy;MM;dd;HH;mm;ss     $c  sets it: params yy;MM;dd;HH;mm;ss
//   #v        type and version: "1#v" type/version
//   $i        module information, param 0 basic (fields ended by CR), param 1 fiscal memory
//   $h        begins a receipt                   $l  item: params line number (0 = storno);
//             data name CR quantity CR vat letter/price/gross/[discount/]
//   $d $L $b  package, discount line, payment: accepted while a receipt is open
//   $e        param 0 cancels the receipt; param 1 ends it, data code CR paid/total/ (a total
//             other than 0.00 must equal the receipt's gross)
//   $y        ends the receipt (full form)       #r  daily report (no receipt open)
//   #i #d     cash in / cash out of the amount before the first '/'
// Replies other than #s carry a checksum. Reached through SerialPortFactory's TCP port at
// getAddress() ("127.0.0.1;<port>").
package pl.com.galnolix.standin.fiscalprinter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public class ThermalFiscalPrinterStandIn extends ASerialDeviceStandIn {

    public static final int ERR_UNKNOWN_COMMAND = 1;
    public static final int ERR_CHECKSUM = 2;
    public static final int ERR_BAD_DATA = 3;
    public static final int ERR_STATE = 5;

    private static final Pattern FRAME = Pattern.compile("^([0-9;]*)([#$@^!][A-Za-z])(.*)$", Pattern.DOTALL);
    private static final char[] VAT_LETTERS = {'A', 'B', 'C', 'D'};
    private static final BigDecimal[] VAT_RATES = {new BigDecimal("23.00"), new BigDecimal("8.00"),
            new BigDecimal("5.00"), new BigDecimal("0.00")};

    /** One sold (or cancelled) receipt line. */
    public static class Item {
        public final String name;
        public final BigDecimal quantity;
        public final char vat;
        public final BigDecimal price;
        public final BigDecimal gross;
        public final boolean storno;

        Item(String name, BigDecimal quantity, char vat, BigDecimal price, BigDecimal gross, boolean storno) {
            this.name = name;
            this.quantity = quantity;
            this.vat = vat;
            this.price = price;
            this.gross = gross;
            this.storno = storno;
        }
    }

    // frame parsing
    private boolean inFrame = false;
    private boolean afterEsc = false;
    private final StringBuilder frame = new StringBuilder();

    // device state
    private int lastError = 0;
    private boolean lastCommandOk = true;
    private boolean lastReceiptOk = true;
    private boolean receiptOpen = false;
    private final List<Item> items = new ArrayList<Item>();
    private BigDecimal receiptGross = BigDecimal.ZERO;
    private final Map<Character, BigDecimal> dailyGross = new LinkedHashMap<Character, BigDecimal>();
    private BigDecimal cash = BigDecimal.ZERO;
    private int receiptCount = 0;
    private int cancelledCount = 0;
    private int dailyReportCount = 0;
    private long clockOffset = 0;
    private Date lastRecord = new Date();
    private boolean paperEnd = false;
    private boolean mechanismError = false;
    private final List<String> commands = new ArrayList<String>();

    private ThermalFiscalPrinterStandIn(int port) throws IOException {
        super(port);
        clearDailyTotals();
    }

    /** Starts the printer on 127.0.0.1:port (0 = any free port). */
    public static ThermalFiscalPrinterStandIn start(int port) throws IOException {
        ThermalFiscalPrinterStandIn s = new ThermalFiscalPrinterStandIn(port);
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

    /** Gross of the receipt now open, or of the last one closed. */
    public synchronized BigDecimal getReceiptGross() {
        return receiptGross;
    }

    public synchronized int getReceiptCount() {
        return receiptCount;
    }

    public synchronized int getCancelledCount() {
        return cancelledCount;
    }

    public synchronized int getDailyReportCount() {
        return dailyReportCount;
    }

    public synchronized BigDecimal getCash() {
        return cash;
    }

    public synchronized int getLastError() {
        return lastError;
    }

    /** Mnemonics of the frames accepted so far (checksum correct), in order. */
    public synchronized List<String> getCommands() {
        return new ArrayList<String>(commands);
    }

    public synchronized void setPaperEnd(boolean aPaperEnd) {
        paperEnd = aPaperEnd;
    }

    public synchronized void setMechanismError(boolean aError) {
        mechanismError = aError;
    }

    @Override
    protected void onConnect() {
        inFrame = false;
        afterEsc = false;
        frame.setLength(0);
    }

    @Override
    protected void onByte(int b) {
        if (inFrame) {
            if (afterEsc) {
                afterEsc = false;
                if (b == '\\') {
                    inFrame = false;
                    onFrame(frame.toString());
                    frame.setLength(0);
                    return;
                }
                frame.append((char) 27);
            }
            if (b == 27) {
                afterEsc = true;
            } else {
                frame.append((char) b);
            }
            return;
        }
        if (afterEsc) {
            afterEsc = false;
            if (b == 'P') {
                inFrame = true;
                frame.setLength(0);
            }
            return;
        }
        switch (b) {
            case 27:
                afterEsc = true;
                break;
            case 5: // ENQ
                send(new byte[]{(byte) (0x60 | 0x08 | (lastCommandOk ? 0x04 : 0) | (receiptOpen ? 0x02 : 0)
                        | (lastReceiptOk ? 0x01 : 0))});
                break;
            case 16: // DLE
                send(new byte[]{(byte) (0x70 | 0x04 | (paperEnd ? 0x02 : 0) | (mechanismError ? 0x01 : 0))});
                break;
            default:
                // other control bytes (BEL, CAN, DC2) need no answer
                break;
        }
    }

    private void onFrame(String body) {
        Matcher m = FRAME.matcher(body);
        if (!m.matches()) {
            fail(ERR_UNKNOWN_COMMAND);
            return;
        }
        String[] params = m.group(1).length() == 0 ? new String[0] : m.group(1).split(";", -1);
        String mnemonic = m.group(2);
        String rest = m.group(3);
        String data;
        if (rest.length() >= 2 && checksum(body.substring(0, body.length() - 2))
                .equalsIgnoreCase(rest.substring(rest.length() - 2))) {
            data = rest.substring(0, rest.length() - 2);
        } else if (rest.length() == 0) {
            data = "";
        } else {
            fail(ERR_CHECKSUM);
            return;
        }
        commands.add(mnemonic);
        try {
            execute(params, mnemonic, data);
        } catch (RuntimeException e) {
            // unparsable numbers or missing fields
            fail(ERR_BAD_DATA);
        }
    }

    private void execute(String[] params, String mnemonic, String data) {
        int p0 = params.length > 0 && params[0].length() > 0 ? Integer.parseInt(params[0]) : 0;
        switch (mnemonic) {
            case "#s":
                sendReply(statusLine(), false);
                return;
            case "#c":
                sendReply("1#C" + new SimpleDateFormat("yy;MM;dd;HH;mm;ss", Locale.ROOT).format(now()), true);
                return;
            case "#v":
                sendReply("1#vTHERMAL/4.01", true);
                return;
            case "$i":
                sendReply("1#i" + (p0 == 0 ? basicInfo() : fiscalMemoryInfo()), true);
                return;
            case "$c": {
                Date set = parseDate(params);
                clockOffset = set.getTime() - System.currentTimeMillis();
                ok();
                return;
            }
            case "$h":
                if (receiptOpen) {
                    fail(ERR_STATE);
                    return;
                }
                receiptOpen = true;
                items.clear();
                receiptGross = BigDecimal.ZERO;
                ok();
                return;
            case "$l":
                if (!receiptOpen) {
                    fail(ERR_STATE);
                    return;
                }
                addItem(p0 == 0, data);
                ok();
                return;
            case "$d":
            case "$L":
            case "$b":
                if (!receiptOpen) {
                    fail(ERR_STATE);
                    return;
                }
                ok();
                return;
            case "$e":
                if (p0 == 0) {
                    if (receiptOpen) {
                        receiptOpen = false;
                        cancelledCount++;
                        lastReceiptOk = false;
                    }
                    ok();
                    return;
                }
                if (!receiptOpen) {
                    fail(ERR_STATE);
                    return;
                }
                String[] amounts = data.substring(data.indexOf('\r') + 1).split("/");
                BigDecimal total = amounts.length > 1 ? new BigDecimal(amounts[1].trim()) : BigDecimal.ZERO;
                if (total.signum() != 0 && total.compareTo(receiptGross) != 0) {
                    fail(ERR_BAD_DATA);
                    return;
                }
                closeReceipt();
                return;
            case "$y":
                if (!receiptOpen) {
                    fail(ERR_STATE);
                    return;
                }
                closeReceipt();
                return;
            case "#r":
                if (receiptOpen) {
                    fail(ERR_STATE);
                    return;
                }
                dailyReportCount++;
                clearDailyTotals();
                lastRecord = now();
                ok();
                return;
            case "#i":
            case "#d": {
                if (receiptOpen) {
                    fail(ERR_STATE);
                    return;
                }
                BigDecimal amount = new BigDecimal(data.split("/")[0].trim());
                cash = mnemonic.equals("#i") ? cash.add(amount) : cash.subtract(amount);
                ok();
                return;
            }
            default:
                fail(ERR_UNKNOWN_COMMAND);
        }
    }

    private void addItem(boolean storno, String data) {
        String[] lines = data.split("\r", -1);
        String name = lines[0];
        BigDecimal quantity = new BigDecimal(lines[1].trim());
        String[] fields = lines[2].split("/");
        char vat = fields[0].charAt(0);
        BigDecimal price = new BigDecimal(fields[1].trim());
        BigDecimal gross = new BigDecimal(fields[2].trim());
        if (rateIndex(vat) < 0 && vat != 'G') {
            throw new IllegalArgumentException("vat " + vat);
        }
        items.add(new Item(name, quantity, vat, price, gross, storno));
        receiptGross = storno ? receiptGross.subtract(gross) : receiptGross.add(gross);
    }

    private void closeReceipt() {
        receiptOpen = false;
        receiptCount++;
        lastReceiptOk = true;
        for (Item item : items) {
            BigDecimal sum = dailyGross.get(item.vat);
            dailyGross.put(item.vat, item.storno ? sum.subtract(item.gross) : sum.add(item.gross));
        }
        cash = cash.add(receiptGross);
        lastRecord = now();
        ok();
    }

    private String statusLine() {
        StringBuilder s = new StringBuilder("1#X");
        s.append(lastError).append(';').append(1).append(';').append(0).append(';')
                .append(receiptOpen ? 1 : 0).append(';').append(0).append(';').append(0).append(';')
                .append(new SimpleDateFormat("yy;MM;dd", Locale.ROOT).format(lastRecord));
        for (BigDecimal rate : VAT_RATES) {
            s.append('/').append(rate.toPlainString());
        }
        s.append('/').append(receiptCount);
        for (BigDecimal gross : dailyGross.values()) {
            s.append('/').append(gross.setScale(2, RoundingMode.HALF_UP).toPlainString());
        }
        s.append('/').append(cash.setScale(2, RoundingMode.HALF_UP).toPlainString());
        s.append('/').append("ABC12345678");
        return s.toString();
    }

    private String basicInfo() {
        return "THERMAL\r4.01\r1.00\rPOSNET\r1.0\r1\r" + 57 + "\r1\r" + 2048 + "\r";
    }

    private String fiscalMemoryInfo() {
        String fiscalised = new SimpleDateFormat("yy/MM/dd", Locale.ROOT).format(new Date(0));
        return 2048 + "\r16\r1\rABC12345678\r1234567890\r" + 1830 + "\r" + (dailyReportCount + receiptCount) + "\r"
                + 1830 + "\r" + dailyReportCount + "\r200\r0\r30\r1\r5\r1\r" + fiscalised + "\r\rPLN\r";
    }

    private void clearDailyTotals() {
        dailyGross.clear();
        for (char letter : VAT_LETTERS) {
            dailyGross.put(letter, BigDecimal.ZERO);
        }
        dailyGross.put('G', BigDecimal.ZERO);
    }

    private static int rateIndex(char vat) {
        for (int i = 0; i < VAT_LETTERS.length; i++) {
            if (VAT_LETTERS[i] == vat) {
                return i;
            }
        }
        return -1;
    }

    private Date parseDate(String[] p) {
        if (p.length < 5) {
            throw new IllegalArgumentException("date");
        }
        String text = String.format(Locale.ROOT, "%s;%s;%s;%s;%s;%s", p[0], p[1], p[2], p[3], p[4], p.length > 5 ? p[5] : "0");
        try {
            SimpleDateFormat f = new SimpleDateFormat("yy;MM;dd;HH;mm;ss", Locale.ROOT);
            f.setLenient(false);
            return f.parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Date now() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    private void ok() {
        lastError = 0;
        lastCommandOk = true;
    }

    private void fail(int error) {
        lastError = error;
        lastCommandOk = false;
    }

    private void sendReply(String body, boolean withChecksum) {
        String reply = "\u001bP" + body + (withChecksum ? checksum(body) : "") + "\u001b\\";
        send(reply.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** 255 XOR every byte of the text, as two hex digits. */
    static String checksum(String text) {
        int sum = 255;
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            sum ^= b;
        }
        return String.format("%02X", sum & 255);
    }
}
