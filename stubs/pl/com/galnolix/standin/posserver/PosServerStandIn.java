// Stand-in for the POS server (the "ExternalServerPC-POS" resource of the point-of-sale system),
// which is not part of this program. GastroPhone's PosConnection sends it call events. This is a
// small loopback TCP server that speaks the same wire protocol through the project's own channel
// classes (XmlConverters/Channel for the Packet/Item framing, MessageFactory for message names):
// it answers RegisterResource, UdrData, PingRequest and releaseResource from what it parses, and
// logs each GastroPhoneConnectionInfo it receives.
//
// Start: PosServerStandIn.start(port) from code running under Robolectric (the channel classes
// write through android.util.Xml, so they need the Android runtime, as in the app), or
// main([port]) in such a JVM: port 0 or none = any free port; the bound port is printed as the
// first line on stdout. It listens on 127.0.0.1 only.
package pl.com.galnolix.standin.posserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.com.galnolix.channel.Channel;
import pl.com.galnolix.channel.Packet;
import pl.com.galnolix.channel.XmlConverters;
import pl.com.galnolix.channel.XmlException;
import pl.com.galnolix.protocol.MessageFactory;
import pl.com.galnolix.protocol.MessageFactory.MessageType;
import pl.com.galnolix.udr.MapStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.version.AppVersions;

public class PosServerStandIn {

    /** Resource type the POS server offers; RegisterResource for any other type is refused. */
    public static final String RESOURCE_TYPE = "ExternalServerPC-POS";

    /** One GastroPhoneConnectionInfo as received; end is null when the message had no EndDate. */
    public static final class CallInfo {
        public final String purpose;
        public final String number;
        public final Date start;
        public final Date end;

        CallInfo(String purpose, String number, Date start, Date end) {
            this.purpose = purpose;
            this.number = number;
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            return "GastroPhoneConnectionInfo purpose=" + purpose + " number=" + number
                    + " start=" + (start == null ? "-" : f.format(start))
                    + " end=" + (end == null ? "-" : f.format(end));
        }
    }

    private final ServerSocket serverSocket;
    private final List<CallInfo> received = new CopyOnWriteArrayList<CallInfo>();
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    private volatile boolean stopped = false;
    private final Thread acceptThread;

    private PosServerStandIn(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "PosServerStandIn-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port). */
    public static PosServerStandIn start(int port) throws IOException {
        return new PosServerStandIn(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The GastroPhoneConnectionInfo messages received so far, in order. */
    public List<CallInfo> getReceived() {
        return new ArrayList<CallInfo>(received);
    }

    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            clients.add(socket);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }, "PosServerStandIn-client");
            t.setDaemon(true);
            t.start();
        }
    }

    /** One connection: receive a packet, answer it, until CloseConnection or a read failure. */
    private void serve(Socket socket) {
        String client = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        boolean registered = false;
        try {
            Channel channel = XmlConverters.createConverter(socket.getInputStream(), socket.getOutputStream());
            while (!stopped) {
                Packet packet = channel.receive();
                MessageType type;
                try {
                    type = MessageFactory.parseMessageType(packet.getDesc());
                } catch (Exception e) {
                    type = MessageType.None;
                }
                UdrStruct data = packet.getData();
                switch (type) {
                    case RegisterResource:
                        registered = register(channel, packet, client);
                        break;
                    case PingRequest:
                        MapStruct pong = new MapStruct();
                        pong.setString("OrgId", data.containsField("Id") ? data.getString("Id") : "");
                        channel.send(pong, MessageFactory.toWireName(MessageType.PingResponse), "", 0);
                        break;
                    case PingResponse:
                        break;
                    case UdrData:
                        answerData(channel, packet, registered);
                        break;
                    case ReleaseResource:
                        channel.send(result(registered, registered ? "" : "Zasób nie został zarejestrowany"),
                                MessageFactory.toWireName(MessageType.ReleaseResource), packet.getId(), 0);
                        registered = false;
                        break;
                    case CloseConnection:
                        return;
                    default:
                        channel.send(result(false, "Nieobsługiwany typ pakietu: " + packet.getDesc()),
                                MessageFactory.toWireName(MessageType.Result), packet.getId(), 0);
                        break;
                }
            }
        } catch (XmlException e) {
            // the client closed the connection or sent something that is not a packet
        } catch (UdrException e) {
            System.out.println("[" + client + "] błędny pakiet: " + e.getMessage());
        } catch (IOException e) {
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
            clients.remove(socket);
        }
    }

    private boolean register(Channel channel, Packet packet, String client) throws UdrException, XmlException {
        UdrStruct data = packet.getData();
        String type = data.containsField("ResourceType") ? data.getString("ResourceType") : null;
        String name = data.containsField("ResourceName") ? data.getString("ResourceName") : null;
        boolean ok = RESOURCE_TYPE.equalsIgnoreCase(type);
        MapStruct answer = result(ok, ok ? "" : "Nie udało się zarejestrować zasobu. Brak zasobu: " + name + " / " + type);
        answer.setStruct("ServerAppVersion", AppVersions.newVersion().toMap());
        channel.send(answer, MessageFactory.toWireName(MessageType.RegisterResource), packet.getId(), 0);
        System.out.println("[" + client + "] RegisterResource " + name + " / " + type + (ok ? ": przyjęto" : ": odmowa"));
        return ok;
    }

    /** A GastroPhoneConnectionInfo is logged and confirmed with a Response; anything else gets a failed Result. */
    private void answerData(Channel channel, Packet packet, boolean registered) throws UdrException, XmlException {
        UdrStruct data = packet.getData();
        String error = null;
        if (!registered) {
            error = "Zasób nie został zarejestrowany";
        } else if (!data.containsField("GastroPhoneConnectionInfo")) {
            error = "Nieobsługiwane żądanie, pola: " + fieldNames(data);
        }
        if (error != null) {
            channel.send(result(false, error), MessageFactory.toWireName(MessageType.Result), packet.getId(), 0);
            return;
        }
        UdrStruct info = data.getStruct("GastroPhoneConnectionInfo");
        CallInfo call = new CallInfo(
                info.getString("MessagePurpose"),
                info.getString("PhoneNumber"),
                (Date) info.getField("StartDate"),
                info.containsField("EndDate") ? (Date) info.getField("EndDate") : null);
        received.add(call);
        System.out.println(call);

        MapStruct answer = result(true, "");
        answer.setString("MessagePurpose", call.purpose);
        answer.setString("PhoneNumber", call.number);
        answer.setInteger("ReceivedCount", received.size());
        channel.send(answer, MessageFactory.toWireName(MessageType.Response), packet.getId(), 0);
    }

    private static MapStruct result(boolean success, String message) {
        MapStruct r = new MapStruct();
        r.setBoolean("IsSuccess", success);
        r.setString("Message", message);
        return r;
    }

    private static String fieldNames(UdrStruct s) {
        StringBuilder b = new StringBuilder();
        for (Iterator<UdrStruct.Field> it = s.fieldIterator(); it.hasNext(); ) {
            b.append(b.length() == 0 ? "" : ", ").append(it.next().getName());
        }
        return b.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        // The channel writes through android.util.Xml: without the Android runtime (Robolectric)
        // this fails here, before a port is printed, rather than on the first connection.
        XmlConverters.createConverter(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
        PosServerStandIn server = start(port);
        System.out.println(server.getPort());
        System.out.flush();
        server.acceptThread.join();
    }
}
