// Stand-in for a text (matrix / receipt) printer driven by android/documentprinting's
// TMatrixPrinter and TTextPrinter; the printer is not part of this program. It is the far end of
// SerialPortFactory's TCP port ("127.0.0.1;<port>", see getAddress()) and answers nothing, as such
// printers don't. It keeps every byte it is sent, and the printed lines: a line ends at LF (0x0A),
// CR (0x0D) is dropped, other control bytes (below 0x20, e.g. ESC/GS sequences' leading bytes)
// stay in the bytes but not in the lines; each other byte is one character 0..255, as
// TTools.strLSBBytes maps text to bytes.
package pl.com.galnolix.standin.textprinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public class TextPrinterStandIn extends ASerialDeviceStandIn {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final List<String> lines = new ArrayList<String>();
    private final StringBuilder line = new StringBuilder();
    private int connections = 0;

    private TextPrinterStandIn(int port) throws IOException {
        super(port);
    }

    /** Starts the printer on 127.0.0.1:port (0 = any free port). */
    public static TextPrinterStandIn start(int port) throws IOException {
        TextPrinterStandIn p = new TextPrinterStandIn(port);
        p.startServing();
        return p;
    }

    @Override
    protected void onConnect() {
        connections++;
    }

    @Override
    protected void onByte(int b) {
        bytes.write(b);
        if (b == 0x0A) {
            lines.add(line.toString());
            line.setLength(0);
        } else if (b >= 0x20) {
            line.append((char) b);
        }
    }

    /** Every byte received so far. */
    public synchronized byte[] getBytes() {
        return bytes.toByteArray();
    }

    /** Lines ended by LF so far. */
    public synchronized List<String> getLines() {
        return new ArrayList<String>(lines);
    }

    /** Text received after the last LF. */
    public synchronized String getOpenLine() {
        return line.toString();
    }

    /** Connections the driver has opened so far. */
    public synchronized int getConnections() {
        return connections;
    }
}
