/*
 * Reads weights from a scale on a serial port, both on request and by pushing them to listeners.
 * The constructor opens the port and starts TComThread paused. Adding the first listener unpauses
 * the thread; removing the last one pauses it. While unpaused, the thread reads a 10-byte frame
 * about every 50 ms and passes each non-zero weight to every listener. getWeight pauses the
 * thread, sends ENQ once and reads frames itself. Every read and write takes the scale instance's
 * lock.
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

class TPosScaleCAT17 implements IPosScale {

  private static String CONNECTSTRING_NAME = "CAT17_ConnectString";
  private static String CONNECTSTRING_DEFAULT = "Port:COM1|Speed:BR__9600|Parity:PARITY_EVEN|StopBits:STOPBITS_1|DataBits:DATABITS_8";
  private static final int TIMEOUT_LONG_MS = 4000;
  private static final int TIMEOUT_SHORT_MS = 200;
  private String connectStringValue = "";
  private ISerialPort locPort = null;
  private ISIngleSectionConfigParams locParams = null;
  /**
   * Synchronized, because the background thread copies this list while callers add and remove
   * listeners.
   */
  List<IPosScaleMeasurementListener> listeners
          = Collections.synchronizedList(new ArrayList<IPosScaleMeasurementListener>());
  private TComThread comThread = null;
  private IEventJournal locEventJournal = null;

  TPosScaleCAT17(ISIngleSectionConfigParams locParams,
          ISerialPort locPort, IEventJournal locEventJournal) throws EPosScaleException {
    this.locPort = locPort;
    this.locParams = locParams;
    this.locEventJournal = locEventJournal;
    connectStringValue = this.locParams.readParamAsStringWithDefault(CONNECTSTRING_NAME, CONNECTSTRING_DEFAULT);
    openPort();
    // Created only after openPort succeeds, and starts paused.
    comThread = new TComThread();
  }

  public INumber getWeight() throws EPosScaleException {
    INumber locResult = null;
    try {
      // Pausing first keeps the background thread away from this call's frames, because the thread
      // rechecks the flag under the same instance lock.
      comThread.pauseTh(true);
      // komenda "Wczytaj wagę"
      putENQ();

      // One ENQ, then up to 20 reads; a frame that is short, malformed, unparsable or zero returns
      // null and uses up a read.
      for (int i = 0; i < 20; i++) {
        locResult = readMeasurment();
        if (locResult != null) {
          break;
        }
      }
      // Unpauses both here and in finally, so the thread resumes after success, failure and port
      // errors, even when no listener is registered.
      comThread.pauseTh(false);
      if (locResult == null) {
        throw new EPosScaleException("Błąd odczytu wagi. Spróbuj jeszcze chociaż raz...",
                EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
      }
      return locResult;
    } catch (ESerialPortException ex) {
      throw new EPosScaleException(ex.getMessage(), ex,
              EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
    } finally {
      comThread.pauseTh(false);
    }
  }

  private synchronized void putENQ() throws ESerialPortException {
    locPort.put((byte) 5, true);
  }

  /**
   * Byte 0 must be 2 and byte 9 must be 3. Any failure, including a zero weight, returns null
   * instead of throwing.
   */
  private synchronized INumber readMeasurment() {
    try {
      byte[] zb = locPort.readBytes(10);
      if (locPort.bytesReceived() != 10) {
        return null;
      }
      if (zb[0] != (byte) 2 || zb[9] != (byte) 3) {
        return null;
      }
      byte[] ZCharCur = new byte[6];
      // Bytes 1 to 6 are stored in reverse, e.g. '5','2','1','0',' ',' ' becomes "  0125".
      for (int i = 1; i <= 6; i++) {
        ZCharCur[6 - i] = zb[i];
      }
      INumber locResult = null;
      String locBufString = TTools.bytes2String(ZCharCur).trim();
      locResult = TNumbersFactory.createNumber(locBufString);
      if (!Character.isDigit((char) zb[7])) {
        return null;
      }
      // Byte 7 is an ASCII digit giving the decimal shift, so a '3' passes -3 to moveDecimalPoint.
      locResult = locResult.moveDecimalPoint((zb[7] - 0x30) * -1);
      if (!locResult.isZero()) {
        return locResult;
      }
      return null;
    } catch (ESerialPortException e) {
      return null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public void addMeasurementListener(IPosScaleMeasurementListener locLsn) {
    // The first listener wakes the thread; a listener added twice is stored once.
    if (listeners.size() == 0) {
      comThread.pauseTh(false);
    }
    if (!listeners.contains(locLsn)) {
      listeners.add(locLsn);
    }
  }

  @Override
  public void removeMeasurementListener(IPosScaleMeasurementListener locLsn) {
    listeners.remove(locLsn);
    // The last listener leaving pauses the thread, but the thread keeps running until close.
    if (listeners.size() == 0) {
      if (comThread != null) {
        comThread.pauseTh(true);
      }
    }
  }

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
        locPort.setTimeout(TIMEOUT_SHORT_MS);
      }
    } catch (ESerialPortException e) {
      throw new EPosScaleException("Błąd otwarcia portu szeregowego", e,
              EPosScaleException.PosScaleExceptionType.COMMUNICATION_ERROR);
    }
  }

  public void close() {
    // Stops the thread before closing the port. The thread sees the flag on its next check, so a
    // read already in progress can finish.
    if (comThread != null) {
      comThread.stopTh();
      comThread = null;
    }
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

  @Override
  public boolean isSpoof() {
    return false;
  }

  /**
   * Its stop and pause flags use the thread object's own lock, which is separate from the scale
   * lock that guards the port.
   */
  private class TComThread extends Thread {

    private boolean stopped = false;
    private boolean paused = true;

    TComThread() {
      super();
      setName("TPosScaleCAT17.TComThread");
      this.start();
    }

    public synchronized void stopTh() {
      stopped = true;
    }

    private synchronized boolean isStopped() {
      return stopped;
    }

    /**
     * Unpausing also writes an empty byte array to the port and ignores any failure.
     */
    public synchronized void pauseTh(boolean yes) {
      paused = yes;
      if (!yes) {
        try {
          locPort.write(new byte[]{}, true);
        } catch (ESerialPortException ex) {
        }
      }
    }

    private synchronized boolean isPaused() {
      return paused;
    }

    /**
     * An interrupt is logged and the loop continues. The stop flag is checked on every pass, also
     * while paused.
     */
    public void run() {
      while (!isStopped()) {
        if (isPaused()) {
          try {
            sleep(100);
          } catch (InterruptedException ex) {
            locEventJournal.logEvent(Level.WARNING, "Przerwany wątek");
          }
          continue;
        }
        try {
          sleep(50);
        } catch (InterruptedException ex) {
          locEventJournal.logEvent(Level.WARNING, "Przerwany wątek");
        }
        INumber locResult = null;
        // Rechecks the pause flag under the scale lock, so a getWeight that paused in the meantime
        // has the port to itself.
        synchronized (TPosScaleCAT17.this) {
          if (!isPaused()) {
            locResult = readMeasurment();
          }
        }
        if (locResult != null) {
          // Loops over a snapshot array, so listeners may change during notification.
          for (IPosScaleMeasurementListener locListener
                  : listeners.toArray(new IPosScaleMeasurementListener[0])) {
            locListener.notifyMeasurement(TNumbersFactory.createNumber(locResult));
          }
        }
        if (isStopped()) {
          return;
        }
      }
    }
  }
}
