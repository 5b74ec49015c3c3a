/*
 * Runs the FTP manager on its own thread. Each pass waits in processTimeouts until the clock is
 * inside the configured schedule window and the interval since the last operation has passed, then
 * lets the protocol handle one task. The engine, the protocol and the thread share one state
 * object. The constructor and enableCommunication set its mode to listening, and
 * disableCommunication sets it to off. A failure in a pass resets the protocol, and the loop goes
 * on.
 */
package pl.com.galnolix.tango.engine.ftpmanager;

import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.tango.ITangoListener;
import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoReciverException;
import pl.com.galnolix.tango.engine.ITangoEngine;

public class TTangoFTPManagerEngine implements ITangoEngine {

    private IEventJournal driverJournal = null;
    private IEventJournal communicationJournal = null;
    private TTangoFTPManagerProtocol tangoProtocol = null;
    private volatile TTangoFTPManagerState state = null;
    private volatile Thread engineTread = null;
    private TTangoFTPManagerOptions options;

    public TTangoFTPManagerEngine(ITangoListener listener, IEventJournal driverJournal,
            IEventJournal communicationJournal, TTangoFTPManagerOptions options, String ftpManagerDirectory) {
        super();

        this.driverJournal = driverJournal;
        this.communicationJournal = communicationJournal;
        state = new TTangoFTPManagerState();
        this.options = options;
        state.Mode = TTangoFTPManagerState.TANGO_COMM_MODE.MODE_LISTENING;
        tangoProtocol = new TTangoFTPManagerProtocol(this.options, listener, ftpManagerDirectory,
                driverJournal, communicationJournal, state);
    }

    @Override
    public void enableCommunication() {
        // Only one thread runs at a time, so a second call while it runs does nothing.
        if (engineTread != null) {
            return;
        }
        state.Mode = TTangoFTPManagerState.TANGO_COMM_MODE.MODE_LISTENING;
        engineTread = new Thread("TTangoFTPManagerEngine - communication thread") {
            @Override
            public synchronized void run() {
                // The identity check ends an old thread once disableCommunication has nulled the
                // field or a later enable has replaced it.
                while (engineTread == this && state.Mode != TTangoFTPManagerState.TANGO_COMM_MODE.MODE_OFF) {
                    try {
                        processTimeouts();
                        tangoProtocol.handleTask();
                    } catch (ETangoReciverException e) {
                        // The receiver methods log their own failure before throwing this
                        // exception, so only a reset follows here.
                        tangoProtocol.reset();
                    } catch (Throwable e) {
                        tangoProtocol.reset();
                        driverJournal.logEvent(Level.SEVERE,
                                "Błąd Throwable wątku TTangoFTPManagerEngine", e);
                    }
                }
            }
        };
        engineTread.start();
    }

    @Override
    public void disableCommunication() {
        state.Mode = TTangoFTPManagerState.TANGO_COMM_MODE.MODE_OFF;
        engineTread = null;
    }

    /**
     * Sleeps in 100 ms steps. With cfgScheduleInterval 5 it returns only when the time is in range
     * and 300000 ms have passed since LastOperationTime. The loop checks neither the mode nor the
     * thread, so a disable is noticed only after it returns.
     */
    private void processTimeouts() { // NOSONAR
        do {
            TTangoTools.sleep(100);
        } while (!TTangoTools.timeInRange(options.cfgScheduleStart, options.cfgScheduleStop)
                || System.currentTimeMillis() - state.LastOperationTime < options.cfgScheduleInterval * 60 * 1000);
    }
}
