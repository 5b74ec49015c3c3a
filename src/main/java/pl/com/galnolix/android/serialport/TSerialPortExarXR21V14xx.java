/*
 * Uses XRDriver to find the first attached USB device with the Exar vendor ID and one of the four
 * listed product IDs, then starts it with a USB permission broadcast intent. open() does this and
 * then applies fixed parameters, and getDevices() opens a temporary instance only to turn the
 * product ID into COM port names. mSerial is the only state that marks the port as open, and no
 * method here is synchronized. Read, write and modem-line methods do nothing or return false.
 */
package pl.com.galnolix.android.serialport;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.exar.android.usbdriver.XRDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import pl.com.galnolix.serialport.ASerialPortBuffers;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.utilitiesandroid.R;

/**
 * ISerialPort implementation for Exar XR21V14xx USB library
 */
public final class TSerialPortExarXR21V14xx extends ASerialPortBuffers implements ISerialPort {
  private final Context context;
  /**
   * Non-null from the time an Exar device is found and begun until close().
   */
  private XRDriver mSerial;
  /**
   * Set only after a successful open and used in the not-opened error message.
   */
  private String portName = "";
  
  TSerialPortExarXR21V14xx(Context context) {
    this.context = context;
  }
  
  /**
   * Opens the first Exar device found with fixed parameters; the requested ones are ignored.
   */
  @Override
  public void open(String portName, ESpeed speed, EDataBits dataBits, EStopBits stopBits,
      EParity parity) throws ESerialPortException {
    // When no Exar device is found or begin() fails, open returns without throwing and isActive()
    // stays false.
    if (openExarDevice()) {
      this.portName = portName;
      mSerial.setParameters(0, 9600, 8, 0, 0, 0, false);
    }
  }

  private boolean openExarDevice() {
    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    HashMap<String, UsbDevice> devList = usbManager.getDeviceList();
    Iterator<UsbDevice> iterator = devList.values().iterator();
    // Stays false for devices with another vendor ID or an unlisted product ID; once set, the scan
    // stops at that device.
    boolean exarDeviceFound = false;
    while (iterator.hasNext()) {
      UsbDevice usbdevice = iterator.next();
      int vendorId = usbdevice.getVendorId();
      int productId = usbdevice.getProductId();
      /*
       * Exar vendor ID 0x04E2 = 1250. Product IDs: 0x1410 = 5136, 0x1411 = 5137: single UART;
       * 0x1412 = 5138: dual UART; 0x1414 = 5140: quad UART
       */
      if ((vendorId == 0x04E2)) {
          switch (productId) {
            case 0x1410:// single
            case 0x1411:// single
            case 0x1412:// dual
            case 0x1414:// quad
              // found
              exarDeviceFound = true;
              break;

            default:
              break;
          }

      }
      if (exarDeviceFound)
        break;
    }
    
    if (exarDeviceFound) {
      // Releases any driver this instance already holds before creating a new one.
      close();
      mSerial = new XRDriver(usbManager);
      // Broadcast intent with this action, request code 0 and flags 0, handed to the driver for
      // the permission request.
      PendingIntent pendingIntent = 
          PendingIntent.getBroadcast(context, 0, new Intent("pl.com.galnolix.android.serialport.USB_PERMISSION"), 0);
      mSerial.setPermissionIntent(pendingIntent);
      // When begin() fails, the driver is dropped, so isActive() reports false.
      if (mSerial.begin())
        return true;
      mSerial = null;
      return false;
    } else
      return false;
  }
  
  @Override
  public void close() {
    // Safe to call repeatedly, because mSerial is cleared afterwards.
    if (mSerial != null)
      mSerial.end();
    mSerial = null;
  }

  @Override
  public boolean isActive() {
    return mSerial != null;
  }

  @Override
  protected void throwIfNotOpened() throws ESerialPortException {
    if (mSerial == null)
      throw new ESerialPortException(context.getString(R.string.exar_notOpened) + " " + portName); 
    
  }

  /**
   * Lists the COM ports of the first Exar device found, by its product ID.
   */
  public static List<ISerialDevice> getDevices(Context context) {
    List<ISerialDevice> result = new ArrayList<ISerialDevice>();
    // A temporary instance, used only to read the product ID; it is closed below.
    TSerialPortExarXR21V14xx exarPort = new TSerialPortExarXR21V14xx(context);
    if (exarPort.openExarDevice()) {
      // The port count follows the product ID, for example 0x1412 gives COM1 and COM2.
      switch (exarPort.mSerial.getproductid()) {
        case 0x1410:// single
        case 0x1411:// single
          result.add(new TSerialDeviceExarXR21V14xx("COM1"));
          break;
        case 0x1412:// dual
          result.add(new TSerialDeviceExarXR21V14xx("COM1"));
          result.add(new TSerialDeviceExarXR21V14xx("COM2"));
          break;
        case 0x1414:// quad
          result.add(new TSerialDeviceExarXR21V14xx("COM1"));
          result.add(new TSerialDeviceExarXR21V14xx("COM2"));
          result.add(new TSerialDeviceExarXR21V14xx("COM3"));
          result.add(new TSerialDeviceExarXR21V14xx("COM4"));
          break;
        default:
          // unknown port count; assume at least one
          result.add(new TSerialDeviceExarXR21V14xx("COM1"));
          break;
      }
      // Closed so that listing ports does not keep the device begun.
      exarPort.close();
    }
    // Empty when no Exar device is found or it cannot be started.
    return result;
  }

  /**
   * Methods from ASerialPortBuffers, not implemented
   */
  @Override
  protected void onPortRead() throws InterruptedException, IOException {
  }

  @Override
  protected void onPortWrite() throws IOException {
  }

  /**
   * Methods from ISerialPort, not supported
   */

  @Override
  public boolean isCTSHigh() throws ESerialPortException {
    // Always false, whatever the actual line state; the same holds for isDCDHigh and isDSRHigh.
    return false;
  }

  @Override
  public boolean isDCDHigh() throws ESerialPortException {
    return false;
  }

  @Override
  public boolean isDSRHigh() throws ESerialPortException {
    return false;
  }

  @Override
  public void setDTR(boolean enabled) throws ESerialPortException {
  }

  @Override
  public void setRTS(boolean enabled) throws ESerialPortException {
  }
}
