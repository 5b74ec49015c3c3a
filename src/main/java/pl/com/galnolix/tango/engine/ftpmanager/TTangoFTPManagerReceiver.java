/*
 * Wraps one ftp4j FTPClient for the FTP manager. openConnection connects in passive mode, logs in
 * and enters the configured remote directory, creating it if missing, and the other methods then
 * act in that directory. Local files are read and written only under the manager directory,
 * through resolveLocalFile. Failures outside isFileExist and closeConnection are logged to the
 * driver journal and rethrown as ETangoReciverException. Methods other than open and close expect
 * a connected client.
 */
package pl.com.galnolix.tango.engine.ftpmanager;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.tango.TTangoTools;
import pl.com.galnolix.tango.engine.ETangoReciverException;

public class TTangoFTPManagerReceiver {

    private IEventJournal journal = null;
    private FTPClient ftpClient = null;
    private final TTangoFTPManagerOptions options;
    private final String appDirectory;

    TTangoFTPManagerReceiver(TTangoFTPManagerOptions options, String ftpManagerDirectory,
            IEventJournal driverJournal) {
        this.options = options;
        // A trailing separator is added so appDirectory + filename forms a path, e.g. "/data"
        // becomes "/data/".
        appDirectory = !ftpManagerDirectory.endsWith(File.separator)
                ? ftpManagerDirectory + File.separator : ftpManagerDirectory;
        journal = driverJournal;
    }

    public void openConnection() throws ETangoReciverException {
        try {
            // An already connected client is reused; otherwise a new client replaces any old one.
            if (ftpClient != null && ftpClient.isConnected()) {
                return;
            }
            journal.logEvent(Level.FINEST, "Łączenie z serwerem: " + options.cfgConfigAddress);
            ftpClient = new FTPClient();
            ftpClient.setPassive(true);
            ftpClient.setSecurity(FTPClient.SECURITY_FTP);
            ftpClient.connect(options.cfgConfigAddress, options.cfgConfigPort);
            ftpClient.login(options.cfgConfigLogin, options.cfgConfigPassword);
            changeDirectory(options.cfgConfigDirectory);
        } catch (Exception e) {
            // Closing on failure nulls the client, so the next openConnection starts from scratch.
            closeConnection();
            journal.logEvent(Level.SEVERE, "Błąd połączenia z serwerem", e);
            throw new ETangoReciverException("Błąd połączenia z serwerem", e);
        }
    }

    public void closeConnection() {
        if (ftpClient != null && ftpClient.isConnected()) {
            try {
                // The true argument asks ftp4j to send QUIT first; any error while disconnecting
                // is ignored because the client is dropped anyway.
                ftpClient.disconnect(true);
            } catch (Exception e) {
                //NOP
            }
        }
        ftpClient = null;
    }

    public void changeDirectory(String directoryName) throws ETangoReciverException {
        try {
            try {
                // An FTPException here is taken as a missing directory, which is created and
                // entered. A second failure, or any other exception, is logged and wrapped.
                ftpClient.changeDirectory(directoryName);
            } catch (FTPException e) {
                ftpClient.createDirectory(directoryName);
                ftpClient.changeDirectory(directoryName);
            }
        } catch (Exception e) {
            journal.logEvent(Level.SEVERE, "Błąd podczas zmiany katalogu na serwerze", e);
            throw new ETangoReciverException("Błąd podczas zmiany katalogu na serwerze", e);
        }
    }

    public boolean isFileExist(String filename) {
        try {
            // A successful size query counts as existence. Any exception, including a
            // NullPointerException when no client is open, gives false.
            ftpClient.fileSize(filename);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String[] getFileList() throws ETangoReciverException {
        try {
            return ftpClient.listNames();
        } catch (Exception e) {
            journal.logEvent(Level.SEVERE, "Błąd podczas ściągania listy plików z serwera", e);
            throw new ETangoReciverException("Błąd podczas ściągania listy plików z serwera", e);
        }
    }

    public void downloadFile(String filename) throws ETangoReciverException {
        try {
            // A missing remote file makes the size query throw, so the download is not attempted.
            ftpClient.fileSize(filename);
            ftpClient.download(filename, resolveLocalFile(filename));
        } catch (Exception e) {
            journal.logEvent(Level.SEVERE, "Błąd podczas ściągania pliku z serwera", e);
            throw new ETangoReciverException("Błąd podczas ściągania pliku z serwera", e);
        }
    }

    public void uploadFile(String filename) throws ETangoReciverException {
        try {
            // ftp4j stores the file under its own name in the current remote directory.
            ftpClient.upload(resolveLocalFile(filename));
        } catch (Exception e) {
            journal.logEvent(Level.SEVERE, "Błąd podczas wysyłania pliku na serwer", e);
            throw new ETangoReciverException("Błąd podczas wysyłania pliku na serwer", e);
        }
    }

    private File resolveLocalFile(String filename) throws IOException {
        // The base gets a trailing separator so that a sibling such as "/data2/x" doesn't match
        // the prefix "/data".
        String basePath = new File(appDirectory).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        File file = new File(appDirectory + filename);
        // Names that resolve outside the manager directory are rejected: with appDirectory
        // "/data/", "../etc/x" resolves to "/etc/x" and throws an IOException, which the callers
        // wrap.
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Nieprawidłowa nazwa pliku: " + filename);
        }
        return file;
    }

    public void renameFile(String sourceFilename, String destFilename) throws ETangoReciverException {
        try {
            ftpClient.rename(sourceFilename, destFilename);
        } catch (Exception e) {
            journal.logEvent(Level.SEVERE, "Błąd podczas zmiany nazwy pliku na serwer", e);
            throw new ETangoReciverException("Błąd podczas zmiany nazwy pliku na serwer", e);
        }
    }

    public void appendFile(String filePath, String dataString) throws ETangoReciverException {
        try {
            try {
                // If the size query fails, an empty remote file with the same name is created
                // by uploading an empty stream.
                ftpClient.fileSize(filePath);
            } catch (Exception e) {
                File file = new File(filePath);
                // Only the name part of filePath is used for the empty file, so it lands in the
                // current remote directory.
                ftpClient.upload(file.getName(), new ByteArrayInputStream(new byte[0]), 0L, 0L, null);
            }
            ByteArrayInputStream inputStream = new ByteArrayInputStream(TTangoTools.stringToByteArray(dataString));
            // The data is sent as the bytes produced by TTangoTools.stringToByteArray, appended at
            // the end of the remote file.
            ftpClient.append(filePath, inputStream, 0L, null);
            return;
        } catch (Exception e) {
            journal.logEvent(Level.SEVERE, "Błąd podczas dodawania danych do pliku: " + filePath, e);
            throw new ETangoReciverException("Błąd podczas dodawania danych do pliku: " + filePath, e);
        }
    }
}
