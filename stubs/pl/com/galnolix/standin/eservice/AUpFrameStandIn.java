// Link layer shared by the stand-ins for the card terminals that speak the "UP" frames of
// eService and Polskie ePlatnosci (pl.com.galnolix.cardpayment.eservice, ...cardpayment.pep); the
// terminals are not part of this program. A loopback server (127.0.0.1) reached over
// SerialPortFactory's TCP port ("127.0.0.1;<port>"). A frame is
//   STX, "UP0" (to the terminal) / "UP1" (to the POS), task (2 digits), operation (2 digits), FS,
//   data (ASCII), FS, BER-TLV tags written as hex digits, ETX, LRC = XOR of the bytes after STX
//   up to ETX.
// Bytes before STX (the terminal id the POS sends in front of each frame over Ethernet) are kept
// as the frame's prefix. A good frame gets ACK, one with a wrong LRC NAK. The terminal's own
// frames go out one at a time: the next after the POS's ACK, the same one again after NAK.
package pl.com.galnolix.standin.eservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public abstract class AUpFrameStandIn extends ASerialDeviceStandIn {

    private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15, FS = 0x1C;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final StringBuilder prefix = new StringBuilder();
    private boolean inFrame = false;
    private boolean awaitLrc = false;
    private int lrc = 0;
    private final ArrayDeque<byte[]> outgoing = new ArrayDeque<byte[]>();
    private byte[] unconfirmed = null;
    private String lastPrefix = "";

    protected AUpFrameStandIn(int port) throws IOException {
        super(port);
    }

    /**
     * A frame received from the POS.
     * @param task task digits, e.g. "01" card payment, "02" fleet card
     * @param operation operation digits, e.g. "01" start application
     * @param tags tag id (e.g. 0xDF02) to value, in the order received
     */
    protected abstract void onFrame(String task, String operation, String data, Map<Integer, byte[]> tags);

    /** The bytes the POS sent in front of its last frame (the terminal id over Ethernet). */
    public synchronized String getLastPrefix() {
        return lastPrefix;
    }

    @Override
    protected void onConnect() {
        frame.reset();
        prefix.setLength(0);
        inFrame = false;
        awaitLrc = false;
        outgoing.clear();
        unconfirmed = null;
    }

    @Override
    protected void onByte(int b) {
        if (awaitLrc) {
            awaitLrc = false;
            inFrame = false;
            if ((lrc & 0xFF) != b) {
                send(new byte[]{NAK});
                return;
            }
            send(new byte[]{ACK});
            String s = new String(frame.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
            lastPrefix = prefix.toString();
            prefix.setLength(0);
            received(s);
            return;
        }
        if (inFrame) {
            lrc ^= b;
            if (b == ETX) {
                awaitLrc = true;
            } else {
                frame.write(b);
            }
            return;
        }
        if (b == STX) {
            inFrame = true;
            lrc = 0;
            frame.reset();
        } else if (b == ACK && unconfirmed != null) {
            unconfirmed = null;
            sendNext();
        } else if (b == NAK && unconfirmed != null) {
            send(unconfirmed);
        } else {
            prefix.append((char) b);
        }
    }

    /** s = "UP0" task operation FS data FS hex tags */
    private void received(String s) {
        if (s.length() < 9 || !s.startsWith("UP0") || s.charAt(7) != FS) {
            return;
        }
        int fs2 = s.indexOf(FS, 8);
        String data = s.substring(8, fs2 < 0 ? s.length() : fs2);
        String hex = fs2 < 0 ? "" : s.substring(fs2 + 1);
        Map<Integer, byte[]> tags = new LinkedHashMap<Integer, byte[]>();
        byte[] t = new byte[hex.length() / 2];
        for (int i = 0; i < t.length; i++) {
            t[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        for (int i = 0; i < t.length; ) {
            int id = t[i++] & 0xFF;
            if ((id & 0x1F) == 0x1F) {
                id = (id << 8) | (t[i++] & 0xFF);
            }
            int len = t[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                while (n-- > 0) {
                    len = (len << 8) | (t[i++] & 0xFF);
                }
            }
            byte[] v = new byte[len];
            System.arraycopy(t, i, v, 0, len);
            tags.put(id, v);
            i += len;
        }
        onFrame(s.substring(3, 5), s.substring(5, 7), data, tags);
    }

    /** Queues a frame "UP1" task operation FS data FS tags for the POS. */
    protected void reply(String task, String operation, String data, byte[]... tags) {
        StringBuilder sb = new StringBuilder("UP1").append(task).append(operation).append((char) FS).append(data)
                .append((char) FS);
        for (byte[] tag : tags) {
            for (byte v : tag) {
                sb.append(String.format("%02X", v & 0xFF));
            }
        }
        sb.append((char) ETX);
        byte[] body = sb.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        int x = 0;
        for (byte v : body) {
            x ^= v & 0xFF;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(body, 0, body.length);
        out.write(x);
        outgoing.add(out.toByteArray());
        if (unconfirmed == null) {
            sendNext();
        }
    }

    private void sendNext() {
        unconfirmed = outgoing.poll();
        if (unconfirmed != null) {
            send(unconfirmed);
        }
    }

    // ------------------------------------------------------------------ tag values

    /** A tag: id (one byte, or two when the low five bits of the first are set), length, value. */
    protected static byte[] tag(int id, byte[] value) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (id > 0xFF) {
            o.write(id >> 8);
        }
        o.write(id & 0xFF);
        o.write(value.length);
        o.write(value, 0, value.length);
        return o.toByteArray();
    }

    /** Text value, one byte a character. */
    protected static byte[] an(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Number in BCD on n bytes, e.g. (1250, 4) gives 00 00 12 50. */
    protected static byte[] bcd(long value, int n) {
        byte[] r = new byte[n];
        for (int i = n - 1; i >= 0; i--) {
            r[i] = (byte) ((value % 10) | ((value / 10 % 10) << 4));
            value /= 100;
        }
        return r;
    }

    /** BCD digits of a value, e.g. 00 00 12 50 gives 1250; 0 for a missing value. */
    protected static long bcdValue(byte[] value) {
        long v = 0;
        if (value != null) {
            for (byte b : value) {
                v = v * 100 + ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
            }
        }
        return v;
    }
}
