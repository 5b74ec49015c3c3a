/*
 * Listens on a TCP port, accepts one client and echoes each character it sends to standard output
 * until the client sends ETX (0x03) or closes the stream, then exits. The port is the only
 * optional argument (23 when none is given), and everything runs on the calling thread.
 */
package pl.com.galnolix.cashierevents;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 *  Prawdopodobnie najprostszy serwer TCP, działa na jednym wątku.
 */
public class TSimplestTCPServer {

    public static void main(String[] args) {
        TSimplestTCPServer lTSimplestTCPServer = new
        TSimplestTCPServer();
        final int lPort;
        // More than one argument prints usage and returns before any socket is opened.
        if (args.length == 0) lPort = 23;
        else if (args.length != 1)
        {
            System.out.println("Use: TSimplestTCPServer [port]\n");
            return;
        }
        else
        {
            try {
                // Only a non-numeric port is rejected here; an out-of-range number passes, and the
                // ServerSocket constructor's exception is caught by the Throwable handler below,
                // which prints its stack trace.
                lPort = Integer.valueOf(args[0]);
            } catch(NumberFormatException e) {
                System.out.println("Bad IP port.\n");
                return;
            }
        }
        lTSimplestTCPServer.run(lPort);
    }

    private void run(int port)
    {
        final Socket lClientSocket;
        final char lbuffor[] = new char[1];

        System.out.println("Waiting for TCP client on port " + port +
        "...");
        try (final ServerSocket lServerSocket = new ServerSocket(port))
        {
            // A timeout of zero makes accept block until a client connects.
            lServerSocket.setSoTimeout(0);

            // Only this one connection is served; after it ends, run returns and the
            // try-with-resources closes the server socket.
            lClientSocket = lServerSocket.accept();

            System.out.println("Accepted connection with " +
                lClientSocket.getInetAddress().getHostAddress() + ":" +
                lClientSocket.getPort() + "\n[Ctrl-C] - disconnect");

            BufferedReader linsocket =
                new BufferedReader(new
                InputStreamReader(lClientSocket.getInputStream()));
            lbuffor[0] = 0;
            // Odczyt znak po znaku aż do otrzymania ETX (Ctrl-C)
            do
            {
                // With a one-element buffer, read blocks until it returns 1 (one char) or -1 (end
                // of stream).
                final int lRead = linsocket.read(lbuffor);
                // koniec strumienia - klient się rozłączył
                if (lRead == -1)
                    break;
                // The ETX character itself is not printed; it only ends the loop through the while
                // condition.
                if ((lRead == 1) && (lbuffor[0] != 0x03))
                    System.out.print(lbuffor);
            }
            while (lbuffor[0] != 0x03);
            System.out.println("\nDisconnected.");

            lClientSocket.close();
        }
        catch(SocketTimeoutException x) { }
        catch(Throwable x) {x.printStackTrace(); }
    
    }
}
