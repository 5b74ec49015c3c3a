// Replacement for com.ftdi.j2xx.D2xxManager of FTDI's D2XX Java driver for Android (j2xx, shipped
// by FTDI as a jar, served by no registry here). The driver lists the FTDI chips attached over USB
// host and opens them by serial number. This replacement drives no chip: it lists no devices and
// opens none (openBySerialNumber gives null), so callers time out waiting for the device. The
// constants carry the driver's values.
package com.ftdi.j2xx;

import android.content.Context;

import java.io.IOException;

public class D2xxManager {

    public static final byte FT_BITMODE_RESET = 0;

    public static final byte FT_DATA_BITS_7 = 7;
    public static final byte FT_DATA_BITS_8 = 8;

    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_STOP_BITS_2 = 2;

    public static final byte FT_PARITY_NONE = 0;
    public static final byte FT_PARITY_ODD = 1;
    public static final byte FT_PARITY_EVEN = 2;
    public static final byte FT_PARITY_MARK = 3;
    public static final byte FT_PARITY_SPACE = 4;

    public static final short FT_FLOW_NONE = 0;

    private static D2xxManager instance;

    public static class D2xxException extends IOException {
        private static final long serialVersionUID = 1L;

        public D2xxException(String message) {
            super(message);
        }
    }

    /** One entry of the device list: the chip's serial number identifies it. */
    public static class FtDeviceInfoListNode {
        public String serialNumber;
    }

    private D2xxManager() {
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    /** Builds the list of attached FTDI devices and gives their number: none here. */
    public int createDeviceInfoList(Context context) {
        return 0;
    }

    public FtDeviceInfoListNode getDeviceInfoListDetail(int index) {
        return null;
    }

    public FT_Device openBySerialNumber(Context context, String serialNumber) {
        return null;
    }
}
