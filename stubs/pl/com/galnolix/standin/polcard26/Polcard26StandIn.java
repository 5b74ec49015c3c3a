// Stand-in for the Polcard 2.6 card terminal (VeriFone Vx-510) that
// pl.com.galnolix.cardpayment.polcard26 drives; the terminal is not part of this program. A
// loopback server (127.0.0.1) reached over SerialPortFactory's TCP port ("127.0.0.1;<port>"). It
// parses the packets as the driver builds them: STX, "|field|...|FFF|", ETX, LRC = XOR of the bytes
// after STX up to and including ETX. A sale request |1864200|00|amount in grosze (12)|FFF| with a
// good LRC gets ACK (06) - a bad LRC gets NAK (15) - and then, each packet sent after the driver's
// ACK of the previous one:
//   |1111300|0|FFF|            progress ("card read, waiting for the host"),
//   |1111100|result|FFF|       the result: 0 approved, 5 declined,
//   DLE EOT (10 04)            end of the exchange.
// Decline rule, computed from the amount received: an amount ending in .13 (grosze % 100 == 13)
// is declined (result 5), every other amount is approved (result 0).
package pl.com.galnolix.standin.polcard26;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public class Polcard26StandIn extends ASerialDeviceStandIn {

    private enum State { IDLE, PROGRESS_SENT, RESULT_SENT }

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame = false;
    private boolean awaitLrc = false;
    private State state = State.IDLE;
    private int result = 0;
    private final List<Long> approved = new ArrayList<Long>();

    private Polcard26StandIn(int port) throws IOException {
        super(port);
    }

    /** Starts the terminal on 127.0.0.1:port (0 = any free port). */
    public static Polcard26StandIn start(int port) throws IOException {
        Polcard26StandIn s = new Polcard26StandIn(port);
        s.startServing();
        return s;
    }

    /** Amounts (grosze) of the sales approved so far. */
    public synchronized List<Long> getApproved() {
        return new ArrayList<Long>(approved);
    }

    @Override
    protected void onConnect() {
        frame.reset();
        inFrame = false;
        awaitLrc = false;
        state = State.IDLE;
    }

    @Override
    protected void onByte(int b) {
        if (awaitLrc) {
            awaitLrc = false;
            inFrame = false;
            byte[] d = frame.toByteArray();
            int x = 0x03;
            for (byte v : d) {
                x ^= v;
            }
            if ((x & 0xFF) != b) {
                send(new byte[]{0x15});
            } else {
                onRequest(new String(d));
            }
        } else if (!inFrame && b == 0x02) {
            frame.reset();
            inFrame = true;
        } else if (inFrame && b == 0x03) {
            awaitLrc = true;
        } else if (inFrame) {
            frame.write(b);
        } else if (b == 0x06) {
            onAck();
        }
    }

    private void onRequest(String text) {
        String[] f = text.split("[|]");
        if (f.length < 4 || !f[1].equals("1864200")) {
            send(new byte[]{0x15});
            return;
        }
        long amount = Long.parseLong(f[3]);
        result = amount % 100 == 13 ? 5 : 0;
        if (result == 0) {
            synchronized (this) {
                approved.add(amount);
            }
        }
        send(new byte[]{0x06});
        packet("1111300", "0");
        state = State.PROGRESS_SENT;
    }

    private void onAck() {
        if (state == State.PROGRESS_SENT) {
            packet("1111100", Integer.toString(result));
            state = State.RESULT_SENT;
        } else if (state == State.RESULT_SENT) {
            send(new byte[]{0x10, 0x04});
            state = State.IDLE;
        }
    }

    private void packet(String command, String code) {
        byte[] t = ("|" + command + "|" + code + "|FFF|").getBytes();
        byte[] out = new byte[t.length + 3];
        out[0] = 0x02;
        System.arraycopy(t, 0, out, 1, t.length);
        out[t.length + 1] = 0x03;
        int x = 0;
        for (int i = 1; i <= t.length + 1; i++) {
            x ^= out[i];
        }
        out[t.length + 2] = (byte) x;
        send(out);
    }
}
