/*
 * Presents a TCP server socket as a serial port. open parses the address as a port number, binds a
 * ServerSocket with an accept timeout and starts a background thread that loops on accept until it
 * takes a client. The accepted socket's streams are published through volatile fields, which put,
 * get, write and readBytes reach through outStream and inStream, so calls made before a client
 * connects fail with the port error. A SocketException during I/O, or end of stream on a read,
 * clears isActive and starts a new accept thread unless one is still running.
 */
package pl.com.galnolix.serialport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import pl.com.galnolix.stela.tools.TTools;

class TSerialPortTCPIPServer extends ASerialPort implements ISerialPort {
	/**
	 * Current accept thread; the thread sets this to null itself once it has taken a client, and
	 * close or restartConnection cancel it.
	 */
	private TSocketConnectThread connTread = null;
	private ServerSocket server = null;
	private volatile Socket socket = null;
	private volatile OutputStream oStream = null;
	private volatile InputStream iStream = null;
	private int bytesReceived = 0;
	private volatile boolean isActive = false;
	private String clientIP = null;
	/**
	 * Used both as the server's accept timeout in open and as the read timeout of each accepted
	 * client socket; the default is 1000 ms.
	 */
	private int timeoutMs = 1000;
	@Override
	public void open(String address, ESpeed  speed,
	                 EDataBits dataBits, EStopBits stopBits, EParity parity ) throws ESerialPortException {
		try {
			int serverPort = Integer.parseInt( address );
			server = new ServerSocket( serverPort );
			// The accept timeout makes server.accept return with an exception at intervals, so the
			// accept thread can notice a cancel instead of blocking forever.
			server.setSoTimeout( timeoutMs );
	    } catch (NumberFormatException e) {
			throw new ESerialPortException("Nieprawidłowy adres (powinno być: \"port\"): " + address);
	    } catch (IOException e) {
			throw new ESerialPortException("Błąd utworzenia serwera na porcie: \"port\"): " + address);
	    }
		// The thread starts inside its own constructor, so open returns without waiting for a
		// client and isActive stays false until one connects.
		connTread = new TSocketConnectThread();
	}
	@Override
	public void close() {
		// isActive is cleared and the thread cancelled before the socket and server are closed, so
		// the accept that fails on the closed server ends the loop rather than retrying.
		isActive = false;
		if ( connTread != null ) {
			connTread.cancel();
			connTread = null;
		}
		if ( socket != null ) {
			try {
				socket.close();
			} catch (Throwable e) {
			}
			socket = null;
			oStream = null;
			iStream = null;
		}
		if ( server != null ) {
			try {
				server.close();
			} catch (Throwable e) {
			}
			server = null;
		}
	}

	/** The client's output stream; before a client connects, or after close, the port error. */
	private OutputStream outStream() throws ESerialPortException {
		// The volatile field is read once into a local, so a concurrent close or reconnect cannot
		// null it between the check and the return.
		OutputStream out = oStream;
		if (out == null) {
			throw new ESerialPortException("Błąd podczas komunikacji TCP/IP");
		}
		return out;
	}

	/** The client's input stream; before a client connects, or after close, the port error. */
	private InputStream inStream() throws ESerialPortException {
		InputStream in = iStream;
		if (in == null) {
			throw new ESerialPortException("Błąd podczas komunikacji TCP/IP");
		}
		return in;
	}

	@Override
	public void put(byte aByte, boolean clearXOFF) throws ESerialPortException {
		OutputStream out = outStream();
        try {
			out.write(new byte[]{ aByte });
        }
        catch(SocketException e) {
			// A SocketException is treated as a lost client: the port is marked inactive and a new
			// accept is started before the error is reported; other IOExceptions leave the
			// connection as it is.
			restartConnection();
			throw new ESerialPortException("Błąd podczas komunikacji TCP/IP", e);
        }
		catch(IOException e) {
			throw new ESerialPortException("Błąd I/O podczas wysyłania bajtu na port TCP/IP", e);
        }
	}

	@Override
	public byte get() throws ESerialPortException {
		byte[] aByte = new byte[]{ 0 };
		// Reset before reading, so any failed read leaves bytesReceived at 0 for a later
		// bytesReceived() call.
		bytesReceived = 0;
		InputStream in = inStream();
		try {
			// The read blocks up to the socket timeout; a timeout arrives as
			// SocketTimeoutException, which is not a SocketException, so it reaches the
			// IOException branch and does not restart the connection.
			bytesReceived = in.read(aByte);
			if (bytesReceived == -1) {
				bytesReceived = 0;
				// -1 means the client closed its end; rethrowing it as SocketException sends it to
				// the catch below, which restarts the accept cycle.
				throw new SocketException("Błąd, odczyt z zamkniętego socketu");
			}
		} catch(SocketException e) {
			restartConnection();
			throw new ESerialPortException("Błąd podczas komunikacji TCP/IP", e);
		} catch (IOException e) {
			throw new ESerialPortException("Błąd podczas komunikacji TCP/IP", e);
		}
		return aByte[0];
	}

	@Override
	public int bytesReceived() throws ESerialPortException {
		// Count from the most recent get or readBytes: 1 after a successful get, up to lengthMax
		// after readBytes, 0 after any failed read.
		return bytesReceived;
	}

	@Override
	public void write(byte[] bytesData, boolean clearXOFF) throws ESerialPortException {
		OutputStream out = outStream();
	    try {
            out.write(bytesData);
		}
		catch(SocketException e) {
			restartConnection();
			throw new ESerialPortException("Błąd podczas komunikacji TCP/IP", e);
        }
		catch(IOException e) {
			throw new ESerialPortException("Błąd podczas komunikacji TCP/IP", e);
		}

	}

	@Override
	public void write(String data, boolean clearXOFF) throws ESerialPortException {
		// Bytes come from TTools.strLSBBytes, the helper name readString uses for the opposite
		// conversion.
		write(TTools.strLSBBytes( data ), clearXOFF);
	}

	@Override
	public byte[] readBytes(int lengthMax) throws ESerialPortException {
		// lengthMax only sizes the buffer, and one read returns whatever has arrived: with
		// lengthMax 64 and 10 bytes waiting, bytesReceived is 10 and a 10-byte array comes back;
		// lengthMax 0 returns an empty array at once.
		byte[] bytes = new byte[ lengthMax ];
		bytesReceived = 0;
		InputStream in = inStream();

		try {
			bytesReceived = in.read(bytes);
			if (bytesReceived == -1) {
				bytesReceived = 0;
				throw new SocketException("Błąd, odczyt z zamkniętego socketu");
			}
		}
        catch(SocketException e) {
			restartConnection();
			throw new ESerialPortException("Błąd podczas komunikacji TCP/IP", e);
        }
		catch(IOException e) {
			throw new ESerialPortException("Błąd podczas komunikacji TCP/IP", e);
        }

		// Copying into an exact-size array lets callers use the array length as the received
		// count.
		byte[] retBytes = new byte[ bytesReceived ];
		for ( int i = 0; i < bytesReceived; i++) {
			retBytes[ i ] = bytes[ i ];
		}
		return retBytes;
	}

	@Override
	public String readString(int lengthMax) throws ESerialPortException {
		return TTools.strLSBBytes( this.readBytes( lengthMax ) );
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public void setTimeout(int timeOut) {
		this.timeoutMs = timeOut;
		// A connected client gets the new timeout at once, and clients accepted later take it in
		// the accept thread; the server's accept timeout stays as set in open.
		if ( socket != null) {
			try {
				socket.setSoTimeout(this.timeoutMs);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getTimeout() {
		try {
			// This is the live socket value; the stored timeoutMs is used if no client is connected
			// or the query throws SocketException.
			Socket s = socket;
			return s != null ? s.getSoTimeout() : timeoutMs;
		} catch (SocketException e) {
			return timeoutMs;
		}
	}

	@Override
	public boolean isCTSHigh() throws ESerialPortException {
		// A socket has no modem lines, so these three status queries report high and the line
		// setters below do nothing.
		return true;
	}

	@Override
	public boolean isDCDHigh() throws ESerialPortException {
		return true;
	}

	@Override
	public boolean isDSRHigh() throws ESerialPortException {
		return true;
	}

	@Override
	public void setDTR(boolean setHigh) throws ESerialPortException {
	}

	@Override
	public void setRTS(boolean setHigh) throws ESerialPortException {
	}

	/**
	 * Marks the port inactive and starts a fresh accept thread, but keeps a thread whose loop is
	 * still running, so repeated errors do not stack threads.
	 */
	private void restartConnection() {
		isActive = false;
		if ( connTread != null &&  connTread.isRunning() ) {
			return;
		}
		if ( connTread != null ) {
			connTread.cancel();
			connTread = null;
		}
		connTread = new TSocketConnectThread();
	}

	/**
	 * Waits for a client in a loop, closing any previous socket first; shouldContinue ends the
	 * loop on cancel or once a client is taken.
	 */
	private class TSocketConnectThread extends Thread {
		private volatile boolean shouldContinue = true;
		TSocketConnectThread() {
			super();
			setName("TSocketConnectThread");
			start();
		}
		public boolean isRunning(){
			return shouldContinue;
		}
		public void run() {
			while ( shouldContinue ) {
				try {
					if (socket != null) {
						try {
							socket.close();
						} catch (Exception e) {
						}
						socket = null;
					}
					TTools.sleep(5);
					socket = server.accept();
					// When clientIP is null any client is taken; otherwise a connection from
					// another address stays in socket and is closed at the top of the next pass.
					if (clientIP == null || socket.getInetAddress().getHostAddress().equals(clientIP)) {
						// Streams are set before isActive, so a caller that sees the port active
						// also finds the streams in place.
						socket.setSoTimeout(timeoutMs);
						oStream = socket.getOutputStream();
						iStream = socket.getInputStream();
						isActive = true;
						shouldContinue = false;
						// Clearing connTread records that no accept is pending, so the next
						// restartConnection creates a new thread.
						connTread = null;
					}
				} catch (Throwable e) {
					// Accept timeouts and other errors simply repeat the loop; after cancel, the
					// failure from the closed server ends it.
					if (!shouldContinue) break;
				}
			}
		}
		public void cancel() {
			shouldContinue = false;
		}
	}
}
