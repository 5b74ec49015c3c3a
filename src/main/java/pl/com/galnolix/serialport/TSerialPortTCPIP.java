/*
 * Provides an ISerialPort over a TCP connection, reusing the queues and polling loop of
 * ASerialPortBuffers. open takes the port string as "host;port", connects, and starts a thread
 * running TCommRunnable. That thread's onPortRead and onPortWrite move bytes between the socket
 * streams and the queues. The speed, data bits, stop bits and parity arguments are ignored, RTS
 * and DTR do nothing, and CTS, DSR and DCD always read high. close stops the thread before closing
 * the socket.
 */
package pl.com.galnolix.serialport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import pl.com.galnolix.stela.tools.TTools;

class TSerialPortTCPIP extends ASerialPortBuffers implements ISerialPort {

    private final static int TIMEOUT_CONNECTION_MS = 5000;

    private Socket socket = null;
    private OutputStream oStream = null;
    private InputStream iStream = null;

    private Thread commThrd = null;


    @Override
    public void open(String port, ESpeed speed, EDataBits dataBits, EStopBits stopBits, EParity parity) throws ESerialPortException {

        // The address must split into exactly two parts, e.g. "host;4001" gives host and 4001;
        // this check runs even when already connected.
        String[] elements = TTools.strSplit(port,";");
        if(elements.length != 2){
            throw new ESerialPortException("Nieprawidłowy adres (powinno być: \"host;port\"): " + port);
        }
        String host = elements[0];
        int hostPort = TTools.parseInt(elements[1],1000);
        // An already open connection is kept as it is, so a second open does nothing.
        if(socket == null) {
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, hostPort), TIMEOUT_CONNECTION_MS);
                // A 1 ms read timeout bounds any blocking read on the loop thread.
                socket.setSoTimeout(1);
                oStream = socket.getOutputStream();
                iStream = socket.getInputStream();

                commRble = new TCommRunnable();
                commThrd = new Thread(commRble, "TCPIPCommRunnable (" + port + ")");
                commThrd.start();

            } catch (Exception e) {
                // Clears the half-open state so that isActive reports false and a later open can
                // try again.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Throwable t) {
                    }
                    socket = null;
                    oStream = null;
                    iStream = null;
                }
                throw new ESerialPortException("Nie można nawiązać połączenia z " + port);
            }
        }
    }

    @Override
    public void close() {

        if(commRble != null) {
            // The loop sees the stop on its next pass; join waits up to getTimeout() ms (5000 by
            // default), so the thread is usually done before the socket is closed under it.
            commRble.stop();
            try {
                commThrd.join(getTimeout());
            } catch (InterruptedException e) {
            }

            commRble = null;
            commThrd = null;
        }
        if(socket != null) {
            try {
                socket.close();
            } catch (Throwable t) {
            }

            socket = null;
            oStream = null;
            iStream = null;
        }
    }

    @Override
    public boolean isActive() {

        return (socket != null);
    }

    /**
     * Zgłasza wyjątek ESerialPortException jeżeli port nie jest otwarty.
     * @throws ESerialPortException
     */
    @Override
    protected void throwIfNotOpened() throws ESerialPortException {

        if(socket == null){
            throw new ESerialPortException("Port TCP/IP nie jest otwarty.");
        }
    }

    @Override
    protected void onPortRead() throws InterruptedException, IOException {

        if(socket != null) {
            // Reads only what available() reports, so read does not wait; count may be smaller,
            // and a -1 at end of stream adds nothing.
            int available = iStream.available();
            if (available > 0) {
                byte[] buffer = new byte[available];
                int count = iStream.read(buffer);
                for (int i = 0; i < count; i++) {
                    inputQueue.put(buffer[i]);
                }
            }
        }
    }

    @Override
    protected void onPortWrite() throws IOException {

        ArrayList<Byte> aData = new ArrayList<Byte>();
        // Takes every queued byte at once and writes them in one call; if close has already
        // cleared the socket, these drained bytes are dropped.
        outputQueue.drainTo(aData);
        byte [] buffer = new byte[aData.size()];
        for(int i = 0; i < buffer.length; i++){
            buffer[i] = aData.get(i);
        }

        if(socket != null) {
            oStream.write(buffer);
        }
    }

    @Override
    public boolean isCTSHigh() throws ESerialPortException {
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
    public void setDTR(boolean high) throws ESerialPortException {

    }

    @Override
    public void setRTS(boolean high) throws ESerialPortException {

    }
}
