/*
 * Holds a scale's settings: protocol, connect string, serial port object, RTS use, beep and pause
 * byte sequences, and a timeout in milliseconds.
 */
package pl.com.galnolix.posscale;

import pl.com.galnolix.serialport.ISerialPort;

public interface IScaleParams {

	public String getProtocol();
	public String getConnectString();
	public ISerialPort getSerialPortObject();

	public boolean useRts();
	public byte[] getBeepSequence();
	public byte[] getPauseSequence();
	public byte[] getUnPauseSequence();
	public int getTimeoutMs();
}
