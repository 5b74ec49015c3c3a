/*
 * Provides the helpers the engine tests share: control byte values, a journal proxy that discards
 * every call, a free-port finder, a Recorder that plays the POS application behind ITangoListener,
 * and a BackOffice that speaks the serial dialogue over a socket. The Recorder is a dynamic proxy
 * handler. The engine's set calls feed a blocking queue that the test thread drains with next, and
 * its get calls drain per-getter queues that the test fills beforehand with queue. BackOffice
 * methods read and write raw bytes in the order the protocol requires, and fail through JUnit
 * assertions or IOException when the POS answers otherwise.
 */
package pl.com.galnolix.tango;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;
import pl.com.galnolix.tango.packets.ITangoResult;

/**
 * Shared pieces of the Tango tests: a recording listener, a silent journal and the back-office
 * side of the serial dialogue (bytes over a loopback socket).
 */
final class TangoTestSupport {

    /**
     * ENQ, ACK, NAK and EOT are the ASCII control codes; any WACK byte is skipped by
     * BackOffice.read.
     */
    static final byte ENQ = 5, ACK = 6, NAK = 0x15, EOT = 4, WACK = 9, ABORT = 0x40;

    private TangoTestSupport() {
    }

    static IEventJournal silentJournal() {
        // Every journal call returns null, which a proxy can return only from methods declared
        // void or with an object result.
        return (IEventJournal) Proxy.newProxyInstance(IEventJournal.class.getClassLoader(),
                new Class<?>[] {IEventJournal.class}, (p, m, a) -> null);
    }

    static int freePort() throws IOException {
        // Port 0 makes the system pick a port; the socket is closed on return so the caller can
        // bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The POS application's side: records every set* call, answers get* calls from the queued
     * reports (null when none is queued), keeps the last operation time.
     */
    static final class Recorder implements InvocationHandler {
        /**
         * Filled by engine threads through invoke and drained by the test thread, hence a blocking
         * queue.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        final Map<String, Deque<Object>> reports = new ConcurrentHashMap<>();
        /**
         * Starts at the epoch; volatile because the engine sets it and another thread may read it.
         */
        private volatile Date lastOperationTime = new Date(0);
        final ITangoListener listener = (ITangoListener) Proxy.newProxyInstance(
                ITangoListener.class.getClassLoader(), new Class<?>[] {ITangoListener.class}, this);

        /**
         * Replaces any queue already held for this getter; each listed record answers one call, in
         * the order given.
         */
        void queue(String getter, Object... records) {
            reports.put(getter, new ArrayDeque<>(Arrays.asList(records)));
        }

        Object next() throws InterruptedException {
            // Waits at most 5 s and returns null if no set call arrived by then.
            return received.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            // Object methods and the operation-time pair are answered first, so they never reach
            // the set/get rules below; equals compares the proxy by identity.
            switch (name) {
                case "getLastOperationTime":
                    return lastOperationTime;
                case "setLastOperationTime":
                    lastOperationTime = (Date) args[0];
                    return null;
                case "toString":
                    return "Recorder";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    break;
            }
            if (name.startsWith("set")) {
                // Only the first argument of a setter is kept.
                received.add(args[0]);
            } else if (name.startsWith("get")) {
                Deque<Object> d = reports.get(name);
                // Null both when the getter was never queued and when its queue is used up.
                return d == null ? null : d.poll();
            }
            return null;
        }
    }

    /** The back-office computer on the other end of the link. */
    static final class BackOffice implements AutoCloseable {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;

        BackOffice(Socket socket) throws IOException {
            this.socket = socket;
            // Every blocking read on this socket throws after 5 s instead of hanging the test.
            socket.setSoTimeout(5000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        void send(byte... bytes) throws IOException {
            out.write(bytes);
            // Flushed at once so that a single control byte reaches the POS before the test waits
            // for the reply.
            out.flush();
        }

        void send(ITangoResult record) throws IOException {
            send(record.getPacket(ITangoEngine.TANGO_TYPE.SERIAL_PORT).getPacketAsByteArray());
        }

        /** Start packet: S, task char, subtype ("" or "#nn"), transmission 0/1/2, empty range. */
        void sendStart(char task, String subtype, int transmission) throws IOException {
            // For example, sendStart('n', "#00", 2) gives Sn#002 followed by two 18-space fields;
            // with an empty subtype the digit directly follows the task character.
            String body = String.format("S%c%s%d%18s%18s", task, subtype, transmission, "", "");
            send(TTangoTools.createPacket(body, true));
        }

        /** Next control byte from the POS; WACKs (keep-waiting) are skipped. */
        byte read() throws IOException {
            int b;
            do {
                // End of stream means the POS closed the link, and it is reported as an
                // IOException rather than returned as a byte.
                b = in.read();
                if (b < 0) {
                    throw new IOException("connection closed");
                }
            } while (b == WACK);
            return (byte) b;
        }

        void expect(byte expected) throws IOException {
            assertEquals(expected, read());
        }

        /** A whole STX..ETX/ETB+CRC frame from the POS, with its CRC checked. */
        TTangoPacket readFrame() throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // The first byte goes through read, so leading WACKs are skipped, and it must be STX
            // (2).
            byte b = read();
            assertEquals(2, b);
            frame.write(b);
            do {
                // Raw reads run up to and including ETX (3) or ETB (0x17); the four bytes that
                // follow are the CRC as text.
                b = (byte) in.read();
                frame.write(b);
            } while (b != 3 && b != 0x17);
            for (int i = 0; i < 4; i++) {
                frame.write(in.read());
            }
            byte[] bytes = frame.toByteArray();
            // The CRC covers everything between STX and the CRC, terminator included, and is
            // compared as uppercase hex digits. The substring keeps the last four if the formatted
            // value is longer, so 12345 gives 2345.
            String crc = String.format("%04X",
                    TTangoTools.calculateCRC(TTangoTools.subTable(bytes, 1, bytes.length - 5)));
            assertEquals(crc.substring(crc.length() - 4),
                    new String(TTangoTools.subTable(bytes, bytes.length - 4, 4)));
            return new TTangoPacket(bytes);
        }

        /** One programming session: ENQ, start (set), the records, EOT. */
        void program(char task, String subtype, ITangoResult... records)
                throws IOException {
            // Transmission 1 marks a set task; every record must be ACKed, and the POS must answer
            // the closing EOT with its own EOT.
            send(ENQ);
            expect(ACK);
            sendStart(task, subtype, 1);
            expect(ACK);
            for (ITangoResult r : records) {
                send(r);
                expect(ACK);
            }
            send(EOT);
            expect(EOT);
        }

        @Override
        public void close() throws IOException {
            // Closing the socket also closes both of its streams.
            socket.close();
        }
    }
}
