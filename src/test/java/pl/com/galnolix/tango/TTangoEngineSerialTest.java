/*
 * Drives a TTangoEngine over a real loopback TCP connection. A Recorder proxy stands in for the
 * POS application, and a BackOffice object speaks the byte-level dialogue from the other end. Each
 * test builds the engine either on a TCP server port it has already opened (listeningPos) or as a
 * client of a ServerSocket the test owns. It queues any report the engine will ask the Recorder
 * for before the back office requests it, then plays ENQ, start packet, records and EOT by hand.
 * It checks both the bytes on the wire and the records the Recorder received, and tearDown stops
 * the engine and closes the test's server socket after every test.
 */
package pl.com.galnolix.tango;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.serialport.SerialPortFactory;
import pl.com.galnolix.tango.TangoTestSupport.BackOffice;
import pl.com.galnolix.tango.TangoTestSupport.Recorder;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.engine.serialport.TTangoSerialPortOptions;
import pl.com.galnolix.tango.packets.programming.TDType_D_Cashier;
import pl.com.galnolix.tango.packets.programming.TDType_I_PLU;
import pl.com.galnolix.tango.packets.programming.TDType_K_TaxRates6;
import pl.com.galnolix.tango.packets.reports.TDType_R_CashReport;
import pl.com.galnolix.tango.packets.reports.TDType_n_CashierReportEx00;

/**
 * The POS as a cash register on a TCP link (TTangoEngine, serial-port mode): a back-office
 * computer programs it and reads its reports, with the POS listening (server) or connecting
 * (client), all on 127.0.0.1.
 */
public class TTangoEngineSerialTest {

    /**
     * Shared between the engine's listener calls and the test thread: programmed records land in
     * pos.received and reports are served from pos.reports.
     */
    private final Recorder pos = new Recorder();
    /**
     * Set by whichever setup a test uses so tearDown can stop it; stays null if setup failed
     * before the engine was constructed.
     */
    private TTangoEngine engine;
    /**
     * Only the client-mode test opens this; in the other tests it stays null and tearDown skips
     * it.
     */
    private ServerSocket backOfficeServer;

    @After
    public void tearDown() throws Exception {
        // Communication is disabled before the server socket closes, and the null checks cover
        // tests that failed before creating either object.
        if (engine != null) {
            engine.disableCommunication();
        }
        if (backOfficeServer != null) {
            backOfficeServer.close();
        }
    }

    /** Engine in server mode on a free port; the back office connects to it. */
    private BackOffice listeningPos() throws Exception {
        // freePort gives a port that was free a moment ago; the TCP server port is then opened on
        // it, passed as text, with the remaining four open arguments left null.
        int port = TangoTestSupport.freePort();
        ISerialPort serialPort = SerialPortFactory.createSerialPortTCPIPServer();
        serialPort.open(String.valueOf(port), null, null, null, null);
        TTangoSerialPortOptions options = new TTangoSerialPortOptions();
        options.cfgConnectionMode = TTangoSerialPortOptions.CONNECTION_MODE.SERVER;
        options.cfgConnectionType = TTangoSerialPortOptions.CONNECTION_TYPE.ETHERNET;
        // A silent journal is passed for both journal parameters, so nothing is logged; the engine
        // gets the port already open and is enabled before the back office connects to it.
        engine = new TTangoEngine(pos.listener, TangoTestSupport.silentJournal(), TangoTestSupport.silentJournal(),
                serialPort, options);
        engine.enableCommunication();
        return new BackOffice(new Socket("127.0.0.1", port));
    }

    private static TDType_R_CashReport cashReport() throws Exception {
        // Built anew on each call; the tests compare the frame the POS sends with a fresh
        // instance's SERIAL_PORT encoding, which holds because equal arguments encode to equal
        // bytes.
        return new TDType_R_CashReport("+", 1500, 20, 300, 0, 0, 0, 100, 50);
    }

    /**
     * Only the cashier number, the cash amount and the last-record flag vary, and every other
     * amount is zero; the flag set here is what multiRecordReportAndResendAfterNak checks with
     * isLastPacket.
     */
    private static TDType_n_CashierReportEx00 cashierReport(int cashier, double cash, boolean last) throws Exception {
        return new TDType_n_CashierReportEx00(cashier, "+", cash, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, last);
    }

    /** The back office reads one report: ENQ, start (get and reset), ACKs until EOT. */
    private static TTangoPacket readReport(BackOffice bo, char task) throws Exception {
        // Handles a one-record report only: after the start packet (transmission 2) is accepted,
        // the back office's own ACK asks for the first record, its ACK of that record ends the
        // task, and the POS must answer with EOT. A report with more records would fail the final
        // expect.
        bo.send(TangoTestSupport.ENQ);
        bo.expect(TangoTestSupport.ACK);
        bo.sendStart(task, "", 2);
        bo.expect(TangoTestSupport.ACK);
        bo.send(TangoTestSupport.ACK);
        TTangoPacket report = bo.readFrame();
        bo.send(TangoTestSupport.ACK);
        bo.expect(TangoTestSupport.EOT);
        return report;
    }

    @Test
    public void serverModeTakesProgrammingAndServesReports() throws Exception {
        // Queued before the engine starts so that the getCashReport call made for the R request
        // finds it; otherwise the Recorder answers null.
        pos.queue("getCashReport", cashReport());
        try (BackOffice bo = listeningPos()) {
            // Three separate programming sessions; each is ACKed record by record and closed with
            // EOT before the next ENQ.
            bo.program('I', "", new TDType_I_PLU(1, "5901234123457", "Kawa czarna", 850, "A", 2, "00000", 1, 0, "", true));
            bo.program('K', "", new TDType_K_TaxRates6("23", "8", "5", "0", "", ""));
            bo.program('D', "", new TDType_D_Cashier(3, "Anna", "1234", true));

            // pos.next returns records in the order the set calls reached the Recorder, waiting up
            // to 5 s each, so the casts follow the order of the sessions above.
            TDType_I_PLU plu = (TDType_I_PLU) pos.next();
            assertEquals("5901234123457", plu.Kod_towaru);
            assertEquals("Kawa czarna", plu.Nazwa);
            // Cena is compared as a double with zero tolerance.
            assertEquals(850, plu.Cena, 0);
            assertEquals("A", plu.Stawka_PTU);
            TDType_K_TaxRates6 rates = (TDType_K_TaxRates6) pos.next();
            assertEquals("23", rates.Stawka_A);
            assertEquals("8", rates.Stawka_B);
            TDType_D_Cashier cashier = (TDType_D_Cashier) pos.next();
            assertEquals(3, cashier.Numer_kasjera);
            assertEquals("Anna", cashier.Nazwa_kasjera);

            // The report is checked twice: by the task type the frame reports, and byte for byte
            // against a fresh encoding of the same record.
            TTangoPacket report = readReport(bo, 'R');
            assertEquals(TTangoPacket.TASK_TYPE.CASH_REPORT, report.getTaskType());
            assertArrayEquals(cashReport().getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsByteArray(),
                    report.getPacketAsByteArray());
        }
    }

    @Test
    public void clientModeConnectsToTheBackOffice() throws Exception {
        // Port 0 lets the system pick a free loopback port, with a backlog of one; the 5 s timeout
        // bounds the accept below if the engine never connects.
        backOfficeServer = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        backOfficeServer.setSoTimeout(5000);
        TTangoSerialPortOptions options = new TTangoSerialPortOptions();
        options.cfgConnectionMode = TTangoSerialPortOptions.CONNECTION_MODE.CLIENT;
        options.cfgConnectionType = TTangoSerialPortOptions.CONNECTION_TYPE.ETHERNET;
        options.cfgConnectionString = "127.0.0.1;" + backOfficeServer.getLocalPort();
        options.cfgConnectionTimeout = "10";
        engine = new TTangoEngine(pos.listener, TangoTestSupport.silentJournal(), TangoTestSupport.silentJournal(),
                SerialPortFactory.createSerialPortTCPIP(), options);
        // Queued before enableCommunication, since the engine may connect and be asked for the
        // report as soon as it starts.
        pos.queue("getCashReport", cashReport());
        engine.enableCommunication();

        // The accepted socket is the engine's connection; from here the dialogue is the same as in
        // server mode, and only the direction of the TCP connect differs.
        try (BackOffice bo = new BackOffice(backOfficeServer.accept())) {
            bo.program('D', "", new TDType_D_Cashier(1, "Jan", "0000", true));
            assertEquals("Jan", ((TDType_D_Cashier) pos.next()).Nazwa_kasjera);
            assertArrayEquals(cashReport().getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsByteArray(),
                    readReport(bo, 'R').getPacketAsByteArray());
        }
    }

    /**
     * After a session whose ACKs the back office answers at once, a second ENQ inside a session,
     * a frame with a bad check sum and a record of another type than the start packet named are
     * all refused; the last aborts the task and the POS then sends the error packet (code 01),
     * asked for at once, and closes the session. Only the first session's record is applied.
     */
    @Test
    public void refusedPacketsAndAbortedTask() throws Exception {
        TDType_I_PLU herbata = new TDType_I_PLU(1, "1", "Herbata", 500, "A", 2, "00000", 1, 0, "", true);
        try (BackOffice bo = listeningPos()) {
            // The first session is well formed; its PLU is the only record the Recorder must end
            // up with.
            bo.program('I', "", herbata);
            bo.send(TangoTestSupport.ENQ);
            bo.expect(TangoTestSupport.ACK);
            // An ENQ while a session is already open is refused with NAK, and the session itself
            // stays open for the start packet that follows.
            bo.send(TangoTestSupport.ENQ);
            bo.expect(TangoTestSupport.NAK);
            bo.sendStart('I', "", 1);
            bo.expect(TangoTestSupport.ACK);

            // Flipping the lowest bit of one byte of the encoded frame leaves the CRC at its end
            // no longer matching, so the POS answers NAK and does not apply the record.
            byte[] plu = herbata.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsByteArray();
            plu[10] ^= 1;
            bo.send(plu);
            bo.expect(TangoTestSupport.NAK);

            bo.send(new TDType_D_Cashier(1, "Jan", "0000", true));
            bo.expect(TangoTestSupport.ABORT);
            // This ACK invites the error frame. Characters 1 to 5 skip the leading frame byte and
            // must read EI101, and the POS closes with EOT once the frame is ACKed.
            bo.send(TangoTestSupport.ACK);
            String error = bo.readFrame().getPacketAsString();
            assertEquals("EI101", error.substring(1, 6));
            bo.send(TangoTestSupport.ACK);
            bo.expect(TangoTestSupport.EOT);
        }
        // Checked after the socket is closed: the first session's PLU arrives and nothing else, so
        // neither the corrupted PLU nor the cashier record was applied.
        assertEquals("Herbata", ((TDType_I_PLU) pos.next()).Nazwa);
        assertTrue(pos.received.isEmpty());
    }

    /** A back office that falls silent after a programming record has been accepted is dropped (EOT). */
    @Test
    public void silentBackOfficeIsDroppedDuringProgramming() throws Exception {
        try (BackOffice bo = listeningPos()) {
            bo.send(TangoTestSupport.ENQ);
            bo.expect(TangoTestSupport.ACK);
            // A set task (transmission 1) for cashiers; the one record is ACKed, and then no
            // further record or EOT comes from the back office.
            bo.sendStart('D', "", 1);
            bo.expect(TangoTestSupport.ACK);
            bo.send(new TDType_D_Cashier(1, "Jan", "0000", true));
            bo.expect(TangoTestSupport.ACK);
            // Waits 5.5 s with nothing sent. The BackOffice 5 s read timeout starts only at the
            // expect that follows, so the sleep itself cannot fail the test, and the EOT must come
            // from the POS giving up.
            Thread.sleep(5500);
            bo.expect(TangoTestSupport.EOT);
        }
    }

    /**
     * A report of several records goes out one record per ACK; a record the back office
     * rejects (NAK) is sent again unchanged.
     */
    @Test
    public void multiRecordReportAndResendAfterNak() throws Exception {
        TDType_n_CashierReportEx00 first = cashierReport(1, 300, false);
        TDType_n_CashierReportEx00 second = cashierReport(2, 450, true);
        // Both records are queued under one getter, and the Recorder hands them out in order, one
        // per get call.
        pos.queue("getCashierReportEx00", first, second);
        try (BackOffice bo = listeningPos()) {
            bo.send(TangoTestSupport.ENQ);
            bo.expect(TangoTestSupport.ACK);
            // The start names task n with subtype #00, matching the getCashierReportEx00 queue
            // above; transmission 2 asks for the report as in readReport.
            bo.sendStart('n', "#00", 2);
            bo.expect(TangoTestSupport.ACK);
            bo.send(TangoTestSupport.ACK);

            TTangoPacket one = bo.readFrame();
            assertFalse(one.isLastPacket());
            assertEquals(TTangoPacket.TASK_SUBTYPE.CASHIER_REPORT_EX00, one.getTaskSubType());
            // A NAK must bring back the very same bytes, not the next record.
            bo.send(TangoTestSupport.NAK);
            assertArrayEquals(one.getPacketAsByteArray(), bo.readFrame().getPacketAsByteArray());
            // Only an ACK moves on to the second record, which carries the last-record flag and is
            // followed by EOT once ACKed.
            bo.send(TangoTestSupport.ACK);

            TTangoPacket two = bo.readFrame();
            assertTrue(two.isLastPacket());
            assertArrayEquals(second.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsByteArray(),
                    two.getPacketAsByteArray());
            bo.send(TangoTestSupport.ACK);
            bo.expect(TangoTestSupport.EOT);
        }
    }
}
