// Replacement for the ftp4j library class it.sauronsoftware.ftp4j.FTPIllegalReplyException (ftp4j
// is served by no registry here). The server sent a reply that is not a valid FTP reply.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {

    private static final long serialVersionUID = 1L;

    public FTPIllegalReplyException(Throwable cause) {
        super(cause);
    }
}
