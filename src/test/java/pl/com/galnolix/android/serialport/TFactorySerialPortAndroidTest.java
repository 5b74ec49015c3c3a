/*
 * Tests the Android serial-port factory across its transports. It covers parsing setting strings
 * into device descriptions, the fixed list of three external K17 ports, and ports that move bytes
 * over a loopback TCP socket, Robolectric's Bluetooth socket, a stub USB chip and a missing UNIX
 * socket. Each transport test gets a port from the factory by device class, opens it with the
 * settings in open, writes and reads, and checks that the port is inactive after close. Private
 * fields are reached by reflection, either to inject the USB stub or to wait for a socket made on
 * a background thread. One test checks that a Bluetooth scan removes its broadcast receiver once
 * the adapter ends discovery.
 */
package pl.com.galnolix.android.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import pl.com.galnolix.serialport.ASerialPortBuffers;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TFactorySerialPortAndroidTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every test opens with the same line settings: 9600 baud, 8 data bits, 1 stop bit and no
     * parity.
     */
    private static void open(ISerialPort port, String name) throws ESerialPortException {
        port.open(name, ISerialPort.ESpeed.BR__9600, ISerialPort.EDataBits.DATABITS_8,
                ISerialPort.EStopBits.STOPBITS_1, ISerialPort.EParity.PARITY_NONE);
    }

    @Test
    public void k17ListHoldsTheThreeExternalPortsInTheirComOrder() {
        List<String> names = new ArrayList<>();
        // The order of the list matters. The third entry maps to COM3, which the last assertion
        // checks through the UNIX name parser after the "UNIX:" class prefix is removed.
        for (ISerialDevice device : TFactorySerialPortAndroid.getSerialK17DeviceList(context)) {
            names.add(device.getComplexCfgName());
        }
        assertEquals("UNIX:pl.novitus.k17.ports.ext1", names.get(0));
        assertEquals("UNIX:pl.novitus.k17.ports.ext2", names.get(1));
        assertEquals("UNIX:pl.novitus.k17.ports.ext3", names.get(2));
        assertEquals("COM3", TSerialDeviceUNIX.parseComplexNameToCOMName(names.get(2).substring("UNIX:".length())));
    }

    @Test
    public void parsesClassAndPortFromTheSetting() {
        ISerialDevice tcp = TFactorySerialPortAndroid.parseSerialDevice("TCPIP:127.0.0.1;9100,Speed:BR__9600");
        assertEquals(ISerialDevice.EDeviceClass.TCPIP, tcp.getDeviceClass());
        assertEquals("127.0.0.1:9100", tcp.getPortName());
        assertEquals("TCPIP:127.0.0.1;9100", tcp.getComplexCfgName());

        ISerialDevice unix = TFactorySerialPortAndroid.parseSerialDevice("UNIX:pl.novitus.k17.ports.ext2");
        assertEquals(ISerialDevice.EDeviceClass.UNIX, unix.getDeviceClass());
        assertEquals("pl.novitus.k17.ports.ext2", unix.getPortName());

        // A string with no known class prefix falls back to Native, with "?" as its port name.
        ISerialDevice unknown = TFactorySerialPortAndroid.parseSerialDevice("Parallel");
        assertEquals(ISerialDevice.EDeviceClass.Native, unknown.getDeviceClass());
        assertEquals("?", unknown.getPortName());
    }

    @Test
    public void tcpPortWritesToAndReadsFromALoopbackSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            ISerialDevice device = TFactorySerialPortAndroid.parseSerialDevice("TCPIP:127.0.0.1;" + server.getLocalPort());
            ISerialPort port = TFactorySerialPortAndroid.createSerialPort(context, device.getDeviceClass());
            // open is given the address without its class prefix, in the host;port form.
            open(port, device.getComplexCfgName().substring("TCPIP:".length()));
            // accept only returns once a connection is pending, so reaching the writes shows that
            // open connected to the loopback server.
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                port.write(new byte[]{0x02, 'P', 0x03}, false);
                byte[] got = new byte[3];
                InputStream in = peer.getInputStream();
                // A single read may return fewer bytes than asked for, so the loop gathers until
                // all 3 have arrived; the 5 s socket timeout keeps it from hanging.
                for (int n = 0; n < 3; ) {
                    n += in.read(got, n, 3 - n);
                }
                assertArrayEquals(new byte[]{0x02, 'P', 0x03}, got);

                peer.getOutputStream().write(new byte[]{0x06, 'k'});
                // The timeout is set before readBytes, so a missing reply fails after 3 s instead
                // of blocking.
                port.setTimeout(3000);
                assertArrayEquals(new byte[]{0x06, 'k'}, port.readBytes(2));
            } finally {
                port.close();
            }
            assertFalse(port.isActive());
        }
    }

    @Test
    public void bluetoothPortFailsWhileBluetoothIsOffThenTalksOverTheRfcommSocket() throws Exception {
        ISerialPort port = TFactorySerialPortAndroid.createSerialPort(context, ISerialDevice.EDeviceClass.Bluetooth);
        // With the default adapter still disabled, open is expected to throw and leave the port
        // inactive.
        try {
            open(port, "Bluetooth:00;11;22;33;44;55");
            fail("opened with Bluetooth off");
        } catch (ESerialPortException e) {
            assertFalse(port.isActive());
        }

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The address uses ';' where a MAC address has ':', and the socket's remote device is
        // expected to show the colon form.
        open(port, "Bluetooth:00;11;22;33;44;55");
        // the connect thread makes the socket; Robolectric's socket connects at once
        Field socketField = TSerialPortBluetooth.class.getDeclaredField("btSocket");
        socketField.setAccessible(true);
        // The socket is made on a background thread, so the private field is polled for up to 5 s
        // before it is used.
        long deadline = System.currentTimeMillis() + 5000;
        while (socketField.get(port) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        BluetoothSocket socket = (BluetoothSocket) socketField.get(port);
        try {
            assertEquals("00:11:22:33:44:55", socket.getRemoteDevice().getAddress());
            port.write(new byte[]{0x1B, 'p'}, false);
            byte[] got = new byte[2];
            // Robolectric's socket exposes what the port wrote as a readable sink, and offers a
            // feeder whose bytes the port reads as incoming data.
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            for (int n = 0; n < 2; ) {
                n += sink.read(got, n, 2 - n);
            }
            assertArrayEquals(new byte[]{0x1B, 'p'}, got);

            shadowOf(socket).getInputStreamFeeder().write(new byte[]{'O', 'K'});
            port.setTimeout(1000);
            assertArrayEquals(new byte[]{'O', 'K'}, port.readBytes(2));
        } finally {
            port.close();
        }
        assertFalse(port.isActive());
    }

    /** A USB chip whose transmit buffer keeps written bytes until purged; a read without timeout waits for data. */
    private static class SlowUsbPort implements UsbSerialPort {
        final ByteArrayOutputStream txBuffer = new ByteArrayOutputStream();
        public UsbSerialDriver getDriver() { return null; }
        public int getPortNumber() { return 0; }
        public void open(UsbDeviceConnection connection) { }
        public void close() { }
        /**
         * A read sleeps for its timeout, or 10 s when the timeout is 0, then reports no bytes, so
         * the comm loop spends most of its time blocked here.
         */
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            try {
                Thread.sleep(timeoutMillis == 0 ? 10000 : timeoutMillis);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return 0;
        }
        /**
         * write and purge share the stub's lock, and the test takes the same lock before reading
         * txBuffer, so it never sees a half-updated buffer.
         */
        public synchronized void write(byte[] src, int timeoutMillis) { txBuffer.write(src, 0, src.length); }
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) { }
        public boolean getCD() { return false; }
        public boolean getCTS() { return false; }
        public boolean getDSR() { return false; }
        public void setDTR(boolean value) { }
        public void setRTS(boolean value) { }
        /**
         * Purging the write side throws away bytes that were already written, so a port that
         * purged between writes would lose 'A' and 'B'.
         */
        public synchronized boolean purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) {
            if (purgeWriteBuffers) {
                txBuffer.reset();
            }
            return true;
        }
    }

    @Test
    public void commonUsbSendsEveryWriteWhileNoDataArrives() throws Exception {
        TSerialPortCommonUSB port = (TSerialPortCommonUSB) TFactorySerialPortAndroid.createSerialPort(context, ISerialDevice.EDeviceClass.CommonUSB);
        SlowUsbPort usb = new SlowUsbPort();
        Field portField = TSerialPortCommonUSB.class.getDeclaredField("port");
        portField.setAccessible(true);
        // The factory's port gets the stub through its private port field, and the test starts the
        // comm loop on its own thread.
        portField.set(port, usb);
        ASerialPortBuffers.TCommRunnable comm = port.new TCommRunnable();
        new Thread(comm, "CommonUSBTest").start();
        try {
            port.write(new byte[]{'A', 'B'}, false);
            // The 300 ms pause lets the loop take the first write and block in a read before the
            // second write comes in.
            Thread.sleep(300);
            port.write(new byte[]{'C'}, false);
            long deadline = System.currentTimeMillis() + 3000;
            // Waits up to 3 s for all three bytes to reach the stub's transmit buffer.
            while (usb.txBuffer.size() < 3 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            synchronized (usb) {
                assertArrayEquals(new byte[]{'A', 'B', 'C'}, usb.txBuffer.toByteArray());
            }
        } finally {
            // Stops the loop so that its thread does not outlive the test.
            comm.stop();
        }
    }

    /**
     * Counts the receivers registered on the application for ACTION_FOUND, the broadcast that
     * reports each device found during discovery.
     */
    private int foundReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf((Application) context).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(BluetoothDevice.ACTION_FOUND)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void bluetoothScanThatEndsByItselfUnregistersItsReceiver() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The scan registers its receiver without waiting for the caller, so the test polls until
        // exactly one appears.
        TSerialPortBluetooth.getDevices(context);
        long deadline = System.currentTimeMillis() + 5000;
        while (foundReceivers() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(1, foundReceivers());
        // the adapter ends the scan by itself
        adapter.cancelDiscovery();
        deadline = System.currentTimeMillis() + 5000;
        // After cancelDiscovery the receiver is expected to unregister itself, with no further
        // call from the test.
        while (foundReceivers() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(0, foundReceivers());
    }

    @Test
    public void unixPortWithNoK17SocketFailsWithESerialPortException() {
        ISerialPort port = TFactorySerialPortAndroid.createSerialPort(context, ISerialDevice.EDeviceClass.UNIX, null);
        try {
            open(port, TSerialPortUNIX.TYPE_EXT1);
            fail("opened a K17 socket that does not exist");
        } catch (ESerialPortException e) {
            // The exception message names the socket that could not be opened.
            assertTrue(e.getMessage().contains(TSerialPortUNIX.TYPE_EXT1));
        }
        assertFalse(port.isActive());
    }
}
