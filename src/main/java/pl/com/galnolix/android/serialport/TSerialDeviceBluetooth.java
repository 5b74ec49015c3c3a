/*
 * Wraps one BluetoothDevice found by discovery or pairing as an ISerialDevice whose port name is
 * its hardware address.
 */
package pl.com.galnolix.android.serialport;

import android.bluetooth.BluetoothDevice;

public class TSerialDeviceBluetooth implements ISerialDevice {

	private final BluetoothDevice btDeviceInfo;
	
	TSerialDeviceBluetooth(BluetoothDevice btDeviceInfo) {
		this.btDeviceInfo = btDeviceInfo;
	}

	@Override
	public ISerialDevice.EDeviceClass getDeviceClass() {
		return ISerialDevice.EDeviceClass.Bluetooth;
	}

	@Override
	public String getPortName() {
		return btDeviceInfo.getAddress();
	}

	/**
	 * Returns the name the device reports, not a "Bluetooth:" prefixed string.
	 */
	@Override
	public String getComplexCfgName() {
		return btDeviceInfo.getName();
	}

}
