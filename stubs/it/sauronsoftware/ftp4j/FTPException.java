// Replacement for the ftp4j library class it.sauronsoftware.ftp4j.FTPException (ftp4j is served by
// no registry here). The FTP server answered a command with a failure reply; the message is the
// reply (code and text). Thrown by the FTPClient replacement beside it.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

    private static final long serialVersionUID = 1L;

    public FTPException(int code, String message) {
        super(message.isEmpty() ? "FTP error " + code : message);
    }
}
