/*
 * Runs the client side of a remote-resource link over one socket: callers queue UDR packets and
 * the run loop sends them one per pass, while a daemon helper thread does one blocking receive at
 * a time and routes what arrives. Requests that expect an answer move to a sent list after
 * sending. There their ids are matched against received packets, or they expire into a single
 * shared exception slot that receiveStruct throws. Iterator data flows both ways in pages: local
 * iterators are served in chunks of MAX_COUNT rows, and server iterators are pulled through
 * getNextPacket. A ping goes out after a quiet period, and a second quiet period reports the link
 * as lost to the listener. Queued packets leave only while run is executing on its own thread.
 */
package pl.com.galnolix.remoteresources.client;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLSocket;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalprinter.ERemoteConnectionException;
import pl.com.galnolix.remoteresources.transmtypes.IConnectionStateListener;
import pl.com.galnolix.remoteresources.transmtypes.IGetNextPacket;
import pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.IStructIterator;
import pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.PacketType;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.udrchannel.IAsynchUdrChannel;
import pl.com.galnolix.udrchannel.IUdrIdentifierConverter;
import pl.com.galnolix.udrchannel.IUdrPacket;
import pl.com.galnolix.udrchannel.UdrChannelException;
import pl.com.galnolix.udrchannel.UdrChannelFactory;

import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.addUdrIteratorToList;
import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.createPacketForIterator;
import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.createPacketForNextIterator;
import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.createPacketPingRequest;
import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.createPacketPingResponse;
import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.createPacketUdrException;
import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.fromHex;
import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.getUdrTableFormStructIteratorListById;
import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.packetMessageIsAswerNeeded;
import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.packetResultGetIteratorId;
import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.toHex;
import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.typeFromString;
import static pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes.typeToString;

/**
 * Cala komunikacja klienta ze zdalnym serwerem. Wysylanie pakietow odbywa sie
 * w tym watku, a odbior w osobnym watku pomocniczym. Pakiety wymagajace
 * odpowiedzi trafiaja po wyslaniu do listy locDataSendedList. Odebrane pakiety
 * uslugowe (np. Ping) sa przetwarzane od razu, pozostale trafiaja do listy
 * odebranych odpowiedzi. Gdy przez okreslony czas nic nie przyjdzie, wysylany
 * jest pakiet PingRequest; brak odpowiedzi oznacza utrate polaczenia.
 */
@SuppressLint("NewApi")
class TRunRemoteClientConnection implements Runnable {

    /**
     * Zero means no send is in progress; run sets it to the current time just before channel.send
     * and back to zero afterwards, so isSendReceiveTimeout can detect a send that hangs.
     */
    private long locLastBeforeSend = 0; // czas ostatniego wywolania funkcji
    // send przed wyslaniem danych
    private long locLastBeforeReceive = 0;
    /**
     * Incremented by the receiver thread once for each packet received.
     */
    int ilePakietow = 0;

    /**
     * True while a receiver thread is blocked in channel.receive; run starts a new receiver only
     * when this is false, so at most one receive is outstanding at any time.
     */
    private boolean locIsWaitingForPacket = false;
    /**
     * Source of request ids: each generatePacketId call yields the next value as a decimal string,
     * starting at "0".
     */
    private long locPacketCount = 0;
    /**
     * When true, the informational connect, close and thread-end log entries are suppressed; only
     * the first constructor sets it.
     */
    boolean locSkipNoErrorMsg = false;

    /**
     * Holds "host:port" of the peer once a constructor has run; used only in log text.
     */
    private String clientAddress = "";
    /**
     * Read by the run loop condition; once set, run leaves its loop after the current pass.
     */
    private boolean FinishThread = false;
    private InputStream locInputStream = null;
    private OutputStream locOutputStream = null;
    private Socket locSocket = null;
    /**
     * Chosen by the constructors; compression is never enabled on an SSLSocket or together with
     * JSON.
     */
    private boolean locIsCompressed = false;
    private boolean locIsJson = false;

    /**
     * All traffic goes through this channel; the run thread and the receiver thread both send on
     * it (queued data and pings versus ping responses).
     */
    private IAsynchUdrChannel channel = null;

    /**
     * Used both as the send timeout passed to channel.send and as the reply deadline for entries
     * in the sent list; the constructors overwrite the 60000 default with their argument.
     */
    private long locTimeout = 60000L;
    /**
     * Silence longer than this triggers a ping, and a second such period after the ping marks the
     * connection as lost.
     */
    private long locLivenessTimeout = 60000L;
    private boolean sleepedThread = true; // standardowo throtlowanie jest
    // wlaczone
    private int sleepTime = 10;
    /**
     * Boxed so that toString can be called on it when building clientAddress.
     */
    private Integer clientPort;
    private IEventJournal locEventJournal;

    /**
     * Maximum number of rows packed into one iterator page sent to the remote side.
     */
    private int MAX_COUNT = 100;

    /**
     * Reset whenever any packet arrives and whenever a ping request is sent; isTimeForPing
     * measures silence from this moment.
     */
    private long locTimeLastPacket = 0; // czas ostatniego odebranego pakietu
    // lub wyslanego pinga

    private ArrayList<TTmpPacket> locDataToSendList = new ArrayList<TTmpPacket>();
    /**
     * Packets already sent that still await an answer, with their send times; entries leave when a
     * matching response arrives or when setTimeOutException expires them.
     */
    private ArrayList<TTmpPacket> locDataSendedList = new ArrayList<TTmpPacket>();
    /**
     * Received answers waiting for receiveStruct to claim them by id; entries with an empty id are
     * discarded by clearResponseData.
     */
    private ArrayList<IUdrPacket> locReceivedPacketList = new ArrayList<IUdrPacket>();
    /**
     * Single slot for the latest receive, send or timeout failure; a newer failure overwrites an
     * older one, and receiveStruct throws whatever is here regardless of which request caused it.
     */
    private UdrChannelException locCommException = null;

    // iteratory udostepnione stronie zdalnej
    private ArrayList<IStructIterator> locUdrIteratorList = new ArrayList<IStructIterator>();

    /**
     * Notified of lost and restored connection; may stay null, and every use checks for that.
     */
    private IConnectionStateListener locConnectionListener = null;

    private boolean locIsMsgToConsole = false; // gdy true to do konsoli
    // dodawane sa kolejne
    // komunikaty o pakietach
    private boolean locPingSent = false;

    /**
     * Shared with the callers' threads through synchronized accessors; while true, receiveStruct
     * fails immediately instead of waiting.
     */
    private boolean locConnectionLostSignaled = false;
    /**
     * Makes closeConnection run its closing steps only once, even when it is reached from both a
     * caller and the receiver thread.
     */
    private boolean locClosedAll = false;

    /**
     * Exchanges a 32-byte option block with the peer: byte 1 carries bit 0 for JSON and bit 1 for
     * compression, and the peer's reply overwrites both flags.
     */
    private void negocjujPolaczenie() throws IOException {

        // 0:NLinia, 1:nrWersjiProtokolu+OpcjeKompresji, 2:ReszaWNDlugosci
        byte[] locBufProp = new byte[32];

        // Start from all zeros so that only the option bits set below appear in byte 1 and the
        // remaining bytes go out as encoded zeros.
        Arrays.fill(locBufProp, (byte) 0);

        locBufProp[0] = (byte) 255;
        if (locIsJson) {
            // Bit 0 JSON
            locBufProp[1] = (byte) (locBufProp[1] | 1);
        }
        if (locIsCompressed) {
            // Bit 1 kompresja
            locBufProp[1] = (byte) (locBufProp[1] | 2);
        }

        // Konwersja do HEX
        byte[] locBufSDanymi = new byte[32];
        // The marker tells the peer that the following 31 bytes are encoded with toHex; only index
        // 1 onward is encoded, so the marker is not overwritten.
        locBufSDanymi[0] = 70; // F
        for (int idx = 1; idx < locBufSDanymi.length; idx++) {
            locBufSDanymi[idx] = toHex(locBufProp[idx]);
        }

        locOutputStream.write(locBufSDanymi);
        locOutputStream.flush();
        try {
            // Short pause to give the peer time to answer before the single read below.
            Thread.sleep(50);
        } catch (Throwable e) {
        }

        // Czytam dane
        locInputStream.read(locBufSDanymi);

        byte[] locBufOdp;
        // A reply starting with the same marker is decoded byte by byte with fromHex; any other
        // reply is read as raw option bytes.
        if (locBufSDanymi[0] == 70) {
            // 0:NLinia, 1:nrWersjiProtokolu+OpcjeKompresji, 2:ReszaWNDlugosci
            locBufOdp = new byte[32];
            for (int idx = 1; idx < locBufOdp.length; idx++) {
                locBufOdp[idx] = fromHex(locBufSDanymi[idx]);
            }
        } else {
            locBufOdp = locBufSDanymi;
        }

        // The peer's answer wins: for example a reply byte of 2 turns JSON off and compression on,
        // whatever was requested.
        if ((locBufOdp[1] & 1) > 0) {
            locIsJson = true;
        } else {
            locIsJson = false;
        }

        if ((locBufOdp[1] & 2) > 0) {
            locIsCompressed = true;
        } else {
            locIsCompressed = false;
        }

    }

    /**
     * Same as the other socket constructor, but it records doNotLog first so that the connection
     * message logged during construction is already suppressed.
     */
    TRunRemoteClientConnection(Socket aLocSocket, IEventJournal aJournal,
                               IUdrIdentifierConverter aUdrIdentifierConverter,
                               boolean aLocConnectionLostSignaled, int locTimeout,
                               boolean doCompressed, boolean doJson, boolean doNotLog
    ) throws IOException,
            UdrChannelException {

        // Must be set before doConstructor, which checks it when logging the new connection.
        this.locSkipNoErrorMsg = doNotLog;
        doConstructor(aLocSocket, aJournal, aUdrIdentifierConverter,
                aLocConnectionLostSignaled, locTimeout, doCompressed, doJson);
    }

    TRunRemoteClientConnection(Socket aLocSocket, IEventJournal aJournal,
                               IUdrIdentifierConverter aUdrIdentifierConverter,
                               boolean aLocConnectionLostSignaled, int locTimeout,
                               boolean doCompressed, boolean locIsJSon
    ) throws IOException,
            UdrChannelException {

        doConstructor(aLocSocket, aJournal, aUdrIdentifierConverter,
                aLocConnectionLostSignaled, locTimeout, doCompressed, locIsJSon);

    }

    /**
     * Picks the channel variant from the socket type and flags, wires the identifier converter,
     * and records the peer address, the start of the liveness window and the timeout.
     */
    private void doConstructor(Socket aLocSocket, IEventJournal aJournal,
                               IUdrIdentifierConverter aUdrIdentifierConverter,
                               boolean aLocConnectionLostSignaled, int locTimeout, boolean doCompressed, boolean locIsJson
    ) throws IOException,
            UdrChannelException {
        this.locEventJournal = aJournal;

        this.locSocket = aLocSocket;

        // On an SSLSocket locIsCompressed keeps its false default, so doCompressed is ignored
        // there.
        if (!(this.locSocket instanceof SSLSocket)) {
            // Kompresja tylko dla polaczen bez SSL
            locIsCompressed = doCompressed;
        }

        // Dla JSON kompresja jest wylaczona
        this.locIsJson = locIsJson;
        // JSON overrides compression: doJson true with doCompressed true on a plain socket still
        // gives an uncompressed JSON channel.
        if (this.locIsJson) {
            this.locIsCompressed = false;
        }

        // Lets a caller start in the lost state, so receiveStruct fails until a first packet
        // arrives and activityCheckReset clears the flag.
        setLocConnectionLostSignaled(aLocConnectionLostSignaled);

        this.locOutputStream = locSocket.getOutputStream();
        this.locInputStream = locSocket.getInputStream();

        // Compression wraps only the output side; the true argument makes DeflaterOutputStream
        // flush its compressor on each flush, so every packet reaches the peer without waiting for
        // more data.
        if (locIsCompressed) {
            DeflaterOutputStream de = new DeflaterOutputStream(
                    this.locOutputStream, true);

            if (locIsJson) {
                // JSON Kompresja
                this.channel = UdrChannelFactory.createJsonAsynchUdrChannel(
                        this.locInputStream, de, true);
            } else {
                // Surowy UDR kompresja
                this.channel = UdrChannelFactory.createAsynchUdrChannelCompressed(this.locInputStream, de);
            }

        } else {

            if (locIsJson) {
                // JSON Asynch
                this.channel = UdrChannelFactory.createJsonAsynchUdrChannel(
                        this.locInputStream, this.locOutputStream, false);
            } else {
                // Surowy UDR Asynch
                this.channel = UdrChannelFactory.createAsynchUdrChannel(
                        this.locInputStream, this.locOutputStream);
            }
        }

        // The converter must be in place before any packet is sent or received through the
        // channel.
        this.channel.setUdrIdentifierConverter(aUdrIdentifierConverter);

        try {
            // An interrupt here is only logged; construction continues.
            Thread.sleep(500); // chwila na uspokojenie sieci
        } catch (InterruptedException e) {
            if (this.locEventJournal != null) {
                this.locEventJournal
                        .logEvent(
                                Level.INFO,
                                "[TRunRemoteClientConnection:<init>] "
                                        + "Wyst\u0105pi\u0142 b\u0142\u0105d "
                                        + "przy "
                                        + "wywo\u0142aniu funckji "
                                        + "Thread.sleep ",
                                e);
            }
        }

        this.clientAddress = locSocket.getInetAddress().getHostAddress();
        this.clientPort = locSocket.getPort();
        this.clientAddress = clientAddress + ":" + clientPort.toString();
        if (locSocket instanceof SSLSocket) {
            if (this.locEventJournal != null && (!locSkipNoErrorMsg)) {
                this.locEventJournal
                        .logEvent(
                                Level.INFO,
                                "[TRunRemoteClientConnection:<init>] "
                                        + "Po\u0142\u0105czenie SSL z serwerem o adresie "
                                        + "IP " + clientAddress);
            }

        } else {

            if (this.locEventJournal != null && (!locSkipNoErrorMsg)) {
                this.locEventJournal
                        .logEvent(
                                Level.INFO,
                                "[TRunRemoteClientConnection:<init>] "
                                        + "Po\u0142\u0105czenie z "
                                        + "serwerem o adresie IP " + clientAddress);
            }

        }

        // Starts the liveness window now, so the first ping comes only after locLivenessTimeout of
        // silence from construction.
        this.locTimeLastPacket = System.currentTimeMillis();
        this.locTimeout = locTimeout;

    }

    /**
     * Debug variant: always a plain, uncompressed, non-JSON channel created by the factory's debug
     * method with aDebugInfo, and the connection message is logged whenever a journal is given.
     */
    TRunRemoteClientConnection(Socket aLocSocket, IEventJournal aJournal,
                               IUdrIdentifierConverter aUdrIdentifierConverter,
                               boolean aLocConnectionLostSignaled, int locTimeout,
                               String aDebugInfo) throws IOException,
            UdrChannelException {

        // No compression or JSON choice is made here; both flags are forced to false below.
        this.locSocket = aLocSocket;

        setLocConnectionLostSignaled(aLocConnectionLostSignaled);

        locOutputStream = locSocket.getOutputStream();
        locInputStream = locSocket.getInputStream();

        locIsJson = false;
        locIsCompressed = false;
        channel = UdrChannelFactory.createAsynchUdrChannelDebug(locInputStream,
                locOutputStream, aDebugInfo);

        channel.setUdrIdentifierConverter(aUdrIdentifierConverter);

        try {
            Thread.sleep(500); // chwila na uspokojenie sieci
        } catch (InterruptedException e) {
            if (this.locEventJournal != null) {
                this.locEventJournal
                        .logEvent(
                                Level.INFO,
                                "[TRunRemoteClientConnection:<init>] "
                                        + "Wyst\u0105pi\u0142 b\u0142\u0105d "
                                        + "przy wywo\u0142aniu funckji "
                                        + "Thread.sleep ",
                                e);
            }
        }

        this.clientAddress = locSocket.getInetAddress().getHostAddress();
        this.clientPort = locSocket.getPort();
        this.clientAddress = clientAddress + ":" + this.clientPort.toString();

        // The journal is assigned only here, after the sleep, so the sleep's interrupt handler
        // above sees the field's initial value.
        this.locEventJournal = aJournal;
        if (this.locEventJournal != null) {
            this.locEventJournal
                    .logEvent(
                            Level.INFO,
                            "[TRunRemoteConnection:<init>] "
                                    + "Po\u0142\u0105czenie z serwerem o "
                                    + "adresie IP " + clientAddress);
        }

        // Same liveness and timeout setup as doConstructor.
        this.locTimeLastPacket = System.currentTimeMillis();
        this.locTimeout = locTimeout;

    }

    /**
     * Zamkniecie polaczenia z zasobem
     */
    public void closeConnection() {
        // A second call, for example after a CloseConnection packet already closed the link,
        // returns before touching the streams again.
        if (locClosedAll)
            return;

        // Requests the run loop to end; the loop finishes its current pass and then logs that the
        // thread is ending.
        setFinishRequest();
        try {
            try {
                // Flushed separately so that a flush failure is printed but does not prevent
                // closing the streams and socket.
                locOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            locInputStream.close();
            locOutputStream.close();
            locSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set even when closing threw, so a failed close is not retried.
        locClosedAll = true;


        if (locEventJournal != null && (!locSkipNoErrorMsg))
            locEventJournal
                    .logEvent(Level.INFO,
                            "[TRunRemoteClientConnection:closeConnection] "
                                    + "Zamkni\u0119to po\u0142\u0105czenie z serwerem "
                                    + clientAddress + "]");
    }

    // Ustawia czas przed wywolaniem funkcji send
    private synchronized void setLastBeforeSend(long aLocLastBeforeSend) {
        // Synchronized because it is written by the run thread and read by isSendReceiveTimeout
        // from other threads.
        locLastBeforeSend = aLocLastBeforeSend;
    }

    // Ustawia czas przed odczytem pakietu
    private synchronized void setLastBeforeReceive(long aLocLastBeforeReceive) {
        locLastBeforeReceive = aLocLastBeforeReceive;
    }

    /**
     * Reports a receive or send that has been blocked for more than locTimeout plus 60 s; with the
     * 60000 ms default that is 120000 ms, and a stamp of zero means no such call is in progress.
     */
    public synchronized boolean isSendReceiveTimeout() {
        // Czeka w funkcji Receive lub Send o 60 sekund dluzej niz
        // wymagany czas oczekiwania

        if (locLastBeforeReceive != 0
                && System.currentTimeMillis() - locLastBeforeReceive > locTimeout
                + 60 * 1000) {
            return true;
        }
        // Same test for a blocked channel.send.
        return (locLastBeforeSend != 0 && (System.currentTimeMillis()
                - locLastBeforeSend > locTimeout + 60 * 1000));
    }

    /**
     * Synchronized because the receiver thread clears the flag while the run thread reads it.
     */
    private synchronized boolean getIsWaitingForPacket() {
        return locIsWaitingForPacket;
    }

    private synchronized void setIsWaitingForPacket(boolean aValue) {
        locIsWaitingForPacket = aValue;
    }

    /**
     * Each pass starts a receiver if none is waiting, sends at most one queued packet, sends a
     * ping when due, expires overdue requests, and then sleeps sleepTime ms; with the default 10
     * ms the queue drains at up to roughly 100 packets per second.
     */
    @Override
    public void run() {

        while (!isFinishRequested()) {

            try {

                // Set to true before the thread starts and back to false in the receiver's
                // finally, so exactly one receiver is outstanding and a new one starts on the
                // first pass after it finishes.
                if (!getIsWaitingForPacket()) {
                    Runnable packetWaiter = new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // The stamp stays non-zero while receive blocks, which is what
                                // isSendReceiveTimeout watches.
                                setLastBeforeReceive(System
                                        .currentTimeMillis());

                                IUdrPacket packet = channel.receive();
                                setLastBeforeReceive(0);

                                ilePakietow++;

                                PacketType packetType = typeFromString(packet
                                        .getDesc());

                                if (locIsMsgToConsole) {
                                    System.out.println("Przyszlo: "
                                            + packetType + ", Id:"
                                            + packet.getId());
                                }

                                // Answers (Result, Response, IteratorResponse, RegisterResource,
                                // LockResource and unknown types) go to the received list and
                                // leave the sent list; pings are handled on the spot, and Message
                                // and NextIteratorData have their own handling below.
                                switch (packetType) {
                                    case UdrData:

                                        if (locIsMsgToConsole) {
                                            System.out.println("Przyszlo: "
                                                    + packetType.name());
                                        }
                                        break;

                                    case PingRequest: // odpowiedz PONG
                                        // The response is sent directly on this receiver thread,
                                        // bypassing the send queue.
                                        doSendPingResponse(packet.getData());
                                        break;
                                    case PingResponse:
                                        if (locIsMsgToConsole) {
                                            System.out.println("Przyszlo: "
                                                    + packetType.name());
                                        }
                                        break;
                                    case Result:
                                    case Response:
                                        setResponsePacket(packet, true);
                                        break;
                                    case IteratorResponse:
                                        setResponsePacket(packet, true);
                                        break;

                                    case RegisterResource:
                                    case LockResource:
                                        setResponsePacket(packet, true);

                                        break;

                                    case CloseConnection: // zamykamy
                                        // polaczenie
                                        closeConnection();
                                        break;

                                    case NextIteratorData:
                                        setNextIteratorPacket(packet);
                                        break;
                                    case Message:
                                        setMessagePacket(packet);
                                        break;
                                    default:
                                        // Na wszelki wypadek
                                        setResponsePacket(packet, true);
                                        break;

                                }
                                // Any successfully received packet, pings included, counts as
                                // activity and clears a lost-connection state.
                                activityCheckReset();

                            } catch (UdrChannelException ex) {
                                // The failure becomes visible to a waiting receiveStruct; the 5 s
                                // pause keeps a broken stream from spawning receivers in a tight
                                // loop.
                                setResponseException(ex);
                                // po bledzie odczekanie przed kolejnym odbiorem
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                }
                            } catch (Exception ex) {
                                // Other exceptions, for example from Message or NextIteratorData
                                // handling, are wrapped so callers still see a
                                // UdrChannelException.
                                setResponseException(UdrChannelFactory.createUdrChannelException(
                                        "[TRunRemoteClientConnection:run] " + ex.getMessage(), ex));
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                }
                            } finally {
                                // Runs on every path, so the next run pass always starts a fresh
                                // receiver.
                                setIsWaitingForPacket(false);
                            }
                        }
                    };

                    setIsWaitingForPacket(true);
                    Thread t = new Thread(packetWaiter,
                            "PacketWaiting - RemoteResourcesClient");
                    // Daemon so that a receiver blocked in channel.receive does not keep the
                    // process alive.
                    t.setDaemon(true);
                    t.start();
                }

                // FIFO: packets leave in the order callers queued them, one per pass.
                TTmpPacket jestPacketToSend = getPacketToSend();

                if (jestPacketToSend != null) {
                    try {

                        setLastBeforeSend(System.currentTimeMillis());

                        channel.send(jestPacketToSend.locData,
                                jestPacketToSend.locDesc,
                                jestPacketToSend.locId, locTimeout);

                        // Reset only after a successful send; the catch below resets it too, so a
                        // failed send does not look like a hanging one.
                        setLastBeforeSend(0);

                        if (locIsMsgToConsole) {
                            System.out.println("Wyslane [channel.send]: "
                                    + jestPacketToSend.locDesc + ", Id:"
                                    + jestPacketToSend.locId);
                        }

                        // Send-only packets are not tracked; everything else is stamped now so
                        // setTimeOutException can expire it if no answer comes.
                        if (!jestPacketToSend.locSendOnly) {
                            jestPacketToSend.locTimeSendData = System.currentTimeMillis();
                            synchronized (this) {
                                locDataSendedList.add(jestPacketToSend);
                            }
                        }
                    } catch (UdrChannelException e) {
                        setLastBeforeSend(0);

                        // A send failure lands in the shared slot and makes any current
                        // receiveStruct wait throw.
                        setResponseException(e);
                    }
                }

                if (isTimeForPing()) {
                    // wysylanie pakietu pytajacego

                    try {
                        // Failures of the ping send are ignored; isTimeForPing will report loss
                        // after the next quiet period anyway.
                        doSendPingRequest();
                    } catch (Exception e) {
                    }
                }

                // Runs every pass so overdue requests are failed within about sleepTime of their
                // deadline.
                setTimeOutException(); // zgloszenie przekroczenia czasu
                // oczekiwania na odpowiedz

            } catch (RuntimeException ex) {
                // Runtime errors are printed and the loop continues, so one bad pass does not end
                // the connection thread.
                ex.printStackTrace();
            }

            // Jesli wybrano manualne opoznienie (sleepedThread)
            // to mamy opoznienie
            if (sleepedThread) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // Wyjatek rzucony poniewaz przerwana zostala metoda sleep
                    if (locEventJournal != null) {
                        locEventJournal
                                .logEvent(
                                        Level.INFO,
                                        "[TRunRemoteClientConnection:run] "
                                                + "Wyst\u0105pi\u0142 b\u0142\u0105d "
                                                + "przy wywo\u0142aniu funckji "
                                                + "Thread.sleep ",
                                        e);
                    }
                    // An interrupt during the pause ends the loop after this pass.
                    setFinishRequest();
                }
            }
        }

        if (locEventJournal != null && (!locSkipNoErrorMsg)) {
            locEventJournal
                    .logEvent(
                            Level.INFO,
                            "[TRunRemoteClientConnection:run] "
                                    + "Koniec dzia\u0142ania w\u0105tku po\u0142\u0105czeniowego z serwerem zdalnym ["
                                    + clientAddress + "]");
        }

    }

    /**
     * Polls until the packet with this id has arrived, a failure is recorded, or the connection is
     * marked lost; both the returned and the thrown outcome also drop received packets with empty
     * ids and clear the failure slot.
     */
    IUdrPacket receiveStruct(String aLocId) throws UdrChannelException {

        while (true) {
            // Ids match case-insensitively and the matched packet is removed, so each answer is
            // returned once.
            IUdrPacket tmpPacket = getResponsePacket(aLocId);
            if (tmpPacket != null) {
                clearResponseData();
                return tmpPacket;
            }

            // Checked after the answer, so an answer that already arrived wins over a failure
            // recorded later.
            UdrChannelException tmpEx = getResponseException();
            if (tmpEx != null) {
                clearResponseData();
                throw tmpEx;
            }

            // gdy jest przerwane polaczenie
            if (getLocConnectionLostSignaled()) {

                throw UdrChannelFactory
                        .createUdrChannelException("[TRunRemoteClientConnection:receiveStruct] "
                                + "Brak po\u0142\u0105czenia z zasobem zdalnym "
                                + "[locConnectionLostSignaled is TRUE]");
            }

            // Jesli wybrano manualne opoznienie (sleepedThread)
            // to mamy opoznienie
            if (sleepedThread) {
                // Throttles the poll to sleepTime ms; an interrupt turns into a
                // UdrChannelException, so the wait can be cancelled by interrupting the caller's
                // thread.
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // Wyjatek rzucony poniewaz przerwana zostala metoda sleep
                    if (locEventJournal != null) {
                        locEventJournal
                                .logEvent(
                                        Level.INFO,
                                        "[TRunRemoteClientConnection:receiveStruct] "
                                                + "Wyst\u0105pi\u0142 b\u0142\u0105d "
                                                + "przy wywo\u0142aniu funkcji "
                                                + "Thread.sleep ", e);
                    }

                    throw UdrChannelFactory
                            .createUdrChannelException("[TRunRemoteClientConnection:receiveStruct] "
                                    + "Przerwanie w trakcie funkcji Thread.sleep]");

                }
            }
        }
    }

    /**
     * Queues the packet under a fresh id and returns that id, which the caller passes to
     * receiveStruct to collect the answer.
     */
    String sendStruct(String aPacketDesc, UdrStruct aPacketData) {
        String tmp = generatePacketId();
        if (locIsMsgToConsole) {
            System.out.println("[sendStruct]: " + aPacketDesc + ", Id: " + tmp);
        }
        sendStructWithPacketId(aPacketDesc, aPacketData, tmp);

        return new String(tmp);
    }

    /**
     * Synchronized so concurrent callers never get the same id.
     */
    private synchronized String generatePacketId() {
        return new Long(locPacketCount++).toString();
    }

    /**
     * Registers the iterator in the list exposed to the remote side and queues its first page
     * under a new packet id; later pages are sent when the remote side asks with NextIteratorData.
     */
    String sendIterator(String aPacketDesc, UdrClosableIterator itData) {
        String locId = generatePacketId();

        Long locItearetorId = addUdrIteratorToList(locUdrIteratorList, itData);

        // Clears stale empty-id answers and any old failure so the coming wait does not fail on an
        // earlier error.
        clearResponseData();
        sendIteratorStruct(aPacketDesc, locId, locItearetorId);

        return locId;
    }

    /**
     * Builds one page of up to MAX_COUNT rows from the registered iterator and queues it as a
     * tracked packet; if reading the iterator fails, an exception packet is queued under the same
     * description and id instead, so the remote side still gets an answer.
     */
    private void sendIteratorStruct(String aPacketDesc, String aLocId,
                                    Long aLocIteratorId) {

        UdrTable tmpTable;
        try {
            tmpTable = getUdrTableFormStructIteratorListById(locUdrIteratorList,
                    aLocIteratorId, MAX_COUNT, locEventJournal);
        } catch (UdrException e) {
            setPacketToSend(aPacketDesc,
                    createPacketUdrException(aLocIteratorId, e), false,
                    aLocId);
            return;
        }

        setPacketToSend(
                aPacketDesc,
                createPacketForIterator(aLocIteratorId, MAX_COUNT,
                        tmpTable), false, aLocId);
    }

    /**
     * Used when the caller already owns an id, as getNextPacket does; otherwise identical to
     * sendStruct.
     */
    void sendStructWithPacketId(String aPacketDesc, UdrStruct aPacketData,
                                String aPacketId) {
        clearResponseData(); // usuniecie odpowiedzi bez id oraz
        // poprzedniego bledu
        setPacketToSend(aPacketDesc, aPacketData, false, aPacketId);
    }

    /**
     * Blocking request-reply: the id from sendStruct ties the wait to this request's answer, and
     * failures arrive as UdrChannelException.
     */
    IUdrPacket sendStructAndReceiveStruct(String aPacketDesc,
                                          UdrStruct aPacketData) throws UdrChannelException {
        if (locIsMsgToConsole) {
            System.out.println("Wysy\u0142am i czekam [sendAndReceive]: "
                    + aPacketDesc);
        }
        String packetId = sendStruct(aPacketDesc, aPacketData);
        return receiveStruct(packetId);
    }

    /**
     * Queued with an empty id and marked send-only, so it is never added to the sent list and no
     * answer or timeout is tracked for it.
     */
    void sendStructOnly(String aPacketDesc, UdrStruct aPacketData)
            throws UdrChannelException {
        if (locIsMsgToConsole) {
            System.out.println("Tylko wysy\u0142am: " + aPacketDesc);
        }

        setPacketToSend(aPacketDesc, aPacketData, true, "");

        try {
            // The pause gives the run loop time to pick up the packet; its interrupt is only
            // logged.
            Thread.sleep(250); // chwila na uspokojenie sieci
        } catch (InterruptedException e) {
            if (this.locEventJournal != null) {
                this.locEventJournal
                        .logEvent(
                                Level.INFO,
                                "[TRunRemoteClientConnection:sendStructOnly] "
                                        + "Wyst\u0105pi\u0142 b\u0142\u0105d "
                                        + "przy wywo\u0142aniu funckji "
                                        + "Thread.sleep ",
                                e);
            }
        }
    }

    void setConnectionListener(IConnectionStateListener aValue) {
        locConnectionListener = aValue;
    }

    private synchronized void setFinishRequest() {

        FinishThread = true;
    }

    private synchronized boolean isFinishRequested() {
        return FinishThread;
    }

    /**
     * All queue access is synchronized because callers enqueue while the run thread dequeues.
     */
    private synchronized void setPacketToSend(String aLocDesc,
                                              UdrStruct aDataToSend, boolean aLocSendOnly, String aLocId) {
        locDataToSendList.add(new TTmpPacket(aLocDesc, aDataToSend,
                aLocSendOnly, aLocId));
    }

    /**
     * Returns null on an empty queue, which the run loop treats as nothing to send this pass.
     */
    private synchronized TTmpPacket getPacketToSend() {
        if (locDataToSendList.size() == 0) {
            return null;
        } else {
            return locDataToSendList.remove(0);
        }
    }

    /**
     * Iterates backwards so removing an entry does not skip the next one; every entry with a
     * matching id is removed, not just the first.
     */
    private synchronized void removeFromSendedList(String aLocId) {
        for (int idx = locDataSendedList.size() - 1; idx >= 0; idx--) {
            if (locDataSendedList.get(idx).locId.compareToIgnoreCase(aLocId) == 0) {
                locDataSendedList.remove(idx);
            }
        }
    }

    /**
     * Restarts the timeout of every pending request with this id, so a remote side that keeps
     * sending intermediate packets keeps the request alive.
     */
    private synchronized void changeSendTimeInSendedList(String aLocId,
                                                         Long aSendTime) {
        for (int idx = locDataSendedList.size() - 1; idx >= 0; idx--) {
            if (locDataSendedList.get(idx).locId.compareToIgnoreCase(aLocId) == 0) {
                locDataSendedList.get(idx).locTimeSendData = aSendTime;
            }
        }
    }

    // Zapisuje odebrana odpowiedz
    private synchronized void setResponsePacket(IUdrPacket aPacket,
                                                boolean aRemoveFromSended) {

        // With aRemoveFromSended false the packet is stored but the request stays pending, as for
        // a Message that needs no answer.
        if (locIsMsgToConsole) {
            System.out.println("Jestem w funkcji setResponsePacket. Type: "
                    + aPacket.getDesc() + ", removeFromSended:"
                    + aRemoveFromSended);
        }

        locReceivedPacketList.add(aPacket);
        if (aRemoveFromSended) {
            removeFromSendedList(aPacket.getId());
        }
    }

    /**
     * Overwrites any previous failure; only the latest one is kept.
     */
    private synchronized void setResponseException(
            UdrChannelException aLocCommException) {
        locCommException = aLocCommException;
    }

    // zwraca i usuwa z kolejki odebrany pakiet o podanym id
    private synchronized IUdrPacket getResponsePacket(String aLocId) {
        // The first match by case-insensitive id is removed and returned; the two loops that print
        // the queue run only with locIsMsgToConsole set and do not change the list.
        try {
            if (locReceivedPacketList.size() > 1) {
                if (locIsMsgToConsole) {
                    System.out.println("Mam wi\u0119cej ni\u017c 1 odpowied\u017a "
                            + "w kolejce: " + locReceivedPacketList.size());
                }

                for (int idx = 0; idx < locReceivedPacketList.size(); idx++) {
                    IUdrPacket packet = locReceivedPacketList.get(idx);

                    if (locIsMsgToConsole) {

                        System.out.print(packet.getDesc() + ":" + packet.getId()
                                + "|");
                    }
                }

                if (locIsMsgToConsole) {
                    System.out.println();
                }
            }

            for (int idx = 0; idx < locReceivedPacketList.size(); idx++) {
                IUdrPacket packet = locReceivedPacketList.get(idx);

                if (locIsMsgToConsole) {
                    System.out.println("Mam jak\u0105\u015B odpowiedz "
                            + "w kolejce. Typ: " + packet.getDesc() + ", "
                            + "id:" + packet.getId() + ". Szukam ID="
                            + aLocId);
                }

                if (packet.getId().compareToIgnoreCase(aLocId) == 0) {
                    if (locIsMsgToConsole) {
                        System.out.println("Zwrocilem odpowiedz");
                    }

                    return locReceivedPacketList.remove(idx);
                }
            }
            return null;

        } finally {

            if (locReceivedPacketList.size() > 1) {
                if (locIsMsgToConsole) {
                    System.out.println("Po wszystkim nadal mam  wi\u0119cej ni\u017c "
                            + "1 odpowied\u017a w kolejce:"
                            + locReceivedPacketList.size());
                }

                for (int idx = 0; idx < locReceivedPacketList.size(); idx++) {
                    IUdrPacket packet = locReceivedPacketList.get(idx);

                    if (locIsMsgToConsole) {

                        System.out.print(packet.getDesc() + ":" + packet.getId()
                                + "|");
                    }
                }

                if (locIsMsgToConsole) {
                    System.out.println();
                }
            }
        }

    }

    private synchronized UdrChannelException getResponseException() {
        return locCommException;
    }

    /**
     * Removes answers that carry no id, which no receiveStruct call can claim, and clears the
     * failure slot so a new request starts clean.
     */
    private synchronized void clearResponseData() {
        for (int idx = locReceivedPacketList.size() - 1; idx >= 0; idx--) {
            if (locReceivedPacketList.get(idx).getId().length() == 0) {
                locReceivedPacketList.remove(idx);
            }
        }
        locCommException = null;
    }

    /**
     * Called from the run loop; resetting locTimeLastPacket here starts the second quiet period,
     * after which isTimeForPing declares the link lost if nothing has arrived.
     */
    private void doSendPingRequest() throws UdrChannelException {
        UdrStruct tmpPacket = createPacketPingRequest();
        locPingSent = true;
        locTimeLastPacket = System.currentTimeMillis();
        channel.send(tmpPacket,
                typeToString(PacketType.PingRequest), "",
                locTimeout);
    }

    /**
     * Echoes the request's "Id" field back in the response; a missing field leaves an empty id and
     * the response is still sent.
     */
    private void doSendPingResponse(UdrStruct aData)
            throws UdrChannelException {
        String tmpId = "";
        try {
            tmpId = aData.getFieldStringValue("Id");
        } catch (UdrException e) {
        }

        UdrStruct tmpPacket = createPacketPingResponse(tmpId);
        channel.send(tmpPacket,
                typeToString(PacketType.PingResponse), "",
                locTimeout);
    }

    /**
     * A packet arriving after loss was declared notifies the listener once with connectionRestored
     * and lets receiveStruct wait normally again.
     */
    private void activityCheckReset() {
        locTimeLastPacket = System.currentTimeMillis();

        locPingSent = false;

        if (getLocConnectionLostSignaled()) {
            if (locConnectionListener != null) {
                locConnectionListener.connectionRestored();
            }
            setLocConnectionLostSignaled(false);
        }
    }

    /**
     * Example with the 60000 ms window: after 61 s of silence with no ping pending it returns true
     * and a ping is sent; 61 s more with no packet finds locPingSent true, so connectionLost fires
     * once and the lost flag is set.
     */
    private boolean isTimeForPing() {
        long time = System.currentTimeMillis() - locTimeLastPacket;

        if (time > locLivenessTimeout) {
            // jestem po czasie
            if (locPingSent) {
                // ping juz wyslany i brak odpowiedzi - zgloszenie
                // utraty polaczenia
                if (locConnectionListener != null
                        && !getLocConnectionLostSignaled()) {
                    locConnectionListener.connectionLost();
                }
                setLocConnectionLostSignaled(true);
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Expires each pending request 100 ms before locTimeout, for example at 59900 ms with a 60000
     * ms timeout, writes a failure naming its description and id into the shared slot, and removes
     * it; with several expired entries only the last written failure remains.
     */
    private synchronized void setTimeOutException() {
        for (int idx = locDataSendedList.size() - 1; idx >= 0; idx--) {
            TTmpPacket tmp = locDataSendedList.get(idx);

            if ((System.currentTimeMillis() - tmp.locTimeSendData) > (locTimeout - 100)) {
                // Do czasu podanego uplywa 100 ms marginesu
                // jezeli w tym czasie nie dostal pakietu odesylam wyjatek
                setResponseException(UdrChannelFactory
                        .createUdrChannelException("Up\u0142yn\u0105\u0142 "
                                + "czas oczekiwania na dane "
                                + "[packetDesc:" + tmp.locDesc + " "
                                + "i packetId: " + tmp.locId + "]: "
                                + locTimeout + " ms."));
                locDataSendedList.remove(idx);

            }
        }

    }

    /**
     * A Message that needs an answer is treated as the final answer to its request; otherwise it
     * is stored and the request's timeout is restarted, so it stays pending until the real answer.
     */
    private void setMessagePacket(IUdrPacket aPacket)
            throws UdrException {

        boolean isReply = packetMessageIsAswerNeeded(aPacket.getData());

        if (isReply) {
            setResponsePacket(aPacket, true);
        } else {
            setResponsePacket(aPacket, false);
            // czas w listach nalezy zmienic aktualnym
            changeSendTimeInSendedList(aPacket.getId(),
                    System.currentTimeMillis());

        }
    }

    /**
     * The remote side is paging through an iterator this client exposed: the pending request with
     * this id has its timeout restarted, and the next page is queued as IteratorResponse under the
     * same id so the remote side can match it.
     */
    private void setNextIteratorPacket(IUdrPacket aPacket)
            throws UdrException {
        changeSendTimeInSendedList(aPacket.getId(),
                System.currentTimeMillis());

        Long locItearetorId = packetResultGetIteratorId(aPacket
                .getData());

        sendIteratorStruct(
                typeToString(PacketType.IteratorResponse),
                aPacket.getId(), locItearetorId);
    }

    /**
     * Synchronized because the run thread, the receiver thread and callers in receiveStruct all
     * read or write the flag.
     */
    private synchronized boolean getLocConnectionLostSignaled() {
        return locConnectionLostSignaled;
    }

    private synchronized void setLocConnectionLostSignaled(
            boolean aLocConnectionLostSignaled) {
        this.locConnectionLostSignaled = aLocConnectionLostSignaled;
    }

    // Pobieranie kolejnych porcji danych iteratora po stronie serwera

    IGetNextPacket getNextPacket() {
        // Returns a fetcher for iterators held by the server: each getNext call sends
        // NextIteratorData under the caller's packet id, blocks in receiveStruct for that id, and
        // returns the data of the answer.
        return new IGetNextPacket() {

            @Override
            public UdrStruct getNext(Long aIteratorId, String aPacketId)
                    throws ERemoteConnectionException, UdrChannelException {

                // startujemy z okresem 10ms
                sleepTime = 10;

                // The answer must be an IteratorResponse; any other type, or an error reading the
                // packet, is reported as a UdrChannelException.
                IUdrPacket locPacket;
                try {
                    sendStructWithPacketId(
                            typeToString(PacketType.NextIteratorData),
                            createPacketForNextIterator(aIteratorId),
                            aPacketId);
                    locPacket = receiveStruct(aPacketId);

                    try {
                        PacketType lPacketType = typeFromString(locPacket
                                .getDesc());

                        if (lPacketType != PacketType.IteratorResponse) {
                            throw UdrChannelFactory
                                    .createUdrChannelException("[TRunREmoteClientConnection:getNextPacket] "
                                            + "Nieprawid\u0142owa odpowied\u017A "
                                            + "serwera, opis pakietu:"
                                            + locPacket.getDesc()
                                            + "[zamiast: "
                                            + PacketType.IteratorResponse
                                            + "]");

                        }

                        return locPacket.getData();

                    } catch (UdrException e) {
                        throw UdrChannelFactory
                                .createUdrChannelException("[TRunREmoteClientConnection:getNextPacket] "
                                        + "Wyst\u0105pi\u0142 b\u0142\u0105d "
                                        + "podczas przetwarzania "
                                        + "danych otrzymanych z serwera",
                                        e);
                    } catch (Exception e) {
                        throw UdrChannelFactory
                                .createUdrChannelException(
                                        "[TRunREmoteClientConnection:getNextPacket] "
                                                + "Wyst\u0105pi\u0142 b\u0142\u0105d podczas "
                                                + "przetwarzania danych otrzymanych z serwera",
                                        e);
                    }
                } finally {
                    // Restores the polling period whatever the outcome, so a failed fetch leaves
                    // sleepTime at 10 ms.
                    sleepTime = 10;
                }
            }
        };
    }

    /**
     * One queued or pending packet: its description, id, data, whether an answer is expected, and
     * the send time that setTimeOutException measures from (0 until sent).
     */
    private class TTmpPacket {
        String locDesc = "";
        String locId = "";
        UdrStruct locData = null;
        boolean locSendOnly = false;
        long locTimeSendData = 0;

        TTmpPacket(String aLocDesc, UdrStruct aLocData, boolean aLocSendOnly,
                   String aLocId) {
            locDesc = aLocDesc;
            locData = aLocData;
            locSendOnly = aLocSendOnly;
            locId = aLocId;
        }
    }

}
