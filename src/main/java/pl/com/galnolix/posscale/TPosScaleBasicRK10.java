/*
 * Reads one weight per call from a scale on a serial port, as text. getWeight opens the port if
 * needed, sends "D\r\n" and reads a 10-character reply, with at most two attempts. The reply has
 * its '+' signs removed, is trimmed and is parsed. A zero weight, or no usable reply, ends in an
 * EPosScaleException. Listeners are ignored.
 */
package pl.com.galnolix.posscale;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.SingleParamDefFactory;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

class TPosScaleBasicRK10 implements IPosScale {

  /**
   * Config key and default connect string; createParams offers this pair as the only parameter.
   */
  private static String CONNECTSTRING_NAME = "BasicRK10_ConnectString";
  private static String CONNECTSTRING_DEFAULT = "Port:COM1|Speed:BR__9600|Parity:PARITY_EVEN|StopBits:STOPBITS_1|DataBits:DATABITS_8";
  private ISerialPort locPort = null;
  private String connectStringValue = "";
  private ISIngleSectionConfigParams locParams = null;

  TPosScaleBasicRK10(ISIngleSectionConfigParams locParams, ISerialPort locPort) {
    this.locParams = locParams;
    this.locPort = locPort;
    connectStringValue = this.locParams.readParamAsStringWithDefault(CONNECTSTRING_NAME, CONNECTSTRING_DEFAULT);
  }

  public INumber getWeight() throws EPosScaleException {
    try {
      openPort();
      // Port timeout for each read, in milliseconds; openPort sets none.
      locPort.setTimeout(500);

      INumber locResult = null;
      String locBufString = "";
      // komenda "Wczytaj wagę"
      for (int i = 0; i < 2; i++) {
        locPort.write("D\r\n", true);
        locBufString = locPort.readString(10);
        // If anything other than exactly 10 bytes arrived, the attempt counts as failed.
        if (locPort.bytesReceived() != 10) {
          continue;
        }
        // Strips the sign and padding, e.g. "+   12.345" becomes "12.345" before parsing.
        locBufString = locBufString.replace('+', ' ').trim();
        try {
          locResult = TNumbersFactory.createNumber(locBufString);
        } catch (NumberFormatException e) {
          continue;
        }
        // Zero is raised as an empty scale, not returned.
        if (locResult.isZero()) {
          throw new EPosScaleException("Zerowa masa",
                  EPosScaleException.PosScaleExceptionType.SCALE_IS_EMPTY);
        }
        break;
      }
      // Reached when both attempts failed, so the scale counts as not answering.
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
   * Opens with even parity, unlike the Angel and Bizerba drivers. A prefixed value such as
   * "Port:COM1" opens "COM1". Without a "Port" value the connect string is opened.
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
          locPort.open(locComPort, ISerialPort.ESpeed.BR__9600, ISerialPort.EDataBits.DATABITS_8,
                  ISerialPort.EStopBits.STOPBITS_1, ISerialPort.EParity.PARITY_EVEN);
        }
      }
    } catch (ESerialPortException e) {
      throw new EPosScaleException("Błąd otwarcia portu szeregowego", e,
              EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
    }
  }

  public void close() {
    // Closes the port only when it is set and active.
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
   * Ignores listeners; weights are read only through getWeight.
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
