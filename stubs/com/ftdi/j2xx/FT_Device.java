// Replacement for com.ftdi.j2xx.FT_Device of FTDI's D2XX Java driver for Android (served by no
// registry here): an opened FTDI chip. Just the members called. The D2xxManager replacement opens
// no device, so no instance of this class is ever made; one made otherwise reports itself closed
// and moves no data.
package com.ftdi.j2xx;

public class FT_Device {

    public boolean isOpen() {
        return false;
    }

    public void close() {
    }

    public boolean setBitMode(byte mask, byte bitMode) {
        return false;
    }

    public boolean setBaudRate(int baudRate) {
        return false;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return false;
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return false;
    }

    public boolean setRts() {
        return false;
    }

    public boolean clrRts() {
        return false;
    }

    public boolean setDtr() {
        return false;
    }

    public boolean clrDtr() {
        return false;
    }

    public short getModemStatus() {
        return 0;
    }

    public int getQueueStatus() {
        return 0;
    }

    public int read(byte[] data) {
        return 0;
    }

    public int write(byte[] data) {
        return 0;
    }
}
