/*
 * Drives the Tango link over an ISerialPort on a background thread. Outside client mode, one
 * CommunicationRunnable reads packets from a receiver, passes them to the protocol and checks
 * timeouts between reads. In client mode, a ConnectionRunnable opens the port, starts that
 * runnable on its own thread and closes the port again after a long silence. The protocol calls
 * back through the synchronized send, WACK, abort and disconnect methods, which share the volatile
 * state object with the threads. Each loop runs only while state.Mode is not MODE_OFF.
 */
package pl.com.galnolix.tango.engine.serialport;

import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.tango.ITangoListener;
import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoDataProcessException;
import pl.com.galnolix.tango.engine.ETangoReciverException;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.TTangoPacket;

@SuppressWarnings("PMD.TooManyMethods")
public class TTangoSerialPortEngine implements ITangoEngine {
    /**
     * Idle limit in client mode: 1500000 ms, i.e. 25 minutes without a real packet, before the
     * port is closed and reopened.
     */
    final int TANGO_CLIENT_TIMEOUT = 1500000;
    /**
     * In milliseconds: while data is processed, a WACK goes out every 1500 ms. The link drops
     * after 2500 ms since the engine last sent a byte, or 5000 ms after the last packet of a SET
     * transfer.
     */
    final int TANGO_WACK_TIMEOUT = 1500;
    final int TANGO_COMMUNICATION_TIMEOUT = 2500;
    final int TANGO_DATA_TIMEOUT = 5000;
    final int TANGO_DATA_RETRANSMISSION = 3;
    IEventJournal driverJournal = null;
    IEventJournal communicationJournal = null;
    private TTangoSerialPortReceiver tangoReceiver = null;
    private TTangoSerialPortProtocol tangoProtocol = null;
    /**
     * Replaced at the start of each CommunicationRunnable run and read from several threads, hence
     * volatile.
     */
    private volatile TTangoSerialPortState state = null;
    private Thread engineTread = null;
    private CommunicationRunnable communicationRunnable = null;
    ITangoListener tangoListener;
    ISerialPort serialPort;
    TTangoSerialPortOptions options;
    /**
     * Time of the last real packet. The communication thread writes it, and ConnectionRunnable
     * reads it for the idle limit.
     */
    private volatile long lastCommunication;
    /**
     * Outer instance, handed to each new protocol built inside CommunicationRunnable.
     */
    private final TTangoSerialPortEngine engine;

    public TTangoSerialPortEngine(ITangoListener tangoListener, IEventJournal driverJournal, IEventJournal communicationJournal,
            ISerialPort serialPort, TTangoSerialPortOptions options) {
        super();
        this.tangoListener = tangoListener;
        this.driverJournal = driverJournal;
        this.communicationJournal = communicationJournal;
        this.serialPort = serialPort;
        this.options = options;
        engine = this;
    }

    @Override
    public void enableCommunication() {
        if (engineTread != null) {
            return;
        }
        // A fresh state for each start. Its mode stays null until CommunicationRunnable sets it,
        // and null counts as not off for the loops.
        state = new TTangoSerialPortState();
        // Anything other than CLIENT, including UNKNOWN, runs the communication loop directly on
        // engineTread.
        if (options.cfgConnectionMode == TTangoSerialPortOptions.CONNECTION_MODE.CLIENT) {
            engineTread = new Thread(new ConnectionRunnable());
        } else {
            communicationRunnable = new CommunicationRunnable();
            engineTread = new Thread(communicationRunnable);
        }
        engineTread.setName("TTangoSerialPortEngine - communication thread");
        engineTread.start();
    }

    @Override
    public void disableCommunication() {
        // Setting OFF lets the loops exit. Dropping the receiver also makes the communication loop
        // return at its next check.
        state.Mode = TTangoSerialPortState.TANGO_COMM_MODE.MODE_OFF;
        if (tangoReceiver != null) {
            tangoReceiver.close();
            tangoReceiver = null;
        }
        if (communicationRunnable != null) {
            communicationRunnable.stop();
            communicationRunnable = null;
        }
        engineTread = null;
    }

    private void processTimeouts() throws ETangoReciverException {
        // Nothing is timed while the link is idle or during STATE_ECOPY.
        if (state.IsBusy && state.State != TTangoSerialPortState.TANGO_COMM_STATE.STATE_ECOPY) {
            if (state.DataMode == TTangoPacket.TRANSMISSION_TYPE.TRANSIMSION_SET && state.State == TTangoSerialPortState.TANGO_COMM_STATE.STATE_PACKET_ACCEPTED) {
                // The link is dropped 5000 ms or more after the last packet was received.
                if ((System.currentTimeMillis() - state.LastRequestTimeTicks) >= TANGO_DATA_TIMEOUT) {
                    disconnect();
                }
            } else if (state.IsDataProcess) {
                if ((System.currentTimeMillis() - state.LastWACKTimeTicks) >= TANGO_WACK_TIMEOUT) {
                    state.LastWACKTimeTicks = System.currentTimeMillis();
                    // WACK
                    sendByte((byte) 9);
                }
            } else {
                if ((System.currentTimeMillis() - state.LastAnswerTimeTicks) >= TANGO_COMMUNICATION_TIMEOUT) {
                    disconnect();
                }
            }
        }
        // A 3 ms pause paces the loop between packet reads.
        TTangoTools.sleep(3);
    }

    private void handlePacket(TTangoPacket packet) throws ETangoReciverException, ETangoDataProcessException {
        // Only real packets mark the link busy and restart the timers; empty or unknown packets
        // still reach the protocol.
        if (packet.getType() != TTangoPacket.PACKET_TYPE.EMPTY && packet.getType() != TTangoPacket.PACKET_TYPE.UNKNOWN) {
            state.IsBusy = true;
            lastCommunication = System.currentTimeMillis();
            state.LastRequestTimeTicks = System.currentTimeMillis();
            state.LastWACKTimeTicks = System.currentTimeMillis();
        }
        tangoProtocol.handlePacket(packet);
    }

    //Protokol
    synchronized public void sendByte(byte data) throws ETangoReciverException {
        // Each send restarts the answer timeout in processTimeouts, even when no receiver is open
        // and nothing goes out.
        state.LastAnswerTimeTicks = System.currentTimeMillis();
        if (tangoReceiver != null) {
            tangoReceiver.sendPacket(new TTangoPacket(new byte[]{data}));
        }
    }

    synchronized public void sendByte(TTangoPacket lastSendPacket) throws ETangoReciverException {
        state.LastAnswerTimeTicks = System.currentTimeMillis();
        // Recorded before sending, and even when nothing is sent, so a NAK answering at once
        // resends this packet.
        state.lastSendPacket = lastSendPacket;
        if (tangoReceiver != null) {
            tangoReceiver.sendPacket(lastSendPacket);
        }
    }

    synchronized public void sendConfirmation(boolean accepted) throws ETangoReciverException {
        if (accepted) {
            // ACK
            sendByte((byte) 6);
        } else {
            // NAK
            sendByte((byte) 21);
        }
    }

    /**
     * Switches processTimeouts to its WACK branch. The timer restarts, so the first WACK follows
     * 1500 ms later.
     */
    synchronized public void startWACK() {
        state.IsDataProcess = true;
        state.LastWACKTimeTicks = System.currentTimeMillis();
    }

    synchronized public void stopWACK() {
        state.IsDataProcess = false;
    }

    /**
     * The error code and STATE_ERROR are set before the abort byte is sent, so a peer answering
     * at once gets the error packet. A send failure is only logged.
     */
    synchronized public void abortTask(ETangoDataProcessException e) {
        try {
            state.ErrorCode = e.getErrorHexCode();
            state.State = TTangoSerialPortState.TANGO_COMM_STATE.STATE_ERROR;
            // task aborted
            sendByte((byte) 64);
        } catch (ETangoReciverException e1) {
            driverJournal.logEvent(Level.SEVERE, "Błąd podczas wysyłania pakietu", e1);
        }
    }

    /**
     * The protocol is told first, then state is reset to idle, and to listening unless switched
     * off, before EOT is sent. A send
     * failure is only logged.
     */
    synchronized public void disconnect() {
        tangoProtocol.disconnect();
        state.IsBusy = false;
        state.IsDataProcess = false;
        state.RetryCount = 0;
        state.State = TTangoSerialPortState.TANGO_COMM_STATE.STATE_IDLE;
        // An OFF mode is kept, so a disconnect during shutdown doesn't set the loops running
        // again.
        if (state.Mode != TTangoSerialPortState.TANGO_COMM_MODE.MODE_OFF) {
            state.Mode = TTangoSerialPortState.TANGO_COMM_MODE.MODE_LISTENING;
        }
        try {
            // EOT
            sendByte((byte) 4);
        } catch (ETangoReciverException e) {
            driverJournal.logEvent(Level.SEVERE, "Błąd podczas wysyłania pakietu", e);
        }
    }

    @SuppressWarnings("deprecation")
    private class CommunicationRunnable implements Runnable {

        private volatile boolean shouldContinue = true;

        @SuppressWarnings("PMD.ExceptionAsFlowControl")
        @Override
        public void run() {
            // Each run starts from a new state, protocol and receiver. It keeps MODE_OFF if the
            // engine was switched off before this thread got here.
            TTangoSerialPortState previous = state;
            state = new TTangoSerialPortState();
            state.Mode = (previous != null && previous.Mode == TTangoSerialPortState.TANGO_COMM_MODE.MODE_OFF)
                    ? TTangoSerialPortState.TANGO_COMM_MODE.MODE_OFF : TTangoSerialPortState.TANGO_COMM_MODE.MODE_LISTENING;
            state.State = TTangoSerialPortState.TANGO_COMM_STATE.STATE_IDLE;
            tangoProtocol = new TTangoSerialPortProtocol(engine, tangoListener, state);
            tangoReceiver = new TTangoSerialPortReceiver(serialPort, communicationJournal);
            // The loop ends on MODE_OFF, on stop(), or once disableCommunication has dropped the
            // receiver.
            while (state.Mode != TTangoSerialPortState.TANGO_COMM_MODE.MODE_OFF && shouldContinue) {
                try {
                    processTimeouts();
                    if (tangoReceiver != null) {
                        TTangoPacket packet = tangoReceiver.getPacket();
                        handlePacket(packet);
                    } else {
                        return;
                    }
                } catch (ETangoDataProcessException e) {
                    abortTask(e);
                    driverJournal.logEvent(Level.SEVERE, "Błąd przetwarzania danych", e);
                } catch (ETangoReciverException e) {
                    disconnect();
                } catch (Throwable e) { //NOSONAR
                    driverJournal.logEvent(Level.SEVERE, "Błąd Throwable wątku TTangoSerialPortEngine - CommunicationRunnable", e); //NOSONAR
                    disconnect();
                }
            }
        }

        /**
         * Only sets the flag; the loop notices it after the current read and packet handling
         * finish.
         */
        public void stop() {
            shouldContinue = false;
        }
    }

    private class ConnectionRunnable implements Runnable {

        private int ENGINE_CONNECTION_TIMEOUT = 20000;

        /**
         * True once 1500000 ms have passed since lastCommunication.
         */
        private boolean checkTimeout() {
            return (System.currentTimeMillis() - lastCommunication) >= TANGO_CLIENT_TIMEOUT;
        }

        @Override
        public void run() {
            // The configured text gets "00" appended, so "200" becomes 20000 ms, the wait after a
            // failed open. The current 20000 ms is passed as the second argument.
            ENGINE_CONNECTION_TIMEOUT = TTangoTools.parseInt(options.cfgConnectionTimeout + "00", ENGINE_CONNECTION_TIMEOUT);
            lastCommunication = System.currentTimeMillis();
            while (state.Mode != TTangoSerialPortState.TANGO_COMM_MODE.MODE_OFF) {
                try {
                    // The port is opened only when no communication runnable exists and the idle
                    // limit hasn't passed.
                    if (communicationRunnable == null && !checkTimeout()) {
                        try {
                            System.out.println("Próba połączenia z " + options.cfgConnectionString);
                            driverJournal.logEvent(Level.FINE, "Próba połączenia z " + options.cfgConnectionString);
                            serialPort.open(options.cfgConnectionString, null, null, null, null);
                            driverJournal.logEvent(Level.FINE, "Nazwiązano połączenie z " + options.cfgConnectionString);
                            lastCommunication = System.currentTimeMillis();
                            communicationRunnable = new CommunicationRunnable();
                            // The communication loop runs on a separate thread, while engineTread
                            // stays in this supervising loop.
                            new Thread(communicationRunnable).start();
                        } catch (ESerialPortException e) {
                            System.out.println("Brak połączenia z serwerem");
                            TTangoTools.sleep(ENGINE_CONNECTION_TIMEOUT);
                        }
                    } else if (checkTimeout()) {
                        // Resetting the time first means the next pass, with the runnable gone,
                        // reopens the port at once.
                        lastCommunication = System.currentTimeMillis();
                        serialPort.close();
                        if (communicationRunnable != null) {
                            communicationRunnable.stop();
                            communicationRunnable = null;
                        }
                    } else {
                        TTangoTools.sleep(100);
                    }
                } catch (Throwable e) {
                    driverJournal.logEvent(Level.SEVERE, "Błąd Throwable wątku TTangoSerialPortEngine - ConnectionRunnable", e);
                    disconnect();
                }
            }
        }
    }
}
