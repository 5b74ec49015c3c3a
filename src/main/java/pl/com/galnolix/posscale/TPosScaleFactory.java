/*
 * Builds scale implementations from a configured name and defines the monitoring operation types
 * for scale events. createScale compares the name against a chain of known names and calls the
 * matching creator with the arguments that creator takes. Any name it does not recognise gives a
 * TSpoofScale. The nested TMonPosScaleOperationTypes keeps its operation definitions in static
 * fields, which are filled on first construction and can be extended afterwards.
 */
package pl.com.galnolix.posscale;

import java.util.ArrayList;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterException;
import pl.com.galnolix.monitoring.IMonTypeDef;
import pl.com.galnolix.monitoring.TFactoryMonitoring;
import pl.com.galnolix.monitoring.TMonConstants;
import pl.com.galnolix.serialport.ISerialPort;

public class TPosScaleFactory
{
  /*
   * Tworzenie zdefiniowanego obiektu wagi
   */
  public static IPosScale createScale(String name,
                                      ISIngleSectionConfigParams argParams, 
                                      ISerialPort argSerialPort, 
                                      IEventJournal argEvenJournal) 
                                             throws EFiscalPrinterException, EPosScaleException
  {
    IPosScale result= null;

    // Matching uses equalsIgnoreCase, so "angel" selects the Angel scale. The first matching
    // branch wins, and a null name throws NullPointerException.
    if (name.equalsIgnoreCase("SpoofScale"))
      result= createSpoofScale();
    else if (name.equalsIgnoreCase("Angel"))
      result= createAngelPosScale(argParams, argSerialPort);
    else if (name.equalsIgnoreCase("BasicRK10"))
      result= createBasicRK10PosScale(argParams, argSerialPort);
    else if (name.equalsIgnoreCase(""))
      result= createCAT17PosScale(argParams, argSerialPort, argEvenJournal);
    else if (name.equalsIgnoreCase(""))
      result= createCAT27PosScale(argParams, argSerialPort, argEvenJournal);
    else if (name.equalsIgnoreCase(""))
      result= createDS860PosScale(argParams, argSerialPort, argEvenJournal);
    else if (name.equalsIgnoreCase(""))      
      result= createDS860PosScale(argParams, argSerialPort, argEvenJournal);
    else if (name.equalsIgnoreCase("BizerbaCS"))
      result= createBizerbaCSPosScale(argParams, argSerialPort, argEvenJournal);
    else if (name.equalsIgnoreCase(""))
      result= createElzabPrimaPosScale(argParams, argSerialPort);
    else
      result= createSpoofScale();
    
    // An unrecognised name ends in the spoof scale with its fixed reading, so a misspelt
    // configured name does not fail here.
    return result;
  }

  /*
   * Tworzenie atrapy wagi
   */
  public static IPosScale createSpoofScale()
  {
    return new TSpoofScale();
  }
  
  /*
   * Tworzenie wagi Angel
   */
  public static IPosScale createAngelPosScale(ISIngleSectionConfigParams argParams,
                                              ISerialPort argSerialPort)
  {
    return new TPosScaleAngel(argParams, argSerialPort);
  }
  
  /*
   * Tworzenie wagi Elzab Prima
   */
  public static IPosScale createElzabPrimaPosScale(ISIngleSectionConfigParams argParams,
                                              ISerialPort argSerialPort)
  {
    return new TPosScaleElzabPrima(argParams, argSerialPort);
  }
  
  /*
   * Tworzenie wagi BasicRK10
   */
  public static IPosScale createBasicRK10PosScale(ISIngleSectionConfigParams argParams,
                                                  ISerialPort argSerialPort)
  {
    return new TPosScaleBasicRK10(argParams, argSerialPort);
  }

  /*
   * Tworzenie wagi CAT17
   */
  public static IPosScale createCAT17PosScale(ISIngleSectionConfigParams argParams,
                                              ISerialPort argSerialPort,
                                              IEventJournal argEventJournal) throws EPosScaleException
  {
    return new TPosScaleCAT17(argParams, argSerialPort, argEventJournal);
  }

  /*
   * Tworzenie wagi CAT27
   */
  public static IPosScale createCAT27PosScale(ISIngleSectionConfigParams argParams,
                                              ISerialPort argSerialPort,
                                              IEventJournal argEventJournal)
                                                      throws EPosScaleException
  {
    // Constructing this scale opens its port and starts its reader thread, so an
    // EPosScaleException can come from here.
    return new TPosScaleCAT27(argParams, argSerialPort, argEventJournal);
  }
  
  /*
   * Tworzenie wagi DS860
   */
  public static IPosScale createDS860PosScale(ISIngleSectionConfigParams argParams,
                                              ISerialPort argSerialPort,
                                              IEventJournal argEventJournal)
  {
    // This creator does not open the port; port errors only surface on the first getWeight.
    return new TPosScaleDS860(argParams, argSerialPort, argEventJournal);
  }

  /*
   * Tworzenie wagi Bizerba CS
   */
  public static IPosScale createBizerbaCSPosScale(ISIngleSectionConfigParams argParams,
                                                  ISerialPort argSerialPort, IEventJournal argEventJournal)
      
  {
    // The journal argument is accepted but not passed on.
    return new TPosScaleBizerbaCS(argParams, argSerialPort);
  }

    
  /**
   * Holds the monitoring operation types for scales in static state shared by all instances, so
   * every instance reports the same list.
   */
  public static class TMonPosScaleOperationTypes implements TMonConstants.IMonOperationTypes
  {
    public static IMonTypeDef WeightReceived;
    public static IMonTypeDef NotifyMeasurement;
    
    static ArrayList<IMonTypeDef> operTypes= new ArrayList<IMonTypeDef>();
    
    /**
     * Initialises only while WeightReceived is still null, so later instances do not add the two
     * built-in types again.
     */
    public TMonPosScaleOperationTypes() { if (WeightReceived == null) initialize(); }
    
    static void initialize()
    {
      TMonConstants.TMonCategories categories= new TMonConstants.TMonCategories();

      // Each definition is created and then appended to operTypes, WeightReceived first and
      // NotifyMeasurement second.
      WeightReceived= TFactoryMonitoring.createOperation(170001,
          "Odczytanie wagi towaru z urz\u0105dzenia",
          "Waga elektroniczna",
          Messages.getInstance().getString(""),
          categories.LNG_SCALE, null);
      operTypes.add(WeightReceived);
      
      NotifyMeasurement= TFactoryMonitoring.createOperation(170002,
          "Odebranie pomiaru wagi",
          "Waga elektroniczna",
          Messages.getInstance().getString("TPosScaleFactory.Odebranie_pomiaru_wagi"),
          categories.LNG_SCALE, null);
      operTypes.add(NotifyMeasurement);      
    }

    /**
     * Returns a new array, so changing it does not change operTypes.
     */
    public IMonTypeDef[] getOperationTypes() { return operTypes.toArray(new IMonTypeDef[operTypes.size()]); }
    
    public void addOperationTypes(IMonTypeDef[] monOperTypes)
    {
      // Only entries of type OperationType are kept and the rest are skipped; nothing stops the
      // same entry from being added twice.
      for (IMonTypeDef elem: monOperTypes) if (elem.getType() == IMonTypeDef.EType.OperationType) operTypes.add(elem);
    }
  }  
}
