/*
 * Wraps one of two ITangoEngine implementations and forwards enable and disable calls to it. The
 * constructor that is called picks the implementation: a serial-port engine or an FTP-manager
 * engine. The same constructor records the matching TANGO_TYPE.
 */
package pl.com.galnolix.tango;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.tango.engine.ITangoEngine;
import pl.com.galnolix.tango.engine.ftpmanager.TTangoFTPManagerEngine;
import pl.com.galnolix.tango.engine.ftpmanager.TTangoFTPManagerOptions;
import pl.com.galnolix.tango.engine.serialport.TTangoSerialPortEngine;
import pl.com.galnolix.tango.engine.serialport.TTangoSerialPortOptions;

public class TTangoEngine {

	/**
	 * Set once by whichever constructor runs, so it is never UNKNOWN in this class.
	 */
	private ITangoEngine.TANGO_TYPE type;
	private ITangoEngine engine;

	public TTangoEngine(final ITangoListener listener, final IEventJournal journal, final IEventJournal diagnostic,
			final ISerialPort port, final TTangoSerialPortOptions options) {
		type = ITangoEngine.TANGO_TYPE.SERIAL_PORT;
		engine = new TTangoSerialPortEngine(listener, journal, diagnostic, port, options);

	}

	public TTangoEngine(final ITangoListener listener, final IEventJournal journal, final IEventJournal diagnostic,
			final TTangoFTPManagerOptions options, final String queue) {
		type = ITangoEngine.TANGO_TYPE.FTP_MANAGER;
		engine = new TTangoFTPManagerEngine(listener, journal, diagnostic, options, queue);

	}

	/**
	 * Delegates straight to the wrapped engine; nothing is tracked here.
	 */
	public void enableCommunication() {
		engine.enableCommunication();
	}

	public void disableCommunication() {
		engine.disableCommunication();
	}

	public ITangoEngine.TANGO_TYPE getType() {
		return type;
	}
}
