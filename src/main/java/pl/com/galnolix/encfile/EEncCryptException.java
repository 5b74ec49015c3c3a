package pl.com.galnolix.encfile;

/**
 * Wyjątek kodowania/dekodowania plików .ENC i ciągów szyfrowanych hasłem.
 */
public class EEncCryptException extends Exception {
    private static final long serialVersionUID = 1L;

    public EEncCryptException(String message) {
        super(message);
    }

    public EEncCryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
