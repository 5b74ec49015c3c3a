// Stand-in for the Novitus customer display driven by posdisplay's TPosDisplayNovitusWWPS; the
// hardware is not part of this program. It takes the display's frames:
//   0x02 0x10 0x00 0x00 cmd len(4 bytes, little-endian) xor data crc32(data, 4 bytes LE)
// where xor = 0xFF ^ bytes 2..8. A frame whose xor or CRC32 does not match is counted as rejected
// and shows nothing. Accepted frames change what the display shows:
//   0x60 item: price, value, receipt total (4 bytes LE each, in grosze), record type, storno flag,
//        vat byte, quantity text (length byte + text), name (length byte + text) -> a new line
//        "<name> <quantity> x <price> = <value>" (a storno line starts with "STORNO "), and the total;
//   0x61 discount: value, receipt total -> line "RABAT <value>", and the total;
//   0x67 subtotal and 0x62 total (total, paid, change) -> the total;
//   0x64 cancel -> lines cleared, total 0.00;   0x63 clock: YY MM DD hh mm ss -> the clock.
// Amounts are shown with two decimals. It sends nothing back (the driver reads nothing).
// Reached through SerialPortFactory's TCP port at getAddress() ("127.0.0.1;<port>").
package pl.com.galnolix.standin.posdisplay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public class NovitusDisplayStandIn extends ASerialDeviceStandIn {

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final List<String> lines = new ArrayList<String>();
    private String total = "0.00";
    private String clock = "";
    private int rejected = 0;

    private NovitusDisplayStandIn(int port) throws IOException {
        super(port);
    }

    /** Starts the display on 127.0.0.1:port (0 = any free port). */
    public static NovitusDisplayStandIn start(int port) throws IOException {
        NovitusDisplayStandIn d = new NovitusDisplayStandIn(port);
        d.startServing();
        return d;
    }

    public synchronized List<String> getLines() {
        return new ArrayList<String>(lines);
    }

    public synchronized String getTotal() {
        return total;
    }

    /** Last clock shown, "YY-MM-DD hh:mm:ss", or "" before the first clock frame. */
    public synchronized String getClock() {
        return clock;
    }

    /** Frames refused for a bad header xor or CRC32. */
    public synchronized int getRejectedFrames() {
        return rejected;
    }

    @Override
    protected void onConnect() {
        frame.reset();
    }

    @Override
    protected void onByte(int b) {
        // Resynchronise on STX: bytes before a frame start are dropped.
        if (frame.size() == 0 && b != 0x02) {
            return;
        }
        frame.write(b);
        byte[] f = frame.toByteArray();
        if (f.length < 10) {
            return;
        }
        long len = (f[5] & 0xFFL) | (f[6] & 0xFFL) << 8 | (f[7] & 0xFFL) << 16 | (f[8] & 0xFFL) << 24;
        int xor = 0xFF;
        for (int i = 2; i < 9; i++) {
            xor ^= f[i];
        }
        if (f[1] != 0x10 || (byte) xor != f[9] || len > 4096) {
            rejected++;
            frame.reset();
            return;
        }
        if (f.length < 14 + len) {
            return;
        }
        frame.reset();
        byte[] data = new byte[(int) len];
        System.arraycopy(f, 10, data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        if (crc.getValue() != le(f, 10 + data.length, 4)) {
            rejected++;
            return;
        }
        execute(f[4] & 0xFF, data);
    }

    private void execute(int command, byte[] d) {
        switch (command) {
            case 0x60: {
                int p = 15;
                int qLen = d[p++] & 0xFF;
                String qty = new String(d, p, qLen, Charset.forName("windows-1250"));
                p += qLen;
                int nLen = d[p++] & 0xFF;
                String name = new String(d, p, nLen, Charset.forName("windows-1250")).trim();
                lines.add((d[13] != 0 ? "STORNO " : "") + name + " " + qty + " x " + amount(d, 0) + " = " + amount(d, 4));
                total = amount(d, 8);
                break;
            }
            case 0x61:
                lines.add("RABAT " + amount(d, 0));
                total = amount(d, 4);
                break;
            case 0x62:
            case 0x67:
                total = amount(d, 0);
                break;
            case 0x64:
                lines.clear();
                total = "0.00";
                break;
            case 0x63:
                clock = String.format("%02d-%02d-%02d %02d:%02d:%02d", d[0], d[1], d[2], d[3], d[4], d[5]);
                break;
            default:
                break;
        }
    }

    private static long le(byte[] b, int from, int count) {
        long v = 0;
        for (int i = count - 1; i >= 0; i--) {
            v = (v << 8) | (b[from + i] & 0xFFL);
        }
        return v;
    }

    private static String amount(byte[] b, int from) {
        return BigDecimal.valueOf((int) le(b, from, 4), 2).toPlainString();
    }

    public static void main(String[] args) throws Exception {
        NovitusDisplayStandIn d = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(d.getPort());
        for (;;) {
            Thread.sleep(1000);
            System.out.println(d.getLines() + " total " + d.getTotal() + " " + d.getClock());
        }
    }
}
