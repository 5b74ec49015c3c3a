// Stand-in for the PayTel card terminal (VeriFone Vx-510) that pl.com.galnolix.cardpayment.paytel
// drives; the terminal is not part of this program. A loopback server (127.0.0.1) reached over
// SerialPortFactory's TCP port ("127.0.0.1;<port>"). It parses the request as the driver builds
// it: STX, "32", terminal id (8), operation ('P' sale, 'Z' refund), currency (3), amount in grosze
// (12), cashback (12), document number (16), operator number (18), LRC as two hex digits (XOR of
// STX and the text before it), ETX. A request with a wrong LRC gets NAK (15); a good one gets ACK
// (06), then the progress signs '#' (card read), '!' (PIN entered), '$' (request sent), then the
// result STX text LRC ETX, the text being:
//   "33", terminal id (8), message length (6), operation (1), currency (3), amount (12),
//   cashback (12), document number (16), operator number (18), response code (4), message
// with the LRC as in the request. Message length 0 means approved; otherwise the message (e.g.
// "Odmowa - kod 05") tells why the transaction was declined. The driver's ACK ends the exchange.
// Decline rule, computed from the amount received: an amount ending in .13 (grosze % 100 == 13)
// is declined with response code 0005, every other amount is approved.
package pl.com.galnolix.standin.paytel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public class PayTelStandIn extends ASerialDeviceStandIn {

    private final StringBuilder frame = new StringBuilder();
    private boolean inFrame = false;
    private final List<String> approved = new ArrayList<String>();

    private PayTelStandIn(int port) throws IOException {
        super(port);
    }

    /** Starts the terminal on 127.0.0.1:port (0 = any free port). */
    public static PayTelStandIn start(int port) throws IOException {
        PayTelStandIn s = new PayTelStandIn(port);
        s.startServing();
        return s;
    }

    /** Approved operations so far, each as operation letter and amount, e.g. "P000000001250". */
    public synchronized List<String> getApproved() {
        return new ArrayList<String>(approved);
    }

    @Override
    protected void onConnect() {
        frame.setLength(0);
        inFrame = false;
    }

    @Override
    protected void onByte(int b) {
        if (b == 0x02) {
            frame.setLength(0);
            inFrame = true;
        } else if (inFrame && b == 0x03) {
            inFrame = false;
            onRequest(frame.toString());
        } else if (inFrame) {
            frame.append((char) b);
        }
    }

    private static String lrc(String text) {
        int x = 0x02;
        for (int i = 0; i < text.length(); i++) {
            x ^= text.charAt(i) & 0xFF;
        }
        return String.format("%02X", x & 0xFF);
    }

    private void onRequest(String f) {
        // 2 + 8 + 1 + 3 + 12 + 12 + 16 + 18 characters, then the LRC
        if (f.length() != 74 || !f.startsWith("32")
                || !lrc(f.substring(0, 72)).equals(f.substring(72))) {
            send(new byte[]{0x15});
            return;
        }
        send(new byte[]{0x06});
        send("#!$".getBytes());

        String terminalId = f.substring(2, 10);
        String body = f.substring(10, 72);
        long amount = Long.parseLong(f.substring(14, 26));
        String message = "";
        String code = "0000";
        if (amount % 100 == 13) {
            code = "0005";
            message = "Odmowa - kod 05";
        } else {
            synchronized (this) {
                approved.add(f.substring(10, 11) + f.substring(14, 26));
            }
        }
        String text = "33" + terminalId + String.format("%06d", message.length()) + body + code + message;
        byte[] answer = (text + lrc(text)).getBytes();
        byte[] out = new byte[answer.length + 2];
        out[0] = 0x02;
        System.arraycopy(answer, 0, out, 1, answer.length);
        out[out.length - 1] = 0x03;
        send(out);
    }
}
