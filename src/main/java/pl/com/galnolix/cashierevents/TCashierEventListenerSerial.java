/*
 * Writes each queued text to a serial port after converting it from UTF8 to the configured
 * character set, which defaults to WINDOWS. The constructor opens the port and throws
 * ECashierEventsException if that fails. sendText only queues the text, and deliveryMessage writes
 * it from the message thread. dispose closes the port if it is active, then stops the thread.
 */
package pl.com.galnolix.cashierevents;

import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TMessageThread;
import pl.com.galnolix.stela.tools.TTools;

/**
 * Cashier events to text serial port version.
 *
 */
class TCashierEventListenerSerial extends ACashierEventListener implements ICashierEventListener, TMessageThread.IMessageThreadListener<String> {
    
    private final static String CFG_PARNAME_CONNECT_STRING = "SerialConnectString";
    /**
     * The default used when SerialConnectString is missing: COM4 at 9600 baud, no parity, 8 data
     * bits, 1 stop bit.
     */
    private final static String CFG_CONNECT_STRING_DEFAULT = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";
    private final TMessageThread<String> mthrd = new TMessageThread<>(300);
    private final ISerialPort serialPort;
    private final IEventJournal eventLog;
    private final TTools.PlCharSet cfgCharSet;

    TCashierEventListenerSerial(ISIngleSectionConfigParams params, ISerialPort port, IEventJournal eventLog) throws ECashierEventsException {
        super(params, eventLog);
        this.serialPort = port;
        // Journal tagged "CES" and wrapped around the given one; every log call in this class goes
        // to it.
        this.eventLog = EventJournalFactory.createTypeDependentEventJournal("CES", eventLog);
        this.cfgCharSet = TTools.getCharSet(params.readParamAsStringWithDefault("CharSet", "WINDOWS"));
        
        // The port is opened before the listener is registered, so a failed open ends construction
        // before the thread can deliver anything.
        openSerialPort();        
        mthrd.addListener(this);
    }
    
    private void openSerialPort() throws ECashierEventsException {
        // cfgParams is inherited from the parent, which gets the same params object in the super
        // call.
        String serialPortParams = cfgParams.readParamAsStringWithDefault(CFG_PARNAME_CONNECT_STRING, CFG_CONNECT_STRING_DEFAULT);

        try {
            eventLog.logEvent(Level.INFO, "Otwieranie portu COM");                            
            serialPort.open(serialPortParams);
            
        } catch (ESerialPortException ex) {
            eventLog.logEvent(Level.SEVERE, ex.getMessage());
            throw new ECashierEventsException("Błąd otwarcia portu zdarzeń kasjerskich", ex);
        }
    }    
    
    @Override
    public void dispose() {
        // The port is closed only if it is still active, and the message thread is stopped
        // afterwards.
        if (serialPort.isActive()) {
            eventLog.logEvent(Level.INFO, "Zamykanie portu COM");            
            serialPort.close();
        }            
        mthrd.dispose();
    }
    
    @Override
    protected void sendText(String text) {
        try {
            mthrd.addMessage(text);

        } catch (Exception ex) {
            eventLog.logEvent(Level.SEVERE, ex.getMessage());
        }
    }

    @Override
    public void deliveryMessage(String text) {
        // The text is converted before writing; a write error is logged and that text is dropped,
        // with no retry.
        String plMessage = TTools.convertPl(text, TTools.PlCharSet.UTF8, cfgCharSet);
        try {
            serialPort.write(plMessage, false);
            
        } catch (ESerialPortException ex) {
            eventLog.logEvent(Level.SEVERE, ex.getMessage());
        }
    }

}
