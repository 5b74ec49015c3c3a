/*
 * Checks how TFiscalPrinterFactory turns a configuration into a driver. The tests expect each
 * driver built to be wrapped in TFiscalEventLogger, an unknown or empty type to be rejected with a
 * configuration exception, and a supplied remote connection to yield TRemoteFiscalPrinter. The
 * config method fakes a configuration section with a dynamic proxy and is reused by the Thermal
 * tests. The remote tests replace the link with hand-written IFPRemoteConnection objects that
 * answer UdrStruct requests. This lets the driver's handling of the Result, ErrorMessage,
 * ErrorType and ErrorCode fields, and its lock and release pairing, be observed.
 */
package pl.com.galnolix.fiscalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrStruct;

public class TFiscalPrinterFactoryTest {

    // Configuration section holding the given key/value pairs; other parameters take their defaults.
    static ISIngleSectionConfigParams config(String... keyValues) {
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        final Map<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        return (ISIngleSectionConfigParams) Proxy.newProxyInstance(ISIngleSectionConfigParams.class.getClassLoader(),
                new Class<?>[]{ISIngleSectionConfigParams.class}, (proxy, method, args) -> {
                    // Every method is taken to have the key as its first argument; the lookup runs
                    // before the write check but only reads use it.
                    String v = values.get((String) args[0]);
                    // Methods whose names start with write store the second argument as text, so
                    // later reads of that key see it.
                    if (method.getName().startsWith("write")) {
                        values.put((String) args[0], String.valueOf(args[1]));
                        return null;
                    }
                    if (v == null) {
                        // A missing key yields the caller's default when one is passed, otherwise
                        // null.
                        return args.length > 1 ? args[1] : null;
                    }
                    // Stored text is converted to the declared return type. Boolean.valueOf makes
                    // anything but true (in any case) false, and Integer.valueOf throws on
                    // non-numeric text.
                    if (method.getReturnType() == boolean.class) {
                        return Boolean.valueOf(v);
                    }
                    if (method.getReturnType() == int.class) {
                        return Integer.valueOf(v);
                    }
                    return v;
                });
    }

    static IFiscalPrinter create(String type, IFPRemoteConnection remote) throws Exception {
        // The same proxy serves as both configuration arguments, with the type under PrinterType.
        ISIngleSectionConfigParams cfg = config("PrinterType", type, "Port", "127.0.0.1;1");
        return TFiscalPrinterFactory.createPrinter("test", cfg, cfg, null, SerialPortFactory.createSerialPortTCPIP(),
                false, remote, false, null);
    }

    @Test
    public void makesTheConfiguredDriverOrSpoofWrappedInEventLogger() throws Exception {
        IFiscalPrinter driver = create("FasyShamal100", null);
        // The factory returns the logger; the driver inside it is reached with getPrinter.
        assertTrue(driver instanceof TFiscalEventLogger);
        assertEquals("TFiscalPrinterFasyShamal100", ((TFiscalEventLogger) driver).getPrinter().getClass().getSimpleName());
        assertFalse(driver.isSpoofFiscalPrinter());

        IFiscalPrinter spoof = create("Spoof", null);
        assertTrue(((TFiscalEventLogger) spoof).getPrinter() instanceof TSpoofFiscalPrinter);
        assertTrue(spoof.isSpoofFiscalPrinter());
    }

    @Test
    public void unknownOrMissingTypeIsAConfigurationError() throws Exception {
        // The empty type must give a different message from an unknown one; startsWith lets text
        // follow the expected prefix.
        for (String type : new String[]{"NoSuchPrinter", ""}) {
            try {
                create(type, null);
                fail(type);
            } catch (EFiscalPrinterConfigException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(type.isEmpty()
                        ? "Nie określono typu drukarki fiskalnej" : "Nieznany typ drukarki fiskalnej NoSuchPrinter"));
            }
        }
    }

    @Test
    public void remotePrinterReportsTheServerSideError() throws Exception {
        final String[] sent = new String[1];
        IFPRemoteConnection connection = new IFPRemoteConnection() {
            public void lock() {
            }

            public void release() {
            }

            public UdrStruct sendAndReceive(UdrStruct request) {
                try {
                    // Records the command name and its LineCount parameter, so the test can check
                    // what the driver sent, here "paperFeed 3".
                    sent[0] = request.getFieldStringValue("Command") + " "
                            + request.getFieldStructValue("Params").getFieldIntegerValue("LineCount");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Result false marks a failure. The driver is expected to raise
                // EFiscalPrinterException with ErrorMessage as its message, ErrorType parsed into
                // FPErrorType and ErrorCode as the native code.
                TBasicUdrStruct answer = new TBasicUdrStruct();
                answer.addBooleanValue("Result", Boolean.FALSE);
                answer.addStringValue("ErrorMessage", "Brak papieru");
                answer.addStringValue("ErrorType", "TRANSACTION_ERROR");
                answer.addIntegerValue("ErrorCode", 7);
                return answer;
            }

            public void setMessageListener(IFPMessageListener listener) {
            }

            public void close() {
            }
        };
        IFiscalPrinter remote = create("Spoof", connection);
        // Although the type is Spoof, a non-null connection is expected to give the remote driver.
        assertTrue(((TFiscalEventLogger) remote).getPrinter() instanceof TRemoteFiscalPrinter);
        try {
            remote.paperFeed(3);
            fail();
        } catch (EFiscalPrinterException e) {
            assertEquals("paperFeed 3", sent[0]);
            assertEquals("Brak papieru", e.getMessage());
            assertEquals(EFiscalPrinterException.FPErrorType.TRANSACTION_ERROR, e.getErrorDescription().getType());
            assertEquals(7, e.getErrorDescription().getNativeErrorCode());
        }
    }

    private static final IFiscalPrinter.IFPOperator CASHIER = TFiscalPrinterFactory.createFPOperator("Anna Nowak", "Anna",
            "Nowak", "1", "1");

    /** A remote connection that answers every command as the test says and counts them. */
    private static class CountingConnection implements IFPRemoteConnection {
        final java.util.List<String> commands = new java.util.ArrayList<String>();
        int locks;
        int releases;
        /**
         * refuse names one command to reject; it is cleared on first use, so the same command
         * succeeds when sent again.
         */
        String refuse;

        public void lock() {
            locks++;
        }

        public void release() {
            releases++;
        }

        public UdrStruct sendAndReceive(UdrStruct request) {
            try {
                String command = request.getFieldStringValue("Command");
                commands.add(command);
                TBasicUdrStruct answer = new TBasicUdrStruct();
                if (command.equals(refuse)) {
                    refuse = null;
                    answer.addBooleanValue("Result", Boolean.FALSE);
                    answer.addStringValue("ErrorMessage", "Drukarka zajęta");
                    answer.addStringValue("ErrorType", "TRANSACTION_ERROR");
                    answer.addIntegerValue("ErrorCode", 5);
                    return answer;
                }
                answer.addBooleanValue("Result", Boolean.TRUE);
                // Successful answers carry a Return struct with TransactionId 1, which is enough
                // for beginFiscalReceipt to produce an id.
                TBasicUdrStruct ret = new TBasicUdrStruct();
                ret.addIntegerValue("TransactionId", Integer.valueOf(1));
                answer.addStructValue("Return", ret);
                return answer;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void setMessageListener(IFPMessageListener listener) {
        }

        public void close() {
        }
    }

    /** The printer refuses to open a receipt: the connection taken for it is given back. */
    @Test
    public void remoteReceiptThatFailsToOpenReleasesTheConnection() throws Exception {
        CountingConnection connection = new CountingConnection();
        connection.refuse = "beginFiscalReceipt";
        IFiscalPrinter remote = create("Spoof", connection);
        try {
            remote.beginFiscalReceipt(CASHIER, "01", "4001", false, null, "7");
            fail();
        } catch (EFiscalPrinterException e) {
            assertEquals("Drukarka zajęta", e.getMessage());
        }
        // One lock and one release are expected: the lock taken for the receipt is given back even
        // though the receipt never opened.
        assertEquals(1, connection.locks);
        assertEquals(1, connection.releases);
    }

    /** With economized logons, a deferred logon the printer refused is sent again with the next command. */
    @Test
    public void economizedLogonRefusedByThePrinterIsRetried() throws Exception {
        CountingConnection connection = new CountingConnection();
        connection.refuse = "operatorLogOn";
        ISIngleSectionConfigParams cfg = config("PrinterType", "Spoof", "Port", "127.0.0.1;1",
                "EconomizeCashierLogins", "true");
        IFiscalPrinter remote = TFiscalPrinterFactory.createPrinter("test", cfg, cfg, null,
                SerialPortFactory.createSerialPortTCPIP(), false, connection, false, null);
        // The first operatorLogOn sent is refused and clears refuse, yet no exception is expected.
        // The first receipt opens and is cancelled. The logon is then sent again ahead of the
        // second beginFiscalReceipt, giving the five commands in the order asserted below.
        remote.operatorLogOn(CASHIER, "01");
        remote.beginFiscalReceipt(CASHIER, "01", "4002", false, null, "7");
        remote.cancelReceipt();
        remote.beginFiscalReceipt(CASHIER, "01", "4003", false, null, "7");
        assertEquals(java.util.Arrays.asList("operatorLogOn", "beginFiscalReceipt", "cancelReceipt",
                "operatorLogOn", "beginFiscalReceipt"), connection.commands);
    }
}
