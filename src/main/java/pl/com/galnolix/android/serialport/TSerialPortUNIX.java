/*
 * Presents a named Android local socket as a serial port built on the buffered base class. open()
 * connects to the socket named by the type string, takes its streams and starts a worker thread
 * with a new TCommRunnable. onPortRead moves the bytes on hand from the socket into inputQueue,
 * and onPortWrite sends everything queued in outputQueue to the socket. The socket, its streams
 * and isPortOpen are shared between the caller and that thread; close() clears isPortOpen, stops
 * the runnable and releases the socket. Speed, data bits, stop bits and parity are accepted but
 * not used.
 */
package pl.com.galnolix.android.serialport;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ASerialPortBuffers;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;

public class TSerialPortUNIX extends ASerialPortBuffers implements ISerialPort {

	private LocalSocket socket = null;
	private OutputStream oStream = null;
	private InputStream iStream = null;
	private Thread commThrd = null;
	/**
	 * Cleared by close() so that the retry loop in onPortRead stops when the port is being shut.
	 */
	private boolean isPortOpen = false;
	private IEventJournal log = null;

	TSerialPortUNIX(IEventJournal aJournal) {
		super();
		log = aJournal;
	}

	public static final String TYPE_KBD = "pl.novitus.k17.ports.kbd";
	public static final String TYPE_CTRL = "pl.novitus.k17.ports.ctrlA";

	public static final String TYPE_PC = "pl.novitus.k17.ports.pc";
	public static final String TYPE_PC2 = "pl.novitus.k17.ports.pc2";

	public static final String TYPE_EXT1 = "pl.novitus.k17.ports.ext1";
	public static final String TYPE_EXT2 = "pl.novitus.k17.ports.ext2";
	public static final String TYPE_EXT3 = "pl.novitus.k17.ports.ext3";


	/**
	 * Does nothing while the port is already active. When it is not, close() first releases any
	 * leftover thread and socket.
	 */
	public void open(String aType, ESpeed aSpeed, EDataBits aDataBits, EStopBits aStopBits, EParity aParity) throws ESerialPortException {
		if (!isActive()) {
			try {
				close();
				isPortOpen = true;
				socket = new LocalSocket();
				socket.connect(new LocalSocketAddress(aType));
				// Each blocking read on the socket waits at most 1000 ms before failing.
				socket.setSoTimeout(1000);
				oStream = socket.getOutputStream();
				iStream = socket.getInputStream();
				commRble = new TCommRunnable();
				commThrd = new Thread( commRble, "UNIXSocketCommRunnable ("+aType+")");
				commThrd.start();
			} catch (Exception e) {
				// On any failure the half-made socket is closed and its streams cleared, so that
				// isActive and close see no connection.
				if (socket != null) {
					try {
						socket.close();
					} catch (Throwable e2) {}
					socket = null;
					oStream = null;
					iStream = null;
				}
				throw new ESerialPortException("Nie można nawiązać połączenia z "+aType);
			}
		}
	}

	/** Zwraca listę dostępnych portów szeregowych
	 * @param aContext - kontekst aplikacji
	 * @return lista urządzeń szeregowych
	 */
	public static List<ISerialDevice> getDevices(Context aContext) {
		// Only the three EXT socket names are listed; the keyboard, control and PC names are left
		// out.
		final List<ISerialDevice> lSerialDeviceList = new ArrayList<ISerialDevice>();
		lSerialDeviceList.add(new TSerialDeviceUNIX(TSerialPortUNIX.TYPE_EXT1));
		lSerialDeviceList.add(new TSerialDeviceUNIX(TSerialPortUNIX.TYPE_EXT2));
		lSerialDeviceList.add(new TSerialDeviceUNIX(TSerialPortUNIX.TYPE_EXT3));
		return lSerialDeviceList;
	}

	public void close() {
		isPortOpen = false;
		if (commRble != null) {
			commRble.stop();
			try {
				// Waits at most 10 ms for the worker thread, then drops the references whether or
				// not it has ended.
				commThrd.join(10);
			} catch (InterruptedException e) {}
			commRble = null;
			commThrd = null;
		}
		if (socket != null) {
			try {
				oStream.flush();
				oStream.close();
				iStream.close();
				socket.close();
			} catch (Throwable e) {}
			socket = null;
			oStream = null;
			iStream = null;
		}
	}

	public boolean isActive() {
		// Before open, or after close, iStream is null and the call below throws, so lAvailable
		// stays false and the port counts as inactive.
		boolean lAvailable = false;
		try {
			iStream.available();
			lAvailable = true;
		} catch (Exception e) {
		}
		return ((socket != null) && socket.isConnected() && lAvailable);
	}

	@Override
	protected void throwIfNotOpened() throws ESerialPortException {
		if ((socket == null) || !socket.isConnected()) {
			throw new ESerialPortException("Port UNIX nie jest otwarty.");
		}
	}

	@Override
	protected void onPortRead() throws InterruptedException, IOException {
		if (!isActive())
			return;
		try {
			// Start time for the 2 s retry limit below.
			long tout = System.currentTimeMillis();
			final int lAvailable = iStream.available();
			if (lAvailable > 0) {
				// The buffer holds only what available() reported, so one call reads at most that
				// many bytes.
				final byte[] buffer = new byte[lAvailable];
				int count = 0;
				// Read errors whose message is exactly "Try again" are retried. Any other error,
				// including one with a null message, is passed on to the caller.
				while (isPortOpen) {
					try {
						count = iStream.read(buffer);
						break;
					} catch (IOException e) {
						String m = e.getMessage();
						if ((m == null) || !m.equals("Try again")) {
							throw e;
						}
						// ponawianie odczytu maksymalnie przez 2 s
						if (System.currentTimeMillis() > (tout+2000)) {
							// When time runs out, the method returns and nothing from this call
							// reaches inputQueue.
							return;
						}
					}
				}
				// count stays 0 when isPortOpen was already false, so nothing is queued.
				for (int i = 0; i < count; i++) {
					inputQueue.put(buffer[i]);
				}
			}
		} catch (final Exception aException) {
			throw aException;
		}
	}

	@Override
	protected void onPortWrite() throws IOException {
		if (!isActive())
			return;
		final List<Byte> data = new ArrayList<Byte>();
		// Takes every byte queued so far in one step, so a single write sends all of them.
		outputQueue.drainTo(data);
		try {
			final byte[] buffer = new byte[data.size()];
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = data.get(i);
			}

			// When the queue was empty, nothing is written or flushed.
			if ((socket != null) && (buffer.length > 0)) {
				oStream.write(buffer);
				oStream.flush();
			}
		} catch (final Exception aException) {
			throw aException;
		}
	}

	/**
	 * Nie dotyczy Unix sockets
	 */
	@Override
	public boolean isCTSHigh() throws ESerialPortException {
		// None of these lines exist on a socket, so every input line reads as high and every
		// output call does nothing.
		return true;
	}

	/**
	 * Nie dotyczy Unix sockets
	 */
	@Override
	public boolean isDCDHigh() throws ESerialPortException {
		return true;
	}

	/**
	 * Nie dotyczy Unix sockets
	 */
	@Override
	public boolean isDSRHigh() throws ESerialPortException {
		return true;
	}

	/**
	 * Nie dotyczy Unix sockets
	 */
	@Override
	public void setDTR(boolean aSet) throws ESerialPortException {
	}

	/**
	 * Nie dotyczy Unix sockets
	 */
	@Override
	public void setRTS(boolean aSet) throws ESerialPortException {
	}
}
