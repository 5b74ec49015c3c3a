/*
 * Maps each EDeviceClass to a concrete ISerialPort implementation. It builds device lists by
 * asking several port classes for their devices. It also turns a stored configuration string back
 * into an ISerialDevice.
 */
package pl.com.galnolix.android.serialport;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.serialport.SerialPortFactory;

public class TFactorySerialPortAndroid {

	/**
	 * Every enum constant has a case, so the trailing null is reached only for a constant without
	 * a case. A null deviceClass makes the switch itself throw NullPointerException.
	 */
	public static ISerialPort createSerialPort(Context context, ISerialDevice.EDeviceClass deviceClass) {
		switch (deviceClass) {
		case FTDIHost:
			return new TSerialPortFTDIHost(context);
		case FTDIAccessory:
			return new TSerialPortFTDIAccessory(context);
		case TCPIP:
			return SerialPortFactory.createSerialPortTCPIP();
		case Bluetooth:
			return new TSerialPortBluetooth(context);
		case EXAR_XR21V14xx:
			return new TSerialPortExarXR21V14xx(context);
		case Native:
			return new TSerialPortNative(context);
		case CommonUSB:
			return new TSerialPortCommonUSB(context);
		case UNIX:
			// The UNIX port gets no event journal here. Use the three-argument overload to supply
			// one.
			return new TSerialPortUNIX(null);
		}
		return null;
	}

	/**
	 * Only UNIX uses the journal. Every other class ignores it and is built by the two-argument
	 * overload.
	 */
	public static ISerialPort createSerialPort(Context context, ISerialDevice.EDeviceClass deviceClass, IEventJournal eventJournal) {
		switch (deviceClass) {
		case UNIX:
			return new TSerialPortUNIX(eventJournal);
		default:
			return createSerialPort(context, deviceClass);
		}
	}

	/**
	 * Joins the device lists of five port classes in a fixed order; TCPIP, CommonUSB and UNIX
	 * devices are not listed here. The Bluetooth part is the result of the last finished scan, and
	 * asking for it may start a new background scan.
	 */
	public static List<ISerialDevice> getSerialDeviceList(Context context) {
		List<ISerialDevice> list = new ArrayList<ISerialDevice>();
		list.addAll(TSerialPortFTDIHost.getDevices(context));
		list.addAll(TSerialPortFTDIAccessory.getDevices(context));
		list.addAll(TSerialPortExarXR21V14xx.getDevices(context));
		list.addAll(TSerialPortBluetooth.getDevices(context));
		list.addAll(TSerialPortNative.getDevices(context));
		return list;
	}

	/**
	 * Lists only UNIX ports and Bluetooth devices, in that order.
	 */
	public static List<ISerialDevice> getSerialK17DeviceList(Context context) {
		List<ISerialDevice> list = new ArrayList<ISerialDevice>();
		list.addAll(TSerialPortUNIX.getDevices(context));
		list.addAll(TSerialPortBluetooth.getDevices(context));
		return list;
	}
	
	/**
	 * Ends a running Bluetooth scan early. Its thread then publishes whatever it has collected so
	 * far.
	 */
	public static void stopBluetoothDeviceDiscovery() {
		TSerialPortBluetooth.stopDiscoveryThread();
	}
	
	/**
	 * Expects text in the form produced by getComplexCfgName, e.g. "FTDIHost:XYZ". See
	 * TSerialDevice for how malformed text is handled.
	 */
	public static ISerialDevice parseSerialDevice(String deviceComplexName) {
		return new TSerialDevice(deviceComplexName);
	}
}
