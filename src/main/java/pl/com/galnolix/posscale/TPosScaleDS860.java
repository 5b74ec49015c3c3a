/*
 * Reads a weight on demand from a scale by writing an empty array and reading a fixed 16-byte
 * telegram; there is no background thread and no listener support. getWeight opens the port lazily
 * on each call if it is inactive, and the constructor only reads the connection string. A telegram
 * is checked by its first and last bytes and its weight field is parsed. A value written without a
 * decimal separator is divided by a thousand.
 */
package pl.com.galnolix.posscale;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TPosScaleDS860 implements IPosScale
  {
    private static String CONNECTSTRING_NAME= "DS860_ConnectString";
    private static String CONNECTSTRING_DEFAULT= "Port:COM1|Speed:BR__9600|Parity:PARITY_EVEN|StopBits:STOPBITS_1|DataBits:DATABITS_7";
    private ISerialPort locPort= null;
    private String connectStringValue= "";
    private ISIngleSectionConfigParams locParams= null;

    //***********************
    //Konstruktory i wiązane
    //***********************
    TPosScaleDS860(ISIngleSectionConfigParams argParams,
                   ISerialPort argSerialPort,
                   IEventJournal argEventJournal)
      {
        locPort= argSerialPort;
        locParams= argParams;
        // Unlike TPosScaleCAT27, the constructor does not touch the port, and argEventJournal is
        // not stored.
        connectStringValue= locParams.readParamAsStringWithDefault(CONNECTSTRING_NAME, CONNECTSTRING_DEFAULT);
      }

      
    //**************
    //Pobieranie wagi
    //**************
    public INumber getWeight() throws EPosScaleException
      {
        INumber result= null;
        
        try
          {
            this.openPort();
            // The 500 ms timeout is set on every call, whether or not openPort has just opened the
            // port.
            locPort.setTimeout(500);
            
            //próbujemy się połączyć
            for (int i=0; i<10; i++)
              {
                //wysyłamy pusty ciąg, bez ENQ
                byte[] bytes= new byte[0];
                // Each of up to 10 attempts writes and then reads. A frame of the wrong length or
                // with the wrong first or last byte falls through to the next attempt, with no
                // delay beyond the port timeout.
                locPort.write(bytes, true);
                //czekamy na telegram
                bytes= locPort.readBytes(16);
                //sprawdzamy format telegramu
                if (bytes.length == 16)
                  {
                    if (bytes[0] == 0x0A)
                      {
                        if (bytes[15] == 0x03)
                          {
                            // The weight text is taken from the frame starting at index 1 using
                            // TTools.subTable, and it is not trimmed before parsing.
                            byte[] wagaBuff= TTools.subTable(bytes, 1, 6);
                            String strWaga= TTools.bytes2String(wagaBuff);
                            //sprawdzamy czy waga jest sensowna...
                            try { result= TNumbersFactory.createNumber(strWaga); }
                            catch (NumberFormatException e) { continue; }
                            
                            // Zero throws SCALE_IS_EMPTY at once and abandons the remaining
                            // attempts.
                            if (result.isZero())
                              throw new EPosScaleException("Zerowa masa", EPosScaleException.PosScaleExceptionType.SCALE_IS_EMPTY);
                            //bez separatora dziesiętnego wartość jest w gramach
                            if (strWaga.contains(".") || strWaga.contains(","))
                              ; //ok
                            else
                              {
                                //zmieniamy na kilogramy
                                result= result.divideStd(TNumbersFactory.THOUSAND ,3);
                              }
                            // Reached only after a successful parse. For example, text 1250 with
                            // no separator becomes 1250 divided by THOUSAND, giving 1.250, while
                            // 1.250 is kept as it is.
                            break;
                          }
                      }
                  }
              }
            
            // Null means all 10 attempts produced no usable frame or number.
            if (result != null) return result;
            else throw new EPosScaleException("Waga nie odpowiada lub odpowiada nieprawidłowo",
                                              EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
          }
            
        catch (ESerialPortException e)
          {
            // Port errors are wrapped with an empty message; the EPosScaleException thrown by
            // openPort passes through unchanged.
            throw new EPosScaleException("", e, EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
          }
      }

      
    //*****************
    //Otwieranie portu
    //*****************
    private void openPort() throws EPosScaleException
      {
        try
          {
            // Port parsing as in TPosScaleCAT27: "Port:COM1:x" gives "COM1", a value without a
            // colon is used whole, and an empty value opens the connection string with 7 data bits
            // by default. No timeout is set here, because getWeight sets it.
            if (locPort.isActive() == false)
              {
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
                             ISerialPort.EDataBits.DATABITS_7,
                             ISerialPort.EStopBits.STOPBITS_1,
                             ISerialPort.EParity.PARITY_EVEN);
              }
          }
        catch (ESerialPortException e)
          {
            throw new EPosScaleException("Błąd otwarcia portu szeregowego", e, EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
          }
      }

      
    //********************************
    //Zamykanie portu i zwalnianie
    //********************************
    public void close()
      {
        // Only the port is closed; there is no thread to stop.
        if (locPort != null)
          if (locPort.isActive())
            locPort.close();
      }
      

    //**************************************
    //Konfigurowanie parametrów wagi
    //**************************************
    static ISingleParamDef[] createParams()
      {
        return new ISingleParamDef[] {
          SingleParamDefFactory.
            createSingleParamDef(CONNECTSTRING_NAME,
                                 ISingleParamDef.ParamValueType.vt_String,
                                 "",
                                 CONNECTSTRING_DEFAULT,
                                 0, 0)
        };
      }

    
    /**
     * Listener registration is ignored, so this scale never pushes readings and callers must poll
     * getWeight.
     */
    public void addMeasurementListener(IPosScaleMeasurementListener value)
    {
      // nic nie robi
    }

    
    public boolean isSpoof()
    {
      return false;
    }
    
    
    public void removeMeasurementListener(IPosScaleMeasurementListener value)
    {
      // nic nie robi
    }

  }
