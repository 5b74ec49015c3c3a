// Common part of the stand-ins for serial-line devices (customer displays, scales, barcode
// scanners), which are not part of this program. The project reaches a device through
// SerialPortFactory's TCP port ("127.0.0.1;<port>"): this base is the far end of that line, a
// server listening on 127.0.0.1 only. It serves one connection at a time (a driver that closes and
// reopens its port is served again) and hands every byte it receives to onByte(), where the
// device parses its protocol; the device answers with send().
package pl.com.galnolix.standin.serialdevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class ASerialDeviceStandIn {

    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    private volatile Socket client = null;
    private volatile boolean stopped = false;

    /**
     * @param port port to listen on, 0 for any free port (see getPort)
     */
    protected ASerialDeviceStandIn(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, getClass().getSimpleName());
        acceptThread.setDaemon(true);
    }

    /** Starts serving; called by the subclasses' factory methods once they are set up. */
    protected void startServing() {
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The address string SerialPortFactory's TCP port opens. */
    public String getAddress() {
        return "127.0.0.1;" + getPort();
    }

    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        Socket s = client;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /** One byte received from the driver (0..255). */
    protected abstract void onByte(int b);

    /** Called when a new connection starts, so the device can drop a half-parsed command. */
    protected void onConnect() {
    }

    /** Whether a driver is connected now. */
    protected boolean isConnected() {
        return client != null;
    }

    /** Sends bytes to the driver; nothing happens when no driver is connected. */
    protected void send(byte[] data) {
        Socket s = client;
        if (s == null) {
            return;
        }
        try {
            OutputStream out = s.getOutputStream();
            synchronized (this) {
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            // the driver has gone; the next connection is served again
        }
    }

    private void serve() {
        while (!stopped) {
            try (Socket s = serverSocket.accept()) {
                client = s;
                synchronized (this) {
                    onConnect();
                }
                InputStream in = s.getInputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    synchronized (this) {
                        onByte(b);
                    }
                }
            } catch (IOException e) {
                // connection closed or server stopped
            } finally {
                client = null;
            }
        }
    }
}
