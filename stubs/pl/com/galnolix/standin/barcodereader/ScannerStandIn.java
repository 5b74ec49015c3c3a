// Stand-in for a barcode scanner on a serial line, as the barcodereader drivers talk to it; the
// hardware is not part of this program. scan(code) makes it send a code once it is enabled.
//   STANDARD  The code goes out as its characters and CR. The host switches the scanner with byte
//             sequences given at start: the disable sequence stops it (codes wait), the enable
//             sequence starts it again, the beep sequence sounds it (counted by getBeeps).
//   SSI       Packets: length, opcode, source, status, data, 2-byte checksum (the negated 16-bit
//             sum of the other bytes; length counts all but the checksum). Each host command
//             (PARAM_SEND 0xC6, SCAN_ENABLE 0xE9, SCAN_DISABLE 0xEA, BEEP 0xE6, ...) with a good
//             checksum is answered by CMD_ACK (0xD0); a bad checksum gets CMD_NAK (0xD1). A code
//             goes out, while enabled, as DECODE_DATA (0xF3) with a code-type byte before it; the
//             host's CMD_ACK to it is taken without answer.
// Reached through SerialPortFactory's TCP port at getAddress() ("127.0.0.1;<port>").
package pl.com.galnolix.standin.barcodereader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public class ScannerStandIn extends ASerialDeviceStandIn {

    public enum Protocol { STANDARD, SSI }

    private static final int SSI_CMD_ACK = 0xD0;
    private static final int SSI_CMD_NAK = 0xD1;
    private static final int SSI_DECODE_DATA = 0xF3;
    private static final int SSI_SCAN_ENABLE = 0xE9;
    private static final int SSI_SCAN_DISABLE = 0xEA;
    private static final int SSI_BEEP = 0xE6;
    // code type of DECODE_DATA: EAN-13
    private static final byte SSI_TYPE_EAN13 = 0x0B;

    private final Protocol protocol;
    private final byte[] enableSeq;
    private final byte[] disableSeq;
    private final byte[] beepSeq;
    private final LinkedList<String> waiting = new LinkedList<String>();
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private boolean enabled;
    private int beeps = 0;

    private ScannerStandIn(int port, Protocol protocol, byte[] enableSeq, byte[] disableSeq, byte[] beepSeq)
            throws IOException {
        super(port);
        this.protocol = protocol;
        this.enableSeq = enableSeq;
        this.disableSeq = disableSeq;
        this.beepSeq = beepSeq;
        // a standard scanner without switching sequences always reads; an SSI one waits for SCAN_ENABLE
        this.enabled = protocol == Protocol.STANDARD;
    }

    /** An SSI scanner on 127.0.0.1:port (0 = any free port). */
    public static ScannerStandIn startSsi(int port) throws IOException {
        ScannerStandIn s = new ScannerStandIn(port, Protocol.SSI, null, null, null);
        s.startServing();
        return s;
    }

    /** A standard scanner switched by the given sequences (empty: none) on 127.0.0.1:port. */
    public static ScannerStandIn startStandard(int port, byte[] enableSeq, byte[] disableSeq, byte[] beepSeq)
            throws IOException {
        ScannerStandIn s = new ScannerStandIn(port, Protocol.STANDARD, enableSeq, disableSeq, beepSeq);
        s.startServing();
        return s;
    }

    /** A code read by the scanner: sent now if it is enabled and connected, else when it is. */
    public synchronized void scan(String code) {
        waiting.add(code);
        flush();
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized int getBeeps() {
        return beeps;
    }

    @Override
    protected void onConnect() {
        input.reset();
        flush();
    }

    @Override
    protected void onByte(int b) {
        input.write(b);
        if (protocol == Protocol.STANDARD) {
            standardByte();
        } else {
            ssiByte();
        }
        flush();
    }

    private void standardByte() {
        byte[] in = input.toByteArray();
        if (endsWith(in, enableSeq)) {
            enabled = true;
        } else if (endsWith(in, disableSeq)) {
            enabled = false;
        } else if (endsWith(in, beepSeq)) {
            beeps++;
        } else {
            if (in.length > 64) {
                input.reset();
            }
            return;
        }
        input.reset();
    }

    private static boolean endsWith(byte[] in, byte[] seq) {
        return seq != null && seq.length > 0 && in.length >= seq.length
                && Arrays.equals(Arrays.copyOfRange(in, in.length - seq.length, in.length), seq);
    }

    private void ssiByte() {
        byte[] p = input.toByteArray();
        int len = p[0] & 0xFF;
        if (len < 4) {
            input.reset();
            return;
        }
        if (p.length < len + 2) {
            return;
        }
        input.reset();
        int sum = 0;
        for (byte x : p) {
            sum += x & 0xFF;
        }
        // all bytes and the checksum add up to 0 mod 0x10000
        int chk = ((p[len] & 0xFF) << 8) | (p[len + 1] & 0xFF);
        sum = sum - (p[len] & 0xFF) - (p[len + 1] & 0xFF) + chk;
        int opcode = p[1] & 0xFF;
        if ((sum & 0xFFFF) != 0) {
            send(ssiPacket(SSI_CMD_NAK, new byte[]{0x01}));
            return;
        }
        if (opcode == SSI_CMD_ACK) {
            return;
        }
        if (opcode == SSI_SCAN_ENABLE) {
            enabled = true;
        } else if (opcode == SSI_SCAN_DISABLE) {
            enabled = false;
        } else if (opcode == SSI_BEEP) {
            beeps++;
        }
        send(ssiPacket(SSI_CMD_ACK, new byte[0]));
    }

    private void flush() {
        while (enabled && isConnected() && !waiting.isEmpty()) {
            String code = waiting.removeFirst();
            byte[] c = code.getBytes(StandardCharsets.US_ASCII);
            if (protocol == Protocol.STANDARD) {
                byte[] out = Arrays.copyOf(c, c.length + 1);
                out[c.length] = '\r';
                send(out);
            } else {
                byte[] data = new byte[c.length + 1];
                data[0] = SSI_TYPE_EAN13;
                System.arraycopy(c, 0, data, 1, c.length);
                send(ssiPacket(SSI_DECODE_DATA, data));
            }
        }
    }

    // length, opcode, source 0x00 (decoder), status 0x00, data, checksum high, low
    private static byte[] ssiPacket(int opcode, byte[] data) {
        byte[] p = new byte[data.length + 6];
        p[0] = (byte) (data.length + 4);
        p[1] = (byte) opcode;
        System.arraycopy(data, 0, p, 4, data.length);
        int sum = 0;
        for (int i = 0; i < p.length - 2; i++) {
            sum += p[i] & 0xFF;
        }
        int chk = (-sum) & 0xFFFF;
        p[p.length - 2] = (byte) (chk >> 8);
        p[p.length - 1] = (byte) chk;
        return p;
    }

    public static void main(String[] args) throws Exception {
        ScannerStandIn s = args.length > 0 && args[0].equals("SSI") ? startSsi(0)
                : startStandard(0, new byte[0], new byte[0], new byte[0]);
        System.out.println(s.getPort());
        java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        String code;
        while ((code = r.readLine()) != null) {
            s.scan(code.trim());
        }
    }
}
