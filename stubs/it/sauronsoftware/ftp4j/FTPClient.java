// Replacement for the ftp4j library class it.sauronsoftware.ftp4j.FTPClient (ftp4j is served by
// no registry here), with just the members the project calls. The work is handed on to Apache
// Commons Net (commons-net:commons-net). As in ftp4j: a command the server refuses throws
// FTPException with the reply code, a reply that is no FTP reply throws FTPIllegalReplyException,
// calls that need a connection throw IllegalStateException without one. Files go in binary mode,
// byte for byte.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {

    /** Plain FTP. */
    public static final int SECURITY_FTP = 0;
    /** FTP over an implicit TLS connection (control and data channels). */
    public static final int SECURITY_FTPS = 1;

    private org.apache.commons.net.ftp.FTPClient client = null;
    private int security = SECURITY_FTP;
    private SSLSocketFactory sslSocketFactory = null;
    private boolean passive = true;

    public void setSecurity(int security) {
        if (isConnected()) {
            throw new IllegalStateException("The security level of the connection can't be changed while the client is connected");
        }
        if (security != SECURITY_FTP && security != SECURITY_FTPS) {
            throw new IllegalArgumentException("Invalid security");
        }
        this.security = security;
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
        if (client != null) {
            applyDataConnectionMode();
        }
    }

    /**
     * Connects and returns the lines of the server's welcome message.
     */
    public String[] connect(String host, int port) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        if (isConnected()) {
            throw new IllegalStateException("Client already connected to " + host + " on port " + port);
        }
        org.apache.commons.net.ftp.FTPClient newClient = new org.apache.commons.net.ftp.FTPClient();
        if (security == SECURITY_FTPS) {
            // Control and (passive) data sockets are all made by the SSL factory.
            newClient.setSocketFactory(sslSocketFactory != null ? sslSocketFactory : SSLSocketFactory.getDefault());
        }
        try {
            newClient.connect(host, port);
        } catch (MalformedServerReplyException e) {
            closeQuietly(newClient);
            throw new FTPIllegalReplyException(e);
        }
        if (!FTPReply.isPositiveCompletion(newClient.getReplyCode())) {
            FTPException failure = failure(newClient);
            closeQuietly(newClient);
            throw failure;
        }
        String[] welcome = newClient.getReplyStrings();
        client = newClient;
        try {
            if (security == SECURITY_FTPS) {
                // The data channel is protected the same way as the control channel.
                command("PBSZ", "0");
                command("PROT", "P");
            }
        } catch (IOException | FTPIllegalReplyException | FTPException e) {
            client = null;
            closeQuietly(newClient);
            throw e;
        }
        applyDataConnectionMode();
        return welcome;
    }

    public void login(String username, String password) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        try {
            if (!c.login(username, password)) {
                throw failure(c);
            }
            if (!c.setFileType(FTP.BINARY_FILE_TYPE)) {
                throw failure(c);
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        try {
            if (sendQuitCommand) {
                c.logout();
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        } finally {
            client = null;
            c.disconnect();
        }
    }

    public void changeDirectory(String path) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        try {
            if (!c.changeWorkingDirectory(path)) {
                throw failure(c);
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    public void createDirectory(String directoryName) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        try {
            if (!c.makeDirectory(directoryName)) {
                throw failure(c);
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    public void deleteFile(String path) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        try {
            if (!c.deleteFile(path)) {
                throw failure(c);
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    public void rename(String oldPath, String newPath) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        try {
            if (!c.rename(oldPath, newPath)) {
                throw failure(c);
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    /**
     * The size in bytes of a remote file (SIZE command); a file that isn't there throws
     * FTPException.
     */
    public long fileSize(String path) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        String reply = command("SIZE", path);
        try {
            return Long.parseLong(reply.substring(3).trim());
        } catch (RuntimeException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    /**
     * The names in the current remote directory (NLST command).
     */
    public String[] listNames() throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        try {
            String[] names = c.listNames();
            if (names == null) {
                throw failure(c);
            }
            return names;
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    /**
     * Downloads a remote file of the current directory into localFile.
     */
    public void download(String remoteFileName, File localFile) throws IllegalStateException,
            FileNotFoundException, IOException, FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        boolean done;
        OutputStream out = new FileOutputStream(localFile);
        try {
            done = c.retrieveFile(remoteFileName, out);
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        } finally {
            out.close();
        }
        if (!done) {
            throw failure(c);
        }
    }

    /**
     * Uploads a local file into the current remote directory, under the local file's name.
     */
    public void upload(File file) throws IllegalStateException, FileNotFoundException,
            IOException, FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        boolean done;
        InputStream in = new FileInputStream(file);
        try {
            done = c.storeFile(file.getName(), in);
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        } finally {
            in.close();
        }
        if (!done) {
            throw failure(c);
        }
    }

    /**
     * Uploads the stream's content, from streamOffset on, into the current remote directory as
     * fileName. restartAt and listener: no caller resumes a transfer or passes a listener; they
     * are not used.
     */
    public void upload(String fileName, InputStream inputStream, long restartAt, long streamOffset,
            Object listener) throws IllegalStateException, IOException, FTPIllegalReplyException,
            FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        inputStream.skip(streamOffset);
        try {
            if (!c.storeFile(fileName, inputStream)) {
                throw failure(c);
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    /**
     * Appends the stream's content, from streamOffset on, to a remote file (APPE command).
     * listener: ftp4j's transfer listener; no caller passes one, it is not used.
     */
    public void append(String fileName, InputStream inputStream, long streamOffset, Object listener)
            throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        long skipped = 0;
        while (skipped < streamOffset) {
            long n = inputStream.skip(streamOffset - skipped);
            if (n <= 0) {
                break;
            }
            skipped += n;
        }
        try {
            if (!c.appendFile(fileName, inputStream)) {
                throw failure(c);
            }
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    private org.apache.commons.net.ftp.FTPClient connected() {
        if (!isConnected()) {
            throw new IllegalStateException("Client not connected");
        }
        return client;
    }

    private void applyDataConnectionMode() {
        if (passive) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
    }

    /** Sends one command; returns the positive reply, else throws FTPException. */
    private String command(String command, String args) throws IOException,
            FTPIllegalReplyException, FTPException {
        org.apache.commons.net.ftp.FTPClient c = connected();
        try {
            int code = c.sendCommand(command, args);
            if (!FTPReply.isPositiveCompletion(code)) {
                throw failure(c);
            }
            return c.getReplyString().trim();
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
    }

    private static FTPException failure(org.apache.commons.net.ftp.FTPClient c) {
        String reply = c.getReplyString();
        return new FTPException(c.getReplyCode(), reply != null ? reply.trim() : "");
    }

    private static void closeQuietly(org.apache.commons.net.ftp.FTPClient c) {
        try {
            c.disconnect();
        } catch (IOException e) {
            // already failed; nothing more to do
        }
    }
}
