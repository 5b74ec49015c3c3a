/*
 * Reads one weight per call from a scale on a serial port at 4800 baud. getWeight opens the port
 * if needed, then makes up to six attempts. Each attempt sends byte 5 and reads a 6-byte reply. A
 * reply ending in byte 30 carries five weight characters, which are parsed and divided by
 * THOUSAND. The first non-zero result is returned; zero, or six failed attempts, raises an
 * EPosScaleException.
 */
package pl.com.galnolix.posscale;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TPosScaleBizerbaCS implements IPosScale {

  /**
   * Config key and default connect string at 4800 baud; createParams offers this pair as the only
   * parameter.
   */
  private static String CONNECTSTRING_NAME = "BizerbaCS_ConnectString";
  private static String CONNECTSTRING_DEFAULT = "Port:COM1|Speed:BR__4800|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";
  private ISerialPort locPort = null;
  private String connectStringValue = "";
  private ISIngleSectionConfigParams locParams = null;

  TPosScaleBizerbaCS(ISIngleSectionConfigParams locParams, ISerialPort locPort) {
    this.locPort = locPort; 
    this.locParams = locParams;
    connectStringValue = this.locParams.readParamAsStringWithDefault(CONNECTSTRING_NAME, CONNECTSTRING_DEFAULT);
  }

  public INumber getWeight() throws EPosScaleException {
    // Still null after the loop means no attempt produced a number.
    INumber locResult = null;

    try {
      openPort();
      locPort.setTimeout(500);

      // komenda "Wczytaj wagę"
      for (int i = 0; i < 6; i++) {
        locPort.put((byte) 5, true);
        byte[] zb = locPort.readBytes(6);
        // A short reply, or one not ending in byte 30, is skipped silently, and the next attempt
        // sends byte 5 again.
        if (zb.length == 6 && zb[5] == (byte) 30) {
          // Bytes 0 to 4 are the weight text, e.g. "01250" parses to 1250, which is then divided
          // by THOUSAND with 3 as the second argument.
          String locBufString = TTools.bytes2String(TTools.subTable(zb, 0, 5)).trim();
          try {
            locResult = TNumbersFactory.createNumber(locBufString);
            locResult = locResult.divideStd(TNumbersFactory.THOUSAND, 3);
          } catch (NumberFormatException e) {
            // Clears the result, so that a number from createNumber is not kept when divideStd
            // fails.
            locResult = null;
            continue;
          }
          // A zero reading is raised as an empty scale, not retried.
          if (locResult.isZero()) {
            throw new EPosScaleException("Zerowa masa",
                    EPosScaleException.PosScaleExceptionType.SCALE_IS_EMPTY);
          }
          break;
        }
      }
      if (locResult == null) {
        throw new EPosScaleException("Waga nie odpowiada lub odpowiada nieprawidłowo",
                EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
      }
      return locResult;
    } catch (ESerialPortException ex) {
      throw new EPosScaleException("Błąd odczytu wagi", ex,
              EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
    }
  }

  /**
   * Fixed at 4800 baud, matching the default connect string. A prefixed value such as "Port:COM1"
   * opens "COM1". Without a "Port" value the connect string is opened.
   */
  private void openPort() throws EPosScaleException {
    try {
      if (!locPort.isActive()) {
        String locComPort = locParams.readParamAsStringWithDefault("Port", "");
        if (locComPort.contains(":")) {
          locComPort = locComPort.split(":")[1];
        }
        if (locComPort.isEmpty()) {
          locPort.open(connectStringValue);
        } else {
          locPort.open(locComPort, ISerialPort.ESpeed.BR__4800, ISerialPort.EDataBits.DATABITS_8,
                  ISerialPort.EStopBits.STOPBITS_1, ISerialPort.EParity.PARITY_NONE);
        }
      }
    } catch (ESerialPortException e) {
      throw new EPosScaleException("Błąd otwarcia portu szeregowego", e,
              EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
    }
  }

  public void close() {
    if (locPort != null && locPort.isActive()) {
      locPort.close();
    }
  }

  static ISingleParamDef[] createParams() {

    ISingleParamDef[] paramDefs = new ISingleParamDef[1];

    paramDefs[0] = SingleParamDefFactory.createSingleParamDef(CONNECTSTRING_NAME,
            ISingleParamDef.ParamValueType.vt_String, "Port komunikacyjny", CONNECTSTRING_DEFAULT, 0, 0);

    return paramDefs;
  }

  /**
   * Ignores listeners; this driver has no background reading.
   */
  @Override
  public void addMeasurementListener(IPosScaleMeasurementListener locLsn) {
  }

  @Override
  public void removeMeasurementListener(IPosScaleMeasurementListener locLsn) {
  }

  @Override
  public boolean isSpoof() {
    return false;
  }
}
