// Stand-in for a POS weighing scale on a serial line (Angel, RK10 or Bizerba CS protocol, as the
// posscale drivers speak them); the hardware is not part of this program. It answers weight
// requests in its protocol with the weight it is given (setWeight, kilograms):
//   ANGEL     ENQ (0x05) -> ACK (0x06); DC1 (0x11) -> 15-byte frame SOH STX status sign w6 'k' 'g'
//             xor ETX EOT: status 'S' stable / 'U' unstable, sign ' ' or '-' (negative), w6 the
//             weight as six characters ("%6.3f"), xor = XOR of bytes 2..11;
//   RK10      the line "D" (ended by CR LF) -> ten characters: sign '+'/'-' and "%9.3f";
//   BIZERBA   ENQ (0x05) -> five digits of the weight in grams, then RS (0x1E).
// Any other input gets no answer. Reached through SerialPortFactory's TCP port at getAddress().
package pl.com.galnolix.standin.posscale;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public class ScaleStandIn extends ASerialDeviceStandIn {

    public enum Protocol { ANGEL, RK10, BIZERBA }

    private final Protocol protocol;
    private volatile BigDecimal weight = BigDecimal.ZERO;
    private volatile boolean stable = true;
    private final StringBuilder line = new StringBuilder();
    private int requests = 0;

    private ScaleStandIn(int port, Protocol protocol) throws IOException {
        super(port);
        this.protocol = protocol;
    }

    /** Starts a scale speaking the protocol on 127.0.0.1:port (0 = any free port). */
    public static ScaleStandIn start(int port, Protocol protocol) throws IOException {
        ScaleStandIn s = new ScaleStandIn(port, protocol);
        s.startServing();
        return s;
    }

    /** Weight on the pan, in kilograms (negative: below zero). */
    public void setWeight(BigDecimal kilograms) {
        weight = kilograms;
    }

    /** Whether the weight has settled (Angel reports it). */
    public void setStable(boolean isStable) {
        stable = isStable;
    }

    /** Weight requests answered so far. */
    public synchronized int getRequests() {
        return requests;
    }

    @Override
    protected void onConnect() {
        line.setLength(0);
    }

    @Override
    protected void onByte(int b) {
        switch (protocol) {
            case ANGEL:
                if (b == 0x05) {
                    send(new byte[]{0x06});
                } else if (b == 0x11) {
                    requests++;
                    send(angelFrame());
                }
                break;
            case BIZERBA:
                if (b == 0x05) {
                    requests++;
                    int grams = weight.movePointRight(3).setScale(0, RoundingMode.HALF_UP).abs().intValue();
                    send(ascii(String.format(Locale.ROOT, "%05d\u001e", grams % 100000)));
                }
                break;
            case RK10:
                if (b == '\n') {
                    String cmd = line.toString().trim();
                    line.setLength(0);
                    if (cmd.equals("D")) {
                        requests++;
                        send(ascii((weight.signum() < 0 ? "-" : "+")
                                + String.format(Locale.ROOT, "%9.3f", weight.abs())));
                    }
                } else {
                    line.append((char) b);
                }
                break;
            default:
                break;
        }
    }

    private byte[] angelFrame() {
        byte[] f = new byte[15];
        byte[] w = ascii(String.format(Locale.ROOT, "%6.3f", weight.abs()));
        f[0] = 0x01;
        f[1] = 0x02;
        f[2] = (byte) (stable ? 'S' : 'U');
        f[3] = (byte) (weight.signum() < 0 ? '-' : ' ');
        System.arraycopy(w, 0, f, 4, 6);
        f[10] = 'k';
        f[11] = 'g';
        byte xor = 0;
        for (int i = 2; i <= 11; i++) {
            xor ^= f[i];
        }
        f[12] = xor;
        f[13] = 0x03;
        f[14] = 0x04;
        return f;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static void main(String[] args) throws Exception {
        ScaleStandIn s = start(args.length > 1 ? Integer.parseInt(args[1]) : 0,
                Protocol.valueOf(args.length > 0 ? args[0] : "ANGEL"));
        if (args.length > 2) {
            s.setWeight(new BigDecimal(args[2]));
        }
        System.out.println(s.getPort());
        Thread.currentThread().join();
    }
}
