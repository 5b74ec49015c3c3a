/*
 * Drives each customer display type through the display factory against a local receiver that
 * records what each row shows. A display is created from its name plus a configuration holding
 * only the connection string, and talks over the TCP/IP serial port. It must be initialized before
 * writing. The second test checks that an unknown name fails at creation and an unreachable port
 * fails at initialize.
 */
package pl.com.galnolix.customerdisplay.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.customerdisplay.ICustomerDisplay;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.standin.customerdisplay.CustomerDisplayStandIn;

public class TCustomerDisplayDevicesFactoryTest {

    // Configuration section holding the given values; other parameters take their defaults.
    static ISIngleSectionConfigParams config(final Map<String, Object> values) {
        return (ISIngleSectionConfigParams) Proxy.newProxyInstance(ISIngleSectionConfigParams.class.getClassLoader(),
                new Class<?>[]{ISIngleSectionConfigParams.class},
                (proxy, method, args) -> values.containsKey(args[0]) ? values.get(args[0]) : args[1]);
    }

    private static ICustomerDisplay create(String name, String address) throws ECustomerDisplayException {
        // Only the connect-string key is set, with the receiver address after a Port: prefix; the
        // two nulls are passed straight to the factory.
        return TCustomerDisplayDevicesFactory.createCustomerDisplay(name,
                config(Collections.<String, Object>singletonMap("IBMSurePOS500_ConnectString", "Port:" + address)),
                null, null, SerialPortFactory.createSerialPortTCPIP());
    }

    private static String line(String text, int width) {
        // Pads with spaces on the right to the display width, so each print covers the whole row;
        // longer text is not cut.
        return String.format("%-" + width + "s", text);
    }

    @Test
    public void eachDisplayShowsTwoLines() throws Exception {
        // Each entry is a device name and the row count its receiver is started with.
        String[][] devices = {{"IBMSurePOS500", "2"}, {"IBMSurePOSAPA", "2"}, {"TECLiust51", "2"},
                {"Beetle4x20", "4"}, {"Xelis7303", "2"}};
        for (String[] device : devices) {
            CustomerDisplayStandIn standIn = CustomerDisplayStandIn.start(0, Integer.parseInt(device[1]), 20);
            ICustomerDisplay display = create(device[0], standIn.getAddress());
            try {
                // Clear and gotoXY come before each print, so both lines start at column 0 of rows
                // 0 and 1.
                display.initialize();
                display.clear();
                display.gotoXY(0, 0);
                display.print(line("Chleb 1 x 3.50", display.getColumnCount()), false);
                display.gotoXY(0, 1);
                display.print(line("Razem: 3.50", display.getColumnCount()), false);
                // Waits up to 3000 ms for the row; the message shows the device and what the row
                // held.
                assertTrue(device[0] + ": " + standIn.getRow(0), standIn.waitForRow(0, "Chleb 1 x 3.50", 3000));
                assertTrue(device[0] + ": " + standIn.getRow(1), standIn.waitForRow(1, "Razem: 3.50", 3000));
            } finally {
                // dispose and stop run even after a failed assertion, so no stale receiver is left
                // beside the next device's.
                display.dispose();
                standIn.stop();
            }
        }
    }

    @Test
    public void unknownDeviceAndUnreachablePortAreReported() throws Exception {
        try {
            // An unknown name is refused by the factory itself, with the name as the message.
            create("VFD-XYZ", "127.0.0.1;1");
            fail();
        } catch (ECustomerDisplayException e) {
            assertEquals("VFD-XYZ", e.getMessage());
        }
        int closedPort;
        // Binding port 0 and closing the socket gives a local port that was just free, so nothing
        // is expected to listen there.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        try {
            // Creation succeeds; the connection failure shows up at initialize, with the serial
            // port exception as its cause.
            create("IBMSurePOS500", "127.0.0.1;" + closedPort).initialize();
            fail();
        } catch (ECustomerDisplayException e) {
            assertTrue(e.getCause() instanceof ESerialPortException);
        }
    }
}
