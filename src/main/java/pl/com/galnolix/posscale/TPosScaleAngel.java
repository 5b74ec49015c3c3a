/*
 * Reads one weight per call from a scale on a serial port. getWeight opens the port if needed and
 * makes up to six attempts. Each attempt sends byte 5, waits for byte 6, sends byte 17 and reads a
 * 15-byte frame, whose checksum, status bytes and six digit characters decide the outcome. A
 * non-zero number is returned; zero, a bad status byte or running out of attempts raises an
 * EPosScaleException. Listeners are ignored.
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

class TPosScaleAngel implements IPosScale {

  /**
   * Config key and default connect string; createParams offers this pair as the only parameter.
   */
  private static String CONNECTSTRING_NAME = "Angel_ConnectString";
  private static String CONNECTSTRING_DEFAULT = "Port:COM1|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";
  private ISerialPort locPort = null;
  private String connectStringValue = "";
  private ISIngleSectionConfigParams locParams = null;

  TPosScaleAngel(ISIngleSectionConfigParams locParams, ISerialPort locPort) {
    this.locPort = locPort;
    this.locParams = locParams;
    // openPort opens this string when no "Port" value is set.
    connectStringValue = this.locParams.readParamAsStringWithDefault(CONNECTSTRING_NAME, CONNECTSTRING_DEFAULT);
  }

  public INumber getWeight() throws EPosScaleException {
    try {
      openPort();
      // Sets a 500 ms port timeout before polling; openPort sets none.
      locPort.setTimeout(500);
      
      byte locB;
      INumber locResult = null;
      // Set when a checked frame fails the stability test; if no number is read, it turns the
      // final error into MEASUREMENT_NOT_FINISHED instead of COMMUNICATION_ERROR.
      boolean locIsUnstable = false;
      // komenda "Wczytaj wagę"
      for (int i = 0; i < 6; i++) {
        locPort.put((byte) 5, true);
        locB = locPort.get();
        if (locPort.bytesReceived() != 0) {
          if (locB == (byte) 6) {
            locPort.put((byte) 17, true);
            byte[] zb = locPort.readBytes(15);
            // Accepts the frame only if all 15 bytes arrived, byte 0 is 1 and byte 14 is 4; any
            // other frame moves on to the next attempt.
            if (zb.length == 15 && zb[0] == 1 && zb[14] == 4) {
              byte locSumaXor = 0;
              // XOR of bytes 2 to 11 must equal byte 12, e.g. with only bytes 2 and 3 non-zero,
              // 0x53 and 0x20, it is 0x73. A mismatch silently uses up the attempt.
              for (int j = 2; j <= 11; j++) {
                locSumaXor = (byte) (locSumaXor ^ zb[j]);
              }
              if (locSumaXor == zb[12]) {
                // If byte 3 is not 32, the reading fails at once with type OTHER and is not
                // retried.
                if (zb[3] == (byte) 32) {
                  // Any value other than 83 in byte 2 marks the reading unstable, waits one second
                  // and tries again.
                  if (zb[2] == (byte) 83) {
                    // Bytes 4 to 9 hold the weight text, which is trimmed before parsing, e.g. "
                    // 1250" becomes "1250".
                    byte[] ZCharCur = new byte[6];
                    for (int j = 4; j <= 9; j++) {
                      ZCharCur[j - 4] = zb[j];
                    }
                    String locBufString = TTools.bytes2String(ZCharCur).trim();
                    try {
                      locResult = TNumbersFactory.createNumber(locBufString);
                    } catch (NumberFormatException e) {
                      continue;
                    }
                    // A zero weight is raised as an empty scale, not returned.
                    if (locResult.isZero()) {
                      throw new EPosScaleException("Zerowa masa",
                              EPosScaleException.PosScaleExceptionType.SCALE_IS_EMPTY);
                    }
                    break;
                  }
                  Thread.sleep(1000);
                  locIsUnstable = true;
                } else {
                  throw new EPosScaleException("Nieprawidłowy odczyt wagi (ujemna masa lub przepełnienie)",
                          EPosScaleException.PosScaleExceptionType.OTHER);
                }
              }
            } else {
              continue;
            }
          } else {
            continue;
          }
        }
      }
      if (locResult == null) {
        if (locIsUnstable) {
          throw new EPosScaleException("Waga nie jest ustablilzowana",
                  EPosScaleException.PosScaleExceptionType.MEASUREMENT_NOT_FINISHED);
        } else {
          throw new EPosScaleException("Waga nie odpowiada lub odpowiada nieprawidłowo",
                  EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
        }
      }
      return locResult;
    } catch (ESerialPortException ex) {
      throw new EPosScaleException("Błąd odczytu wagi", ex,
              EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
    } catch (InterruptedException ex) {
      throw new EPosScaleException("Błąd odczytu wagi", ex,
              EPosScaleException.PosScaleExceptionType.MEASUREMENT_NOT_FINISHED);
    }
  }

  /**
   * The port is opened only if not already active. The "Port" value may carry a prefix, e.g.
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
   * Ignores listeners; this driver measures only when getWeight is called.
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
