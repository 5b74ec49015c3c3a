/*
 * Drives a scale over a serial port in two ways. getWeight polls it actively: it sends an inquiry
 * and waits for a framed telegram with a checksum. An inner background thread reads the telegrams
 * the scale sends by itself and passes each weight it gets to the registered listeners. The
 * constructor opens the port and starts that thread at once, so the object is live as soon as it
 * exists. Both paths go through the synchronized readWeight, and getWeight also pauses the thread
 * while it polls and resumes it afterwards. close stops the thread's loop and closes the port.
 */
package pl.com.galnolix.posscale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TPosScaleCAT27 implements IPosScale
  {
    /**
     * Key under which the connection string is read from the section parameters and declared by
     * createParams; the default below is the fallback value.
     */
    private static String CONNECTSTRING_NAME= "CAT27_ConnectString";
    private static String CONNECTSTRING_DEFAULT= "Port:COM1|Speed:BR__9600|Parity:PARITY_EVEN|StopBits:STOPBITS_1|DataBits:DATABITS_8";
    private String connectStringValue= "";
    private ISerialPort locPort= null;
    private ISIngleSectionConfigParams locParams= null;

    //***********************
    //Konstruktory i wiązane
    //***********************
    TPosScaleCAT27(ISIngleSectionConfigParams argParams, ISerialPort argSerialPort, IEventJournal argEventJournal)
                   throws EPosScaleException
      {
        locParams= argParams;
        locPort= argSerialPort;
        locEventJournal= argEventJournal;
        // openPort uses the connection string only when the Port parameter is empty, so it must be
        // read before openPort runs.
        connectStringValue= locParams.readParamAsStringWithDefault(CONNECTSTRING_NAME, CONNECTSTRING_DEFAULT);
        // Because the port is opened here, a port failure makes construction fail with
        // EPosScaleException before any thread is started.
        this.openPort();

        // The thread starts unpaused, so it reads telegrams even before any listener is added.
        scaleThread= new TScaleThread();
        scaleThread.setName("TPosScaleCAT27.TScaleThread");
        scaleThread.start();
      }

      
    //************************
    //Informowanie o pomiarze
    //************************
    List<IPosScaleMeasurementListener> listeners= Collections.synchronizedList(new ArrayList<IPosScaleMeasurementListener>());
    /**
     * Field initializers, including this one and locEventJournal further down, run before the
     * constructor body, so the constructor's assignments are not overwritten.
     */
    private TScaleThread scaleThread= null;
      
      
    /**
     * Retries readWeight with an inquiry every TIMEOUT_READ_SLEEP ms until a weight arrives or
     * TIMEOUT_READ_WEIGHT has passed. Only null results are retried: no reply, a bad frame or
     * checksum, another status, or an unparsable number. An exception from readWeight, such as
     * SCALE_IS_EMPTY, leaves at once after the thread is resumed.
     */
    public INumber getWeight() throws EPosScaleException
      {
        //Wstrzymujemy pobieranie wagi przez wątek
        scaleThread.pauseThread();
        
        //Spróbuj pobrać wagę w czasie TIMEOUT_READ_WEIGHT
        INumber result= null;
        // Each attempt also waits on the port for bytes, so the 5000 ms window allows at most
        // about 50 attempts, and fewer when reads wait on the port timeout.
        long started= System.currentTimeMillis();
        long now= System.currentTimeMillis();
        try
          {
            do
              {
                result= this.readWeight(true);
                if (result != null) break;
                TTools.sleep(TIMEOUT_READ_SLEEP);
              }
            while ((System.currentTimeMillis()-started) < TIMEOUT_READ_WEIGHT);
          }
        finally
          {
            //Wznów wątek (także po wyjątku odczytu)
            scaleThread.resumeThread();
          }
        
        // A null result here means every attempt in the window returned null.
        if (result != null) return result;
        else throw new EPosScaleException("Waga nie odpowiada lub odpowiada nieprawidłowo",
                                          EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
      }

      
    /**
     * Reads one 15-byte telegram and returns its weight, or null for anything that should be
     * retried. With inquiryFlag set it first sends ENQ, needs one ACK byte back and then sends
     * DC1. Without the flag, as the background thread uses it, it just waits for whatever the
     * scale sends. Being synchronized on the scale object, it keeps an inquiry exchange and a
     * passive read from interleaving on the port.
     */
    private synchronized INumber readWeight(boolean inquiryFlag) throws EPosScaleException
      {
        try
          {
            //Instrukcja odczytu
            if (inquiryFlag)
              {
                //Wysyłamy ENQ
                locPort.put(ENQ,true);
                //Oczekujemy na ack
                byte ack= locPort.get();
                // A received count of zero is taken as no reply, whatever value get returned.
                if (locPort.bytesReceived() == 0) return null;
                if (ack != ACK) return null;
                //Wysyłamy DC1
                locPort.put(DC1,true);
              }
              
            //Czekamy na telegram
            byte[] bytes= locPort.readBytes(15);
            // Layout checked below: index 0 is STX, 2 status, 3 sign, 4 to 9 weight text, 12
            // checksum and 14 EOT; indices 1 and 13 are not inspected. A read of any other length
            // is retried.
            if (bytes.length != 15) return null;
            if (bytes[0] != STX) return null;
            if (bytes[14] != EOT) return null;

            //Sprawdzamy sumę kontrolną XOR
            byte sum= 0;
            // The checksum is the XOR of the ten bytes at indices 2 to 11 inclusive. For example,
            // 'S' (0x53) and ' ' (0x20) alone would XOR to 0x73.
            for (int i=2; i<=11; i++) sum= (byte)(sum ^ bytes[i]);
            if (sum != bytes[12]) return null;
            
            //Analizujemy treść
            if (bytes[3] != (byte)' ') throw new EPosScaleException("Nieprawidłowy odczyt wagi (ujemna masa lub przepełnienie)", EPosScaleException.PosScaleExceptionType.OTHER);
            // A sign byte other than space throws before the status is checked, so getWeight does
            // not retry it. A status other than 'S' returns null and is retried.
            if (bytes[2] != (byte)'S') return null;
            
            //Wydobywamy wagę
            byte[] buff= new byte[6];
            for (int i=4; i<=9; i++) buff[i-4]= bytes[i];
            // Trimming drops padding spaces, so a field like "  1.25" parses as 1.25.
            String strWeight= TTools.bytes2String(buff).trim();
            
            INumber weight= null;
            // An unparsable field returns null, so it counts as a retryable bad reading.
            try { weight= TNumbersFactory.createNumber(strWeight); }
            catch (NumberFormatException e) { return null; }
            
            // Zero is reported as an error rather than a result, so callers never receive a zero
            // weight from this method.
            if (weight.isZero()) throw new EPosScaleException("Zerowa masa", EPosScaleException.PosScaleExceptionType.SCALE_IS_EMPTY);
            
            return weight;
          }
            
        catch (ESerialPortException e)
          {
            // Port errors are logged and rethrown with an empty message; getWeight does not retry
            // them, and the background thread drops them.
            locEventJournal.logEvent(Level.WARNING, e.toString());
            throw new EPosScaleException("", e, EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
          }
      }
      
      
    /**
     * The emptiness check comes before the add, so the thread resumes when the first listener
     * arrives; a listener already present is not added twice.
     */
    public void addMeasurementListener(IPosScaleMeasurementListener value)
      {
        if (listeners.size() == 0) scaleThread.resumeThread();
        
        if (listeners.contains(value) == false)
          listeners.add(value);
      }

      
    /**
     * Pauses reading once the last listener is gone; the null check covers calls made after close.
     */
    public void removeMeasurementListener(IPosScaleMeasurementListener value)
      {
        listeners.remove(value);
        if ((listeners.size() == 0)&&(scaleThread != null)) scaleThread.pauseThread();
      }

      
    /**
     * Background reader: while not paused it sleeps TIMEOUT_READ_SLEEP ms, tries a passive
     * readWeight and hands any weight to the listeners. Clearing execute ends the loop for good,
     * while pause only suspends it.
     */
    private class TScaleThread extends Thread
      {
        private volatile boolean execute= true;
        private boolean pause= false;
        
        public synchronized void terminate() { execute= false; }
        public synchronized void pauseThread() { pause= true; }
        /**
         * Writes an empty array with the flag set before clearing pause; an ESerialPortException
         * from that write is ignored, so resuming never fails.
         */
        public synchronized void resumeThread()
          { 
            //czyścimy bufor portu szeregowego
            try { locPort.write(new byte[0], true); }
            catch (ESerialPortException e) {}
            
            pause= false;
          }
            
        @Override public void run()
          {
            // After terminate, the loop ends only once the current pass finishes, which may
            // include one more read and notification.
            while (execute)
              {
                if (pause == false)
                  {
                    //Czekamy na telegram
                    TTools.sleep(TIMEOUT_READ_SLEEP);
                    
                    //Analizujemy odebrane dane
                    INumber weight= null;
                    // Every EPosScaleException, including zero weight and port errors, is dropped
                    // here, so listeners only see successful readings. They are notified from an
                    // array copy, so a listener may add or remove listeners inside
                    // notifyMeasurement without disturbing the iteration.
                    try { weight= readWeight(false); }
                    catch (EPosScaleException e) {}
                    
                    //Informujemy nasłuchujących
                    if (weight != null)
                      for (IPosScaleMeasurementListener listener: listeners.toArray(new IPosScaleMeasurementListener[0])) listener.notifyMeasurement(weight);
                  }
              }
          }
      }

      
    //*****************
    //Otwieranie portu
    //*****************
    private void openPort() throws EPosScaleException
      {
        try
          {
            // Opens only an inactive port, so a port already opened elsewhere keeps its own
            // settings and timeout.
            if (locPort.isActive() == false)
              {
                // Examples: "Port:COM1:x" splits on ':' to "COM1"; "COM1,x" has no colon and is
                // passed whole as the port name; an empty value falls back to the connection
                // string.
                String buff= locParams.readParamAsStringWithDefault("Port", "");
                //są co najmniej 2 formaty tego parametru:
                //Port:COM1:etc.etc
                //COM1,etc...,etc
                //więc musimy sprawdzić który
                if (buff.contains(":")) buff= buff.split(":")[1];

                //bez parametru Port otwieramy zadeklarowany ciąg połączenia
                if (buff.isEmpty()) locPort.open(connectStringValue);
                else locPort.open(buff,
                             ISerialPort.ESpeed.BR__9600,
                             ISerialPort.EDataBits.DATABITS_8,
                             ISerialPort.EStopBits.STOPBITS_1,
                             ISerialPort.EParity.PARITY_EVEN);
                
                //ustawiamy timeout portu
                locPort.setTimeout(TIMEOUT_OPEN_PORT);
              }
          }
        catch (ESerialPortException e)
          {
            // The failure is logged and then rethrown with the cause kept.
            locEventJournal.logEvent(Level.WARNING, "Błąd otwarcia portu szeregowego: " + e.toString());
            throw new EPosScaleException("Błąd otwarcia portu szeregowego", e, EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
          }
      }

      
    //*****************************
    //Zamykanie portu i zwalnianie
    //*****************************
    public void close()
      {
        if (scaleThread != null)
          {
            // terminate only sets the flag; close does not wait for the thread to finish its
            // current pass.
            scaleThread.terminate();
            scaleThread= null;
          }

        if (locPort != null)
          if (locPort.isActive())
            locPort.close();
      }
      
      
    //****************************************
    //Konfigurowanie parametrów wagi
    //****************************************
    static ISingleParamDef[] createParams()
      {
        // Declares the single configurable parameter, the connection string with its default, for
        // the configuration layer.
        return new ISingleParamDef[] {
          SingleParamDefFactory.
            createSingleParamDef(CONNECTSTRING_NAME,
                                 ISingleParamDef.ParamValueType.vt_String,
                                 "",
                                 CONNECTSTRING_DEFAULT,
                                 0, 0)
        };
      }
    
    
    public boolean isSpoof()
    {
      // Reports a real device, unlike TSpoofScale.
      return false;
    }
    
    //******************************
    //Zakresy czasowe dla komunikacji
    //******************************
    //Timeout portu ustawiany po jego otwarciu
    private static final int TIMEOUT_OPEN_PORT= 200; // 200 ms
    //Czas odstępu przy nieudanym odczycie z portu (także w wątku TScaleThread)
    private static final int TIMEOUT_READ_SLEEP= 100; // 100 ms
    //Czas oczekiwania na odebranie wagi w milisekundach
    private static final int TIMEOUT_READ_WEIGHT= 5000; // 5000 ms
    
    
    //****************************
    //Kody znaków komunikacyjnych
    //****************************
    private static final byte ENQ= 5;
    private static final byte ACK= 6;
    private static final byte DC1= 17;
    private static final byte STX= 1;
    private static final byte EOT= 4;
    
    
    //**********************************
    //Logowanie zdarzeń realizowanych przez wagę
    //**********************************
    private IEventJournal locEventJournal= null;
        
  }
