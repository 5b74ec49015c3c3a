/*
 * Runs one client connection to a remote resource server over a socket, sending UdrStruct packets
 * and reading Packet objects back through a Channel. Callers put packets on an outgoing queue, and
 * the run loop, on its own thread, sends them. Each pass of that loop also starts a short-lived
 * daemon receiver thread whenever none is active, sends a ping after idle time, and expires
 * requests that got no answer. Received packets are dispatched by message type into a response
 * queue, which awaitResponse polls by packet id. Failures reach callers through one shared pending
 * exception, and the queues and most flags are accessed through synchronized methods. Nothing
 * queued is sent unless run is executing on some thread.
 */
package pl.com.galnolix.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLSocket;

import pl.com.galnolix.channel.Channel;
import pl.com.galnolix.channel.IdentifierCodec;
import pl.com.galnolix.channel.Packet;
import pl.com.galnolix.channel.XmlConverters;
import pl.com.galnolix.channel.XmlException;
import pl.com.galnolix.logging.Logger;
import pl.com.galnolix.protocol.Listener;
import pl.com.galnolix.protocol.MessageFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;

/**
 *
 * Klasa realizująca komunikacje nawiązywana do serwera zdalnych zasobów
 */
class RemoteClientConnection implements Runnable {

    /**
     * Start time of a send or receive that is currently blocked in the channel; set just before
     * the call and reset to zero after it returns.
     */
    private long sendingSince = 0;
    private long receivingSince = 0;
    /**
     * Counts packets read by receiver threads, incremented after each successful channel receive
     * and before dispatch.
     */
    int receivedCount = 0;
    /**
     * True while a receiver thread exists; run starts a new receiver only when this is false, so
     * at most one thread reads the channel at a time.
     */
    private boolean threadActive = false;
    /**
     * Source of packet ids; nextId turns it into decimal strings starting at "0".
     */
    private long idCounter = 0;
    /**
     * When true, initConnection, close and run skip their informational log messages.
     */
    boolean quiet = false;
    private String remoteAddress = "";
    /**
     * Set by close or by an interrupted sleep in run; the run loop exits when it next checks it.
     */
    private boolean closed = false;
    private InputStream input = null;
    private OutputStream output = null;
    private Socket socket = null;
    private boolean compressed = false;
    private boolean encrypted = false;
    /**
     * Created once while the connection is being constructed, and used by both the run thread and
     * the receiver threads.
     */
    private Channel channel = null;
    /**
     * Default request and idle timeouts of 60000 ms. The constructors overwrite timeoutMs, but
     * idleTimeoutMs is never changed.
     */
    private long timeoutMs = 60000;
    /**
     * Time with no received packet after which a ping is sent; if a further equal span passes with
     * no packet, the connection is marked lost.
     */
    private long idleTimeoutMs = 60000;
    /**
     * The run loop and awaitResponse each sleep pollIntervalMs between passes only while this is
     * true; otherwise they loop without pausing.
     */
    private boolean sleepBetweenPolls = true;
    private int pollIntervalMs = 10;
    /**
     * Maximum number of rows fetched for each iterator page sent in answer to NextIteratorData.
     */
    private int iteratorPageSize = 100;
    /**
     * Time of the last received packet or sent ping; isIdleTimedOut measures idle time from it.
     */
    private long lastActivity = 0;
    /**
     * FIFO of packets waiting for the run loop, which removes and sends at most one per pass.
     */
    private ArrayList<OutgoingPacket> outgoingQueue = new ArrayList<OutgoingPacket>();
    /**
     * Sent packets still awaiting a reply, with their send times; queueResponse removes an entry
     * when a matching reply arrives, and expireRequests removes it after about timeoutMs.
     */
    private ArrayList<OutgoingPacket> pendingRequests = new ArrayList<OutgoingPacket>();
    /**
     * Received packets not yet taken by awaitResponse, matched by id ignoring case.
     */
    private ArrayList<Packet> responseQueue = new ArrayList<Packet>();
    /**
     * Single slot for the latest receive, send or timeout failure; a later failure overwrites an
     * earlier one, and purgeResponses clears it.
     */
    private XmlException pendingException = null;
    /**
     * Iterator states handed to MessageFactory.fetchRows when the server asks for the next page.
     */
    private ArrayList<MessageFactory.IteratorHandle> iteratorStates = new ArrayList<MessageFactory.IteratorHandle>();
    private Listener listener = null;
    private boolean debug = false;
    /**
     * True between sending a ping and receiving any packet; a second idle timeout while it is set
     * marks the connection lost instead of sending another ping.
     */
    private boolean pingPending = false;
    private boolean connectionLost = false;
    /**
     * Set at the end of close so a second close returns at once; separate from closed, which only
     * stops the run loop.
     */
    private boolean connectionClosed = false;
    private Integer port;
    private Logger logger;

    private synchronized void setSendingSince(long lmSendingSince) {
        this.sendingSince = lmSendingSince;
    }

    /**
     * Restarts the timeout clock of every pending request whose id equals packetId ignoring case,
     * so an intermediate packet from the server keeps that request from expiring.
     */
    private synchronized void setPendingTimestamp(String packetId, Long sentAt) {
        for (int i = pendingRequests.size() - 1; i >= 0; i--) {
            if (pendingRequests.get(i).packetId.compareToIgnoreCase(packetId) == 0) {
                pendingRequests.get(i).sentAt = sentAt;
            }
        }
    }

    /**
     * Answers a NextIteratorData packet with the next page of up to iteratorPageSize rows, reusing
     * the request's packet id. If fetching rows fails, an error response built from the exception
     * is queued under the same id instead. Both are queued with expectsReply false, so once sent
     * they are tracked in pendingRequests.
     */
    private void sendIteratorRequest(String packetDesc, String packetId, Long iteratorId) {
        UdrTable rows;
        UdrStruct outputStruct;
        try {
            rows = MessageFactory.fetchRows(iteratorStates, iteratorId, iteratorPageSize, logger);
        } catch (UdrException e) {
            outputStruct = MessageFactory.createErrorResponse(iteratorId, e);
            enqueue(packetDesc, outputStruct, false, packetId);
            return;
        }

        outputStruct = MessageFactory.createIteratorResponse(iteratorId, iteratorPageSize, rows);
        enqueue(packetDesc, outputStruct, false, packetId);
    }

    /**
     * Only adds to the queue; the send happens later on the run thread. needsAnswer becomes
     * expectsReply, and run tracks a sent packet in pendingRequests only when it is false.
     */
    private synchronized void enqueue(String packetDesc, UdrStruct outputStruct, boolean needsAnswer, String packetId) {
        outgoingQueue.add(new OutgoingPacket(packetDesc, outputStruct, needsAnswer, packetId));
    }

    /**
     * Create a connection wrapper around a socket.
     * @param socket existing socket connection
     * @param logger logger for diagnostics
     * @param identifierCodec codec set on the channel
     * @param connectionLost initial lost-connection flag
     * @param timeoutMs request timeout in milliseconds
     * @param encoding passed to the channel factory
     */
    RemoteClientConnection(Socket socket, Logger logger, IdentifierCodec identifierCodec,
            boolean connectionLost, int timeoutMs, String encoding) throws IOException, XmlException {
        // This variant always works uncompressed and unencrypted.
        this.socket = socket;
        setConnectionLost(connectionLost);
        this.output = this.socket.getOutputStream();
        this.input = this.socket.getInputStream();
        this.encrypted = false;
        this.compressed = false;
        this.channel = XmlConverters.createConverterWithEncoding(this.input, this.output, encoding);
        this.channel.setCodec(identifierCodec);
        try {
            // Pauses 500 ms before reading the peer address; an interrupt ends the pause early and
            // construction continues.
            Thread.sleep(500);
        } catch (InterruptedException ie) {
            if (this.logger != null) {
                this.logger.log(Level.INFO, "[TRunRemoteClientConnection:<init>] Wystąpił błąd przy"
                        + " wywołaniu funckji Thread.sleep ", ie);
            }
        }
        // The address is the host address, a colon and the remote port, and appears only in log
        // messages.
        this.remoteAddress = socket.getInetAddress().getHostAddress();
        this.port = socket.getPort();
        this.remoteAddress += ":" + this.port.toString();
        this.logger = logger;
        if (logger != null) {
            logger.log(Level.INFO, "[TRunRemoteConnection:<init>] Połączenie "
                    + "z serwerem o adresie IP " + this.remoteAddress);
        }
        // Idle timing starts at construction, so the first ping goes out only after idleTimeoutMs
        // with no incoming packet.
        this.lastActivity = System.currentTimeMillis();
        this.timeoutMs = timeoutMs;
    }

    /**
     * Create a connection wrapper with optional compression and encryption.
     * @param socket existing socket connection
     * @param logger logger for diagnostics
     * @param identifierCodec codec set on the channel
     * @param connectionLost initial lost-connection flag
     * @param timeoutMs request timeout in milliseconds
     * @param compressed whether to enable compression (ignored for SSL sockets)
     * @param encrypted passed to the channel factory; disables compression
     */
    RemoteClientConnection(Socket socket, Logger logger, IdentifierCodec identifierCodec,
            boolean connectionLost, int timeoutMs, boolean compressed, boolean encrypted) throws IOException, XmlException {
        this.initConnection(socket, logger, identifierCodec, connectionLost, timeoutMs, compressed, encrypted);
    }

    /**
     * Create a connection wrapper with quiet logging option.
     * @param socket existing socket connection
     * @param logger logger for diagnostics
     * @param identifierCodec codec set on the channel
     * @param connectionLost initial lost-connection flag
     * @param timeoutMs request timeout in milliseconds
     * @param compressed whether to enable compression (ignored for SSL sockets)
     * @param encrypted passed to the channel factory; disables compression
     * @param quiet suppress normal log messages
     */
    RemoteClientConnection(Socket socket, Logger logger, IdentifierCodec identifierCodec,
            boolean connectionLost, int timeoutMs, boolean compressed, boolean encrypted, boolean quiet) throws IOException, XmlException {
        // quiet must be set before initConnection, because initConnection already reads it when
        // logging the new connection.
        this.quiet = quiet;
        this.initConnection(socket, logger, identifierCodec, connectionLost, timeoutMs, compressed, encrypted);
    }

    private synchronized void setPendingException(XmlException pendingException) {
        this.pendingException = pendingException;
    }

    private synchronized void setThreadActive(boolean threadActive) {
        this.threadActive = threadActive;
    }

    private synchronized void setReceivingSince(long lmReceivingSince) {
        this.receivingSince = lmReceivingSince;
    }

    /**
     * Removes every pending request with this id, ignoring case, so expireRequests can no longer
     * time it out.
     */
    private synchronized void removePending(String packetId) {
        for (int i = pendingRequests.size() - 1; i >= 0; i--) {
            if (pendingRequests.get(i).packetId.compareToIgnoreCase(packetId) == 0) {
                pendingRequests.remove(i);
            }
        }
    }

    private synchronized void setConnectionLost(boolean connectionLost) {
        this.connectionLost = connectionLost;
    }

    private synchronized boolean isThreadActive() {
        return this.threadActive;
    }

    /**
     * Compression is taken from the argument only for non-SSL sockets, and is then forced off when
     * encrypted is true, so it stays on only for an unencrypted plain socket. In that case only
     * the output is wrapped, in a DeflaterOutputStream created with sync flush, so each flush
     * pushes out all compressed bytes written so far. The input stream is handed to the channel as
     * it is.
     */
    private void initConnection(Socket socket, Logger logger, IdentifierCodec identifierCodec,
            boolean connectionLost, int timeoutMs, boolean compressed, boolean encrypted)
            throws IOException, XmlException {
        this.logger = logger;
        this.socket = socket;
        if (!(socket instanceof SSLSocket)) {
            this.compressed = compressed;
        }
        this.encrypted = encrypted;
        if (encrypted) {
            this.compressed = false;
        }
        this.setConnectionLost(connectionLost);
        this.output = this.socket.getOutputStream();
        this.input = this.socket.getInputStream();
        if (this.compressed) {
            DeflaterOutputStream compressedOutput = new DeflaterOutputStream(this.output, true);
            this.channel = (this.encrypted)
                    ? XmlConverters.createConverterWithOption(this.input, compressedOutput, true)
                    : XmlConverters.createConverterKeepOpen(this.input, compressedOutput);
        } else {
            this.channel = (this.encrypted)
                    ? XmlConverters.createConverterWithOption(this.input, this.output, false)
                    : XmlConverters.createConverter(this.input, this.output);
        }
        // The codec is set before any send or receive can happen on this channel.
        this.channel.setCodec(identifierCodec);
        try {
            // Same 500 ms pause as the other constructor; an interrupt is logged when a logger is
            // present, and construction continues.
            Thread.sleep(500);
        } catch (InterruptedException ie) {
            if (this.logger != null) {
                this.logger.log(Level.INFO, "[TRunRemoteClientConnection:<init>] Wystąpił błąd przy"
                        + " wywołaniu funckji Thread.sleep ", ie);
            }
        }
        this.remoteAddress = socket.getInetAddress().getHostAddress();
        this.port = socket.getPort();
        this.remoteAddress += ":" + this.port.toString();
        if (this.socket instanceof SSLSocket) {
            if (this.logger != null && !this.quiet) {
                this.logger.log(Level.INFO, "[TRunRemoteClientConnection:<init>] Połączenie SSL z serwerem o adresie IP "
                        + this.remoteAddress);
            }
        } else {
            if (this.logger != null && !this.quiet) {
                this.logger.log(Level.INFO, "[TRunRemoteClientConnection:<init>] Połączenie z serwerem o adresie IP "
                        + this.remoteAddress);
            }
        }
        this.lastActivity = System.currentTimeMillis();
        this.timeoutMs = timeoutMs;
    }

    /* 
     * Przyszło pytanie czy żyję - odsyłamy PingResponse
     */
    private void replyPing(UdrStruct inputStruct) throws XmlException {
        // If the request has no readable Id, the reply carries an empty id.
        String responseId = "";
        try {
            responseId = inputStruct.getString("Id");
        } catch (UdrException ex) {
        }
        UdrStruct outputStruct = MessageFactory.createOrgStruct(responseId);
        // Sent directly on the channel from the receiver thread rather than through outgoingQueue,
        // with an empty packet id, so it is never added to pendingRequests.
        this.channel.send(outputStruct, MessageFactory.toWireName(MessageFactory.MessageType.PingResponse), "", this.timeoutMs);
    }

    
    /**
     * A Message packet is always queued for awaitResponse. When MessageFactory.getNeedAnswer is
     * true, the matching pending request is dropped. Otherwise that request keeps waiting, but its
     * send time is reset to now, which gives it another full timeout.
     */
    private void handleIncoming(Packet packet) throws UdrException {
        if (MessageFactory.getNeedAnswer(packet.getData())) {
            queueResponse(packet, true);
        } else {
            queueResponse(packet, false);
            setPendingTimestamp(packet.getId(), System.currentTimeMillis());
        }
    }

    /**
     * There is no duplicate check: two packets with one id are both queued and are returned by
     * successive takeResponse calls.
     */
    private synchronized void queueResponse(Packet packet, boolean needsAnswer) {
        if (this.debug) {
            System.out.println("Jestem w funkcji setResponsePacket. Type: "
                    + packet.getDesc() + ", removeFromSended:" + needsAnswer);
        }
        responseQueue.add(packet);
        if (needsAnswer) {
            removePending(packet.getId());
        }
    }

    /**
     * Post-increment, so ids run "0", "1", "2" and so on; synchronized so callers on different
     * threads never receive the same id.
     */
    private synchronized String nextId() {
        return new Long(idCounter++).toString();
    }

    /**
     * Removes and returns the first queued packet whose id equals packetId ignoring case, or null
     * if none has arrived. The loops before the search and in finally only print the queue when
     * debug is on and leave it unchanged.
     */
    private synchronized Packet takeResponse(String packetId) {
        try {
            if (responseQueue.size() > 1) {
                if (this.debug) {
                    System.out.println("Mam więcej niż 1 odpowiedź w kolejce: " + responseQueue.size());
                }
                for (int j = 0; j < responseQueue.size(); ++j) {
                    Packet pak = responseQueue.get(j);
                    if (this.debug) {
                        System.out.print(pak.getDesc() + ":" + pak.getId() + "|");
                    }
                }
                if (this.debug) {
                    System.out.println();
                }
            }
            for (int j = 0; j < responseQueue.size(); ++j) {
                Packet pak = responseQueue.get(j);
                if (this.debug) {
                    System.out.println("Mam jakąś odpowiedz w kolejce. Typ: " + pak.getDesc() + ", id:" + pak.getId()
                            + ". Szukam ID=" + packetId);
                }
                if (pak.getId().compareToIgnoreCase(packetId) == 0) {
                    if (this.debug) {
                        System.out.println("Zwrocilem odpowiedz");
                    }
                    return responseQueue.remove(j);
                }
            }
            return null;
        } finally {
            if (responseQueue.size() > 1) {
                if (this.debug) {
                    System.out.println("Po wszystkim nadal mam  więcej niż 1 odpowiedź w kolejce:" + responseQueue.size());
                }
                for (int j = 0; j < responseQueue.size(); ++j) {
                    Packet pak = responseQueue.get(j);
                    if (this.debug) {
                        System.out.print(pak.getDesc() + ":" + pak.getId() + "|");
                    }
                }
                if (this.debug) {
                    System.out.println();
                }
            }
        }
    }

    /**
     * A packet waiting to be sent or awaiting a reply. The description is passed to channel.send
     * in the position where pings pass a message type's wire name.
     */
    private class OutgoingPacket {

        String description = "";
        String packetId = "";
        UdrStruct packet = null;
        boolean expectsReply = false;
        /**
         * Zero until run sends the packet; expireRequests measures the packet's age from this
         * value.
         */
        long sentAt = 0;

        OutgoingPacket(String description, UdrStruct packet, boolean expectsReply, String packetId) {
            this.description = description;
            this.packet = packet;
            this.expectsReply = expectsReply;
            this.packetId = packetId;
        }
    }

    private synchronized void setClosed() {
        this.closed = true;
    }

    private synchronized boolean isClosed() {
        return this.closed;
    }

    /**
     * Takes the oldest queued packet, or null when the queue is empty.
     */
    private synchronized OutgoingPacket pollOutgoing() {
        if (outgoingQueue.size() == 0) {
            return null;
        }
        return outgoingQueue.remove(0);
    }

    private synchronized XmlException getPendingException() {
        return this.pendingException;
    }

    /**
     * Drops queued responses with an empty id, which can never match an id from nextId, and clears
     * the pending exception so that an old failure does not end the next wait.
     */
    private synchronized void purgeResponses() {
        for (int i = responseQueue.size() - 1; i >= 0; i--) {
            if (responseQueue.get(i).getId().length() == 0) {
                responseQueue.remove(i);
            }
        }
        this.pendingException = null;
    }

    /**
     * Marks a ping as outstanding and restarts the idle clock before sending, so isIdleTimedOut
     * waits another idleTimeoutMs for some packet before treating the connection as lost.
     */
    private void sendPing() throws XmlException {
        UdrStruct outputStruct = MessageFactory.createRequest();
        pingPending = true;
        lastActivity = System.currentTimeMillis();
        this.channel.send(outputStruct, MessageFactory.toWireName(MessageFactory.MessageType.PingRequest), "", this.timeoutMs);
    }

    /**
     * Called after each successfully dispatched packet, so any packet counts as a sign of life,
     * not only a PingResponse. If the connection was marked lost, the listener's onClose is called
     * and the flag is cleared.
     */
    private void onPacketReceived() {
        lastActivity = System.currentTimeMillis();
        pingPending = false;
        if (isConnectionLost()) {
            if (this.listener != null) {
                this.listener.onClose();
            }
            setConnectionLost(false);
        }
    }

    /**
     * Returns true only when the idle time has passed and no ping is outstanding. Example with
     * 60000 ms: after 60001 ms with nothing received, run sends a ping and lastActivity is reset.
     * If nothing arrives in the next 60000 ms, pingPending is still true, so the connection is
     * marked lost, onOpen is called on the first such change only, and false is returned. No
     * further ping is sent until a packet arrives.
     */
    private boolean isIdleTimedOut() {
        if (System.currentTimeMillis() - lastActivity > idleTimeoutMs) {
            if (pingPending) {
                if (this.listener != null) {
                    if (!isConnectionLost()) {
                        this.listener.onOpen();
                    }
                }
                setConnectionLost(true);
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Expires pending requests older than timeoutMs minus 100 ms; with 60000 that means any
     * request sent more than 59900 ms ago. Each expired request is removed and overwrites
     * pendingException, so when several expire at once only the one processed last, at the lowest
     * index, remains. Walking backwards lets remove(i) run without skipping entries.
     */
    private synchronized void expireRequests() {
        for (int i = pendingRequests.size() - 1; i >= 0; i--) {
            OutgoingPacket pending = pendingRequests.get(i);
            if (System.currentTimeMillis() - pending.sentAt > timeoutMs - 100) {
                setPendingException(XmlConverters.createException(
                        "Upłynął czas oczekiwania na dane [packetDesc:" + pending.description
                        + " i packetId: " + pending.packetId + "]: " + timeoutMs + " ms."));
                pendingRequests.remove(i);
            }
        }
    }

    private synchronized boolean isConnectionLost() {
        return connectionLost;
    }

    /**
     * Send a request and return its packet id.
     * @param packetDesc packet description
     * @param outputStruct request payload
     * @return unique packet id for response matching
     */
    String sendRequest(String packetDesc, UdrStruct outputStruct) {
        // The returned id is what awaitResponse must be given. sendPacket clears stale state
        // before queueing the request.
        String packetId = nextId();
        if (this.debug) {
            System.out.println("[sendStruct]: " + packetDesc + ", Id: " + packetId);
        }
        sendPacket(packetDesc, outputStruct, packetId);
        return new String(packetId);
    }

    /**
     * Wait for response with given packet id.
     * @param packetId packet id returned by sendRequest
     * @return response packet
     */
    Packet awaitResponse(String packetId) {
        // Polls until a matching response arrives, a pending exception is set, or the connection
        // is flagged lost. It has no deadline of its own: an unanswered request ends the wait only
        // when expireRequests stores its timeout. Any pending exception ends the wait, even one
        // caused by a different request.
        try {
            while (true) {
                Packet packet = takeResponse(packetId);
                if (packet != null) {
                    purgeResponses();
                    return packet;
                }

                // A matching response that has already been queued is returned before the pending
                // exception is checked.
                XmlException pendingException = getPendingException();
                if (pendingException != null) {
                    purgeResponses();
                    // The exception is cleared before it is thrown, so a later call does not throw
                    // it again.
                    throw pendingException;
                }

                // The lost flag is not cleared here; it stays set until onPacketReceived sees a
                // packet.
                if (isConnectionLost()) {
                    throw XmlConverters.createException("[TRunRemoteClientConnection:receiveStruct] Brak połączenia z zasobem zdalnym [locConnectionLostSignaled is TRUE]");
                }

                if (this.sleepBetweenPolls) {
                    try {
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException ex) {
                        if (this.logger != null) {
                            this.logger.log(Level.INFO, "[TRunRemoteClientConnection:receiveStruct] Wystąpił błąd przy wywołaniu funkcji Thread.sleep ", ex);
                        }
                        // An interrupt while waiting ends the wait with an XmlException.
                        throw XmlConverters.createException("[TRunRemoteClientConnection:receiveStruct] Przerwanie w trakcie funkcji Thread.sleep]");
                    }
                }
            }
        } catch (Throwable thrown) {
            // XmlException is checked and not declared here, so sneakyThrow rethrows it as it is,
            // and callers receive the original exception object.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Close the connection and release resources.
     */
    public void close() {
        // A second call returns at once. closed is set first so the run loop stops on its next
        // check. Output is flushed before the streams are closed so buffered and compressed bytes
        // are written out. A failed flush does not stop the closes, and the connection is still
        // marked closed.
        if (connectionClosed) {
            return;
        }
        this.setClosed();
        try {
            this.output.flush();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        try {
            this.input.close();
            this.output.close();
            this.socket.close();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        connectionClosed = true;
        if (this.logger != null && !quiet) {
            this.logger.log(Level.INFO, "[TRunRemoteClientConnection:closeConnection] Zamknięto połączenie z serwerem " + this.remoteAddress + "]");
        }
    }

    /**
     * Send a packet with explicit packet id.
     * @param packetDesc packet description
     * @param outputStruct packet payload
     * @param packetId packet id
     */
    void sendPacket(String packetDesc, UdrStruct outputStruct, String packetId) {
        // Clearing first ensures that a failure left from an earlier request does not end the wait
        // for this one. Queued with expectsReply false, so once sent the packet is tracked in
        // pendingRequests and can time out.
        purgeResponses();
        enqueue(packetDesc, outputStruct, false, packetId);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Send a request and wait for response.
     * @param packetDesc packet description
     * @param outputStruct request payload
     * @return response packet
     */
    Packet sendAndReceive(String packetDesc, UdrStruct outputStruct) {
        if (this.debug) {
            System.out.println("Wysyłam i czekam [sendAndReceive]: " + packetDesc);
        }
        // The request is sent only by the run loop, and timeouts and lost-connection detection
        // also happen there, so this call returns only while run is executing on another thread.
        String packetId = sendRequest(packetDesc, outputStruct);
        return awaitResponse(packetId);
    }

    /**
     * Send a packet without expecting a response.
     * @param packetDesc packet description
     * @param outputStruct packet payload
     */
    void sendOnly(String packetDesc, UdrStruct outputStruct) throws XmlException {
        if (this.debug) {
            System.out.println("Tylko wysyłam: " + packetDesc);
        }
        // Queued with expectsReply true and an empty id, so after it is sent it is not added to
        // pendingRequests and can never time out.
        enqueue(packetDesc, outputStruct, true, "");
        try {
            // The 250 ms pause gives the run loop time to pick the packet up, but it does not wait
            // for the send to finish; an interrupt is logged and ignored.
            Thread.sleep(250);
        } catch (InterruptedException ie) {
            if (this.logger != null) {
                this.logger.log(Level.INFO, "[TRunRemoteClientConnection:sendStructOnly] Wystąpił błąd przy wywołaniu funckji Thread.sleep ", ie);
            }
        }
    }

    @Override
    public void run() {
        // Each pass of the loop starts a receiver if none is active, sends at most one queued
        // packet, pings if idle, expires old requests, and then sleeps. The loop ends when closed
        // is set, either by close (also reached through a CloseConnection packet) or by an
        // interrupt during the sleep.
        long now = 0;
        while (!isClosed()) {
            try {
                // Odbieranie danych
                // nie mozemy tu blokowac - a receiver musi caly czas odbierac
                if (!isThreadActive()) {
                    // Each receiver thread reads one packet, dispatches it and exits. Its finally
                    // block clears threadActive, so a later pass of the loop starts a fresh thread
                    // for the next packet.
                    Runnable waiter = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setReceivingSince(System.currentTimeMillis());
                                Packet packet = channel.receive();
                                setReceivingSince(0);
                                receivedCount++;
                                MessageFactory.MessageType messageType = MessageFactory.parseMessageType(packet.getDesc());

                                if (debug) {
                                    System.out.println("Przyszlo: " + messageType + ", Id:" + packet.getId());
                                }
                                // Reply-type packets are queued and their pending request is
                                // cleared. Pings are answered at once, PingResponse and UdrData
                                // only refresh the idle state, and any other type is queued like a
                                // reply.
                                switch (messageType) {
                                    case RegisterResource:
                                    case LockResource:
                                    case Response:
                                    case Result:
                                    case IteratorResponse:
                                        queueResponse(packet, true);
                                        break;
                                    case PingRequest:
                                        replyPing(packet.getData());
                                        break;
                                    case PingResponse:
                                        if (debug) {
                                            System.out.println("Przyszlo: PingResponse");
                                        }
                                        break;
                                    case UdrData:
                                        if (debug) {
                                            System.out.println("Przyszlo: UdrData");
                                        }
                                        break;
                                    case CloseConnection:
                                        close();
                                        break;
                                    case Message:
                                        handleIncoming(packet);
                                        break;
                                    case NextIteratorData:
                                        handleIteratorResponse(packet);
                                        break;
                                    default:
                                        queueResponse(packet, true);
                                        break;
                                }
                                // Reached only after a successful dispatch, so a packet whose
                                // handling failed does not refresh the idle clock.
                                onPacketReceived();
                            } catch (XmlException ie) {
                                // The receive error becomes the pending exception for
                                // awaitResponse. The 5000 ms sleep before finally clears
                                // threadActive means that, while the channel keeps failing, a new
                                // receive starts only about every five seconds.
                                setPendingException(ie);
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException ie2) {
                                }
                            } catch (Exception ie) {
                                if (logger != null) {
                                    logger.log(Level.WARNING, "[TRunRemoteClientConnection:run] Błąd obsługi odebranego pakietu ", ie);
                                }
                                // Errors other than XmlException are logged and wrapped into an
                                // XmlException so awaitResponse can throw them; the same 5000 ms
                                // pause follows.
                                setPendingException(XmlConverters.createException(
                                        "[TRunRemoteClientConnection:run] Błąd obsługi odebranego pakietu: " + ie));
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException ie2) {
                                }
                            } finally {
                                setThreadActive(false);
                            }
                        }
                    };

                    // uruchamiamy cykliczne sprawdzanie nadchodzacych danych
                    setThreadActive(true);
                    // threadActive is already true before the thread starts, so the next pass
                    // cannot start a second receiver even if this one has not run yet.
                    Thread thread = new Thread(waiter, "PacketWaiting - RemoteResourcesClient");
                    // As a daemon, a receiver blocked in receive does not keep the JVM alive.
                    thread.setDaemon(true);
                    thread.start();
                }


                // Wysylanie danych 
                OutgoingPacket outgoing = pollOutgoing();
                if (outgoing != null) {
                    try {
                        now = System.currentTimeMillis();
                        setSendingSince(now);
                        this.channel.send(outgoing.packet, outgoing.description, outgoing.packetId, timeoutMs);
                        setSendingSince(0);
                        if (this.debug) {
                            System.out.println("Wyslane [channel.send]: " + outgoing.description + ", Id:" + outgoing.packetId);
                        }
                        // Only packets queued with expectsReply false are tracked. sentAt is taken
                        // after the send completes, so the timeout counts from the end of the
                        // send.
                        if (!outgoing.expectsReply) {
                            outgoing.sentAt = System.currentTimeMillis();
                            synchronized (this) {
                                pendingRequests.add(outgoing);
                            }
                        }
                    } catch (XmlException ie) {
                        // A packet whose send failed is neither requeued nor tracked; its error
                        // reaches awaitResponse through pendingException.
                        setPendingException(ie);
                    }
                }

                if (isIdleTimedOut()) {
                    try {
                        // Ping failures are ignored; if traffic stays absent, isIdleTimedOut will
                        // mark the connection lost on a later pass.
                        sendPing();
                    } catch (Exception exc) {
                    }
                }
                expireRequests();

            } catch (RuntimeException rte) {
                // A runtime failure is printed and the loop goes on to its next pass.
                rte.printStackTrace();
            }
            
            if (this.sleepBetweenPolls) {
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException ie) {
                    if (this.logger != null) {
                        this.logger.log(Level.INFO, "[TRunRemoteClientConnection:run] Wystąpił błąd przy wywołaniu funckji Thread.sleep ", ie);
                    }
                    // An interrupt during the sleep ends the loop at its next check.
                    this.setClosed();
                }
            }
        }

        if (this.logger != null && !quiet) {
            this.logger.log(Level.INFO, "[TRunRemoteClientConnection:run] Koniec działania wątku połączeniowego z serwerem zdalnym [" + this.remoteAddress + "]");
        }
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is unchecked and
        // erased, so any Throwable, checked or not, is thrown unchanged. The return type exists
        // only so callers can write throw sneakyThrow(x); the method never returns normally.
        throw (T) thrown;
    }

    private void handleIteratorResponse(Packet packet) throws UdrException {
        // Restarts the timeout of the pending request with this id before answering with the next
        // page of the iterator named in the packet's data.
        setPendingTimestamp(packet.getId(), System.currentTimeMillis());
        Long iteratorId = MessageFactory.getIteratorId(packet.getData());
        sendIteratorRequest(MessageFactory.toWireName(MessageFactory.MessageType.IteratorResponse),
                            packet.getId(), iteratorId);
    }
}
