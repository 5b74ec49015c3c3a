// Stand-in for the K17 terminal's system service (pl.novitus.k17jsrv.K17JService), which comes with
// the terminal's firmware and is not part of this program. It keeps, per port number (1..3 for
// COM1..COM3, 12 for the PC2 module), the four line parameters the service stores (speed, data
// bits, stop bits, parity codes as setPortOps takes them) and the port remap, and answers the
// getters from what was set; a port never set reads 0. It counts the OK and C answers to the fiscal
// module's dialogs. Tests hand it to Robolectric's bindService (ShadowApplication) under the
// service's component name.
package pl.com.galnolix.standin.k17;

import java.util.HashMap;
import java.util.Map;

import pl.novitus.k17jsrv.IK17Service;

public class K17ServiceStandIn extends IK17Service.Stub {

    public static final String PACKAGE = "pl.novitus.k17jsrv";
    public static final String SERVICE_CLASS = "pl.novitus.k17jsrv.K17JService";

    private static final int SPEED = 0;
    private static final int DATA_BIT = 1;
    private static final int STOP_BIT = 2;
    private static final int PARITY = 3;

    private final Map<Integer, int[]> ports = new HashMap<>();
    private final Map<Integer, Integer> remaps = new HashMap<>();
    private int okCount;
    private int cCount;

    private synchronized int portParam(int port, int which) {
        int[] p = ports.get(port);
        return p == null ? 0 : p[which];
    }

    @Override
    public int getPortSpeed(int port) {
        return portParam(port, SPEED);
    }

    @Override
    public int getPortDataBit(int port) {
        return portParam(port, DATA_BIT);
    }

    @Override
    public int getPortStopBit(int port) {
        return portParam(port, STOP_BIT);
    }

    @Override
    public int getPortParity(int port) {
        return portParam(port, PARITY);
    }

    @Override
    public synchronized void setPortOps(int port, int speed, int dataBit, int stopBit, int parity) {
        ports.put(port, new int[]{speed, dataBit, stopBit, parity});
    }

    @Override
    public synchronized int getPortRemap(int port) {
        Integer remap = remaps.get(port);
        return remap == null ? 0 : remap;
    }

    @Override
    public synchronized void setPortRemap(int port, int remap) {
        remaps.put(port, remap);
    }

    @Override
    public synchronized void sendOK() {
        okCount++;
    }

    @Override
    public synchronized void sendC() {
        cCount++;
    }

    public synchronized int getOkCount() {
        return okCount;
    }

    public synchronized int getCCount() {
        return cCount;
    }
}
