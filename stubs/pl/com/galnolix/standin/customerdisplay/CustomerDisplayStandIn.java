// Stand-in for a serial text customer display (pole display) such as the IBM SurePOS 500, Beetle,
// TEC or Xelis displays the customerdisplay drivers talk to; the hardware is not part of this
// program. It keeps the characters it is sent on its rows, as a display in normal (overwrite)
// mode does:
//   0x20..0xFF  character written at the cursor, which moves right and at the end of a row goes
//               on to the start of the next row (after the last row, back to the first);
//   0x10 n      cursor to position n = column + columns * row;
//   0x0C        clear the display, cursor home;          0x1F  reset: clear, cursor home;
//   0x18        clear the cursor's row, cursor to its start;
//   0x0D        cursor to the start of its row;           0x0A  cursor one row down;
//   0x08        cursor one column back.
// Other control bytes (mode and brightness settings) change nothing it shows. It sends nothing.
// Reached through SerialPortFactory's TCP port at getAddress() ("127.0.0.1;<port>").
package pl.com.galnolix.standin.customerdisplay;

import java.io.IOException;
import java.util.Arrays;

import pl.com.galnolix.standin.serialdevice.ASerialDeviceStandIn;

public class CustomerDisplayStandIn extends ASerialDeviceStandIn {

    private final int rows;
    private final int columns;
    private final char[][] screen;
    private int cursor = 0;
    private boolean positionFollows = false;

    private CustomerDisplayStandIn(int port, int rows, int columns) throws IOException {
        super(port);
        this.rows = rows;
        this.columns = columns;
        screen = new char[rows][columns];
        clear();
    }

    /** Starts a display of rows x columns on 127.0.0.1:port (0 = any free port). */
    public static CustomerDisplayStandIn start(int port, int rows, int columns) throws IOException {
        CustomerDisplayStandIn d = new CustomerDisplayStandIn(port, rows, columns);
        d.startServing();
        return d;
    }

    /** The text the display shows on the given row (0 = top), always columns characters long. */
    public synchronized String getRow(int row) {
        return new String(screen[row]);
    }

    /** Waits up to timeoutMs until the row shows the text (compared without trailing spaces). */
    public boolean waitForRow(int row, String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            if (getRow(row).replaceAll("\\s+$", "").equals(text.replaceAll("\\s+$", ""))) {
                return true;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private void clear() {
        for (char[] r : screen) {
            Arrays.fill(r, ' ');
        }
        cursor = 0;
    }

    @Override
    protected void onByte(int b) {
        if (positionFollows) {
            positionFollows = false;
            if (b < rows * columns) {
                cursor = b;
            }
            return;
        }
        if (b >= 0x20) {
            screen[cursor / columns][cursor % columns] = (char) b;
            cursor = (cursor + 1) % (rows * columns);
            return;
        }
        switch (b) {
            case 0x10:
                positionFollows = true;
                break;
            case 0x0C:
            case 0x1F:
                clear();
                break;
            case 0x18:
                Arrays.fill(screen[cursor / columns], ' ');
                cursor = cursor - cursor % columns;
                break;
            case 0x0D:
                cursor = cursor - cursor % columns;
                break;
            case 0x0A:
                cursor = (cursor + columns) % (rows * columns);
                break;
            case 0x08:
                if (cursor % columns > 0) {
                    cursor--;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onConnect() {
        positionFollows = false;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        CustomerDisplayStandIn d = start(port, args.length > 1 ? Integer.parseInt(args[1]) : 2,
                args.length > 2 ? Integer.parseInt(args[2]) : 20);
        System.out.println(d.getPort());
        for (;;) {
            Thread.sleep(1000);
            StringBuilder sb = new StringBuilder();
            for (int r = 0; r < d.rows; r++) {
                sb.append('[').append(d.getRow(r)).append("] ");
            }
            System.out.println(sb);
        }
    }
}
