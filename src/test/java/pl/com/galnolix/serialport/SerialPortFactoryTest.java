/*
 * Exercises the TCP/IP ports from SerialPortFactory against loopback sockets: a client port that
 * connects to a local ServerSocket, and a server port that a test Socket connects to. Data is sent
 * both ways and compared byte for byte. The server port becomes active only after its client
 * connects, so those tests poll isActive against a five-second deadline. Other tests cover address
 * strings, errors before a connection and after a refused open, and read timeouts, and each port
 * is closed in finally.
 */
package pl.com.galnolix.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SerialPortFactoryTest {

	private static void open(ISerialPort aPort, String aAddress) throws ESerialPortException {
		// The serial settings are fixed at 9600 baud, 8 data bits, 1 stop bit and no parity; only
		// the address varies.
		aPort.open(aAddress, ISerialPort.ESpeed.BR__9600, ISerialPort.EDataBits.DATABITS_8,
				ISerialPort.EStopBits.STOPBITS_1, ISerialPort.EParity.PARITY_NONE);
	}

	private static byte[] readFully(InputStream aIn, int aCount) throws Exception {
		byte[] locRet = new byte[aCount];
		int locRead = 0;
		// read may return fewer bytes than asked, so this loops; at end of stream it stops, and
		// the rest of the array stays zero.
		while (locRead < aCount) {
			int n = aIn.read(locRet, locRead, aCount - locRead);
			if (n < 0) {
				break;
			}
			locRead += n;
		}
		return locRet;
	}

	@Test
	public void tcpPortWritesToAndReadsFromLoopbackSocket() throws Exception {
		// Port 0 makes the system pick a free port, which getLocalPort reads back.
		try (ServerSocket server = new ServerSocket(0)) {
			ISerialPort port = SerialPortFactory.createSerialPortTCPIP();
			// The address is host;port. Opening before accept works because the pending connection
			// waits in the server's backlog.
			open(port, "127.0.0.1;" + server.getLocalPort());
			try (Socket peer = server.accept()) {
				// A five-second timeout makes a missing write fail the test instead of hanging it.
				peer.setSoTimeout(5000);
				assertTrue(port.isActive());

				port.write(new byte[] { 0x02, 'A', 'B', 0x03 }, false);
				assertArrayEquals(new byte[] { 0x02, 'A', 'B', 0x03 }, readFully(peer.getInputStream(), 4));

				peer.getOutputStream().write(new byte[] { 0x06, 'x', 'y' });
				peer.getOutputStream().flush();
				// The port's own 3000 ms timeout bounds readBytes in the same way.
				port.setTimeout(3000);
				assertArrayEquals(new byte[] { 0x06, 'x', 'y' }, port.readBytes(3));
				// bytesReceived reports the 3 bytes just read.
				assertEquals(3, port.bytesReceived());
			} finally {
				port.close();
			}
			assertFalse(port.isActive());
		}
	}

	@Test
	public void tcpServerPortAcceptsAClient() throws Exception {
		int portNo;
		// The probe is closed at once, so the free port it found is available for the server port
		// to bind.
		try (ServerSocket probe = new ServerSocket(0)) {
			portNo = probe.getLocalPort();
		}
		ISerialPort port = SerialPortFactory.createSerialPortTCPIPServer();
		// A server port is opened with only the port number, and the serial settings are passed as
		// null.
		port.open(String.valueOf(portNo), null, null, null, null);
		try (Socket client = new Socket("127.0.0.1", portNo)) {
			client.setSoTimeout(5000);
			long deadline = System.currentTimeMillis() + 5000;
			// The server port takes its client on its own, so isActive is polled until it turns
			// true or five seconds pass.
			while (!port.isActive() && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			assertTrue(port.isActive());

			client.getOutputStream().write(new byte[] { 'Q', '1' });
			client.getOutputStream().flush();
			port.setTimeout(3000);
			// get returns one received byte at a time, in the order the bytes were sent.
			assertEquals('Q', port.get());
			assertEquals('1', port.get());

			port.write(new byte[] { 'O', 'K' }, false);
			assertArrayEquals(new byte[] { 'O', 'K' }, readFully(client.getInputStream(), 2));
		} finally {
			port.close();
		}
	}

	@Test
	public void openStringTakesABareOrClassPrefixedPortName() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// Both forms must open: host;port with a trailing speed option, and the same address
			// prefixed with TCPIP.
			for (String name : new String[] { "127.0.0.1;" + server.getLocalPort() + ",Speed:BR__9600",
					"TCPIP:127.0.0.1;" + server.getLocalPort() }) {
				ISerialPort port = SerialPortFactory.createSerialPortTCPIP();
				port.open(name);
				try (Socket peer = server.accept()) {
					assertTrue(name, port.isActive());
				} finally {
					port.close();
				}
			}
		}
	}

	@Test
	public void tcpServerPortKeepsItsTimeoutBeforeAClientAndIsInactiveAfterClose() throws Exception {
		int portNo;
		try (ServerSocket probe = new ServerSocket(0)) {
			portNo = probe.getLocalPort();
		}
		ISerialPort port = SerialPortFactory.createSerialPortTCPIPServer();
		port.open(String.valueOf(portNo), null, null, null, null);
		// Before any client connects, the server port reports a timeout of 1000 ms.
		assertEquals(1000, port.getTimeout());
		try (Socket client = new Socket("127.0.0.1", portNo)) {
			long deadline = System.currentTimeMillis() + 5000;
			while (!port.isActive() && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			assertTrue(port.isActive());
		} finally {
			port.close();
		}
		assertFalse(port.isActive());
	}

	@Test
	public void tcpServerPortBeforeAClientGivesThePortError() throws Exception {
		int portNo;
		try (ServerSocket probe = new ServerSocket(0)) {
			portNo = probe.getLocalPort();
		}
		ISerialPort port = SerialPortFactory.createSerialPortTCPIPServer();
		port.open(String.valueOf(portNo), null, null, null, null);
		try {
			// Each pass tries one operation. fail() throws an AssertionError, which the catch does
			// not take, so an operation that succeeds fails the test.
			for (int i = 0; i < 4; i++) {
				try {
					if (i == 0) port.get();
					if (i == 1) port.readBytes(3);
					if (i == 2) port.put((byte) 'A', false);
					if (i == 3) port.write(new byte[] { 'O', 'K' }, false);
					fail();
				} catch (ESerialPortException e) {
					assertFalse(port.isActive());
				}
			}
		} finally {
			port.close();
		}
	}

	@Test
	public void badAddressesAreRejected() throws Exception {
		try {
			// A colon instead of the semicolon is rejected with a message naming the host;port
			// form.
			open(SerialPortFactory.createSerialPortTCPIP(), "127.0.0.1:4000");
			fail();
		} catch (ESerialPortException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("host;port"));
		}
		try {
			// A server port given "COM1" instead of a port number is rejected with a message that
			// quotes "port".
			SerialPortFactory.createSerialPortTCPIPServer().open("COM1", null, null, null, null);
			fail();
		} catch (ESerialPortException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("\"port\""));
		}
	}

	@Test
	public void closedPeerAndUnopenedPortGiveErrors() throws Exception {
		int portNo;
		try (ServerSocket probe = new ServerSocket(0)) {
			portNo = probe.getLocalPort();
		}
		ISerialPort port = SerialPortFactory.createSerialPortTCPIP();
		try {
			// Nothing listens on the probe's closed port, so opening fails and the port stays
			// inactive.
			open(port, "127.0.0.1;" + portNo);
			fail();
		} catch (ESerialPortException e) {
			assertFalse(port.isActive());
		}
		try {
			port.write("A", false);
			fail();
		} catch (ESerialPortException e) {
			// Writing to a port that never opened gives this exact message.
			assertEquals("Port TCP/IP nie jest otwarty.", e.getMessage());
		}
	}

	@Test
	public void readTimesOutWithNothingReceived() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			ISerialPort port = SerialPortFactory.createSerialPortTCPIP();
			open(port, "127.0.0.1;" + server.getLocalPort());
			try (Socket peer = server.accept()) {
				port.setTimeout(200);
				long t0 = System.currentTimeMillis();
				// With nothing sent, get waits out the 200 ms and returns 0, and readBytes then
				// returns an empty array.
				assertEquals(0, port.get());
				assertEquals(0, port.bytesReceived());
				assertTrue(System.currentTimeMillis() - t0 >= 200);
				assertEquals(0, port.readBytes(5).length);
			} finally {
				port.close();
			}
		}
	}
}
