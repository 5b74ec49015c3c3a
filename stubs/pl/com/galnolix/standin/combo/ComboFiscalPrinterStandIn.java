// Stand-in for a fiscal printer of the Posnet Combo family (Combo DF 1.01, Combo HD), as the
// TFiscalPrinterCombo101 drivers talk to it. The device is not part of this program. It parses each
// frame, checks its CRC, keeps the state a receipt needs and answers as the drivers read it:
//   frame     STX <command> TAB (<2-letter id><value> TAB)* '#' <CRC16, 4 hex digits> ETX; the CRC
//             (TCrc16) covers everything after STX up to the '#'. A command of the immediate
//             queue starts with '!' ("!sdev").
//   reply     STX <command> TAB (<id><value> TAB)* '#' <CRC> ETX. A refused command answers
//             <command> TAB '?' <4-digit error> TAB; a frame error answers ERR TAB '?' <n> TAB
//             (1 unknown command, 2 missing field, 3 bad value, 5 bad CRC). Flags answer T/F.
//   amounts   pr, wa, to, fp, rw, op, om in grosze; rp in hundredths of a percent; il as a decimal.
//   receipt   trinit/trpackinit open it; trline na vt pr il [rd rp|rw] jm st adds a line (st1 =
//             storno); trdiscntbill and trdiscntvat take a discount off; trpayment ty wa na and
//             trpaymentcurr add payments; trend to op om fp fe closes the sale part (to must equal
//             the lines, fp the payments and cover to); with fe0 footer lines (trftrln, trpackprnend) follow
//             and trftrend ends the printout; prncancel cancels it.
//   status    strns to (1 = receipt open), scnt bn fn rd, stot pa..pg fa..fg, vatget va..vg
//             (100 = tax-free, 101 = unused), sfsk cl nu fs, rtcget da yyyy-MM-dd;HH:mm,
//             !sdev ds qe, !sprn pr.
//   other     rtcset, dailyrep (refused while a receipt is open), periodicrepbydates, forms
//             (formstart ... formend; a receipt command while a form is open is refused),
//             ftrcfg, ftrinfoset, discounttypeset, login, logout, opendrwr, papfeed, dbchkplu,
//             showsubtotal, trpack, trfvinit.
// Reached through SerialPortFactory's TCP port at getAddress() ("127.0.0.1;<port>").
package pl.com.galnolix.standin.combo;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.com.galnolix.stela.tools.TCrc16;
import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

/**
 * Answers every frame from memory alone: nothing is printed and no fiscal memory is written, so
 * its receipt counters, daily totals and clock offset start from zero with each new object. A real
 * fiscal printer prints each receipt and report and keeps its totals and counters in fiscal memory
 * across power cycles.
 */
public class ComboFiscalPrinterStandIn extends ASerialDeviceStandIn {

    public static final int ERR_NO_TRANSACTION = 2005;
    public static final int ERR_PRICE = 2006;
    public static final int ERR_QUANTITY = 2007;
    public static final int ERR_TOTAL = 2008;
    public static final int ERR_IN_TRANSACTION = 2038;
    public static final int ERR_PAYMENTS = 2054;
    public static final int ERR_NOTHING_STARTED = 2064;
    public static final int ERR_RATE_INACTIVE = 2102;
    public static final int ERR_FORM_NOT_STARTED = 2505;
    public static final int ERR_FORM_STARTED = 2506;

    private static final char STX = 2;
    private static final char ETX = 3;
    private static final Charset WINDOWS_1250 = Charset.forName("windows-1250");
    /** Rates A..G in percent; 100 = tax-free, 101 = unused. */
    private static final BigDecimal[] VAT_RATES = {new BigDecimal("23.00"), new BigDecimal("8.00"),
            new BigDecimal("5.00"), new BigDecimal("0.00"), new BigDecimal("100"), new BigDecimal("101"),
            new BigDecimal("101")};
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    private static final BigDecimal TEN_THOUSAND = new BigDecimal(10000);

    /** One receipt line as the printer registered it. */
    public static class Line {
        public final String name;
        public final int vatIndex;
        public final BigDecimal price;
        public final BigDecimal quantity;
        /** Value after the line's discount. */
        public final BigDecimal value;
        public final boolean storno;

        Line(String name, int vatIndex, BigDecimal price, BigDecimal quantity, BigDecimal value, boolean storno) {
            this.name = name;
            this.vatIndex = vatIndex;
            this.price = price;
            this.quantity = quantity;
            this.value = value;
            this.storno = storno;
        }
    }

    private static class FrameError extends RuntimeException {
        final int code;

        FrameError(int code) {
            this.code = code;
        }
    }

    private static class Refused extends RuntimeException {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    // frame parsing
    private boolean inFrame = false;
    private final StringBuilder frame = new StringBuilder();

    // device state
    private boolean receiptOpen = false;
    private boolean footerOpen = false;
    private boolean formOpen = false;
    private final List<Line> lines = new ArrayList<Line>();
    private BigDecimal[] receiptByRate = zeros();
    private BigDecimal payments = BigDecimal.ZERO;
    private final List<String> footerLines = new ArrayList<String>();
    private final BigDecimal[] dailyByRate = zeros();
    private int receiptCount = 0;
    private int cancelledCount = 0;
    private int dailyReportCount = 0;
    private long clockOffset = 0;
    private String cashier = "";
    private final List<String> commands = new ArrayList<String>();

    private ComboFiscalPrinterStandIn(int port) throws IOException {
        super(port);
    }

    /** Starts the printer on 127.0.0.1:port (0 = any free port). */
    public static ComboFiscalPrinterStandIn start(int port) throws IOException {
        ComboFiscalPrinterStandIn s = new ComboFiscalPrinterStandIn(port);
        s.startServing();
        return s;
    }

    public synchronized boolean isReceiptOpen() {
        return receiptOpen || footerOpen;
    }

    /** Lines of the receipt now open, or of the last one closed. */
    public synchronized List<Line> getLines() {
        return new ArrayList<Line>(lines);
    }

    /** Total of the receipt now open, or of the last one closed. */
    public synchronized BigDecimal getReceiptTotal() {
        return sum(receiptByRate);
    }

    /** Payments of the receipt now open, or of the last one closed. */
    public synchronized BigDecimal getPayments() {
        return payments;
    }

    /** Footer lines (trftrln) of the last receipt. */
    public synchronized List<String> getFooterLines() {
        return new ArrayList<String>(footerLines);
    }

    /** Cashier set by ftrcfg for the last receipt. */
    public synchronized String getCashier() {
        return cashier;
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

    /** Sales since the last daily report, all rates. */
    public synchronized BigDecimal getDailyTotal() {
        return sum(dailyByRate);
    }

    /** Commands of the frames accepted so far (CRC correct), in order. */
    public synchronized List<String> getCommands() {
        return new ArrayList<String>(commands);
    }

    @Override
    protected void onConnect() {
        inFrame = false;
        frame.setLength(0);
    }

    @Override
    protected void onByte(int b) {
        if (b == STX) {
            inFrame = true;
            frame.setLength(0);
            return;
        }
        if (!inFrame) {
            return;
        }
        if (b == ETX) {
            inFrame = false;
            onFrame(frame.toString());
            return;
        }
        frame.append((char) b);
    }

    private void onFrame(String body) {
        int hash = body.lastIndexOf('#');
        if (hash < 0 || body.length() - hash != 5) {
            sendFrame("ERR", "?" + 15);
            return;
        }
        String core = body.substring(0, hash);
        int crc;
        try {
            crc = Integer.parseInt(body.substring(hash + 1), 16);
        } catch (NumberFormatException e) {
            sendFrame("ERR", "?" + 9);
            return;
        }
        if (crc != TCrc16.calculate(core)) {
            sendFrame("ERR", "?" + 5);
            return;
        }
        String[] parts = core.split("\t", -1);
        String command = parts[0];
        if (command.startsWith("!")) {
            command = command.substring(1);
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].length() == 0) {
                continue;
            }
            if (parts[i].length() < 2) {
                sendFrame("ERR", "?" + 6);
                return;
            }
            params.put(parts[i].substring(0, 2), parts[i].substring(2));
        }
        commands.add(command);
        try {
            execute(command, params);
        } catch (FrameError e) {
            sendFrame("ERR", "?" + e.code);
        } catch (Refused e) {
            sendFrame(command, String.format("?%04d", e.code));
        } catch (NumberFormatException e) {
            sendFrame("ERR", "?" + 3);
        } catch (ParseException e) {
            sendFrame("ERR", "?" + 3);
        }
    }

    private void execute(String command, Map<String, String> p) throws ParseException {
        switch (command) {
            case "strns":
                sendFrame(command, "to" + (receiptOpen || footerOpen ? 1 : 0));
                return;
            case "scnt":
                sendFrame(command, "bn" + receiptCount, "fn0", "rd" + dailyReportCount);
                return;
            case "stot": {
                List<String> out = new ArrayList<String>();
                for (int i = 0; i < VAT_RATES.length; i++) {
                    out.add("p" + (char) ('a' + i) + grosze(dailyByRate[i]));
                }
                for (int i = 0; i < VAT_RATES.length; i++) {
                    out.add("f" + (char) ('a' + i) + "0");
                }
                sendFrame(command, out.toArray(new String[0]));
                return;
            }
            case "vatget": {
                String[] out = new String[VAT_RATES.length];
                for (int i = 0; i < VAT_RATES.length; i++) {
                    out[i] = "v" + (char) ('a' + i) + VAT_RATES[i].toPlainString();
                }
                sendFrame(command, out);
                return;
            }
            case "sfsk":
                sendFrame(command, "cl0", "nuABC12345678", "fsT");
                return;
            case "rtcget":
                sendFrame(command, "da" + new SimpleDateFormat("yyyy-MM-dd;HH:mm", Locale.ROOT).format(now()));
                return;
            case "rtcset":
                clockOffset = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss", Locale.ROOT).parse(need(p, "da")).getTime()
                        - System.currentTimeMillis();
                ok(command);
                return;
            case "sdev":
                sendFrame(command, "ds0", "qeT");
                return;
            case "sprn":
                sendFrame(command, "pr0");
                return;
            case "trinit":
            case "trpackinit":
            case "trfvinit":
                noForm();
                if (receiptOpen || footerOpen) {
                    throw new Refused(ERR_IN_TRANSACTION);
                }
                receiptOpen = true;
                lines.clear();
                receiptByRate = zeros();
                payments = BigDecimal.ZERO;
                footerLines.clear();
                ok(command);
                return;
            case "trline":
                noForm();
                inReceipt();
                addLine(p);
                ok(command);
                return;
            case "trpack":
                noForm();
                inReceipt();
                ok(command);
                return;
            case "trdiscntbill":
                noForm();
                inReceipt();
                discountAll(p);
                ok(command);
                return;
            case "trdiscntvat": {
                noForm();
                inReceipt();
                int vt = Integer.parseInt(need(p, "vt"));
                BigDecimal value = new BigDecimal(need(p, "rw")).divide(HUNDRED);
                receiptByRate[vt] = "1".equals(p.get("rd")) ? receiptByRate[vt].subtract(value)
                        : receiptByRate[vt].add(value);
                ok(command);
                return;
            }
            case "showsubtotal":
                inReceipt();
                ok(command);
                return;
            case "trpayment":
                noForm();
                inReceipt();
                payments = payments.add(new BigDecimal(need(p, "wa")).divide(HUNDRED));
                ok(command);
                return;
            case "trpaymentcurr":
                noForm();
                inReceipt();
                payments = payments.add(new BigDecimal(need(p, "wc")).divide(HUNDRED)
                        .multiply(new BigDecimal(need(p, "ra")).divide(TEN_THOUSAND)).setScale(2, RoundingMode.HALF_UP));
                ok(command);
                return;
            case "trend": {
                noForm();
                inReceipt();
                BigDecimal total = new BigDecimal(need(p, "to")).divide(HUNDRED);
                if (total.compareTo(sum(receiptByRate)) != 0) {
                    throw new Refused(ERR_TOTAL);
                }
                BigDecimal paid = new BigDecimal(need(p, "fp")).divide(HUNDRED);
                if (paid.compareTo(payments) != 0 || paid.compareTo(total) < 0) {
                    throw new Refused(ERR_PAYMENTS);
                }
                receiptOpen = false;
                receiptCount++;
                for (int i = 0; i < dailyByRate.length; i++) {
                    dailyByRate[i] = dailyByRate[i].add(receiptByRate[i]);
                }
                footerOpen = !"1".equals(p.get("fe"));
                ok(command);
                return;
            }
            case "trftrln":
                if (!footerOpen) {
                    throw new Refused(ERR_NOTHING_STARTED);
                }
                footerLines.add(need(p, "na"));
                ok(command);
                return;
            case "trpackprnend":
                if (!footerOpen) {
                    throw new Refused(ERR_NOTHING_STARTED);
                }
                ok(command);
                return;
            case "trftrend":
                if (!footerOpen) {
                    throw new Refused(ERR_NOTHING_STARTED);
                }
                footerOpen = false;
                ok(command);
                return;
            case "prncancel":
                if (receiptOpen) {
                    cancelledCount++;
                }
                receiptOpen = false;
                footerOpen = false;
                formOpen = false;
                ok(command);
                return;
            case "ftrcfg":
                if (p.containsKey("cc")) {
                    cashier = text(p.get("cc"));
                }
                ok(command);
                return;
            case "dailyrep":
            case "periodicrepbydates":
                noForm();
                if (receiptOpen || footerOpen) {
                    throw new Refused(ERR_IN_TRANSACTION);
                }
                if (command.equals("dailyrep")) {
                    need(p, "da");
                    dailyReportCount++;
                    for (int i = 0; i < dailyByRate.length; i++) {
                        dailyByRate[i] = BigDecimal.ZERO;
                    }
                }
                ok(command);
                return;
            case "formstart":
                if (receiptOpen || footerOpen) {
                    throw new Refused(ERR_IN_TRANSACTION);
                }
                if (formOpen) {
                    throw new Refused(2521);
                }
                need(p, "fn");
                formOpen = true;
                ok(command);
                return;
            case "formline":
            case "formcmd":
            case "formbarcode":
                if (!formOpen) {
                    throw new Refused(ERR_FORM_NOT_STARTED);
                }
                need(p, "fn");
                ok(command);
                return;
            case "formend":
                if (!formOpen) {
                    throw new Refused(ERR_FORM_NOT_STARTED);
                }
                formOpen = false;
                ok(command);
                return;
            case "dbchkplu":
                need(p, "na");
                rate(Integer.parseInt(need(p, "vt")));
                sendFrame(command, "blF");
                return;
            case "discounttypeset":
            case "ftrinfoset":
            case "login":
            case "logout":
            case "opendrwr":
            case "papfeed":
                ok(command);
                return;
            default:
                throw new FrameError(1);
        }
    }

    private void addLine(Map<String, String> p) {
        String name = text(need(p, "na"));
        int vt = Integer.parseInt(need(p, "vt"));
        rate(vt);
        BigDecimal price = new BigDecimal(need(p, "pr")).divide(HUNDRED);
        BigDecimal quantity = new BigDecimal(need(p, "il"));
        if (price.signum() <= 0) {
            throw new Refused(ERR_PRICE);
        }
        if (quantity.signum() <= 0) {
            throw new Refused(ERR_QUANTITY);
        }
        BigDecimal value = price.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
        BigDecimal discount = BigDecimal.ZERO;
        if (p.containsKey("rw")) {
            discount = new BigDecimal(p.get("rw")).divide(HUNDRED);
        } else if (p.containsKey("rp")) {
            discount = value.multiply(new BigDecimal(p.get("rp"))).divide(TEN_THOUSAND, 2, RoundingMode.HALF_UP);
        }
        value = "0".equals(p.get("rd")) ? value.add(discount) : value.subtract(discount);
        boolean storno = "1".equals(p.get("st"));
        lines.add(new Line(name, vt, price, quantity, value, storno));
        receiptByRate[vt] = storno ? receiptByRate[vt].subtract(value) : receiptByRate[vt].add(value);
    }

    private void discountAll(Map<String, String> p) {
        BigDecimal total = sum(receiptByRate);
        BigDecimal discount;
        if (p.containsKey("rw")) {
            discount = new BigDecimal(p.get("rw")).divide(HUNDRED);
        } else {
            discount = total.multiply(new BigDecimal(need(p, "rp"))).divide(TEN_THOUSAND, 2, RoundingMode.HALF_UP);
        }
        // the discount is shared out over the rates in proportion to their values
        BigDecimal left = discount;
        int last = -1;
        for (int i = 0; i < receiptByRate.length; i++) {
            if (receiptByRate[i].signum() != 0) {
                last = i;
            }
        }
        for (int i = 0; i <= last && total.signum() != 0; i++) {
            BigDecimal part = i == last ? left
                    : discount.multiply(receiptByRate[i]).divide(total, 2, RoundingMode.HALF_UP);
            receiptByRate[i] = receiptByRate[i].subtract(part);
            left = left.subtract(part);
        }
    }

    private void rate(int vt) {
        if (vt < 0 || vt >= VAT_RATES.length) {
            throw new FrameError(3);
        }
        if (VAT_RATES[vt].compareTo(new BigDecimal(101)) == 0) {
            throw new Refused(ERR_RATE_INACTIVE);
        }
    }

    private void inReceipt() {
        if (!receiptOpen) {
            throw new Refused(ERR_NO_TRANSACTION);
        }
    }

    private void noForm() {
        if (formOpen) {
            throw new Refused(ERR_FORM_STARTED);
        }
    }

    private static String need(Map<String, String> p, String id) {
        String v = p.get(id);
        if (v == null) {
            throw new FrameError(2);
        }
        return v;
    }

    private static String text(String raw) {
        byte[] bytes = new byte[raw.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) raw.charAt(i);
        }
        return new String(bytes, WINDOWS_1250);
    }

    private static BigDecimal[] zeros() {
        BigDecimal[] r = new BigDecimal[VAT_RATES.length];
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

    private static String grosze(BigDecimal value) {
        return value.multiply(HUNDRED).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    private Date now() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    private void ok(String command) {
        sendFrame(command);
    }

    private void sendFrame(String command, String... params) {
        StringBuilder core = new StringBuilder(command).append('\t');
        for (String param : params) {
            core.append(param).append('\t');
        }
        String text = STX + core.toString() + String.format("#%04X", TCrc16.calculate(core.toString())) + ETX;
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        send(bytes);
    }
}
