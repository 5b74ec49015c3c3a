package pl.com.galnolix.remoteresources.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.appversioncontrol.TAppVersionFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.remoteresources.transmtypes.IConnectionStateListener;
import pl.com.galnolix.remoteresources.transmtypes.IMessageListener;
import pl.com.galnolix.remoteresources.transmtypes.IReceiveData;
import pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udrchannel.IUdrIdentifierConverter;
import pl.com.galnolix.udrchannel.IUdrPacket;
import pl.com.galnolix.udrchannel.UdrChannelException;

/**
 * Klient zasobu zdalnego
 */
class TRemoteResource implements IRemoteResource {

	/**
	 * Klient połaczenia do zasobu zdalnego
	 */
	private volatile TRunRemoteClientConnection locRemoteClientConnection = null;
	/**
	 * Thread of the most recent connection, replaced on every connect.
	 */
	private volatile Thread connThread = null;

	/**
	 * Ustawione do true kiedy mamy połączenie
	 */
	private volatile boolean isConnected = true;

	/**
	 * Adres hosta w formacie: Adres IP hosta lub nazwa's
	 */
	private String locHostAddress = "";

	/**
	 * Port pod jakim nasłuchuje host
	 */
	private int locHostPort = 0;
	
	private String locClientStoreFile = "";
	private String locClientStorePass = "";
	private String locTrustedCertRepoFile = "";
	private String locTrustedCertRepoPass = "";

	private SSLContext locSslContext = null;
	private SSLSocketFactory locSslSocketFactory = null;
	/**
	 * True only after a full SSL context and socket factory were built.
	 */
	private boolean supportSSL = false;
	/**
	 * Chooses whether a failed first connect or a lost connection starts the background reconnect
	 * task.
	 */
	private boolean locReconnectAfterLost = true;
	
	/**
	 * Timeout połączenia z serwerem
	 */
	private int locConnectionTimeout = 60000;

	/**
	 * Typ aplikacji
	 */
	private String locType = "";

	/**
	 * Nazwa aplikacji
	 */
	private String locName = "";

	/**
	 * Opis aplikacji
	 */
	private String locDesc = "";

	/**
	 * Strumień zdarzeń
	 */
	private IEventJournal locEventJournal = null;
	
	/**
	 * Czy pomijać komunikaty niebędące błędami
	 */
	boolean locSkipNoErrMsg = false;

	/**
	 * Czy dane wysłane do serwera zasobu lub z serwera zasobu są kompresowane 
	 */
	private boolean locIsCompressed = false;
	
	/**
	 * Czy dane wysłane do serwera zasobu lub z serwera zasobu są w formacie Json
	 */
	private boolean locIsJson = false;

	/**
	 * Obiekt konwertujący identyfikatory struktur
	 */
	private IUdrIdentifierConverter locUdrIdentifierConverter = null;

	/**
	 * Metoda informująca nadrzędny obiekt o stanie połączenia
	 */
	private IConnectionStateListener locListener = null;

	/**
	 * Metoda przetwarzająca komunikaty przesłane z serwera zasobu
	 */
	private IMessageListener locMsgListener = null;

	/**
	 * Zadanie zamykania ponownego otwierania połączenia
	 */
	private TCloseAndOpenConnection locCloseAndOpen = null;

	/**
	 * Wątek zadania zamykania ponownego otwierania połączenia
	 */
	private Thread locCloseAndOpenThread = null;

	/**
	 * Nazwa pliku, w którym zapisywane są dane otrzymanie z zasobu serwera
	 */
	private String locDebugFile = null;
	
	/**
	 * Wersja aplikacji serwera
	 */
	private IAppVersion serverAppVersion = TAppVersionFactory.createNullAppVersion();
	
	/**
	 * Wersja aplikacji klienta
	 */
	private IAppVersion clientAppVersion = null;


	/**
	 * Zadanie zamykania ponownego otwierania połączenia
	 */
	private class TCloseAndOpenConnection implements Runnable {

		/**
		 * Zmienna określająca czy podczas wykonywania zadania ma być ponawiane
		 * połączenie z serwerem
		 */
		private boolean locReconnect = true;
		/**
		 * The flag is set from the caller's thread and read from the reconnect thread, hence the
		 * synchronized accessors.
		 */
		private boolean breakRequested = false;

		/**
		 * Konstruktor
		 * 
		 * @param locReconnect
		 *            Zmienna określająca czy podczas wykonywania zadania ma być
		 *            ponawiane połączenie z serwerem
		 */
		public TCloseAndOpenConnection(boolean locReconnect) {
			this.locReconnect = locReconnect;
		}

		synchronized boolean isBreakRequested() {
			return breakRequested;
		}

		synchronized void requestBreak() {
			breakRequested = true;
		}

		@Override
		public void run() {
			try {
				// The task waits 5 s, drops the current connection, then waits 30 s before every
				// attempt. The first attempt comes about 35 s after start, then at about 65 s, 95
				// s and so on, until one connect call returns.
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				// An interrupt ends the task silently, with no further attempts and no
				// notification.
				return;
			}
			if (locRemoteClientConnection != null) {
				locRemoteClientConnection.closeConnection();
			}
			locRemoteClientConnection = null;
			// Despite its name, this flag means "keep trying". It turns false after the first
			// connect call that does not throw.
			boolean success = true;
			// The break flag is checked before each wait and after each attempt. A connection
			// opened by an attempt during which a break was requested is closed again.
			while (success && !this.isBreakRequested()) {
				try {
					Thread.sleep(30 * 1000);
				} catch (InterruptedException e1) {
					return;
				}
				try {
					// The first task, started from doConstructor, passes false here. A task
					// started after a lost connection passes true.
					connect(locReconnect);
					if (this.isBreakRequested()) {
						TRunRemoteClientConnection opened = locRemoteClientConnection;
						locRemoteClientConnection = null;
						if (opened != null) {
							opened.closeConnection();
						}
						return;
					}
					if (locRemoteClientConnection != null) {
						// A new connection object has no listener yet, so the wrapper is attached
						// again. Only then is the upstream listener told the connection is back.
						locRemoteClientConnection
								.setConnectionListener(new TLocConnectionStateListener(locListener));
						if (locListener != null) {
							locListener.connectionRestored();
						}
					}
					success = false;
				} catch (EClientException e) {
					if (locEventJournal != null) {
						locEventJournal.logEvent(Level.INFO,
								"[TRemoteResource:reopenConnection] Błąd podczas próby ponownego połączenia z serwerem ["
										+ locHostAddress + ":"
										+ locHostPort + "]", e);
					}
				}
			}

		}

	}

	/**
	 * Lokalny obiekt odbierajacy informacje o stanie połączenia
	 */
	private class TLocConnectionStateListener implements
			IConnectionStateListener {

		private IConnectionStateListener locListener = null;

		/**
		 * Konstruktor
		 * 
		 * @param locListener
		 *            Metoda informująca nadrzędny obiekt o stanie połączenia
		 */
		public TLocConnectionStateListener(IConnectionStateListener locListener) {
			this.locListener = locListener;
		}

		@Override
		public void connectionLost() {
			// With reconnect turned off, the lost connection stays referenced and only the
			// upstream listener hears about it.
			if (locRemoteClientConnection != null && locReconnectAfterLost) {
				locRemoteClientConnection.closeConnection();
				locRemoteClientConnection = null;
				// A new reconnect task starts only if none was ever made or the last one has
				// finished. This keeps two tasks from reconnecting at once.
				if (locCloseAndOpen == null
						|| (locCloseAndOpenThread != null && !locCloseAndOpenThread
								.isAlive())) {
					locCloseAndOpen = new TCloseAndOpenConnection(true);
					locCloseAndOpenThread = new Thread(locCloseAndOpen,
							"RemoteResourceReconnect");
					locCloseAndOpenThread.setDaemon(true);
					locCloseAndOpenThread.start();
					if (locEventJournal != null) {
						locEventJournal.logEvent(Level.INFO,
								"[TRemoteResource:connectionLost] RemoteResourceReconnect start");
					}
				}
			}

			// The upstream listener is told about the loss after any reconnect task has started,
			// whether or not reconnecting is enabled.
			if (locListener != null) {
				locListener.connectionLost();
			}
		}

		@Override
		public void connectionRestored() {
			if (locListener != null) {
				locListener.connectionRestored();
			}
		}

	}

	/**
	 * Leaves every field at its default with no connection. doConstructor has to run before any
	 * call can succeed.
	 */
	TRemoteResource() {
	}

	/**
	 * Konstruktor
	 * 
	 * @param hostAddress Adres hosta w formacie: Adres IP hosta lub nazwa's
	 * @param hostPort Port pod jakim nasłuchuje host
	 * @param type Typ aplikacji
	 * @param name Nazwa aplikacji 
	 * @param eventJournal Strumień zdarzeń
	 * @param udrIdentifierConverter Obiekt konwertujący identyfikatory struktur
	 * @param clientAppVersion Info o wersji aplikacji klienta
	 * @param connectionTimeOut Timeout połączenia z serwerem
	 * @param reconnectAfterLost Czy ma nastąpić ponowne połączenie z serwerem
	 * @param locIsCompressed Czy dane wysłane do serwera zasobu lub z serwera zasobu są kompresowane
	 * @param desc Opis aplikacji
	 * @param locIsJson Czy dane wysłane do serwera zasobu lub z serwera zasobu są w formacie Json
	 * @throws EClientException
	 */
	TRemoteResource(String hostAddress, int hostPort, String type,
			String name, IEventJournal eventJournal,
			IUdrIdentifierConverter udrIdentifierConverter, IAppVersion clientAppVersion, int connectionTimeOut, boolean reconnectAfterLost, boolean locIsCompressed, String desc, boolean locIsJson)
			throws EClientException {
		this.doConstructor(hostAddress, hostPort, type, name, eventJournal,
				udrIdentifierConverter, clientAppVersion, connectionTimeOut, reconnectAfterLost, locIsCompressed, desc, locIsJson);
	}

	/**
	 * Konstruktor
	 * 
	 * @param hostAddress Adres hosta w formacie: Adres IP hosta lub nazwa's
	 * @param hostPort Port pod jakim nasłuchuje host
	 * @param type Typ aplikacji
	 * @param name Nazwa aplikacji 
	 * @param eventJournal Strumień zdarzeń
	 * @param udrIdentifierConverter Obiekt konwertujący identyfikatory struktur
	 * @param clientAppVersion Info o wersji aplikacji klienta
	 * @param connectionTimeOut Timeout połączenia z serwerem
	 * @param debugFile Nazwa pliku, w którym zapisywane są dane otrzymanie z zasobu serwera
	 * @param reconnectAfterLost Czy ma nastąpić ponowne połączenie z serwerem
	 * @param locIsJson Czy dane wysłane do serwera zasobu lub z serwera zasobu są w formacie Json
	 * @throws EClientException
	 */
	TRemoteResource(String hostAddress, int hostPort, String type,
			String name, IEventJournal eventJournal,
			IUdrIdentifierConverter udrIdentifierConverter, IAppVersion clientAppVersion, int connectionTimeOut, String debugFile, boolean reconnectAfterLost, boolean locIsJson)
			throws EClientException {
		this.locDebugFile = debugFile;
		this.doConstructor(hostAddress, hostPort, type, name, eventJournal,
				udrIdentifierConverter, clientAppVersion, connectionTimeOut, reconnectAfterLost, false, "", locIsJson);
	}
	
	/**
	 * Konstruktor
	 * 
	 * @param hostAddress Adres hosta w formacie: Adres IP hosta lub nazwa's
	 * @param hostPort Port pod jakim nasłuchuje host
	 * @param clientStoreFile Nazwa pliku, w którym zdefiowany jest certyfikat po stronie klienta
	 * @param clientStorePass Hasło dostępu do certyfikatu po stronie klienta
	 * @param trustedCertRepoFile Nazwa pliku, w którym zdefiowany jest certyfikat ze strony serwera.
	 * @param trustedCertRepoPass Hasło dostępu do certyfikatu po stronie serwera
	 * @param type Typ aplikacji
	 * @param name Nazwa aplikacji 
	 * @param eventJournal Strumień zdarzeń
	 * @param udrIdentifierConverter Obiekt konwertujący identyfikatory struktur
	 * @param clientAppVersion Info o wersji aplikacji klienta
	 * @param connectionTimeOut Timeout połączenia z serwere
	 * @param debugFile Nazwa pliku, w którym zapisywane są dane otrzymanie z zasobu serwera
	 * @param reconnectAfterLost Czy ma nastąpić ponowne połączenie z serwerem 
	 * @param locIsJson Czy dane wysłane do serwera zasobu lub z serwera zasobu są w formacie Json
	 * @throws Exception
	 */
	TRemoteResource(String hostAddress, int hostPort,
			String clientStoreFile, String clientStorePass,
			String trustedCertRepoFile, String trustedCertRepoPass, String type,
			String name, IEventJournal eventJournal,
			IUdrIdentifierConverter udrIdentifierConverter, IAppVersion clientAppVersion, int connectionTimeOut, String debugFile, boolean reconnectAfterLost, boolean locIsJson)
			throws Exception {
		this.locDebugFile = debugFile;
		// Both store files are opened here. The passwords must not be null, because toCharArray is
		// called on them.
		FileInputStream clientStoreStream = new FileInputStream(clientStoreFile);
		try {
			FileInputStream trustStoreStream = new FileInputStream(trustedCertRepoFile);
			try {
				this.initSSL(clientStoreStream, trustStoreStream, clientStorePass, trustedCertRepoPass);
			} finally {
				trustStoreStream.close();
			}
		} finally {
			clientStoreStream.close();
		}
		this.doConstructor(hostAddress, hostPort, type, name, eventJournal,
				udrIdentifierConverter, clientAppVersion, connectionTimeOut, reconnectAfterLost, false, "", locIsJson);
	}
	
	/**
	 * Konstruktor
	 * 
	 * @param hostAddress Adres hosta w formacie: Adres IP hosta lub nazwa's
	 * @param hostPort Port pod jakim nasłuchuje host
	 * @param clientStore Strumień danych zawierający bezpieczny magazyn certyfikatu po stronie klienta
	 * @param clientStorePass Hasło dostępu do magazynu certyfikatu po stronie klienta
	 * @param trustStore Strumień danych zawierający bezpieczny magazyn certyfikatu otrzymywanego ze strony serwera
	 * @param trustStorePass Hasło dostępu do magazynu certyfikatu po stronie serwera
	 * @param type Typ aplikacji
	 * @param name Nazwa aplikacji 
	 * @param eventJournal Strumień zdarzeń
	 * @param udrIdentifierConverter Obiekt konwertujący identyfikatory struktur
	 * @param clientAppVersion Info o wersji aplikacji klienta
	 * @param connectionTimeOut Timeout połączenia z serwere
	 * @param debugFile Nazwa pliku, w którym zapisywane są dane otrzymanie z zasobu serwera
	 * @param reconnectAfterLost Czy ma nastąpić ponowne połączenie z serwerem 
	 * @param locIsJson Czy dane wysłane do serwera zasobu lub z serwera zasobu są w formacie Json
	 * @throws Exception
	 */
	TRemoteResource(String hostAddress, int hostPort,
			InputStream clientStore, String clientStorePass,
			InputStream trustStore, String trustStorePass, String type,
			String name, IEventJournal eventJournal,
			IUdrIdentifierConverter udrIdentifierConverter, IAppVersion clientAppVersion, int connectionTimeOut, String debugFile, boolean reconnectAfterLost, boolean locIsJson)
			throws Exception {
		if (clientStore != null && trustStore != null) {
 			// Streams that cannot be rewound are refused up front, because initSSL2Android calls
 			// reset on both in its finally block. The check runs only when both streams are given.
 			if(!clientStore.markSupported() || !trustStore.markSupported()) {
 				throw new Exception("Błąd dprogramisty: brak implementacji markSupported w strumieniach SSL");				
 			}
		}
 		this.locDebugFile = debugFile;
		this.initSSL(clientStore, trustStore, clientStorePass, trustStorePass);
		this.doConstructor(hostAddress, hostPort, type, name, eventJournal,
				udrIdentifierConverter, clientAppVersion, connectionTimeOut, reconnectAfterLost, false, "", locIsJson);
	}

	private void initSSL(InputStream clientStore,
			InputStream trustStore, String clientStorePass,
			String trustStorePass)
			throws Exception {
		// A Dalvik VM gets BKS key stores and the platform's default factory algorithm. Any other
		// VM gets a PKCS12 client store, a JKS trust store and SunX509.
		if(System.getProperty("java.vm.name").startsWith("Dalvik")) {
			this.initSSL2Android(clientStore, trustStore, clientStorePass, trustStorePass);
		} else {
			this.initSSL2Std(clientStore, trustStore, clientStorePass, trustStorePass);	
		}
	}

	private void initSSL2Std(InputStream clientStore,
			InputStream trustStore, String clientStorePass,
			String trustStorePass)
			throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The same password unlocks the store and its private keys.
		ks.load(clientStore, clientStorePass.toCharArray());
		kmf.init(ks, clientStorePass.toCharArray());

		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		KeyStore trustedCertRepo = KeyStore.getInstance("JKS");
		trustedCertRepo.load(trustStore, trustStorePass.toCharArray());
		tmf.init(trustedCertRepo);

		locSslContext = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the provider use its default source.
		locSslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		locSslSocketFactory = locSslContext.getSocketFactory();
		
		// Set only after the context and factory exist, so createSocket never sees a true flag
		// with a null factory.
		this.supportSSL = true;

	}

	private void initSSL2Android(InputStream clientStore,
			InputStream trustStore, String clientStorePass,
			String trustStorePass)
			throws Exception {
		try {
			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyStore ks = KeyStore.getInstance("BKS");
			ks.load(clientStore, clientStorePass.toCharArray());
			kmf.init(ks, clientStorePass.toCharArray());

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); 
			KeyStore trustedCertRepo = KeyStore.getInstance("BKS");
			trustedCertRepo.load(trustStore, trustStorePass.toCharArray());

			tmf.init(trustedCertRepo);
			
			locSslContext = SSLContext.getInstance("TLS");
			locSslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);		
			locSslSocketFactory = locSslContext.getSocketFactory();

			this.supportSSL = true;
			
		} catch (Exception e) {
			// A failed setup leaves supportSSL false, so createSocket will use a plain socket.
			this.supportSSL = false;
			throw e;
		} finally {
			// Both stores are rewound whether or not setup succeeded. This is why the InputStream
			// constructor demands mark support. Only this Android path rewinds them.
			clientStore.reset();
			trustStore.reset();
		}

	}

	/**
	 * Ustawia parametry klienta zasobów 
	 * 
	 * @param hostAddress Adres hosta w formacie: Adres IP hosta lub nazwa's
	 * @param hostPort Port pod jakim nasłuchuje host
	 * @param type Typ aplikacji
	 * @param name Nazwa aplikacji 
	 * @param eventJournal Strumień zdarzeń
	 * @param udrIdentifierConverter Obiekt konwertujący identyfikatory struktur
	 * @param clientAppVersion Info o wersji aplikacji klienta
	 * @param connectionTimeOut Timeout połączenia z serwerem
	 * @param reconnectAfterLost Czy ma nastąpić ponowne połączenie z serwerem
	 * @param locIsCompressed Czy dane wysłane do serwera zasobu lub z serwera zasobu są kompresowane
	 * @param desc Opis aplikacji
	 * @param locIsJson Czy dane wysłane do serwera zasobu lub z serwera zasobu są w formacie Json
	 * @throws EClientException
	 */
	void doConstructor(String hostAddress, int hostPort,
			String type, String name, IEventJournal eventJournal,
			IUdrIdentifierConverter udrIdentifierConverter, IAppVersion clientAppVersion, int connectionTimeOut, boolean reconnectAfterLost, boolean locIsCompressed, String desc, boolean locIsJson)
			throws EClientException {
		
		this.clientAppVersion = clientAppVersion;
		// A null host, type or name throws NullPointerException here. desc is stored as given and
		// may be null.
		this.locHostAddress = new String(hostAddress);
		this.locConnectionTimeout = connectionTimeOut;
		this.locIsCompressed = locIsCompressed;
		this.locIsJson = locIsJson;
		// JSON transfer always turns compression off, whatever the caller passed.
		if(this.locIsJson) {
			this.locIsCompressed = false;			
		}
		this.locHostPort = hostPort;
		this.locType = new String(type);
		this.locName = new String(name);
		this.locDesc = desc;
		this.locEventJournal = eventJournal;
		this.locUdrIdentifierConverter = udrIdentifierConverter;
		this.locReconnectAfterLost = reconnectAfterLost;
		
		// połączenie
		try {
			// The first attempt is made with isReconnect false. If it fails and reconnecting is
			// allowed, the constructor still returns, and a daemon thread keeps retrying. Until a
			// retry succeeds, locRemoteClientConnection stays null and every call throws "Brak
			// połączenia z serwerem".
			this.connect(false);
		} catch (EClientException e) {
			if(!locReconnectAfterLost) throw e;
			locCloseAndOpen = new TCloseAndOpenConnection(false);
			locCloseAndOpenThread = new Thread(locCloseAndOpen, "RemoteResourceReconnect");
			locCloseAndOpenThread.setDaemon(true);
			locCloseAndOpenThread.start();		
		}

		// Even before any outside listener is set, a wrapper with a null upstream is attached, so
		// a lost connection still triggers the reconnect task.
		if (locRemoteClientConnection != null) {
			locRemoteClientConnection
					.setConnectionListener(new TLocConnectionStateListener(null));
		}

	}

	/**
	 * Wysyła strukturę UDR do zasobu zdalnego i odbiera strukturę UDR z zasobu
	 * zdalnego
	 * 
	 * @param struct
	 *            Struktura przesyłana do zasobu zdalnego
	 * @return Obiekt klasy <code>IReceiveData</code>
	 * 
	 * @throws EClientException
	 */
	@Override
	public IReceiveData sendStructAndReceiveData(UdrStruct struct)
			throws EClientException {
		try {
			if (locRemoteClientConnection == null) {
				throw new EClientException("Brak połączenia z serwerem");
			}
			IUdrPacket udrPaket = null;
			String packetId = this.sendStruct(struct);
			// Message packets carrying this packetId go to the message listener, and any answer
			// goes back under the same packetId. Without a listener they are dropped and the loop
			// keeps waiting. The loop ends on the first packet of any other type.
			while (true) {
				udrPaket = locRemoteClientConnection.receiveStruct(packetId);
				if (TResourceTransmTypes.typeFromString(udrPaket.getDesc()) == TResourceTransmTypes.PacketType.Message) {
					if (locMsgListener != null) {
						locMsgListener.notifyMessage(
								TResourceTransmTypes.packetMessageGetMessage(udrPaket
										.getData()),
								new IMessageListener.IMessageListenerAnswer() {

									@Override
									public void notifyMessageAnswer(
											String message) {
										UdrStruct msg = TResourceTransmTypes
												.createPacketMessage(message, false);
										locRemoteClientConnection
												.sendStructWithPacketId(
														TResourceTransmTypes
																.typeToString(TResourceTransmTypes.PacketType.Message),
														msg, packetId);
									}
								});
					}
				} else {
					break;
				}
			}

			// An IteratorResponse packet becomes an iterator that pulls the following packets of
			// this packetId through getNextPacket.
			if (TResourceTransmTypes.typeFromString(udrPaket.getDesc()) == TResourceTransmTypes.PacketType.IteratorResponse) {
				// iterator
				return new LocReceiveData(
						TResourceTransmTypes.createTransmUdrClosableIterator(udrPaket
								.getData(), packetId, locRemoteClientConnection.getNextPacket()));

			} else if (TResourceTransmTypes.typeFromString(udrPaket.getDesc()) == TResourceTransmTypes.PacketType.Response) {
				// odpowiedź
				return new LocReceiveData(udrPaket.getData());

			} else if (TResourceTransmTypes.typeFromString(udrPaket.getDesc()) == TResourceTransmTypes.PacketType.Result) {
				// rezultat
				Boolean result = TResourceTransmTypes
						.packetResultIsSuccess(udrPaket.getData());
				String errorMessage = TResourceTransmTypes
						.packetResultGetMessage(udrPaket.getData());
				// A Result packet here always ends in an exception. Failure carries the server's
				// message, and success means the server sent no data where data was expected.
				if (!result) {
					throw new EClientException("Błąd podczas wykonywania zadania przez zasób serwera, "
									+ "odpowiedź serwera: " + errorMessage);
				} else {
					throw new EClientException("Brak zwrotnych danych z zasobu serwera");
				}

			}

			throw new EClientException(
					"Nieprawidłowa odpowiedź serwera, opis pakietu: " + udrPaket.getDesc()
							+ " [zamiast: " + TResourceTransmTypes.PacketType.Result.toString()
							+ " lub " + TResourceTransmTypes.PacketType.Response.toString() + "]");

		} catch (UdrChannelException e) {
			throw new EClientException(e.getMessage());
		} catch (UdrException e) {
			throw new EClientException(e.getMessage());
		} catch (Exception e) {
			// The EClientException thrown inside the try also lands here and is rewrapped with the
			// same message. Only messages are carried over and no cause is chained.
			throw new EClientException(e.getMessage());
		}

	}

	/**
	 * Obiekt przechowujący dane zwrotne z zasobu zdalnego
	 */
	private class LocReceiveData implements IReceiveData {

		/**
		 * Obiekt przechowujący dane zwrotne z zasobu zdalnego
		 */
		private Object locObj = null;

		/**
		 * Typ danych przekazywanych zwrotnie z zasobu zdalnego
		 */
		private ReceiveDataType locType;

		/**
		 * The type tag set here is what the getters check before casting.
		 */
		public LocReceiveData(UdrStruct locObj) {
			this.locObj = locObj;
			this.locType = ReceiveDataType.UdrStruct;
		}

		public LocReceiveData(UdrClosableIterator locObj) {
			this.locObj = locObj;
			this.locType = ReceiveDataType.UdrIterator;
		}

		@Override
		public ReceiveDataType getDataType() {
			return locType;
		}

		@Override
		public UdrClosableIterator getReceiveDataAsIterator()
				throws InvalidObjectException {
			// The getters never convert between types. Asking for the wrong one throws
			// InvalidObjectException.
			if (locType != ReceiveDataType.UdrIterator) {
				throw new InvalidObjectException(
						"Niepoprawny typ danych. Obiekt jest typu UdrStruct a nie UdrIterator");
			}
			return (UdrClosableIterator) locObj;
		}

		@Override
		public UdrStruct getReceiveDataAsStruct() throws InvalidObjectException {
			if (locType != ReceiveDataType.UdrStruct) {
				throw new InvalidObjectException(
						"Niepoprawny typ danych. Obiekt jest typu UdrIterator a nie UdrStruct");
			}
			return (UdrStruct) locObj;
		}

	}

	/**
	 * Wysyła iterator UDR i odbiera strukturę UDR
	 * 
	 * @param udrIterator
	 *            Obiekt reprezentujący iterator struktur UDR
	 * @return Struktura zwrotna
	 * 
	 * @throws EClientException
	 */
	@Override
	public UdrStruct sendIteratorAndReceiveUdrStruct(
			UdrClosableIterator udrIterator) throws EClientException {

		try {
			if (locRemoteClientConnection == null) {
				throw new EClientException("Brak połączenia z serwerem");
			}
			String packetType = TResourceTransmTypes
					.typeToString(TResourceTransmTypes.PacketType.IteratorData);
			String packetId = locRemoteClientConnection.sendIterator(
					packetType, udrIterator);
			return this.receiveStruct(packetId);

		} catch (UdrChannelException e) {
			throw new EClientException(e.getMessage());
		} catch (UdrException e) {
			throw new EClientException(e.getMessage());
		} catch (Exception e) {
			throw new EClientException(e.getMessage());
		}
	}

	/**
	 * Wysyła strukturę UDR i odbiera strukturę UDR
	 * 
	 * @param struct
	 *            Struktura przesyłana do zasobu zdalnego
	 * @return Struktura zwrotna
	 * 
	 * @throws EClientException
	 */
	@Override
	public UdrStruct sendStructAndReceiveStruct(UdrStruct struct)
			throws EClientException {
		try {
			if (locRemoteClientConnection == null) {
				throw new EClientException("Brak połączenia z serwerem");
			}
			String packetId = this.sendStruct(struct);
			return this.receiveStruct(packetId);

		} catch (UdrChannelException e) {
			// Unlike the other public calls, this one keeps the original exception as the cause.
			throw new EClientException(e.getMessage(), e);
		} catch (UdrException e) {
			throw new EClientException(e.getMessage(), e);
		} catch (Exception e) {
			throw new EClientException(e.getMessage(), e);
		}
	}

	/**
	 * Odbiera strukturę UDR
	 * @param packetId Identyfikator pakietu
	 * 
	 * @return Struktura zwrotna
	 * @throws Exception
	 * @throws UdrException
	 * @throws UdrChannelException
	 * @throws EClientException
	 */
	private UdrStruct receiveStruct(String packetId)
			throws UdrChannelException, Exception, UdrException,
			EClientException {
		if (locRemoteClientConnection == null) {
			throw new EClientException("Brak połączenia z serwerem");
		}
		IUdrPacket udrPaket = null;
		while (true) {
			udrPaket = locRemoteClientConnection.receiveStruct(packetId);
			if (TResourceTransmTypes.typeFromString(udrPaket.getDesc()) == TResourceTransmTypes.PacketType.Message) {
				if (locMsgListener != null) {
					locMsgListener
							.notifyMessage(
									TResourceTransmTypes
											.packetMessageGetMessage(udrPaket
													.getData()),
									new IMessageListener.IMessageListenerAnswer() {

										@Override
										public void notifyMessageAnswer(
												String message) {
											UdrStruct msg = TResourceTransmTypes
													.createPacketMessage(
															message, false);
											locRemoteClientConnection
													.sendStructWithPacketId(
															TResourceTransmTypes
																	.typeToString(TResourceTransmTypes.PacketType.Message),
															msg, packetId);
										}
									});
				}
			} else {
				break;
			}
		}
		// Unlike sendStructAndReceiveData, an IteratorResponse is not accepted here. It falls
		// through to the invalid-response exception.
		if (TResourceTransmTypes.typeFromString(udrPaket.getDesc()) == TResourceTransmTypes.PacketType.Response) {
			// odpowiedź
			return udrPaket.getData();
		} else if (TResourceTransmTypes.typeFromString(udrPaket.getDesc()) == TResourceTransmTypes.PacketType.Result) {
			// rezultat
			Boolean result = TResourceTransmTypes
					.packetResultIsSuccess(udrPaket.getData());
			String errorMessage = TResourceTransmTypes
					.packetResultGetMessage(udrPaket.getData());
			if (!result) {
				throw new EClientException("Błąd podczas wykonywania zadania przez zasób serwera, "
										+ "odpowiedź serwera: " + errorMessage);
			} else {
				throw new EClientException("Brak zwrotnych danych z zasobu serwera");
			}
		}
		throw new EClientException(
				"Nieprawidłowa odpowiedź serwera, opis pakietu: " + udrPaket.getDesc()
						+ " [zamiast: " + TResourceTransmTypes.PacketType.Result.toString() + " lub "
						+ TResourceTransmTypes.PacketType.Response.toString() + "]");
	}

	/**
	 * Wysyła strukturę UDR
	 * 
	 * @param struct
	 *            Struktura przesyłana do zasobu zdalnego
	 * @return Identyfikator pakietu
	 * @throws EClientException
	 */
	private String sendStruct(UdrStruct struct) throws EClientException {
		if (locRemoteClientConnection == null) {
			throw new EClientException("Brak połączenia z serwerem");
		}
		String packetType = TResourceTransmTypes
				.typeToString(TResourceTransmTypes.PacketType.UdrData);
		return locRemoteClientConnection.sendStruct(packetType,
				struct);
	}

	/**
	 * Blokuje zasób i czeka na rezultat
	 * 
	 * @throws EClientException
	 */
	@Override
	public void lock() throws EClientException {
		try {
			if (locRemoteClientConnection == null) {
				throw new EClientException("Brak połączenia z serwerem");
			}
			UdrStruct struct = TResourceTransmTypes.createPacketLockResource();
			String packetType = TResourceTransmTypes
					.typeToString(TResourceTransmTypes.PacketType.LockResource);
			IUdrPacket udrPaket = locRemoteClientConnection
					.sendStructAndReceiveStruct(packetType, struct);

			if (TResourceTransmTypes.typeFromString(udrPaket.getDesc()) != TResourceTransmTypes.PacketType.LockResource) {
				throw new EClientException(
						"Nieprawidłowa odpowiedź serwera, opis pakietu: "
								+ udrPaket.getDesc() + " [zamiast: "
								+ TResourceTransmTypes.PacketType.LockResource + " ]");
			}

			Boolean result = TResourceTransmTypes
					.packetResultIsSuccess(udrPaket.getData());
			String errorMessage = TResourceTransmTypes
					.packetResultGetMessage(udrPaket.getData());
			if (!result) {
				throw new EClientException(
						"Błąd rezerwacji zasobu, odpowiedź serwera: "
								+ errorMessage);
			}

		} catch (UdrChannelException e) {
			throw new EClientException(e.getMessage());
		} catch (UdrException e) {
			throw new EClientException(e.getMessage());
		} catch (Exception e) {
			throw new EClientException(e.getMessage());
		}
	}

	/**
	 * Zwalnia zasób i czeka na rezultat
	 * 
	 * @throws EClientException
	 */
	@Override
	public void release() throws EClientException {
		try {
			// Any pending reconnect task is told to stop before the release packet is sent.
			if (locCloseAndOpen != null) {
				locCloseAndOpen.requestBreak();
			}
			if (locRemoteClientConnection == null) {
				throw new EClientException("Brak połączenia z serwerem");
			}
			UdrStruct struct = TResourceTransmTypes.createPacketReleaseResource();
			String packetType = TResourceTransmTypes
					.typeToString(TResourceTransmTypes.PacketType.ReleaseResource);

			IUdrPacket udrPaket = locRemoteClientConnection
					.sendStructAndReceiveStruct(packetType, struct);

			if (TResourceTransmTypes.typeFromString(udrPaket.getDesc()) != TResourceTransmTypes.PacketType.ReleaseResource) {
				throw new EClientException(
						"Nieprawidłowa odpowiedź serwera, opis pakietu: "
								+ udrPaket.getDesc() + " [zamiast: "
								+ TResourceTransmTypes.PacketType.ReleaseResource.toString()
								+ "]");
			}

			Boolean result = TResourceTransmTypes
					.packetResultIsSuccess(udrPaket.getData());
			String errorMessage = TResourceTransmTypes
					.packetResultGetMessage(udrPaket.getData());
			if (!result) {
				throw new EClientException("Błąd odblokowania zasobu, " +
						"odpowiedź serwera: "	+ errorMessage);
			}

		} catch (UdrChannelException e) {
			throw new EClientException(e.getMessage());
		} catch (UdrException e) {
			throw new EClientException(e.getMessage());
		} catch (Exception e) {
			throw new EClientException(e.getMessage());
		}
	}

	/**
	 * Zamyka zasób zdalny
	 */
	@Override
	public void close() {
		// CloseConnection is sent without waiting for a reply. The 500 ms sleep gives it time to
		// leave before the socket is closed. Channel errors and interrupts are ignored, so close
		// never throws them.
		if (locCloseAndOpen != null) {
			locCloseAndOpen.requestBreak();
		}
		if (locCloseAndOpenThread != null) {
			locCloseAndOpenThread.interrupt();
		}
		try {
			UdrStruct struct = TResourceTransmTypes.createPacketCloseConnection();
			String packetType = TResourceTransmTypes
					.typeToString(TResourceTransmTypes.PacketType.CloseConnection);
			if (locRemoteClientConnection != null) {
				locRemoteClientConnection.sendStructOnly(packetType,
						struct);
			}
			// bez oczekiwania na odpowiedź
			Thread.sleep(500);
		} catch (UdrChannelException e) {
		} catch (InterruptedException e) {
		}
		if (locRemoteClientConnection != null) {
			locRemoteClientConnection.closeConnection();
		}
	}

	/**
	 * Zwraca informację, czy nastąpił timeout podczas wysyłania/odbierania
	 * danych
	 * 
	 * @return informacja, czy nastąpił timeout podczas wysyłania/odbierania
	 *         danych
	 */
	@Override
	public boolean isSendReceiveTimeout() {
		// This reports false when not connected, or while a connect is in progress.
		if (isConnected && locRemoteClientConnection != null) {
			return locRemoteClientConnection.isSendReceiveTimeout();
		}
		return false;
	}

	/**
	 * Ustawia parametry obiektu <code>IConnectionStateListener</code>
	 * odbierającego informacje o zmianie stanu połączenia
	 * 
	 * @param listener
	 *            Obiekt odbierający informacje o stanie połączenia z serwerem zasobu
	 */
	@Override
	public void setConnectionListener(IConnectionStateListener listener) {
		locListener = listener;
		if (locRemoteClientConnection != null) {
			locRemoteClientConnection
					.setConnectionListener(new TLocConnectionStateListener(
							locListener));
		}
		// A listener set while disconnected is told about the loss at once.
		if (!isConnected) {
			listener.connectionLost();
		}
	}

	/**
	 * Usuwa parametry obiektu <code>IConnectionStateListener</code>
	 * odbierającego informacje o zmianie stanu połączenia
	 */
	@Override
	public void clearConnectionListener() {
		locListener = null;
		// A wrapper with a null upstream is kept rather than removed, so a lost connection still
		// starts the reconnect task.
		if (locRemoteClientConnection != null) {
			locRemoteClientConnection
					.setConnectionListener(new TLocConnectionStateListener(
							null));
		}
	}

	/**
	 * Połączenie do zasobu serwera
	 * 
	 * @param isReconnect Czy jest to ponowne połączenie
	 * @throws EClientException
	 */
	private void connect(boolean isReconnect) throws EClientException {
		TRunRemoteClientConnection locClientConnection = null;
		try {
			// isConnected stays false while connecting and after any failure. It becomes true only
			// once registration is accepted.
			isConnected = false;
			Socket locSocket = createSocket();
			// In debug-file mode the compression, JSON and skip-message settings are not passed to
			// the connection.
			if (locDebugFile == null) {
				if(locSkipNoErrMsg)
				locClientConnection = new TRunRemoteClientConnection(
						locSocket, locEventJournal, locUdrIdentifierConverter,
						false, locConnectionTimeout, locIsCompressed, locIsJson, true);
				else
				locClientConnection = new TRunRemoteClientConnection(
						locSocket, locEventJournal, locUdrIdentifierConverter,
						false, locConnectionTimeout, locIsCompressed, locIsJson);
			} else {
				locClientConnection = new TRunRemoteClientConnection(
						locSocket, locEventJournal, locUdrIdentifierConverter,
						false, locConnectionTimeout, locDebugFile);
			}
			
			// The connection thread starts before registration and gets a 500 ms head start before
			// the request is sent. An interrupt only shortens that wait.
			connThread = new Thread(locClientConnection, locName
					+ ", TRunRemoteClientConnection");
			connThread.setDaemon(true);
			connThread.start();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			UdrStruct struct = TResourceTransmTypes
					.createPacketRegisterResource(this.locType, this.locName,
							locConnectionTimeout, clientAppVersion, locDesc);
			String packetType = TResourceTransmTypes
					.typeToString(TResourceTransmTypes.PacketType.RegisterResource);
			IUdrPacket udrPaket = locClientConnection
					.sendStructAndReceiveStruct(packetType, struct);

			if (TResourceTransmTypes.typeFromString(udrPaket.getDesc()) != TResourceTransmTypes.PacketType.RegisterResource) {
				throw new EClientException("Nieprawidłowa odpowiedź serwera, opis pakietu: "
								+ udrPaket.getDesc() + " [zamiast: "
								+ TResourceTransmTypes.PacketType.RegisterResource + "]");
			}
			Boolean result = TResourceTransmTypes.packetResultIsSuccess(udrPaket.getData());
			String errorMessage = TResourceTransmTypes.packetResultGetMessage(udrPaket.getData());
			// The server version is read before the result is checked, so a rejected registration
			// still updates serverAppVersion.
			serverAppVersion = this.getServerAppVersion(udrPaket.getData());
			if (!result) {
				throw new EClientException("Błąd rejestracji zasobu, odpowiedź serwera: "
								+ errorMessage);
			}

		} catch (IOException e) {
			// On any failure the half-built connection is closed, and the previous
			// locRemoteClientConnection value is left untouched.
			if (locClientConnection != null) {
				locClientConnection.closeConnection();
			}
			throw new EClientException("Błąd tworzenia zasobu zdalnego", e);
		} catch (UdrChannelException e) {
			if (locClientConnection != null) {
				locClientConnection.closeConnection();
			}
			throw new EClientException("Błąd tworzenia zasobu zdalnego", e);
		} catch (UdrException e) {
			if (locClientConnection != null) {
				locClientConnection.closeConnection();
			}
			throw new EClientException("Błąd tworzenia zasobu zdalnego",e);
		} catch (Exception e) {
			if (locClientConnection != null) {
				locClientConnection.closeConnection();
			}
			throw new EClientException("Błąd tworzenia zasobu zdalnego", e);
		}

		// The field is set only after a successful registration, so other methods never get an
		// unregistered connection from here.
		this.locRemoteClientConnection = locClientConnection;
		isConnected = true;

	}
	
	
	private Socket createSocket() throws Exception {
		Socket locSocket = null;
        // The attempt is logged only when non-error messages are not being skipped.
        if (locEventJournal != null && !locSkipNoErrMsg) {
            locEventJournal.logEvent(
                    java.util.logging.Level.INFO,
                    "Probuję nawiązać połączenie z serwerem o adresie "
                    + locHostAddress + ":" + locHostPort);
        }
        // The connection timeout only applies on the plain-socket path. The SSL factory's
        // createSocket(host, port) connects at once without taking locConnectionTimeout.
        if(this.supportSSL) {
    			locSocket = locSslSocketFactory
        			.createSocket(locHostAddress, locHostPort);
        } else {
    		// The plain socket is created unconnected so that connect can apply the timeout.
    		locSocket = new Socket();
            locSocket.connect(new InetSocketAddress(locHostAddress, locHostPort),
                    locConnectionTimeout);
        }
        return locSocket;
	}

	/**
	 * Odczytuje wersję aplikacji serwera z pakietu
	 * @param struct - dane pakietu odpowiedzi serwera
	 */
	private IAppVersion getServerAppVersion(UdrStruct struct) throws UdrException {
		// A missing field, or one that is not a struct, yields the null version object instead of
		// an exception.
		if (struct.hasField("ServerAppVersion") && 
				struct.getFieldObjectValue("ServerAppVersion") instanceof UdrStruct) {
			return TAppVersionFactory.createAppVersion(struct.getFieldStructValue("ServerAppVersion"));	
		}
		return TAppVersionFactory.createNullAppVersion();
	}	

	/**
	 * Usuwa listener komunikatów
	 */
	@Override
	public void clearMessageListener() {
		locMsgListener = null;
	}

	/**
	 * Ustawia listener kominikatów
	 */
	@Override
	public void setMessageListener(IMessageListener listener) {
		locMsgListener = listener;
	}
	
	@Override
	public IAppVersion getServerAppVersion() {
		// This holds the null version object until a registration reply has been read.
		return this.serverAppVersion;
	}

}
