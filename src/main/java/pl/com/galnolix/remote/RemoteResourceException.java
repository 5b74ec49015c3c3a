/*
 * Checked exception with a message and an optional cause, raised when a remote resource operation
 * fails.
 */
package pl.com.galnolix.remote;

/**
 * Wyjątek obsługi błędów dla zasobu zdalnego.
 */
public class RemoteResourceException extends Exception {

  public RemoteResourceException() {
  }

  public RemoteResourceException(String message) {
    super(message);
  }

  public RemoteResourceException(String message, Throwable cause) {
    super(message, cause);
  }
}
