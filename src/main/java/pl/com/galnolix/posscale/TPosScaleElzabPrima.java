package pl.com.galnolix.posscale;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/*
 * Obsługa wagi Elzab Prima
 */

public class TPosScaleElzabPrima implements IPosScale
{
  /*
   * Deklaracje stałych 
   */
  private static String CONNECTSTRING_NAME= "ElzabPrima_ConnectString";
  private static String CONNECTSTRING_DEFAULT= 
      "Port:FTGXG3CB|Speed:BR__9600|Parity:PARITY_EVEN|StopBits:STOPBITS_1|DataBits:DATABITS_8";

  /*
   * Deklaracje pól klasowych
   */
  private ISerialPort locPort= null;
  private String connectStringValue= "";
  private ISIngleSectionConfigParams locParams= null;

  /*
   * Konstruktor obiektu wagi
   */
  TPosScaleElzabPrima(ISIngleSectionConfigParams argParams, ISerialPort argSerialPort)
  {
    locPort= argSerialPort;
    locParams= argParams;
    connectStringValue= locParams.readParamAsStringWithDefault(CONNECTSTRING_NAME, CONNECTSTRING_DEFAULT);
  }

  /*
   * Pobieranie wagi z urządzenia
   */
  public INumber getWeight() throws EPosScaleException
  {
    INumber result= null;
    try
    {
      this.openPort();
      // Ustawienie maksymalnego czasu odczytu z urządzenia
      locPort.setTimeout(1500);
      // Próbujemy się połączyć 6 razy
      for (int i=0; i<6; i++)
      {
        byte[] bytes= new byte[0];
        // Wysłanie do urządzenia pustego ciągu
        locPort.write(bytes, true);
        // Odczyt danych z urządzenia, czekamy na telegram
        // Telegram powinien zawierać 11 bajtów
        bytes= locPort.readBytes(11);
        /*
         * Jeżeli długość odebranych danych jest równa 11 bajtów.
         * Sprawdzamy czy pierwszy bajt informacji równy jest 0x1B, a ostatni
         * bajt 0x0A. Obydwa bajty są bajtami sterującymi.
         */
        if (bytes.length == 11)
        {
          if (bytes[0] == 0x1B)
          {
            if (bytes[10] == 0x0A)
            {
              /*
               * Sprawdzamy czy trzeci bajt jest spacją.
               * Inna wartość oznacza nieprawidłowy odczyt wagi.
               */
              if (bytes[2] != 0x20)
              {
                // Trzeci bajt nie jest spacją, wyrzucamy wyjątek 
                // z informacją o nieprawidłowym odczycie
                throw new EPosScaleException("Nieprawidłowy odczyt wagi (ujemna masa lub przepełnienie)", 
                    EPosScaleException.PosScaleExceptionType.OTHER);
              }
              /*
               * Sprawdzamy czy drugi bajt informacji (kod statusu urządzenie)
               * równy jest 0x53 - informacja o trybie pomiaru. 
               */
              if (bytes[1] == 0x53)
              {
                // kod statusu równy jest 0x53, urządzenie jest w trybie pomiaru
                // wagi, wyciągamy informację o wadze ze wszystkich odczytanych danych
                byte[] wagaBuff= new byte[6];
                // Waga w odczytanych danych znajduje sie od 3 bajtu do 8 bajtu.
                for (int j=3; j<=8; j++)
                  wagaBuff[j - 3]= bytes[j];
                // Uzyskanie informacji o wadze
                String strWaga= TTools.bytes2String(wagaBuff).trim();
                /*
                 * Próba stworzenia obiektu liczby wyciągniętej z odczytanych 
                 * danych na podstawie otrzymanej wagi w postaci ciągu znaków.
                 * W przypadku niepoprawnej wagi przechwytujemy odpowiedni wyjątek
                 * i ponawiamy próbę.
                 */
                try
                {
                  result = TNumbersFactory.createNumber(strWaga);
                }
                catch (NumberFormatException e)
                {
                  continue;
                }  
                // Sprawdzamy czy waga jest sensowna...
                if (result.isZero())
                {
                  // Wyrzucamy wyjątek z informację o zerowej wadze.
                  throw new EPosScaleException("Zerowa masa", 
                      EPosScaleException.PosScaleExceptionType.SCALE_IS_EMPTY);
                }
                break;
              }
              else 
              { 
                // Czekamy na odczyt wagi / przelaczenie wagi w tryb wazenia 
                Thread.sleep(1000); 
              }
            }
          }
        }
      }
      // Sprawdzenie czy waga została odczytana z urządzenia
      if (result != null)
      {
        // Jeżeli waga została odczytana zwracamy wynik
        return result;  
      }
      else
      {
        // Wyrzucamy wyjątek z informacją o braku wagi lub
        // odpowiedzi wagi o nieprawidłowych wynikach
        throw new EPosScaleException("Waga nie odpowiada lub odpowiada nieprawidłowo",
                                     EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
      }
    }
    // Przechwycenie wyjątku inicjalizacji lub otwarcia urządzenia
    catch (ESerialPortException e)
    {
      throw new EPosScaleException("", e, EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
    } 
    catch (InterruptedException e) 
    {
      throw new EPosScaleException("", e, EPosScaleException.PosScaleExceptionType.MEASUREMENT_NOT_FINISHED);
    }
  }

  /*
   * Inicjacja połączenia z wagą.
   * Odczyt portu z konfiguracji.
   */
  private void openPort() throws EPosScaleException
  {
    try 
    {
      if (locPort.isActive() == false)
      {
        // Odczyt nazwy portu urządzenia z konfiguracji
        String buff= locParams.readParamAsStringWithDefault("Port", "");
        // Port w konfiguracji podany jest w 2 formatach np.:
        // Port:COM1:etc.etc
        // COM1,etc...,etc 
        // Przetwarzamy dane do postaci np. COM1
        if (buff.contains(":")) buff= buff.split(":")[1];
        // Otwieramy połączenie z wagą (bez parametru Port - zadeklarowany ciąg połączenia)
        if (buff.isEmpty()) locPort.open(connectStringValue);
        else locPort.open(buff,
            ISerialPort.ESpeed.BR__9600, 
            ISerialPort.EDataBits.DATABITS_8,
            ISerialPort.EStopBits.STOPBITS_1, 
            ISerialPort.EParity.PARITY_EVEN);
      }
    }
    catch (ESerialPortException e)
    {
      throw new EPosScaleException("Błąd otwarcia portu szeregowego", e, 
          EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
    }
  }

  /*
   * Funkcja zamykająca połączenie z urządzeniem
   */
  public void close()
  {
    if (locPort != null)
      if (locPort.isActive())
        locPort.close();
  }
  
  /*
   * Metoda tworząca definicje parametrów wagi
   */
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

  public void addMeasurementListener(IPosScaleMeasurementListener value)
  {
    
  }

  public boolean isSpoof()
  {
    return false;
  }

  public void removeMeasurementListener(IPosScaleMeasurementListener value)
  {
    
  }

}
