/*
 * Holds a port name for a UNIX-class device. It also converts between three fixed extension port
 * names and the names COM1 to COM3.
 */
package pl.com.galnolix.android.serialport;

public class TSerialDeviceUNIX implements ISerialDevice {

	private final String portName;

	TSerialDeviceUNIX(final String portName) {
		this.portName = portName;
	}

	@Override
	public EDeviceClass getDeviceClass() {
		return EDeviceClass.UNIX;
	}

	@Override
	public String getPortName() {
		return portName;
	}

	@Override
	public String getComplexCfgName() {
		return EDeviceClass.UNIX.toString() + ":" + getPortName();
	}

	/**
	 * Maps each of the three fixed extension names to COM1, COM2 or COM3. Any other string,
	 * including one already in COM form, comes back unchanged. A null argument throws
	 * NullPointerException at equals.
	 */
	public static String parseComplexNameToCOMName(final String complexName) {
		if (complexName.equals("pl.novitus.k17.ports.ext1")) {
			return "COM1";
		} else if (complexName.equals("pl.novitus.k17.ports.ext2")) {
			return "COM2";
		} else if (complexName.equals("pl.novitus.k17.ports.ext3")) {
			return "COM3";
		}
		return complexName;
	}

	/**
	 * Inverse of parseComplexNameToCOMName, so the two functions undo each other for these three
	 * names. Other names pass through unchanged, and null throws.
	 */
	public static String parseCOMNameToComplexName(final String comName) {

		if (comName.equals("COM1")) {
			return "pl.novitus.k17.ports.ext1";
		} else if (comName.equals("COM2")) {
			return "pl.novitus.k17.ports.ext2";
		} else if (comName.equals("COM3")) {
			return "pl.novitus.k17.ports.ext3";
		}
		return comName;
	}

}
