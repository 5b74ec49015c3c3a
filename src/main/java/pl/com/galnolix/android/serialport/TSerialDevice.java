/*
 * Rebuilds an ISerialDevice from a stored "Class:port" string, keeping only the class and the port
 * name. It writes the same form back through getComplexCfgName, with semicolons standing in for
 * colons inside the port name.
 */
package pl.com.galnolix.android.serialport;

import pl.com.galnolix.stela.tools.TTools;

class TSerialDevice implements ISerialDevice {
	
	private final ISerialDevice.EDeviceClass devClass;
	private final String portName;

	TSerialDevice(String deviceComplexName) {
		ISerialDevice.EDeviceClass deviceClass = ISerialDevice.EDeviceClass.Native;
		// Only the first comma-separated element is used; any further elements are ignored.
		String[] arrCfg = TTools.strSplit(deviceComplexName, ",");
		if (arrCfg.length > 0) {
			String[] arr = arrCfg[0].split(":");
			try {
				// An unknown or empty class text falls back to Native. For example, "Foo:COM1"
				// gives class Native and port "COM1".
				deviceClass = ISerialDevice.EDeviceClass.valueOf(arr[0]);
			} catch (Throwable t) {
				deviceClass = ISerialDevice.EDeviceClass.Native;
			}
			if (arr.length >= 2) {
				
				String pn = arr[1];
				// For example, "Bluetooth:00;11;22" yields port "00:11:22", while "Native:a;b"
				// keeps "a;b" unchanged.
				if (deviceClass == ISerialDevice.EDeviceClass.TCPIP || deviceClass == ISerialDevice.EDeviceClass.Bluetooth) {
					//pn zmieniamy tylko dla celow TCPIP i Bluetooth 
					pn = pn.replaceAll(";", ":");			
				}
				portName = pn;
				
			} else {
				
				// A string with no colon keeps its class but gets port "?". For example, "TCPIP"
				// gives TCPIP and "?".
				portName = "?";
			
			}
		} else {
			
			portName = "?";
		
		}
		devClass = deviceClass;
	}
	
	@Override
	public ISerialDevice.EDeviceClass getDeviceClass() {
		return devClass;
	}

	@Override
	public String getPortName() {
		return portName;
	}
	
	@Override
	public String toString() {
		return getComplexCfgName();
	}

	@Override
	public String getComplexCfgName() {
		// Reverses the parse for TCPIP and Bluetooth: port "host:4000" with class TCPIP becomes
		// "TCPIP:host;4000".
		String pn = portName.replace(':', ';');
		return devClass + ":" + pn;
	}
	
}
