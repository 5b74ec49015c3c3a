/*
 * Keeps one registered session with a remote server over a socket, handled by a
 * RemoteClientConnection that runs on its own daemon thread. init stores the settings and calls
 * connect, which opens the socket, starts that thread and sends a register request. After that,
 * request pairs sendData with awaitResponse, while release and close send their own control
 * packets. The volatile connection field is shared by caller threads, the Reconnector thread and
 * the ConnectionCallback, so most methods copy it to a local and check the copy. With reconnect
 * enabled, a failed first connect or the callback's onOpen starts a Reconnector that retries.
 */
package pl.com.galnolix.remote;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import pl.com.galnolix.channel.IdentifierCodec;
import pl.com.galnolix.channel.Packet;
import pl.com.galnolix.channel.XmlException;
import pl.com.galnolix.logging.Logger;
import pl.com.galnolix.protocol.Listener;
import pl.com.galnolix.protocol.MessageDispatcher;
import pl.com.galnolix.protocol.MessageFactory;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.version.AppVersion;
import pl.com.galnolix.version.AppVersions;

class RemoteResourceImpl implements RemoteResource {

  /**
   * Cleared when connect starts and set again only after a successful registration.
   */
  private boolean connected = true;
  /**
   * Null until a registration succeeds, and null again after close, the Reconnector's teardown or
   * the callback's onOpen.
   */
  private volatile RemoteClientConnection connection = null;
  private Thread connectionThread = null;
  private String host = "";
  private int port = 0;
  private String reserved1 = "";
  private String reserved2 = "";
  private String reserved3 = "";
  private String reserved4 = "";
  private SSLContext sslContext = null;
  private SSLSocketFactory sslSocketFactory = null;
  private boolean useSsl = false;
  private boolean reconnectEnabled = true;
  /**
   * Used as the connect timeout for the plain socket, and also passed to the connection and to the
   * register request.
   */
  private int timeoutMillis = 60000;
  private String resourceName = "";
  private String resourceKind = "";
  private String threadNamePrefix = ""; // prefix dla wątku obsługi połączenia
  private String sessionTag = "";
  private Logger logger = null;
  /**
   * Set by the factory before init, because connect, called from init, already reads it to pick
   * the connection constructor and to skip the connect log.
   */
  boolean legacyMode = false;
  private boolean useEncryption = false;
  private boolean useSecureChannel = false;
  private IdentifierCodec dataCodec = null;
  private Listener pendingListener = null;
  /**
   * Receives the text of any Message packets that arrive while awaitResponse waits.
   */
  private MessageDispatcher messageListener = null;
  private Reconnector reconnector = null;
  private Thread reconnectThread = null;
  /**
   * When non-null, connect uses the connection constructor that takes this key instead of the
   * encryption flags.
   */
  private String sessionKey = null;
  /**
   * Replaced by each register reply: with its ServerAppVersion struct when present, otherwise with
   * a fresh default.
   */
  private AppVersion serverVersion = AppVersions.newVersion(); // versja serwera
  private AppVersion clientVersion = null; // versja klienta żądana dla zasobu

  RemoteResourceImpl() {
  }

  RemoteResourceImpl(String host,
          // adres hosta zasobu  serwera rozproszonego
          int port,
          // numer portu zasobu serwera rozproszonego
          String resourceName,
          // nazwa zasobu
          String user,
          String password,
          Logger logger,
          IdentifierCodec dataCodec,
          // identyfikator kodowania baz danych UDR struct
          AppVersion usedProtocolVersion,
          // wersja klienta dla zasobu zdalnego
          int timeout,
          // limit czasu dla żądań
          boolean reconnect,
          // przywracanie połączenia z zasobem
          boolean withEncryption,
          // używanie szyfrowania
          String keyPassword,
          boolean secureConnection // bezpieczne połączenie
          ) throws RemoteResourceException {
    init(host, port, resourceName, user, password, logger, dataCodec, usedProtocolVersion, timeout, reconnect,
            withEncryption, keyPassword, secureConnection);
  }

  /**
   * Blocks on the connection for packet pktName, skipping Message packets, and returns data only
   * for a Response. A Result always throws: with the server's message when it reports failure, and
   * with a no-data error when it reports success. Any other type throws an invalid-response error.
   */
  private UdrStruct awaitResponse(String pktName) throws Exception {

    RemoteClientConnection current = connection;
    if (current == null) {
      throw new RemoteResourceException("Brak połączenia z serwerem");
    }
    Packet pkt;
    // Message packets may arrive before the answer. Each one goes to messageListener if set, and
    // the wait repeats on the same name.
    do {
      pkt = current.awaitResponse(pktName);
      String pktDesc = pkt.getDesc();
      if (MessageFactory.parseMessageType(pktDesc) == MessageFactory.MessageType.Message) {
        MessageDispatcher dispatcher = messageListener;
        if (dispatcher != null) {
          String message = MessageFactory.getErrorMessage(pkt.getData());
          // The handler is an anonymous MessageHandler that overrides nothing.
          dispatcher.dispatch(message,
                  new MessageDispatcher.MessageHandler() {
                  });
        }
      }
    } while (MessageFactory.parseMessageType(pkt.getDesc()) == MessageFactory.MessageType.Message);

    // pobieranie danych z UDR struct
    if (MessageFactory.parseMessageType(pkt.getDesc()) == MessageFactory.MessageType.Response) {
      return pkt.getData();
    }
    if (MessageFactory.parseMessageType(pkt.getDesc()) != MessageFactory.MessageType.Result) {
      String errorInfo = "Nieprawidłowa odpowiedź serwera, opis pakietu: " + pkt.getDesc();
      errorInfo += " [zamiast: " + MessageFactory.MessageType.Result;
      errorInfo += " lub " + MessageFactory.MessageType.Response + "]";
      throw new RemoteResourceException(errorInfo);
    }

    // analiza wyniku i ewentualny komunikat błędu
    Boolean success = MessageFactory.isSuccess(pkt.getData());
    String errorMessage = MessageFactory.getMessage(pkt.getData());
    if (!success) {
      throw new RemoteResourceException("Błąd podczas wykonywania zadania przez zasób serwera, odpowiedź serwera: " + errorMessage);
    }
    throw new RemoteResourceException("Brak zwrotnych danych z zasobu serwera");
  }

  /**
   * Builds a new connection and registers the resource on it. connection is assigned only after
   * every step succeeds, so on failure it keeps its earlier value. The RemoteResourceException
   * thrown for a bad reply inside the try is also caught by the handlers below. They close the
   * half-built connection and rethrow the error as the cause of a generic creation error.
   */
  private void connect(boolean withReload) throws RemoteResourceException {
    RemoteClientConnection newConnection = null;
    try {
      connected = false;

      // próba otwarcia nowego połączenia z serwerem
      Socket socket = openSocket();

      // utworzenie obiektu połączania wymiany danych połączenia - uruchamiany jest odrębny wątek  
      if (sessionKey == null) {
        if (legacyMode) {
          newConnection = new RemoteClientConnection(socket, logger, dataCodec,
                  false, timeoutMillis, useEncryption, useSecureChannel, true);
        } else {
          newConnection = new RemoteClientConnection(socket, logger, dataCodec,
                  false, timeoutMillis, useEncryption, useSecureChannel);
        }
      } else {
        newConnection = new RemoteClientConnection(socket, logger, dataCodec,
                false, timeoutMillis, sessionKey);
      }
      // The thread is a daemon, so it does not keep the JVM running, and its name starts with
      // threadNamePrefix.
      connectionThread = new Thread(newConnection,
              threadNamePrefix + ", TRunRemoteClientConnection");
      connectionThread.setDaemon(true);
      connectionThread.start();

      // odczekanie czasu niezbędnego do inicjalizacji 
      try {
        // The register request follows right after this, so this fixed delay is the only wait for
        // the thread. An interrupt just ends the delay early.
        Thread.sleep(500);
      } catch (InterruptedException e) {
      }

      // tworzenie i wysyłanie żądania rejestracji zasobu
      UdrStruct r = MessageFactory.createRegisterRequest(resourceName, resourceKind, timeoutMillis, clientVersion, sessionTag);
      String pktName = MessageFactory.toWireName(MessageFactory.MessageType.RegisterResource);
      Packet answer = newConnection.sendAndReceive(pktName, r);
      if (MessageFactory.parseMessageType(answer.getDesc()) != MessageFactory.MessageType.RegisterResource) {
        String errorInfo = "Nieprawidłowa odpowiedź serwera, opis pakietu: " + answer.getDesc();
        errorInfo += " [zamiast: " + MessageFactory.MessageType.RegisterResource + "]";
        throw new RemoteResourceException(errorInfo);
      }

      // analiza wyniku i ewentualny komunikat błędu
      Boolean success = MessageFactory.isSuccess(answer.getData());
      String errorMessage = MessageFactory.getMessage(answer.getData());
      // Read before success is checked, so a failed registration still updates serverVersion.
      serverVersion = readServerVersion(answer.getData());

      if (!success) {
        throw new RemoteResourceException("Błąd rejestracji zasobu, odpowiedź serwera: " + errorMessage);
      }

    } catch (IOException e) {
      // newConnection is null when the failure came before it was built, so only a built
      // connection is closed.
      if (newConnection != null) {
        newConnection.close();
      }
      throw new RemoteResourceException("Błąd tworzenia zasobu zdalnego", e);
    } catch (XmlException e) {
      if (newConnection != null) {
        newConnection.close();
      }
      throw new RemoteResourceException("Błąd tworzenia zasobu zdalnego", e);
    } catch (UdrException e) {
      if (newConnection != null) {
        newConnection.close();
      }
      throw new RemoteResourceException("Błąd tworzenia zasobu zdalnego", e);
    } catch (Exception e) {
      if (newConnection != null) {
        newConnection.close();
      }
      throw new RemoteResourceException("Błąd tworzenia zasobu zdalnego", e);
    }
    connection = newConnection;
    connected = true;
  }

  /**
   * Sends pktData as a UdrData packet and returns the id that awaitResponse then waits for.
   */
  private String sendData(UdrStruct pktData) throws RemoteResourceException {

    RemoteClientConnection current = connection;
    if (current == null) {
      throw new RemoteResourceException("Brak połączenia z serwerem");
    }
    String pktName = MessageFactory.toWireName(MessageFactory.MessageType.UdrData);
    return current.sendRequest(pktName, pktData);
  }

  /**
   * Logs the attempt unless legacyMode is set. Only the plain path bounds the connect by
   * timeoutMillis; the SSL path calls the factory's createSocket(host, port).
   */
  private Socket openSocket() throws IOException {

    // zapisanie w dzienniku informacji o rozpoczęciu łączenia ze zdalnym zasobem  
    Logger log = logger;
    if ((log != null) && (!legacyMode)) {
      log.log(Level.INFO, "Probuję nawiązać połączenie z serwerem o adresie " + host + ":" + port);
    }
    if (useSsl) {
      return (sslSocketFactory.createSocket(host, port));
    }
    Socket s = new Socket();
    s.connect(new InetSocketAddress(host, port), timeoutMillis);
    return s;
  }

  /**
   * Uses ServerAppVersion only when the field is present and is a UdrStruct, so a missing or
   * differently typed field yields a fresh default version.
   */
  private AppVersion readServerVersion(UdrStruct data) throws UdrException {
    if (data.containsField("ServerAppVersion") && data.getField("ServerAppVersion") instanceof UdrStruct) {
      return AppVersions.fromMap(data.getStruct("ServerAppVersion"));
    }
    return AppVersions.newVersion();
  }

  /**
   * Any failure, including the no-connection check below, comes back as a RemoteResourceException
   * with the original message and the caught exception as cause.
   */
  @Override
  public UdrStruct request(UdrStruct pktData) throws RemoteResourceException {

    try {
      if (connection == null) {
        throw new RemoteResourceException("Brak połączenia z serwerem");
      }
      // wysłanie żądania i odczyt jego wykonania
      String id = sendData(pktData);
      return awaitResponse(id);
    } catch (XmlException e) {
      throw new RemoteResourceException(e.getMessage(), e);
    } catch (UdrException e) {
      throw new RemoteResourceException(e.getMessage(), e);
    } catch (Exception e) {
      throw new RemoteResourceException(e.getMessage(), e);
    }
  }

  /**
   * Stops the Reconnector first, without interrupting it, so its retry loop ends at its next
   * isStopped check. It then sends ReleaseResource and checks the reply type and success flag.
   * Failures are rethrown with the message only, without a cause.
   */
  @Override
  public void release() throws RemoteResourceException {

    try {
      // zatrzymanie wątku przywracającego połączenie z zasobem
      if (reconnector != null) {
        reconnector.stop();
      }

      // tworzenie i wysyłanie żądania izwolnienia zasobu
      UdrStruct r = MessageFactory.createEmptyResponse();
      String pktName = MessageFactory.toWireName(MessageFactory.MessageType.ReleaseResource);
      RemoteClientConnection current = connection;
      if (current == null) {
        throw new RemoteResourceException("Brak połączenia z serwerem");
      }
      Packet answer = current.sendAndReceive(pktName, r);
      if (MessageFactory.parseMessageType(answer.getDesc()) != MessageFactory.MessageType.ReleaseResource) {
        String errorInfo = "Nieprawidłowa odpowiedź serwera, opis pakietu: " + answer.getDesc();
        errorInfo += " [zamiast: " + MessageFactory.MessageType.ReleaseResource + "]";
        throw new RemoteResourceException(errorInfo);
      }

      // analiza wyniku i ewentualny komunikat błędu
      Boolean success = MessageFactory.isSuccess(answer.getData());
      String errorMessage = MessageFactory.getMessage(answer.getData());
      if (!success) {
        throw new RemoteResourceException("Błąd odblokowania zasobu, odpowiedź serwera: " + errorMessage);
      }
    } catch (XmlException e) {
      throw new RemoteResourceException(e.getMessage());
    } catch (UdrException e) {
      throw new RemoteResourceException(e.getMessage());
    } catch (Exception e) {
      throw new RemoteResourceException(e.getMessage());
    }
  }

  /**
   * Fields are filled before connect because connect reads them. If connect fails and reconnect is
   * true, a Reconnector thread starts and init returns with no connection, so request and release
   * throw the no-connection error until a retry succeeds. With reconnect false, the error
   * propagates.
   */
  void init(String host, int port, String resourceName, String user,
          String password, Logger logger, IdentifierCodec dataCodec,
          AppVersion usedProtocolVersion, int timeout, boolean reconnect,
          boolean withEncryption, String keyPassword, boolean secureConnection)
          throws RemoteResourceException {

    clientVersion = usedProtocolVersion;

    this.host = new String(host);
    this.timeoutMillis = timeout;
    this.useEncryption = withEncryption;
    this.useSecureChannel = secureConnection;

    // bezpieczne połączenie wyłącza szyfrowanie
    if (secureConnection) {
      this.useEncryption = false;
    }

    this.port = port;
    this.resourceName = new String(resourceName);
    this.resourceKind = new String(user);
    this.threadNamePrefix = new String(password);
    this.sessionTag = keyPassword;
    this.logger = logger;
    this.dataCodec = dataCodec;
    this.reconnectEnabled = reconnect;
    try {
      connect(false);
    } catch (RemoteResourceException e) {
      if (reconnectEnabled) {
        reconnector = new Reconnector(false);
        reconnectThread = new Thread(reconnector, "RemoteResourceReconnect");
        reconnectThread.setDaemon(true);
        reconnectThread.start();
      } else {
        throw e;
      }
    }
    // The callback is installed here only if connect succeeded. After a failed start, the
    // Reconnector installs one on the connection it opens.
    RemoteClientConnection current = connection;
    if (current != null) {
      current.setListener(new ConnectionCallback(null));
    }
  }

  /**
   * Sends CloseConnection without waiting for a reply, then sleeps 500 ms before clearing
   * connection and closing the old one. A second call finds connection null and sends nothing.
   */
  @Override
  public void close() {
    if (reconnector != null) {
      reconnector.stop();
    }
    if (reconnectThread != null) {
      // stopped is set before the interrupt, so even if connect swallows the interrupt during its
      // own 500 ms sleep, the retry loop still ends at its isStopped check.
      reconnectThread.interrupt();
    }
    try {
      UdrStruct r = MessageFactory.createEmptyStruct();
      String pktName = MessageFactory.toWireName(MessageFactory.MessageType.CloseConnection);
      RemoteClientConnection open = connection;
      if (open != null) {
        open.sendOnly(pktName, r);
      }
      Thread.sleep(500);
    } catch (XmlException e) {
    } catch (InterruptedException e) {
    }

    // zamykam połączenie z serwerem
    RemoteClientConnection current = connection;
    connection = null;
    if (current != null) {
      current.close();
    }
  }

  /**
   * Runs on a daemon thread. After 5 s it closes and clears the current connection, then sleeps 30
   * s before each connect attempt until one succeeds or stop is called. The first attempt
   * therefore starts about 35 s after the thread does. Failed attempts are logged and retried, and
   * an interrupt during a sleep ends the thread.
   */
  private class Reconnector implements Runnable {

    private boolean reconnectFlag = true;
    /**
     * Written by stop on caller threads and read by run on this thread, so both accessors are
     * synchronized.
     */
    private boolean stopped = false;

    public Reconnector(boolean reconnect) {
      this.reconnectFlag = reconnect;
    }

    synchronized boolean isStopped() {
      return stopped;
    }

    synchronized void stop() {
      stopped = true;
    }

    @Override
    public void run() {
      try {
        // czekanie przed zamknięciem połączenia [5000miSec]
        Thread.sleep(5000);

        // zamykam istniejące połączenie z serwerem
        RemoteClientConnection old = connection;
        connection = null;
        if (old != null) {
          old.close();
        }

        // czekam na wznowienie połączenia z zasobem
        boolean await = true;
        while (await && (!isStopped())) {
          // czekam na ponowne połączenie z serwerem [30000miSec]
          Thread.sleep(30000);

          // próbuję połączyć się ponownie
          try {
            connect(reconnectFlag);
            RemoteClientConnection current = connection;
            // stop may have been called while connect ran; the fresh connection is then closed and
            // cleared instead of kept.
            if (isStopped()) {
              connection = null;
              if (current != null) {
                current.close();
              }
              break;
            }
            if (current != null) {
              Listener callback = new ConnectionCallback(pendingListener);
              current.setListener(callback);
              // The new callback gets pendingListener as its delegate, and onClose fires on it at
              // once, which only forwards to that delegate.
              callback.onClose();
            }
            await = false;
          } catch (RemoteResourceException e) {
            if (logger != null) {
              logger.log(Level.INFO, "[TRemoteResource:reopenConnection] Błąd podczas próby ponownego połączenia z serwerem ["
                      + host + ":" + port + "]", e);
            }
          }
        }
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Listener installed on live connections. onOpen is handled as the loss of the current
   * connection, while onClose only forwards to the delegate.
   */
  private class ConnectionCallback implements Listener {

    private Listener delegate = null;

    public ConnectionCallback(Listener delegate) {
      this.delegate = delegate;
    }

    @Override
    public void onOpen() {
      // usuwam zużyty obiekt połączenia
      RemoteClientConnection lost = connection;
      // With reconnect enabled, the current connection is closed and cleared. A new Reconnector
      // starts only if none exists or the previous thread has ended, so no second one starts while
      // an earlier thread is alive.
      if (lost != null && reconnectEnabled) {
        lost.close();
        connection = null;
        // aktywuję wątek próby ponownego połączenia z serwerem zdalnym
        if ((reconnector == null)
                || ((reconnectThread != null) && (!reconnectThread.isAlive()))) {
          reconnector = new Reconnector(true);
          reconnectThread = new Thread(reconnector,
                  "RemoteResourceReconnect");
          reconnectThread.setDaemon(true);
          reconnectThread.start();
          if (logger != null) {
            logger.log(Level.INFO, "[TRemoteResource:connectionLost] RemoteResourceReconnect start");
          }
        }
        // wywołuję obsługę zdarzenia związanego z utraconym połączeniem
      }
      // The delegate is called whether or not the connection was torn down.
      Listener d = delegate;
      if (d != null) {
        d.onOpen();
      }
    }

    @Override
    public void onClose() {
      Listener d = delegate;
      if (d != null) {
        d.onClose();
      }
    }
  }
}
