package pl.com.galnolix.barcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.soundsource.ISoundSource;
import pl.com.galnolix.standin.barcodereader.ScannerStandIn;

public class TBarcodeReaderFactoryTest {

    private static final byte[] ENABLE = {0x0E};
    private static final byte[] DISABLE = {0x0F};
    private static final byte[] BEEP = {0x07};

    private static IBarcodeReaderParams params(final String protocol, final String address) {
        final ISerialPort port = SerialPortFactory.createSerialPortTCPIP();
        return new IBarcodeReaderParams() {
            public boolean useRts() { return false; }
            public ISerialPort getSerialPortObject() { return port; }
            public String getConnectString() { return "Port:" + address; }
            public int getTimeoutMs() { return 100; }
            public String getProtocol() { return protocol; }
            public byte[] getUnPauseSequence() { return ENABLE; }
            public byte[] getPauseSequence() { return DISABLE; }
            public byte[] getBeepSequence() { return BEEP; }
        };
    }

    // Takes codes; refuses the first one offered when refuseFirst is set.
    static class TListener implements BarcodeListener {
        final List<String> codes = Collections.synchronizedList(new ArrayList<String>());
        boolean refuseFirst;
        int offers;

        /**
         * Synchronized because the reader delivers codes from its own thread while the test thread
         * polls. With refuseFirst set, the post-increment makes only the first offer (offers 0,
         * becoming 1) return false without storing it; every later offer is stored and accepted.
         */
        public synchronized boolean notifyBarcode(String barcode) {
            if (refuseFirst && offers++ == 0) {
                return false;
            }
            codes.add(barcode);
            return true;
        }

        /**
         * Polls every 10 ms until count codes are stored or ms milliseconds pass, then reports
         * whether the count was reached, so a reader that never delivers fails the assertion
         * instead of hanging the test.
         */
        boolean waitFor(int count, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (codes.size() < count && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            return codes.size() >= count;
        }
    }

    /**
     * The listener is registered before connect, so a code sent as soon as the link is up already
     * has a receiver.
     */
    private static IBarcodeReader connect(String protocol, ScannerStandIn standIn, TListener listener) throws Exception {
        IBarcodeReader reader = TBarcodeReaderFactory.createReader(
                new IBarcodeReaderParams[]{params(protocol, standIn.getAddress())}, null);
        reader.registerBarcodeListener(listener);
        reader.connect();
        return reader;
    }

    @Test
    public void standardAndSsiReadersDeliverTheCode() throws Exception {
        ScannerStandIn[] standIns = {ScannerStandIn.startStandard(0, ENABLE, DISABLE, BEEP), ScannerStandIn.startSsi(0)};
        String[] protocols = {"Standard", "SSI"};
        for (int i = 0; i < 2; i++) {
            TListener listener = new TListener();
            IBarcodeReader reader = connect(protocols[i], standIns[i], listener);
            try {
                standIns[i].scan("5901234123457");
                assertTrue(protocols[i], listener.waitFor(1, 20000));
                assertEquals("5901234123457", listener.codes.get(0));
            } finally {
                reader.disconnect();
                standIns[i].stop();
            }
        }
    }

    @Test
    public void refusedCodeIsOfferedAgainAndRepeatWithinWindowIsDropped() throws Exception {
        ScannerStandIn standIn = ScannerStandIn.startStandard(0, ENABLE, DISABLE, BEEP);
        TListener listener = new TListener();
        listener.refuseFirst = true;
        IBarcodeReader reader = connect("Standard", standIn, listener);
        try {
            // A 60000 ms window in which the same code is not delivered again, set before the
            // first scan so the second "111" falls inside it.
            reader.acceptRepeatedBarcodeAfter(60000);
            standIn.scan("111");
            // The first offer of "111" is refused, so one stored code shows the reader offered it
            // a second time.
            assertTrue(listener.waitFor(1, 20000));
            standIn.scan("111");
            standIn.scan("222");
            assertTrue(listener.waitFor(2, 20000));
            // Had the repeat passed, the list would read [111, 111, 222]; [111, 222] shows the
            // repeat was dropped while a different code still got through.
            assertEquals("[111, 222]", listener.codes.toString());
        } finally {
            reader.disconnect();
            standIn.stop();
        }
    }

    @Test
    public void errorSoundReachesTheScanner() throws Exception {
        ScannerStandIn standIn = ScannerStandIn.startSsi(0);
        IBarcodeReader reader = connect("SSI", standIn, new TListener());
        try {
            reader.playSound(ISoundSource.SoundType.st_Error);
            long end = System.currentTimeMillis() + 5000;
            // Waits up to 5000 ms for the first beep to register, then requires the count to be
            // exactly 1.
            while (standIn.getBeeps() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(1, standIn.getBeeps());
        } finally {
            reader.disconnect();
            standIn.stop();
        }
    }

    @Test
    public void unknownProtocolIsRefused() {
        try {
            TBarcodeReaderFactory.createReader(new IBarcodeReaderParams[]{params("HID", "127.0.0.1;1")}, null);
            fail();
        } catch (EBarcodeReaderException e) {
            assertTrue(e.getMessage().contains("HID"));
        }
    }
}
