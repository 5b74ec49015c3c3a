/*
 * Tests the Bluetooth barcode reader on Robolectric's shadow socket. After connect, reflection
 * waits for the reader's connected thread and takes its socket; the shadow's input feeder then
 * plays the scanner's part. A code is written in two parts 500 ms apart, and the listener must
 * receive it exactly once and whole.
 */
package pl.com.galnolix.android.barcodereader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Bluetooth scanner reader on Robolectric's Bluetooth socket: codes end with CR, as a
 * scanner in its standard mode sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class TBarcodeReaderBluetoothTest {

    /** The socket of the link once it is up. */
    private static BluetoothSocket linkSocket(TBarcodeReaderBluetooth reader) throws Exception {
        // The field names are the reader's private ones and are used as they stand; the loop waits
        // up to 5 s for the link thread to appear.
        Field connected = TBarcodeReaderBluetooth.class.getDeclaredField("mConnectedThread");
        connected.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        Object thread;
        while ((thread = connected.get(reader)) == null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        Field socket = thread.getClass().getDeclaredField("mmSocket");
        socket.setAccessible(true);
        return (BluetoothSocket) socket.get(thread);
    }

    @Test
    public void codeSplitOverTwoReadsIsDeliveredWhole() throws Exception {
        TBarcodeReaderBluetooth reader = new TBarcodeReaderBluetooth("00:11:22:33:AA:BB");
        List<String> codes = new CopyOnWriteArrayList<String>();
        reader.registerBarcodeListener(code -> codes.add(code));
        reader.connect();
        try {
            OutputStream scanner = shadowOf(linkSocket(reader)).getInputStreamFeeder();
            scanner.write("59012341".getBytes(StandardCharsets.US_ASCII));
            scanner.flush();
            // The pause makes it likely that the reader sees the first part in a read of its own,
            // before the rest arrives.
            Thread.sleep(500);
            // The CR ends the code, so the reader delivers it only now.
            scanner.write("23457\r".getBytes(StandardCharsets.US_ASCII));
            scanner.flush();
            long end = System.currentTimeMillis() + 5000;
            while (codes.isEmpty() && System.currentTimeMillis() < end)
                Thread.sleep(10);
            // A further wait lets any extra delivery show up in the list before the assertion
            // checks for a single code.
            Thread.sleep(500);
            assertEquals("[5901234123457]", codes.toString());
        } finally {
            // Disconnecting in finally stops the reader's threads even when the assertion fails.
            reader.disconnect();
        }
    }
}
