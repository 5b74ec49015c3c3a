// Stand-in for the Elavon card terminal (Hypercom Optimum T4220) that
// pl.com.galnolix.cardpayment.elavon drives; the terminal is not part of this program. A loopback
// server (127.0.0.1) reached over SerialPortFactory's TCP port ("127.0.0.1;<port>", RS232 mode) or
// by a socket (Ethernet mode, host/port settings). It parses the frames as the driver builds them:
//   RS232     STX, then DLE-stuffed (DLE before each ETX or DLE) F4 len(2) type(2) tags, then ETX
//             and LRC = XOR of the unstuffed F4..tags bytes; a frame with a wrong LRC is ignored;
//   Ethernet  F4 len(2) type(2) tags, len = bytes of type and tags.
// Tags are BER-TLV (2-byte ids when the low five bits of the first byte are set). Answers go back framed the same way
// (Ethernet: a 2-byte length, then F4 len type tags ETX LRC).
//   0x9000 (DC pos number, DF01 operation, 9F02 amount in grosze, BCD)
//            -> 0x9006 state report (DC echoed, DF02 = 0x0090 "processing"),
//   0x9016 (the POS confirms the report)
//            -> 0x9990 Terminate with DE = 0x0000 (approved) or DE = 0x1051 ('Q', declined) and
//               8A = "00" / "05".
// Decline rule, computed from the amount received: an amount ending in .13 (grosze % 100 == 13)
// is declined, every other amount is approved.
package pl.com.galnolix.standin.elavon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public class ElavonStandIn extends ASerialDeviceStandIn {

    private static final int STX = 0x02, ETX = 0x03, DLE = 0x10;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean rs232 = true;
    private boolean inFrame = false;
    private boolean escaped = false;
    private boolean awaitLrc = false;
    private int lrc = 0;
    private int expected = -1;
    private byte[] pendingDC = null;
    private boolean pendingApproved = false;
    private final List<Long> approved = new ArrayList<Long>();
    private final List<Long> declined = new ArrayList<Long>();

    private ElavonStandIn(int port) throws IOException {
        super(port);
    }

    /** Starts the terminal on 127.0.0.1:port (0 = any free port). */
    public static ElavonStandIn start(int port) throws IOException {
        ElavonStandIn s = new ElavonStandIn(port);
        s.startServing();
        return s;
    }

    /** Amounts (grosze) of the transactions approved so far. */
    public synchronized List<Long> getApproved() {
        return new ArrayList<Long>(approved);
    }

    /** Amounts (grosze) of the transactions declined so far. */
    public synchronized List<Long> getDeclined() {
        return new ArrayList<Long>(declined);
    }

    @Override
    protected void onConnect() {
        frame.reset();
        inFrame = false;
        escaped = false;
        awaitLrc = false;
        expected = -1;
        pendingDC = null;
    }

    @Override
    protected void onByte(int b) {
        if (awaitLrc) {
            awaitLrc = false;
            inFrame = false;
            byte[] data = frame.toByteArray();
            if ((lrc & 0xFF) == b) {
                onMessage(data);
            }
            return;
        }
        if (!inFrame) {
            if (b == STX) {
                // RS232 frame
                rs232 = true;
                inFrame = true;
                escaped = false;
                lrc = 0;
                frame.reset();
            } else if (b == 0xF4) {
                // Ethernet frame: F4 len(2) type tags
                rs232 = false;
                inFrame = true;
                frame.reset();
                frame.write(b);
                expected = -1;
            }
            return;
        }
        if (rs232) {
            if (!escaped && b == DLE) {
                escaped = true;
                return;
            }
            if (!escaped && b == ETX) {
                awaitLrc = true;
                return;
            }
            escaped = false;
            frame.write(b);
            lrc ^= b;
        } else {
            frame.write(b);
            byte[] d = frame.toByteArray();
            if (d.length == 3) {
                expected = 3 + ((d[1] & 0xFF) << 8) + (d[2] & 0xFF);
            }
            if (expected > 0 && d.length == expected) {
                inFrame = false;
                onMessage(d);
            }
        }
    }

    /** data = F4 len(2) type(2) tags */
    private void onMessage(byte[] data) {
        if (data.length < 5 || (data[0] & 0xFF) != 0xF4) {
            return;
        }
        int type = ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
        // ids: {tag id, value offset, value length}; tags: each tag as received
        List<int[]> ids = new ArrayList<int[]>();
        List<byte[]> tags = new ArrayList<byte[]>();
        for (int i = 5; i < data.length; ) {
            int start = i;
            int id = data[i++] & 0xFF;
            if ((id & 0x1F) == 0x1F) {
                id = (id << 8) | (data[i++] & 0xFF);
            }
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                while (n-- > 0) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            i += len;
            ids.add(new int[]{id, i - len, len});
            byte[] t = new byte[i - start];
            System.arraycopy(data, start, t, 0, t.length);
            tags.add(t);
        }
        int dc = find(ids, 0xDC);
        if (type == 0x9000) {
            int amountTag = find(ids, 0x9F02);
            if (dc < 0 || amountTag < 0) {
                return;
            }
            long amount = 0;
            int[] a = ids.get(amountTag);
            for (int i = a[1]; i < a[1] + a[2]; i++) {
                amount = amount * 100 + ((data[i] >> 4) & 0x0F) * 10 + (data[i] & 0x0F);
            }
            pendingDC = tags.get(dc);
            pendingApproved = amount % 100 != 13;
            (pendingApproved ? approved : declined).add(amount);
            answer(0x9006, pendingDC, rawTag(0xDF, 0x02, new byte[]{0x00, (byte) 0x90}));
        } else if (type == 0x9016 && pendingDC != null) {
            byte[] de = pendingApproved ? new byte[]{0x00, 0x00} : new byte[]{0x10, 0x51};
            answer(0x9990, pendingDC, rawTag(0xDE, -1, de),
                    rawTag(0x8A, -1, (pendingApproved ? "00" : "05").getBytes()));
            pendingDC = null;
        }
    }

    /** Index of the first tag with this id, or -1. */
    private static int find(List<int[]> ids, int id) {
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i)[0] == id) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] rawTag(int t1, int t2, byte[] value) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(t1);
        if (t2 >= 0) {
            o.write(t2);
        }
        o.write(value.length);
        o.write(value, 0, value.length);
        return o.toByteArray();
    }

    private void answer(int type, byte[]... tags) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(type >> 8);
        body.write(type & 0xFF);
        for (byte[] t : tags) {
            body.write(t, 0, t.length);
        }
        byte[] b = body.toByteArray();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0xF4);
        data.write(b.length >> 8);
        data.write(b.length & 0xFF);
        data.write(b, 0, b.length);
        byte[] d = data.toByteArray();
        int x = 0;
        for (byte v : d) {
            x ^= v;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (rs232) {
            out.write(STX);
            for (byte v : d) {
                if (v == ETX || v == DLE) {
                    out.write(DLE);
                }
                out.write(v);
            }
        } else {
            int len = d.length + 2;
            out.write(len >> 8);
            out.write(len & 0xFF);
            out.write(d, 0, d.length);
        }
        out.write(ETX);
        out.write(x & 0xFF);
        send(out.toByteArray());
    }
}
