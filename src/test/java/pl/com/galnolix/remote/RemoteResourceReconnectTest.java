/*
 * Creates a RemoteResource with RemoteResourceFactory against a port where nothing listens and
 * checks what happens while reconnecting is pending. Exactly one new thread named
 * "RemoteResourceReconnect" must appear. release must throw RemoteResourceException with the
 * no-connection message. After close, that thread must end within 2 s. Because threads are matched
 * by name across the whole JVM, a snapshot taken before create is subtracted so that only the new
 * thread counts.
 */
package pl.com.galnolix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A resource made with reconnecting on while no server listens.
 */
public class RemoteResourceReconnectTest {

  /**
   * Collects every live thread named "RemoteResourceReconnect", wherever in the JVM it was
   * started.
   */
  private static List<Thread> reconnectThreads() {
    List<Thread> found = new ArrayList<>();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.isAlive() && t.getName().equals("RemoteResourceReconnect")) {
        found.add(t);
      }
    }
    return found;
  }

  /** Release says there is no connection, and close ends the retries. */
  @Test
  public void releaseAndCloseWhileReconnectPending() throws Exception {
    int port;
    // Binding port 0 lets the system pick a free port. The socket closes when the try block ends,
    // so nothing listens there when create runs.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    List<Thread> before = reconnectThreads();
    RemoteResource res = RemoteResourceFactory.create("127.0.0.1", port, "ExternalServerPC-POS", "GastroPhone",
            "test", null, null, null, 3000, true, false, "", false);
    List<Thread> retrying = reconnectThreads();
    // Removing the earlier snapshot leaves only threads started by this create call.
    retrying.removeAll(before);
    assertEquals(1, retrying.size());
    try {
      res.release();
      fail();
    } catch (RemoteResourceException e) {
      assertEquals("Brak połączenia z serwerem", e.getMessage());
    }
    res.close();
    // Waits up to 2000 ms for the retry thread to end after close.
    retrying.get(0).join(2000);
    assertFalse(retrying.get(0).isAlive());
  }
}
