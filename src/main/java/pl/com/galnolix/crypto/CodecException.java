/*
 * Checked exception for invalid cipher input, created only inside this package.
 */
package pl.com.galnolix.crypto;

public final class CodecException extends Exception {
     CodecException(String message) {
        super(message); 
    }
}
