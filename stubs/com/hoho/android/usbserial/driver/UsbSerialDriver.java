// Replacement for com.hoho.android.usbserial.driver.UsbSerialDriver of the usb-serial-for-android
// library (served by no registry here): a driver for one attached USB device and its serial ports.
// Just the members called.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
