// Stand-in for the non-integrated Ingenico iPP3XX card terminal as the eService and PayTel
// soft-terminals run it (pl.com.galnolix.cardpayment.eservice2, ...cardpayment.paytel2); the
// terminal is not part of this program. A loopback server (127.0.0.1) reached by a socket
// (Ethernet: host/port settings) or over SerialPortFactory's TCP port ("127.0.0.1;<port>", RS232).
// Each request is a frame STX, text (UTF-8), ETX, LRC (XOR of the text bytes and ETX); the text
// is fields separated by FS: the function and its arguments. The answer is framed the same way:
// the function, an error code (0 = done) and the results. A frame with a wrong LRC is ignored.
//   trStatus              -> status (hex), seqNo, query flag 0, screen text, "", 0, 0
//   trBeginPurchase(amount in grosze, data), trBeginRefund(amount, POS transaction number),
//   trBeginReversal(amount, POS transaction number)
//                         -> error 7 unless idle; the result is decided at once and the status
//                            becomes 06 (waiting for trEnd)
//   trBeginDailyReport    -> as above, transaction type 31; after its trEnd the approved
//                            transactions form the closed batch and the status becomes 0D
//   trEnd                 -> type, result, number, 32 comma-separated details (authorisation
//                            code, ..., amount in grosze at 11, "A" = PIN at 12, ...);
//                            status back to 00 (or 0D after the day report)
//   trLastTransaction     -> the last trEnd again, error 8 when there is none
//   trReconData(n)        -> the n-th transaction of the closed batch, error 8 past the last
//   trReconInfo           -> total (PLN), count, status, acquirer, batch no, date, time, 0, TID;
//                            clears the closed batch, status 00
//   trData(seqNo, text)   -> accepted and ignored (this terminal asks no questions)
// The authorisation code is computed from the transaction number and amount.
// Decline rule, computed from the amount received: an amount ending in .13 (grosze % 100 == 13)
// is declined (result 01), every other amount is approved (result 00).
package pl.com.galnolix.standin.ipp3xx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public class Ipp3xxStandIn extends ASerialDeviceStandIn {

    public static final String MID = "000987654321";
    public static final String TID = "IPP30001";
    private static final int STX = 0x02, ETX = 0x03, FS = 0x1C;

    private final String acquirer;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame = false, awaitLrc = false;
    private int lrc = 0;

    private int status = 0x00;
    private int seqNo = 0;
    private String text = "";
    private int number = 0, batchNo = 1;
    /** {type, result, number, amount, time} */
    private long[] pending = null, last = null;
    private final List<long[]> batch = new ArrayList<long[]>();
    private final List<long[]> closed = new ArrayList<long[]>();
    private final List<String> requests = new ArrayList<String>();

    private Ipp3xxStandIn(int port, String acquirer) throws IOException {
        super(port);
        this.acquirer = acquirer;
    }

    /**
     * Starts the terminal on 127.0.0.1:port (0 = any free port).
     * @param acquirer name of the card service, e.g. "eService" or "PayTel"
     */
    public static Ipp3xxStandIn start(int port, String acquirer) throws IOException {
        Ipp3xxStandIn s = new Ipp3xxStandIn(port, acquirer);
        s.startServing();
        return s;
    }

    /** The functions requested so far with their arguments, e.g. "trBeginPurchase 1250". */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    @Override
    protected void onConnect() {
        frame.reset();
        inFrame = false;
        awaitLrc = false;
    }

    @Override
    protected void onByte(int b) {
        if (awaitLrc) {
            awaitLrc = false;
            inFrame = false;
            if ((lrc & 0xFF) == b) {
                answer(new String(frame.toByteArray(), StandardCharsets.UTF_8).split(String.valueOf((char) FS), -1));
            }
        } else if (inFrame) {
            lrc ^= b;
            if (b == ETX) {
                awaitLrc = true;
            } else {
                frame.write(b);
            }
        } else if (b == STX) {
            inFrame = true;
            lrc = 0;
            frame.reset();
        }
    }

    private void answer(String[] f) {
        String fn = f[0];
        if (!fn.equals("trStatus")) {
            requests.add(fn + (f.length > 1 ? " " + f[1] : ""));
        }
        if (fn.equals("trStatus")) {
            send(fn, "0", String.format("%02X", status), String.valueOf(seqNo), "0", text, "", "0", "0");
        } else if (fn.startsWith("trBegin")) {
            if (status != 0x00) {
                send(fn, "7");
                return;
            }
            long amount = f.length > 1 ? Long.parseLong(f[1]) : 0;
            int type = fn.equals("trBeginPurchase") ? 1 : fn.equals("trBeginRefund") ? 6
                    : fn.equals("trBeginReversal") ? 0x81 : 31;
            int result = amount % 100 == 13 ? 1 : 0;
            pending = new long[]{type, result, result == 0 && type != 31 ? ++number : 0, amount, System.currentTimeMillis()};
            status = 0x06;
            seqNo++;
            text = result == 0 ? "Akceptacja" : "Odmowa";
            send(fn, "0");
        } else if (fn.equals("trEnd")) {
            if (status != 0x06) {
                send(fn, "7");
                return;
            }
            long[] t = pending;
            pending = null;
            last = t;
            status = 0x00;
            if (t[0] == 31) {
                closed.clear();
                closed.addAll(batch);
                batch.clear();
                status = 0x0D;
            } else if (t[1] == 0) {
                batch.add(t);
            }
            seqNo++;
            text = "";
            sendEnd(fn, t);
        } else if (fn.equals("trLastTransaction")) {
            if (last == null) {
                send(fn, "8");
            } else {
                sendEnd(fn, last);
            }
        } else if (fn.equals("trReconData")) {
            int n = f.length > 1 ? Integer.parseInt(f[1]) : 0;
            if (status != 0x0D || n < 1 || n > closed.size()) {
                send(fn, "8");
            } else {
                sendEnd(fn, closed.get(n - 1));
            }
        } else if (fn.equals("trReconInfo")) {
            long total = 0;
            for (long[] t : closed) {
                total += t[0] == 6 ? -t[3] : t[3];
            }
            Date now = new Date();
            send(fn, "0", String.format("%d.%02d", total / 100, Math.abs(total % 100)), String.valueOf(closed.size()), "1",
                    acquirer, String.valueOf(batchNo++), new SimpleDateFormat("yyyy-MM-dd").format(now),
                    new SimpleDateFormat("HH:mm:ss").format(now), "0", TID);
            closed.clear();
            status = 0x00;
        } else if (fn.equals("trData")) {
            send(fn, "0");
        } else {
            send(fn, "2");
        }
    }

    /** trEnd-shaped answer for one transaction. */
    private void sendEnd(String fn, long[] t) {
        Date d = new Date(t[4]);
        String auth = t[1] == 0 && t[0] != 31 ? String.format("%06d", (t[2] * 7919 + t[3]) % 1000000) : "";
        String[] details = {auth, t[1] == 0 ? "AKCEPTACJA" : "ODMOWA", MID, "************0002",
                new SimpleDateFormat("yyyy-MM-dd").format(d), new SimpleDateFormat("HH:mm:ss").format(d), "VISA", "P",
                TID, String.valueOf(t[2]), "1", String.valueOf(t[3]), "A", "0001", String.format("%016X", t[3] * 7919 + t[2]),
                "A0000000031010", "0", "", String.valueOf(t[2]), "************0002", "0000000000", "0000", "SPRZEDAZ",
                "0", "", "", "", "", "", "", "0", "0"};
        send(fn, "0", String.valueOf(t[0]), String.format("%02d", t[1]), String.valueOf(t[2]), String.join(",", details));
    }

    private void send(String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            if (sb.length() > 0) {
                sb.append((char) FS);
            }
            sb.append(f);
        }
        byte[] body = sb.append((char) ETX).toString().getBytes(StandardCharsets.UTF_8);
        int x = 0;
        for (byte v : body) {
            x ^= v & 0xFF;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(body, 0, body.length);
        out.write(x);
        send(out.toByteArray());
    }
}
