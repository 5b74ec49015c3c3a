// Replacement for com.hoho.android.usbserial.driver.UsbSerialPort of the usb-serial-for-android
// library (served by no registry here): one serial port of a USB device. Just the members called;
// parity codes 0..4 are none, odd, even, mark, space and stop bits 3 means 1.5, as in the library.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    UsbSerialDriver getDriver();

    int getPortNumber();

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    int read(byte[] dest, int timeoutMillis) throws IOException;

    void write(byte[] src, int timeoutMillis) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean getCD() throws IOException;

    boolean getCTS() throws IOException;

    boolean getDSR() throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    boolean purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;
}
