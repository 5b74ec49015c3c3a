/*
 * Tests the scale drivers that TPosScaleFactory builds by running each against a ScaleStandIn over
 * a TCP/IP serial port. Each test starts a ScaleStandIn and points a driver at its address through
 * a configuration proxy. It then checks readings, errors or listener callbacks, and in a finally
 * block closes the scale before stopping the ScaleStandIn. The tests cover the weight read, the
 * empty pan, a negative weight, a protocol mismatch, the end of the CAT17 reader thread, CAT27
 * listeners, the per-scale connect-string keys and the spoof scale returned for an unknown name.
 */
package pl.com.galnolix.posscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.standin.posscale.ScaleStandIn;

public class TPosScaleFactoryTest {

    /**
     * Each row pairs a factory scale name with the protocol its ScaleStandIn must speak. The
     * looping tests start a fresh ScaleStandIn for every row, so no row sees another's state.
     */
    private static final Object[][] SCALES = {
            {"Angel", ScaleStandIn.Protocol.ANGEL},
            {"BasicRK10", ScaleStandIn.Protocol.RK10},
            {"BizerbaCS", ScaleStandIn.Protocol.BIZERBA}};

    // Configuration section with the given parameter set to the stand-in's address ("Port", or a
    // scale's declared connect string); other parameters take their defaults.
    private static ISIngleSectionConfigParams cfg(final String name, ScaleStandIn standIn) {
        // The value is the ScaleStandIn address prefixed with "Port:". The same string is returned
        // for whichever parameter name the caller chose.
        final String value = "Port:" + standIn.getAddress();
        // Every call on the proxy is answered from its own arguments. If the first argument equals
        // name, the address value comes back; otherwise the second argument comes back as the
        // caller's default. For example, cfg("Port", s) answers a request for "Port" with the
        // address and a request for "Angel_ConnectString" with whatever default was passed.
        return (ISIngleSectionConfigParams) Proxy.newProxyInstance(
                ISIngleSectionConfigParams.class.getClassLoader(), new Class<?>[]{ISIngleSectionConfigParams.class},
                (proxy, method, args) -> name.equals(args[0]) ? value : args[1]);
    }

    /**
     * Uses the "Port" key and a new TCP/IP port object on every call, so scales created in a loop
     * never share a connection.
     */
    private static IPosScale createScale(String name, ScaleStandIn standIn) throws Exception {
        return TPosScaleFactory.createScale(name, cfg("Port", standIn), SerialPortFactory.createSerialPortTCPIP(), null);
    }

    @Test
    public void eachScaleReadsTheWeight() throws Exception {
        for (Object[] s : SCALES) {
            ScaleStandIn standIn = ScaleStandIn.start(0, (ScaleStandIn.Protocol) s[1]);
            // The weight is set before the driver is created, so the first reading already sees
            // it.
            standIn.setWeight(new BigDecimal("1.255"));
            IPosScale scale = createScale((String) s[0], standIn);
            try {
                assertFalse(scale.isSpoof());
                // compareTo is used rather than equals because BigDecimal.equals also compares
                // scale: 1.255 and 1.2550 are not equal, but compareTo returns 0. The scale name
                // serves as the assertion message, so a failure shows which row broke.
                assertEquals(s[0].toString(), 0, new BigDecimal("1.255").compareTo(scale.getWeight().asBigDecimal()));
            } finally {
                scale.close();
                standIn.stop();
            }
        }
    }

    @Test
    public void emptyScaleReportsScaleIsEmpty() throws Exception {
        for (Object[] s : SCALES) {
            // No weight is set here, and the test expects every driver to turn that into
            // SCALE_IS_EMPTY rather than a reading.
            ScaleStandIn standIn = ScaleStandIn.start(0, (ScaleStandIn.Protocol) s[1]);
            IPosScale scale = createScale((String) s[0], standIn);
            try {
                scale.getWeight();
                // Reached only if getWeight returned normally, which counts as a failure for the
                // named row.
                fail(s[0].toString());
            } catch (EPosScaleException e) {
                assertEquals(s[0].toString(), EPosScaleException.PosScaleExceptionType.SCALE_IS_EMPTY, e.getType());
            } finally {
                scale.close();
                standIn.stop();
            }
        }
    }

    @Test
    public void negativeWeightAndSilentScaleAreErrors() throws Exception {
        ScaleStandIn angel = ScaleStandIn.start(0, ScaleStandIn.Protocol.ANGEL);
        // A negative weight must not be reported as an empty pan: the expected type is OTHER.
        angel.setWeight(new BigDecimal("-0.500"));
        IPosScale scale = createScale("Angel", angel);
        try {
            scale.getWeight();
            fail();
        } catch (EPosScaleException e) {
            assertEquals(EPosScaleException.PosScaleExceptionType.OTHER, e.getType());
        } finally {
            scale.close();
            angel.stop();
        }

        // An RK10 driver gets no answer from a Bizerba scale: two attempts, then a communication error.
        ScaleStandIn bizerba = ScaleStandIn.start(0, ScaleStandIn.Protocol.BIZERBA);
        bizerba.setWeight(new BigDecimal("2.000"));
        // A deliberate protocol mismatch: the RK10 driver is pointed at a ScaleStandIn that speaks
        // the Bizerba protocol.
        scale = createScale("BasicRK10", bizerba);
        try {
            scale.getWeight();
            fail();
        } catch (EPosScaleException e) {
            assertEquals(EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR, e.getType());
            // The Bizerba ScaleStandIn must have counted no requests, meaning none of the RK10
            // driver's messages were taken as a Bizerba request.
            assertEquals(0, bizerba.getRequests());
        } finally {
            scale.close();
            bizerba.stop();
        }
    }

    @Test
    public void closeEndsTheCat17ReaderThread() throws Exception {
        ScaleStandIn standIn = ScaleStandIn.start(0, ScaleStandIn.Protocol.ANGEL);
        try {
            // no listener is added, so the reader thread stays paused until close
            TPosScaleFactory.createCAT17PosScale(cfg("Port", standIn), SerialPortFactory.createSerialPortTCPIP(), null).close();
            // Reader threads are found by name among all live threads in the JVM. Each one gets up
            // to 2000 ms after close to finish.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("TPosScaleCAT17.TComThread")) {
                    t.join(2000);
                    assertFalse(t.isAlive());
                }
            }
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void cat27ListenersHearTheScaleAfterAnEmptyPan() throws Exception {
        // The Angel stand-in answers DC1 with the frame a CAT27 scale sends.
        ScaleStandIn standIn = ScaleStandIn.start(0, ScaleStandIn.Protocol.ANGEL);
        ISerialPort port = SerialPortFactory.createSerialPortTCPIP();
        // The port is kept in a local variable so the test can write to it directly, bypassing the
        // scale's own requests.
        IPosScale scale = TPosScaleFactory.createCAT27PosScale(cfg("Port", standIn), port, null);
        try {
            // A count of 1 means the first measurement notification is enough to release the
            // await.
            CountDownLatch heard = new CountDownLatch(1);
            scale.addMeasurementListener(weight -> heard.countDown());
            try {
                // No weight is set yet, so this read must fail with SCALE_IS_EMPTY before goods
                // are placed.
                scale.getWeight();
                fail();
            } catch (EPosScaleException e) {
                assertEquals(EPosScaleException.PosScaleExceptionType.SCALE_IS_EMPTY, e.getType());
            }
            Thread.sleep(500); // lets a read begun before getWeight run out
            // goods on the pan: the scale sends its frame and the reader thread passes it on
            standIn.setWeight(new BigDecimal("1.255"));
            // DC1 is written on the scale's own port. The ScaleStandIn answers with a frame, and
            // the scale's reader thread picks it up and delivers it to the listener.
            port.put((byte) 0x11, true);
            // The await is bounded at 3 s, so a listener that is never called fails the test
            // instead of hanging it.
            assertTrue(heard.await(3, TimeUnit.SECONDS));
        } finally {
            scale.close();
            standIn.stop();
        }
    }

    @Test
    public void cat27ListenerAddedDuringANotificationHearsTheNextWeight() throws Exception {
        ScaleStandIn standIn = ScaleStandIn.start(0, ScaleStandIn.Protocol.ANGEL);
        // The weight is set up front, so the very first DC1 already yields a frame that notifies
        // listeners.
        standIn.setWeight(new BigDecimal("1.255"));
        ISerialPort port = SerialPortFactory.createSerialPortTCPIP();
        IPosScale scale = TPosScaleFactory.createCAT27PosScale(cfg("Port", standIn), port, null);
        try {
            CountDownLatch heard = new CountDownLatch(1);
            IPosScaleMeasurementListener added = weight -> heard.countDown();
            // the first listener adds a second one while it is being notified
            scale.addMeasurementListener(weight -> scale.addMeasurementListener(added));
            // The first DC1 triggers a notification, during which the first listener registers
            // added.
            port.put((byte) 0x11, true);
            // The one-second pause lets that notification finish before the next request.
            Thread.sleep(1000);
            // The second DC1 brings a new weight, which must now reach added as well and count the
            // latch down.
            port.put((byte) 0x11, true);
            assertTrue(heard.await(3, TimeUnit.SECONDS));
        } finally {
            scale.close();
            standIn.stop();
        }
    }

    @Test
    public void scalesOpenTheDeclaredConnectString() throws Exception {
        for (Object[] s : SCALES) {
            ScaleStandIn standIn = ScaleStandIn.start(0, (ScaleStandIn.Protocol) s[1]);
            standIn.setWeight(new BigDecimal("1.255"));
            // The key is the scale name plus "_ConnectString", for example "Angel_ConnectString".
            // "Port" therefore falls back to its default, and the driver can reach the
            // ScaleStandIn only through the connect string.
            IPosScale scale = TPosScaleFactory.createScale((String) s[0], cfg(s[0] + "_ConnectString", standIn),
                    SerialPortFactory.createSerialPortTCPIP(), null);
            try {
                assertEquals(s[0].toString(), 0, new BigDecimal("1.255").compareTo(scale.getWeight().asBigDecimal()));
            } finally {
                scale.close();
                standIn.stop();
            }
        }
        ScaleStandIn standIn = ScaleStandIn.start(0, ScaleStandIn.Protocol.ANGEL);
        standIn.setWeight(new BigDecimal("1.255"));
        ISerialPort port = SerialPortFactory.createSerialPortTCPIP();
        // Starts as null so the finally block closes a scale only if one was actually created.
        IPosScale scale = null;
        try {
            // CAT17 is only built and closed; the check is that creation with its connect-string
            // key does not throw.
            TPosScaleFactory.createCAT17PosScale(cfg("CAT17_ConnectString", standIn),
                    SerialPortFactory.createSerialPortTCPIP(), null).close();
            scale = TPosScaleFactory.createCAT27PosScale(cfg("CAT27_ConnectString", standIn),
                    SerialPortFactory.createSerialPortTCPIP(), null);
            assertEquals(0, new BigDecimal("1.255").compareTo(scale.getWeight().asBigDecimal()));
            scale.close();
            // no stand-in speaks the DS860 telegram: the port opens and the scale stays silent
            scale = TPosScaleFactory.createDS860PosScale(cfg("DS860_ConnectString", standIn), port, null);
            try {
                scale.getWeight();
                fail();
            } catch (EPosScaleException e) {
                // Any EPosScaleException type is accepted here; the only requirement is that the
                // connection was opened.
                assertTrue(port.isActive());
            }
        } finally {
            if (scale != null) scale.close();
            standIn.stop();
        }
    }

    @Test
    public void unknownNameGivesTheSpoofScale() throws Exception {
        // An unmatched name with null configuration, port and last argument must still produce a
        // scale, and that scale must report itself as a spoof.
        assertTrue(TPosScaleFactory.createScale("Nieznana", null, null, null).isSpoof());
    }
}
