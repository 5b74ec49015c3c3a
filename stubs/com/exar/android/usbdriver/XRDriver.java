// Replacement for com.exar.android.usbdriver.XRDriver of Exar's Android USB driver for the
// XR21V14xx UARTs (shipped by Exar as a jar, served by no registry here). begin() looks for an
// attached Exar device (vendor 0x04E2, products 0x1410/0x1411 single, 0x1412 dual, 0x1414 quad) in
// the UsbManager's list, as the driver does; it moves no data, so even a found device only reports
// its product id. With no such device begin() is false and callers open nothing.
package com.exar.android.usbdriver;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class XRDriver {

    private static final int EXAR_VENDOR_ID = 0x04E2;

    private final UsbManager usbManager;
    private PendingIntent permissionIntent;
    private UsbDevice device;

    public XRDriver(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public void setPermissionIntent(PendingIntent permissionIntent) {
        this.permissionIntent = permissionIntent;
    }

    public boolean begin() {
        device = null;
        if (usbManager != null && usbManager.getDeviceList() != null) {
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (d.getVendorId() == EXAR_VENDOR_ID) {
                    switch (d.getProductId()) {
                        case 0x1410:
                        case 0x1411:
                        case 0x1412:
                        case 0x1414:
                            device = d;
                            return true;
                        default:
                            break;
                    }
                }
            }
        }
        return false;
    }

    public void end() {
        device = null;
    }

    public int getproductid() {
        return device == null ? 0 : device.getProductId();
    }

    public int setParameters(int channel, int baudRate, int dataBits, int stopBits, int parity, int flowControl, boolean halfDuplex) {
        return device == null ? -1 : 0;
    }
}
