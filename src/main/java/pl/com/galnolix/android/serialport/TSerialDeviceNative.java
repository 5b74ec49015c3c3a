/*
 * Holds a plain port name and reports it as a Native device.
 */
package pl.com.galnolix.android.serialport;

class TSerialDeviceNative implements ISerialDevice {
	
	private String name;

	public TSerialDeviceNative(String name) {
		super();
		this.name = name;
	}

	@Override
	public EDeviceClass getDeviceClass() {
		return EDeviceClass.Native;
	}

	@Override
	public String getPortName() {
		return name;
	}

	@Override
	public String getComplexCfgName() {
		// Gives "Native:" plus the name as-is. Unlike TSerialDevice, colons inside the name are
		// not replaced with semicolons.
		return getDeviceClass() + ":" + getPortName();
	}

}
