// Replacement for com.hoho.android.usbserial.driver.UsbSerialProber of the usb-serial-for-android
// library (served by no registry here). The library matches the USB devices the UsbManager lists
// against the vendor/product ids of the chips it drives (FTDI, CP21xx, PL2303, CH34x, CDC-ACM) and
// makes a UsbSerialDriver for each. No chip driver comes with this replacement, so it finds none:
// findAllDrivers gives an empty list and callers report that no such port exists.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        return new ArrayList<UsbSerialDriver>();
    }
}
