package pl.com.galnolix.cardpayment.paytel;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;

/**
 * Obsługa terminala PayTel.
 * 
 */
class TPayTelService implements ICardPaymentService{
    /**
     * Konstruktor wyspecjalizowany.
     * @param serialPort
     * @param configParams
     * @param journal 
     * 
     */
    TPayTelService(
          ISerialPort serialPort
        , ISIngleSectionConfigParams configParams
        , IEventJournal journal
    ){
        // komunikacja z terminalem (RS-232)
        cfgMedium = 0;
        // parametry
        this.configParams = configParams;
        // log
        eventLog = EventJournalFactory.createTypeDependentEventJournal(
                  "PPT"
                , journal
        );
        // pobierz parametry
        cfgRs232ConnectString = configParams.readParamAsStringWithDefault( "PT_RS232ConnectString", CFG_CONNECTSTRING_DEFAULT );
        // Despite the name this holds milliseconds, e.g. the default 60 becomes 60000, and
        // transactions pass it straight to the serial port timeout.
        cfgTimeoutSec = configParams.readParamAsIntWithDefault( "PT_TimeoutSec", 60 ) * 1000;
        // port
        this.serialPort = serialPort;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // I M P L E M E N T A T I O N 
    //
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public ICardPaymentTransaction createTransaction(ICardPaymentVisualEditorListener visualEditor) {
        // Every transaction shares this service's port, log and settings, and opens and closes the
        // port itself.
        return new TPayTelTransaction( visualEditor, this );
    }

    /**
     * Metoda zamyka port komunikacyjny, jeśli jest jeszcze otwarty.
     */
    @Override
    public void dispose() {
        // Once the port is closed, a repeated call does nothing.
        if( serialPort!=null )
            if( serialPort.isActive() ) serialPort.close();
    }

    @Override public boolean isFeatureWaitForCardSwipe() {return false;}
    @Override public String getDescription() {return "Terminal PayTel VeriFone Vx-510";}
    @Override public boolean isDailyReportAvailable() {return false;}
    @Override public boolean isLastTransactionAvailable() {return false;}
    @Override public String getName() {return "PayTel";}
    /**
     * Returns true without checking the port, since the port is opened only during a transaction.
     */
    @Override public boolean isActive() {return true;}
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // P R I V A T E   F I E L D S
    //
    ////////////////////////////////////////////////////////////////////////////
    
    final ISerialPort serialPort;
    /**
     * Always 0 here, which transactions map to the RS-232 path; any other value makes opening the
     * port throw.
     */
    final int cfgMedium;
    final ISIngleSectionConfigParams configParams;
    final IEventJournal eventLog;
    final String cfgRs232ConnectString;
    final int cfgTimeoutSec;
    
    ////////////////////////////////////////////////////////////////////////////
    //
    // P R I V A T E   C O N S T A N T S 
    //
    ////////////////////////////////////////////////////////////////////////////
    
    // ust. domyslne
    private static String CFG_CONNECTSTRING_DEFAULT
         = "Port:COM4"
        + "|"  + "Speed:BR__9600"
        + "|"  + "Parity:PARITY_NONE"
        + "|"  + "StopBits:STOPBITS_1"
        + "|"  + "DataBits:DATABITS_8";
      
}
