// Stand-in for the Elavon Ingenico terminal (iPPxxx / iCTxxx) that
// pl.com.galnolix.cardpayment.elavon2 drives; the terminal is not part of this program. The driver
// reaches the terminal by sockets on fixed ports of the EL2_IP setting (set to 127.0.0.1): 5188
// (transactions), 5189 (status), 5191 (day report); with EL2_SSLConnection 5188 and 5191 speak TLS
// (start with the SSLContext of the terminal's certificate). Every connection is served on its own
// thread; the driver reconnects after each answer it reads.
// Frames as the driver builds them (TElavon2Packet / TElavon2Tag): payload length (4 bytes, little
// endian), version 00 02, message type (2 bytes, little endian), tags: id (4, LE), length (4, LE),
// data. Tag data: NC = decimal ASCII digits, S = text, N = binary number. An answer has the
// request's type with the low byte set to 01 (0x0200 -> 0x0201).
// The driver's own tag ids stand hidden (empty) in its source, so requests are read by the form
// of their tags: the first 2-digit NC tag is the message number, the first 12-digit NC tag the
// amount in grosze, the first 1-digit NC tag the kind (0 sale, 5 sale with cashback, 1 refund).
//   5189, any request  -> tag 0x80004 (N) = status: 2 busy while a transaction answer waits to be
//                         read on an open 5188 connection, else 1 idle;
//   5188 0x1900        -> 0x1901 (receipt setting accepted);
//   5188 0x0100        -> 0x0101, 0x20037 = 1 (operation allowed), 0x20038 = 1 (cashback allowed);
//   5188 0x0200        -> 0x0201: 0x20000 message number, 0x2000E status 1 approved / 2 declined,
//                         0x2000F entry mode 1, 0x20011 "VISA", 0x20012 PAN, 0x20015 approval
//                         code, 0x10002 MID, 0x10008 TID;
//   5191 0x0800/0x0900 -> 0x0801/0x0901: 0x20000 message number, 0x10002 MID, 0x10008 TID and
//                         0x20050 listing the approved transactions (records of 0x20009 kind
//                         0 sale / 1 refund, 0x2000A invoice, 0x20011 card, 0x2001B total amount,
//                         0x2001C cashback); 0x0800 (settlement) also clears the list.
// Decline rule, computed from the amount received: an amount ending in .13 (grosze % 100 == 13)
// is declined, every other amount is approved.
package pl.com.galnolix.standin.elavon2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

public class Elavon2StandIn {

    public static final int PORT_TRANSACTION = 5188;
    public static final int PORT_STATUS = 5189;
    public static final int PORT_REPORT = 5191;
    public static final String MID = "123456";
    public static final String TID = "87654321";

    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    private final List<Socket> clients = new ArrayList<Socket>();
    private final AtomicInteger connections = new AtomicInteger();
    private final AtomicInteger frames = new AtomicInteger();
    private final List<long[]> day = new ArrayList<long[]>(); // kind, amount, cashback, invoice
    private Socket pendingAnswer = null;
    private int invoiceCounter = 0;
    private volatile boolean stopped = false;

    /**
     * Starts the terminal on 127.0.0.1 ports 5188, 5189 and 5191.
     * @param tls context with the terminal's certificate for 5188 and 5191, or null for plain TCP
     */
    public static Elavon2StandIn start(SSLContext tls) throws IOException {
        Elavon2StandIn s = new Elavon2StandIn();
        try {
            s.listen(PORT_TRANSACTION, tls);
            s.listen(PORT_STATUS, null);
            s.listen(PORT_REPORT, tls);
        } catch (IOException ex) {
            s.stop();
            throw ex;
        }
        return s;
    }

    /** Connections accepted so far, on all ports. */
    public int getConnections() {
        return connections.get();
    }

    /** Well-formed frames received so far. */
    public int getFrames() {
        return frames.get();
    }

    public synchronized void stop() {
        stopped = true;
        for (ServerSocket s : servers) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private void listen(final int port, SSLContext tls) throws IOException {
        final ServerSocket server = tls == null ? new ServerSocket()
                : tls.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        servers.add(server);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopped) {
                    try {
                        final Socket s = server.accept();
                        connections.incrementAndGet();
                        synchronized (Elavon2StandIn.this) {
                            clients.add(s);
                        }
                        Thread c = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(port, s);
                            }
                        }, "Elavon2StandIn-" + port);
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        // server closed
                    }
                }
            }
        }, "Elavon2StandIn-accept-" + port);
        t.setDaemon(true);
        t.start();
    }

    private void serve(int port, Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[8];
                in.readFully(header);
                int length = le(header, 0, 4);
                int type = le(header, 6, 2);
                byte[] payload = new byte[length];
                in.readFully(payload);
                List<byte[]> tags = parseTags(payload);
                frames.incrementAndGet();
                byte[] answer = answer(port, type, tags, s);
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // connection closed or malformed frame
        } finally {
            synchronized (this) {
                if (pendingAnswer == s) {
                    pendingAnswer = null;
                }
                clients.remove(s);
            }
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private synchronized byte[] answer(int port, int type, List<byte[]> tags, Socket s) {
        int reply = (type & 0xFF00) | 0x01;
        if (port == PORT_STATUS) {
            return frame(reply, tagN(0x80004, pendingAnswer != null ? 2 : 1));
        }
        String number = nc(tags, 2);
        if (port == PORT_TRANSACTION) {
            switch (type) {
                case 0x1900:
                    return frame(reply);
                case 0x0100:
                    return frame(reply, tagN(0x20037, 1), tagN(0x20038, 1));
                case 0x0200: {
                    String amountText = nc(tags, 12);
                    String kindText = nc(tags, 1);
                    if (amountText == null || number == null) {
                        return null;
                    }
                    long amount = Long.parseLong(amountText);
                    int kind = kindText == null ? 0 : Integer.parseInt(kindText);
                    boolean approved = amount % 100 != 13;
                    int invoice = ++invoiceCounter;
                    if (approved) {
                        day.add(new long[]{kind == 1 ? 1 : 0, amount, 0, invoice});
                    }
                    pendingAnswer = s;
                    return frame(reply, tagS(0x20000, number), tagS(0x2000E, approved ? "1" : "2"),
                            tagS(0x2000F, "1"), tagS(0x20011, "VISA"), tagS(0x20012, "4000000000000002"),
                            tagS(0x20015, approved ? String.format("%06d", invoice) : ""),
                            tagS(0x10002, MID), tagS(0x10008, TID));
                }
                default:
                    return frame(reply);
            }
        }
        // PORT_REPORT
        if (number == null) {
            return null;
        }
        ByteArrayOutputStream listing = new ByteArrayOutputStream();
        listing.write(day.size() & 0xFF);
        listing.write(day.size() >> 8);
        int r = 0;
        for (long[] t : day) {
            byte[] record = concat(tagS(0x20009, Long.toString(t[0])), tagS(0x2000A, Long.toString(t[3])),
                    tagS(0x20011, "VISA"), tagS(0x2001B, Long.toString(t[1])), tagS(0x2001C, Long.toString(t[2])));
            byte[] head = new byte[9];
            putLe(head, 0, ++r);
            putLe(head, 4, record.length + 1);
            listing.write(head, 0, head.length);
            listing.write(record, 0, record.length);
        }
        byte[] answer = frame(reply, tagS(0x20000, number), tagS(0x10002, MID), tagS(0x10008, TID),
                tag(0x20050, listing.toByteArray()));
        if (type == 0x0800) {
            day.clear();
        }
        return answer;
    }

    /** Data of the first NC tag (decimal digits) with exactly the given number of digits. */
    private static String nc(List<byte[]> tags, int digits) {
        for (byte[] d : tags) {
            if (d.length == digits) {
                String s = new String(d, StandardCharsets.ISO_8859_1);
                if (s.matches("[0-9]+")) {
                    return s;
                }
            }
        }
        return null;
    }

    private static List<byte[]> parseTags(byte[] payload) {
        List<byte[]> tags = new ArrayList<byte[]>();
        for (int o = 0; o + 8 <= payload.length; ) {
            int len = le(payload, o + 4, 4);
            byte[] d = new byte[len];
            System.arraycopy(payload, o + 8, d, 0, len);
            tags.add(d);
            o += 8 + len;
        }
        return tags;
    }

    private static int le(byte[] b, int offset, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[offset + i] & 0xFF);
        }
        return v;
    }

    private static void putLe(byte[] b, int offset, int v) {
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (v >> (8 * i));
        }
    }

    private static byte[] tag(int id, byte[] data) {
        byte[] t = new byte[8 + data.length];
        putLe(t, 0, id);
        putLe(t, 4, data.length);
        System.arraycopy(data, 0, t, 8, data.length);
        return t;
    }

    private static byte[] tagS(int id, String text) {
        return tag(id, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static byte[] tagN(int id, int value) {
        return tag(id, new byte[]{(byte) value});
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }

    private static byte[] frame(int type, byte[]... tags) {
        byte[] body = concat(tags);
        byte[] h = new byte[8];
        putLe(h, 0, body.length);
        h[4] = 0;
        h[5] = 2;
        h[6] = (byte) type;
        h[7] = (byte) (type >> 8);
        return concat(h, body);
    }
}
