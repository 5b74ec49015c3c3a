/*
 * Serves one remote client socket for the resource server. run() builds a UDR channel (TLS with an
 * optional peer-name check, then deflate or JSON framing) and loops: it starts a daemon thread for
 * each pending receive and sends one queued outgoing packet per pass. Received packets are
 * dispatched by type to registration, lock and release, data and iterator requests, pings,
 * messages and a stop request. Handlers never write to the channel; they append TTmpPacket entries
 * to a synchronized queue that only the run loop drains. Data requests run on TUdrDataForResource
 * threads, which match client replies by packet id through shared synchronized lists.
 * closeConnection releases the token and resource, closes the streams and socket, and ends the
 * loop.
 */
package pl.com.galnolix.remoteresources.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalprinter.ERemoteConnectionException;
import pl.com.galnolix.remoteresources.transmtypes.IConnectionStateListener;
import pl.com.galnolix.remoteresources.transmtypes.IGetNextPacket;
import pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udr.UdrTable;
import pl.com.galnolix.udrchannel.IAsynchUdrChannel;
import pl.com.galnolix.udrchannel.IUdrIdentifierConverter;
import pl.com.galnolix.udrchannel.IUdrPacket;
import pl.com.galnolix.udrchannel.UdrChannelException;
import pl.com.galnolix.udrchannel.UdrChannelFactory;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

class TRunRemoteConnection implements IRunRemoteConnection {

	/**
	 * Set through setConnectionLimitExceeded; registerResource then refuses registration and the
	 * connection closes once the refusal is sent.
	 */
	private boolean locIsConnectionLimitExceeded = false;
	/**
	 * True while a receive thread is outstanding; the run loop starts a new receive only when this
	 * is false, so at most one receive is pending at a time.
	 */
	private boolean locIsWaitingForPacket = false;
	/**
	 * Set from a StopServer packet through checkStopServer; the run loop then shuts down the
	 * server controller and exits.
	 */
	private boolean locStopServer = false;
	/**
	 * Counts consecutive failed receives and is reset after any handled packet. It is volatile
	 * because receive threads write it and the run loop reads it.
	 */
	private volatile int locErrorCount = 0;
	/**
	 * Becomes true only at the end of a successful initChannel.
	 */
	private volatile boolean locIsChannelInitialized = false;
	private IUdrIdentifierConverter locIdConverter = null;
	/**
	 * Maximum rows per iterator page sent to the client; the constructor replaces it only with a
	 * positive max_Count.
	 */
	private int MAX_COUNT = 100; 
	
	private String clientAddress  = "";
		
	private InputStream locInputStream;
	private OutputStream locOutputStream;
	private Socket locSocket;
	/**
	 * JSON framing forces this off, both in the constructor and in negotiation.
	 */
	private boolean locIsCompressed = false;
	private boolean locIsJson = false;
	
	private IResourceServerSide locResource = null;
	private IResourcesServerController locResourceSC = null;
	private IConnectionStateListener locConnectionListener = null;
	/**
	 * Token obtained by lockResource; it is passed into every remote task and released on
	 * ReleaseResource or on close.
	 */
	private IResourceToken locToken = null;
	private IAsynchUdrChannel channel = null;
	/**
	 * Milliseconds. Used as the TLS handshake socket timeout, the send timeout, the idle period
	 * before a ping, and the wait for task and iterator replies; a successful registration
	 * replaces it with the client's value.
	 */
	private long locTimeout = 60000;
	/**
	 * When non-empty, the TLS peer's X.500 name must equal this string exactly.
	 */
	private String locEndCertName = "";
	private boolean locFinishThread = false;
	/**
	 * Message packets from the client, matched to running tasks by packet id and removed once
	 * consumed.
	 */
	private ArrayList<IUdrPacket> locReceiveMessageList = new ArrayList<IUdrPacket>();
	/**
	 * Server-side iterators whose pages the client fetches by iterator id.
	 */
	private ArrayList<TResourceTransmTypes.IStructIterator> locUdrIteratorList = new ArrayList<TResourceTransmTypes.IStructIterator>();
	/**
	 * IteratorResponse packets from the client, waiting for the getNext call with the same packet
	 * id.
	 */
	private ArrayList<IUdrPacket> locIteratorResponseList = new ArrayList<IUdrPacket>();
	
	private boolean locIsConsoleLog = false;
	private IAppVersion appversion = null;
	
	/**
	 * FIFO of outgoing packets, filled from any thread through synchronized setPacketToSend and
	 * drained one entry per pass of the run loop.
	 */
	private ArrayList<TTmpPacket> locDataToSendList = new ArrayList<TTmpPacket>();
	private ArrayList<TTmpPacket> locDataSendedList = new ArrayList<TTmpPacket>();
	
	/**
	 * Time of the last received packet or the last ping sent; isTimeForPing measures silence from
	 * here.
	 */
	private long locTimeLastPacket = 0;
	/**
	 * Set when the channel is initialized; isPrzeterminowane compares the connection's age against
	 * one hour.
	 */
	private long locStartTime = 0;

	private String locResName = ""; 
	private String locResDesc = "";
	
	/**
	 * True after a ping has gone out with no packet since; a second silent period then counts as
	 * connection loss.
	 */
	private boolean locPingSent = false;
	/**
	 * Ensures connectionLost is reported once per outage and connectionRestored only after a
	 * reported loss.
	 */
	private boolean locConnectionDownSignaled = false;
	private boolean locClosedAll = false;
	
	private Integer clientPort; 
	
	/**
	 * Reads a handshake block of up to 32 bytes. If the first byte is 'F', each later byte is
	 * hex-coded and decoded with fromHex. Bit 0 of byte 1 requests JSON and bit 1 requests
	 * compression, with compression dropped under JSON. Example: flags 3 give JSON on and
	 * compression off, so the reply carries flag byte 1. The reply has byte 0 set to -1 and uses
	 * the same hex form the client used.
	 */
	private void negocjujPolaczenie() throws java.io.IOException {
		boolean wersjaJest20 = false;
		
		byte[] binaryBuffer = new byte[32];
		Arrays.fill(binaryBuffer, (byte) 0);
		
		// A single read may fill fewer than 32 bytes; unfilled positions keep the zeros from the
		// fill above, so absent flags read as off.
		locInputStream.read(binaryBuffer);

		if (binaryBuffer[0] == 'F') {
			wersjaJest20 = true;
			
			byte[] binaryBufferOut = new byte[ binaryBuffer.length ];

			// Byte 0 is the 'F' marker and is left zero in the decoded copy.
			for (int i = 1; i < binaryBufferOut.length; i++)
				binaryBufferOut[i] = TResourceTransmTypes.fromHex(binaryBuffer[i]);
			
			binaryBuffer = binaryBufferOut;
		}
		
		if ((binaryBuffer[1] & 1)> 0)
			locIsJson = true;
		else
			locIsJson = false;
		
		if ((binaryBuffer[1] & 2)> 0)
			locIsCompressed = true;
		else
			locIsCompressed = false;
		
		if (locIsJson)
			locIsCompressed = false;
		
		// The input buffer is reused for the reply and cleared so that only the accepted flags are
		// set.
		Arrays.fill(binaryBuffer, (byte) 0);
		binaryBuffer[0] = -1;
		
		if (locIsJson)
			binaryBuffer[1] |= 1;
	
		if (locIsCompressed)
			binaryBuffer[1] |= 2;	
		
		byte[] binaryBufferOut = null;
		
		if (wersjaJest20 )
		{
			binaryBufferOut = new byte[ binaryBuffer.length ];

			binaryBufferOut[0] = 'F';
			
			for (int i = 1; i < binaryBufferOut.length; i++)
				binaryBufferOut[i] = TResourceTransmTypes.toHex(binaryBuffer[i]);
		}
		else
			binaryBufferOut = binaryBuffer;
		
		locOutputStream.write(binaryBufferOut);
		locOutputStream.flush();
	}
	
	/**
	 * Stores the settings and the peer's "ip:port" used as a prefix in every log line. No channel
	 * exists until run() calls initChannel.
	 */
	TRunRemoteConnection(Socket socket, IEventJournal eventJournal, IResourcesServerController resourcesServerController,
			IUdrIdentifierConverter idConverter, IAppVersion iAppVersion, 
			boolean isCompressed, int max_Count, boolean isJson, String endCertName) throws IOException, UdrChannelException {
		super();

		this.locResourceSC = resourcesServerController;
		this.locIsCompressed = isCompressed;
		this.locIsJson = isJson;
		
		if (this.locIsJson)
			this.locIsCompressed = false;
		
		if (max_Count > 0) {
			MAX_COUNT = max_Count;
		}
		
		appversion = iAppVersion; 
		
		this.clientAddress = socket.getInetAddress().getHostAddress();
		this.clientPort = socket.getPort();
		this.clientAddress = this.clientAddress + ":" + this.clientPort.toString();
		
		this.locSocket = socket;
		this.locIdConverter = idConverter;
		this.locEventJournal = eventJournal;
		
		locEndCertName = endCertName;
		
		if (this.locSocket instanceof SSLSocket)
			locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:<init>] Polaczyl sie klient zdalny SSL");				
		else
			locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:<init>] Polaczyl sie klient zdalny");				
	}
	
	/**
	 * Sets the read timeout to locTimeout, completes the TLS handshake and logs the peer's X.500
	 * name. A mismatch with a non-empty locEndCertName throws. Every failure, including that
	 * rejection, is caught, the socket is closed and an IOException is rethrown, so initChannel
	 * stops before opening streams. A peer principal that is not X500Principal skips the name
	 * check.
	 */
	private void initSsl() throws java.io.IOException {
		SSLSocket sslSocket = null;
		
		try {
			sslSocket = (SSLSocket)locSocket;
			sslSocket.setSoTimeout((int)locTimeout);

			sslSocket.startHandshake();
			
			Principal principal = sslSocket.getSession().getPeerPrincipal();

			if (principal instanceof X500Principal) {
				X500Principal x500Princ = (X500Principal) principal;
			
				String pcOtoczenia = x500Princ.getName();
				String adresKlienta = sslSocket.getInetAddress().getHostAddress() + ":" + Integer.toString(sslSocket.getPort());
				
				locEventJournal.logEvent(Level.INFO, "[TRunRemoteConnection.initSsl] Połączył się klient: " + adresKlienta + ", Certyfikat: " + pcOtoczenia);				

				if (locEndCertName.length() > 0 && pcOtoczenia.equals(locEndCertName) == false) {
					locEventJournal.logEvent(Level.INFO, "[TRunRemoteConnection.initSsl] Klient o certyfikacie: " + pcOtoczenia + " nie został zaakceptowany");				
					throw new Exception("[TRunRemoteConnection.initSsl] Klient o certyfikacie: " + pcOtoczenia + " nie został zaakceptowany");
				}
			}
		} 
		catch (Throwable t) {
			locEventJournal.logEvent(Level.INFO, "[TRunRemoteConnection.initSsl] Błąd podczas oczekiwania na połączenie", t);
			 
			if (sslSocket != null)
				sslSocket.close();
			 
			throw new IOException("[TRunRemoteConnection.initSsl] Błąd podczas oczekiwania na połączenie", t);
		}
	}
	
	/**
	 * Picks one of four channel factories from the compression and JSON flags; only the output
	 * side is wrapped in a deflater. Must finish before any receive or send, because both use the
	 * channel field.
	 */
	private void initChannel() throws Exception {
		if (this.locSocket instanceof SSLSocket)
			initSsl();

		locOutputStream = locSocket.getOutputStream();
		locInputStream = locSocket.getInputStream();
		
		if (locIsCompressed) {
			// syncFlush is true, so each flush also pushes pending compressed data to the socket
			// instead of holding it in the deflater.
			DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(locOutputStream, true);
			
			if (locIsJson) 
				channel = UdrChannelFactory.createJsonAsynchUdrChannel(locInputStream, deflaterOutputStream, true);
			else
				channel = UdrChannelFactory.createAsynchUdrChannelCompressed(locInputStream,  deflaterOutputStream);
		}
		else {
			if (locIsJson) 
				channel = UdrChannelFactory.createJsonAsynchUdrChannel(locInputStream, locOutputStream, false);
			else
				channel = UdrChannelFactory.createAsynchUdrChannel(locInputStream, locOutputStream);
		}

		channel.setUdrIdentifierConverter(locIdConverter);
		
		// Starts the ping timer and the age clock from the same moment.
		locTimeLastPacket = System.currentTimeMillis();
		locStartTime = locTimeLastPacket;
		
		locIsChannelInitialized = true;
	}

	/**
	 * Returns true once more than 3,600,000 ms have passed since channel initialization; for
	 * example, 3,600,001 ms later gives true. If the channel was never initialized, locStartTime
	 * is 0 and the result is true.
	 */
	boolean isPrzeterminowane() {
		final long ONE_HOUR = 60 * 60 * 1000;
		
		if (System.currentTimeMillis() - locStartTime > ONE_HOUR)
			return true;
		else
			return false;
	}
	
	/**
	 * Builds a one-line status text with flags shown as Y or N, for diagnostic listings of
	 * connections.
	 */
	String przygotujOpis() {
		String opis = "[" + this.clientAddress + "] ";
		
		opis += " Zasob=" + locResName + " ";
		opis += " Opis=" + locResDesc + " ";

		opis += " Timeout=" + locTimeout + "ms. ";

		opis += " StartTime=" +  TDateTimeFactory.createDateTime(locStartTime).toStringUnified() + " ";

		opis += " FinishThread=" +  (isFinishRequested() ? "Y" : "N") + " ";
		opis += " StopServer=" +  (getStopServer() ? "Y" : "N") + " ";
		
		opis += " LastPacketTime=" +  TDateTimeFactory.createDateTime(locTimeLastPacket).toStringUnified() + " ";

		opis += " IsWaitingForPacket=" +  (getIsWaitingForPacket() ? "Y" : "N") + " ";
		
		return opis;
	}
	
	private IEventJournal locEventJournal;

	/**
	 * Returns at once if the connection is already closed. The finish request is set first so the
	 * run loop leaves on its next check. The token release and flush are attempted before the
	 * finally block, which closes the streams, the socket and the resource regardless. IOException
	 * and ETokenException are printed, and the connection is still marked closed.
	 */
	@Override
	public void closeConnection() {
		if (isClosed())
			return;

		setFinishRequest();
		 
		try {
			try {
				if (locToken != null && locResource != null)
					locResource.releaseResource(locToken);			

				if (locOutputStream != null)
					locOutputStream.flush();			
			} finally {
				if (locInputStream != null)
					locInputStream.close();
				
				if (locOutputStream != null)
					locOutputStream.close();
				
				locSocket.close();

				if (locResource != null) {
					locResource.close();
					locResource = null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ETokenException e) {
			e.printStackTrace();
		} 
		
		setClosed();

		locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:closeConnection] Zamknieto polaczenie z klientem zdalnym");
	}
	
	/**
	 * Affects only RegisterResource packets handled after this call.
	 */
	public void setConnectionLimitExceeded() {
		this.locIsConnectionLimitExceeded = true;
	}

	@Override
	public void setStateListener(IConnectionStateListener listener) {
		this.locConnectionListener = listener;
	}

	synchronized private void setClosed() {
		this.locClosedAll = true;
	}
	
	@Override
	synchronized public boolean isClosed() {
		return this.locClosedAll;
	}
	
	synchronized private boolean getIsWaitingForPacket() {
		return this.locIsWaitingForPacket;
	}

	synchronized private void setIsWaitingForPacket(boolean value) {
		this.locIsWaitingForPacket = value;
	}

	synchronized private boolean getStopServer() {
		return this.locStopServer;
	}

	synchronized private void setStopServer(boolean value) {
		this.locStopServer = value;
	}

	private void incErrorCount() {
		this.locErrorCount++;
	}
	
	private int getErrorCount() {
		return this.locErrorCount;
	}
	
	private void clearErrorCount() {
		this.locErrorCount = 0;
	}
	
	/**
	 * If channel initialization fails, the failure is only logged and the loop still starts. The
	 * channel then stays null, each receive thread fails, and the loop exits once the error count
	 * passes three.
	 */
	@Override
	public void run() {
		try {
			initChannel();
		} catch (Throwable e) {
			locEventJournal.logEvent(Level.INFO, "[TRunRemoteConnection:run] Wystapil blad przy inicjacji kanalu komunikacji ", e);
		} 
		
		// Gives the ping timer a fresh start after initialization, which may have taken up to a
		// handshake timeout.
		activityCheckReset();
		
		// Performs one blocking receive per thread and dispatches on the packet's description
		// string. Handlers only queue replies or start worker threads, so this thread ends
		// quickly.
		final Runnable otrzymaniePakietu = new Runnable() {
			@Override
			public void run() {
				try {
					IUdrPacket receivedPacket = channel.receive();

					TResourceTransmTypes.PacketType type = TResourceTransmTypes.typeFromString(receivedPacket.getDesc());
			
					if (locIsConsoleLog) {
						System.out.println("Odebralem pakiet: " + receivedPacket.getDesc() + ", Id: " + receivedPacket.getId());
					}					
					
					switch (type) {
					case PingRequest:
						doSendPingResponse(receivedPacket.getData());
						break;
					case RegisterResource:
						registerResource(receivedPacket.getData(), receivedPacket.getId());
						break;
					case LockResource:
						lockResource(receivedPacket.getId());
						break;
					case ReleaseResource:
						releaseResource(receivedPacket.getId());						
						break;
					case UdrData:
						udrDataForResource(receivedPacket.getData(), receivedPacket.getId());					
						break;
					case CloseConnection:
						closeConnection();
						break;
					case Message:
						setReceiveMessage(receivedPacket);
						break;
					case IteratorData:
						udrIteratorForResource(receivedPacket.getData(), receivedPacket.getId());
						break;
					case NextIteratorData:
						nextIterator(receivedPacket.getData(), receivedPacket.getId());
						break;					
					case IteratorResponse:
						setIteratorResponse(receivedPacket);
						break;
					case StopServer:
						setStopServer(checkStopServer(receivedPacket.getId()));
						break;	
					default:
						break;
					}
				
					// Any handled packet counts as activity: it clears the pending-ping state and
					// may report that the connection is back.
					activityCheckReset();
					
					clearErrorCount();

				} catch (UdrChannelException e) {
					// A channel error tagged 1 waits 250 ms before being counted, which delays the
					// next receive attempt.
					if (e.getTag() == 1) {
						try {
							Thread.sleep(250);
						} catch (Throwable e1) {
						}
					}
					
					incErrorCount();
				} catch (Throwable e) {
					e.printStackTrace();
					
					incErrorCount();
				}
				finally {
					// Cleared on every outcome, so the run loop can start the next receive.
					setIsWaitingForPacket(false);
				}
			}
		};
		
		while (!isFinishRequested()) {
			try {			
				if (!getIsWaitingForPacket()) {					
					// The fourth consecutive failure reports loss once and leaves the loop without
					// calling closeConnection.
					if (getErrorCount() > 3) {
						if (locConnectionListener != null && !locConnectionDownSignaled)
							locConnectionListener.connectionLost();
						
						locConnectionDownSignaled = true;
						break;
					}

					setIsWaitingForPacket(true);

					Thread thread = new Thread(otrzymaniePakietu, "PacketWaiting - RemoteResourcesServer");
					
					thread.setDaemon(true);
					thread.start();
				}
	
				// At most one packet is sent per pass, and each pass sleeps 10 ms, so the queue
				// drains at about one packet per 10 ms.
				TTmpPacket tmpPacket = getPacketToSend();
				
				if (tmpPacket != null) {
					try {
						channel.send(tmpPacket.locData, tmpPacket.locDesc, tmpPacket.locId, locTimeout);

						if (tmpPacket.locSendOnly == false) {
							long startSendTime = System.currentTimeMillis();
							locDataSendedList.add(tmpPacket);
						}
					} catch (UdrChannelException e) {
						// A failed send is logged and the packet is not queued again.
						setResponseException(e);
					}
				}
				
				if (isTimeForPing()) {
					try {
						doSendPingRequest();
					} catch (Exception e) {
					}
				}

				// Closing after the send lets a refusal reach the client before the socket closes.
				if (tmpPacket != null && tmpPacket.closeAfterSend)
					closeConnection();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			
			try {	
				Thread.sleep(10);
			} catch (InterruptedException e) {
				locEventJournal.logEvent(Level.INFO, "[TRunRemoteConnection:run] Wystapil blad przy wywolaniu funkcji Thread.sleep ", e);
			}

			// Shutdown of the controller runs on a separate thread after a 50 ms pause, and this
			// loop exits.
			if (getStopServer()) {
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						locResourceSC.closeStaticResources();
						locResourceSC.close();
					}
				}, "StopServer");
				
				thread.start();
				
				break;
			}

		}
	
		locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:run] Koniec dzialania watku polaczeniowego z klientem zdalnym");
	}

	private boolean checkStopServer(String packetId) {
		boolean mozeWykonacOperacjeZatrzymania = false;

		locEventJournal.logEvent(Level.INFO, "[TRunRemoteConnection:stopServer] Dostalem zadanie zatrzymania serwera od klienta: [" + this.clientAddress + "]");

		if (locResource != null) {
			locEventJournal.logEvent(Level.INFO, "[TRunRemoteConnection:stopServer] Zadanie zatrzymania serwera nie zostanie wykonane bo zasob jest juz zainicjowany");
			return false;
		}

		try {
			java.net.InetAddress addrNaszegoSerwera = InetAddress.getLocalHost();
			java.net.InetAddress addrKlienta = locSocket.getInetAddress();
			
			String adresIP_NaszegoSerwera = addrNaszegoSerwera.getHostAddress();
			String adresIP_Klienta = addrKlienta.getHostAddress();
			
			if (adresIP_Klienta.compareToIgnoreCase(adresIP_NaszegoSerwera) == 0 ||
					(adresIP_Klienta.equalsIgnoreCase("127.0.0.1")))
				mozeWykonacOperacjeZatrzymania = true;
		} catch (UnknownHostException e1) {
			locEventJournal.logEvent(Level.INFO, "[TRunRemoteConnection:stopServer] Blad podczas odczytu lokalnego adresu", e1);
			return false;
		}
		
		if (!mozeWykonacOperacjeZatrzymania)
			return false;
		
		try {
			doSendResult(TResourceTransmTypes.PacketType.StopServer, true, "", packetId);
		} catch (UdrChannelException e) {
			locEventJournal.logEvent(Level.INFO, "[TRunRemoteConnection:stopServer] Błąd podczas wysyłania odpowiedzi", e);
		}

		return true;
		}
	
	/**
	 * Reads the resource name, description, type, client version and timeout from the packet. A
	 * version mismatch only logs a warning. Refusal happens on the connection limit, on an unknown
	 * resource or on an initialize failure; each refusal queues a reply that closes the connection
	 * after sending. Success adopts the client's timeout and queues a positive reply.
	 */
	private void registerResource(UdrStruct data, String id) throws UdrException, UdrChannelException {
		locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:registerResource] Dostalem zadanie rejestracji zasobu");

		String resourceName = TResourceTransmTypes.packetRegisterResourceGetName(data);
		locResName = resourceName;
		
		locResDesc = TResourceTransmTypes.packetRegisterResourceGetDescription(data);
		String resourceTypeName = TResourceTransmTypes.packetRegisterResourceGetType(data);
		 
		IAppVersion clientAppVer = TResourceTransmTypes.packetRegisterResourceGetAppVersion(data);
		
		if (clientAppVer != null) {
			locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:registerResource] Wersja klienta: " + clientAppVer.toStringFormatted());
			// This dereferences appversion whenever the client sends a version, so the server
			// version must have been supplied to the constructor.
			locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:registerResource] Wersja serwera: " + appversion.toStringFormatted());
		
			if (appversion.compareTo(clientAppVer) != 0) {
				locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:registerResource] Ostrzezenie: Wersja klienta i serwera sa rozne. Moze wystapic niezgodnosc formatow komunikacji");
			}
		}
	
		// Read before any refusal, but applied to locTimeout only on success.
		int timeout = TResourceTransmTypes.packetRegisterResourceGetTimeout(data);
		 									
		if (locIsConnectionLimitExceeded) {
			locResource = null;
			
			doSendResultRegister(false, "Nie udalo sie zarejestrowac zasobu. Przekroczony limit jednoczesnych polaczen",
					new String(id));
			
			locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:registerResource] Wyslalem odmowe rejestracji zasobu, Przekroczony limit jednoczesnych polaczen");

		} else {
			try {
				locResource = locResourceSC.findResource(resourceName, resourceTypeName);
			} catch (EResourceServerSideException e) {
				locResource = null;
				
				doSendResultRegister(false, "Nie udalo sie zarejestrowac zasobu. Brak zasobu: " + resourceName + " / " + resourceTypeName,
						new String(id));
				
				locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:registerResource] Wyslalem odmowe rejestracji zasobu, brak zasobu: " + resourceName + " [" + this.clientAddress + "]");
			}
		}
		
		// Skipped when an earlier branch left locResource null.
		try {
			if (locResource != null)
				locResource.initialize("[" + this.clientAddress + "]");
		} catch (Exception e) {
			// Zamykamy zasób, żeby go nie użyto
			doSendResultRegister(false, "Nie udalo sie zarejestrowac zasobu. Blad inicjacji zasobu: " + resourceName + " / " + resourceTypeName
					+ ", komunikat: " + e.getMessage(), new String(id));
			
			// The resource is closed and cleared so later requests get the "not initialized"
			// reply.
			locResource.close();
			locResource = null;			
			
			locEventJournal.logEvent(Level.SEVERE, "[" + this.clientAddress + "][TRunRemoteConnection:registerResource] Wyslalem odmowe rejestracji zasobu, blad inicjacji zasobu: " + resourceName + " [" + this.clientAddress + "], komunikat: " + e.getMessage());
		}
		
		if (locResource != null) {
			locTimeout = timeout;
			
			doSendResultRegister(true, "", new String(id));
			
			String komunikatPotwierdzeniaZasobu = String.format("%s Wyslalem potwierdzenie rejestracji zasobu [%s] timeout [%s] ms.",
					"[TRunRemoteConnection:registerResource]",
					this.clientAddress,
					String.valueOf(timeout));
			
			locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "] " + komunikatPotwierdzeniaZasobu);
		}
	}

	/**
	 * Grants the lock only when the resource is not already locked, keeping the token for later
	 * tasks. Each outcome queues a LockResource result carrying the request id.
	 */
	private void lockResource(String id) throws UdrChannelException {
		locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:lockResource] Rezerwacja zasobu");

		if (locResource == null) {
			doSendResult(TResourceTransmTypes.PacketType.LockResource, false, "Zasob po stronie serwera nie zostal jeszcze zainicjowany", new String(id));
			return;
		}
		
		String errMessage = "";
		
		boolean isOk = false;
		
		try {
			if (!locResource.isResourceLocked()) {
				locToken = locResource.lockResource();
				isOk = true;
			} else {
				errMessage = "Zasob jest juz zajety przez innego klienta. Nie mozna go teraz przydzielic biezacemu. Sprobuj pozniej";
			}
		} catch (ETokenException e) {
			errMessage = e.getMessage();			
		}
		
		if (isOk)
			doSendResult(TResourceTransmTypes.PacketType.LockResource, true, "", new String(id));
		else
			doSendResult(TResourceTransmTypes.PacketType.LockResource, false, errMessage, new String(id));
	}

	/**
	 * Succeeds even when no token is held, and the token is cleared on success. Without a
	 * registered resource, a failure reply is queued.
	 */
	private void releaseResource(String id) throws UdrChannelException {
		locEventJournal.logEvent(Level.INFO, "[" + this.clientAddress + "][TRunRemoteConnection:releaseResource] Zwolnienie zasobu");
		
		if (locResource == null) {
			doSendResult(TResourceTransmTypes.PacketType.ReleaseResource, false, "Zasob po stronie serwera nie zostal jeszcze zainicjowany",	new String(id));
			return;
		}
		
		String errMessage = "";

		boolean isOk = false;
		
		try {
			if (locToken != null)
				locResource.releaseResource(locToken);
			
			isOk = true;
			locToken = null;
			isOk = true;
		} catch (ETokenException e) {
			errMessage = e.getMessage();
		}
		
		if (isOk)
			doSendResult(TResourceTransmTypes.PacketType.ReleaseResource, true, "", new String(id));
		else
			doSendResult(TResourceTransmTypes.PacketType.ReleaseResource, false, errMessage,  new String(id));		
	}

	/**
	 * The work runs on its own thread so the receive thread returns and the next packet, for
	 * example a ping, can still be read while a long task runs.
	 */
	private void udrDataForResource(UdrStruct data, String packetId) throws UdrChannelException {
		if (locResource == null) {
			doSendResult(TResourceTransmTypes.PacketType.Result, false, "Zasob po stronie serwera nie został jeszcze zainicjowany", new String(packetId));
			return;
		}
		 
		TUdrDataForResource uzyskajDaneOdRequest = new TUdrDataForResource(data, packetId);
		Thread watek = new Thread(uzyskajDaneOdRequest, "UdrDataForResource");
		watek.start();
	}
	
	/**
	 * Wraps an iterator whose rows come from the client. Each getNext queues a NextIteratorData
	 * request, then polls every 1 ms for an IteratorResponse with the same packet id. It throws
	 * once locTimeout elapses without a reply.
	 */
	private void udrIteratorForResource(UdrStruct data, final String packetId) throws UdrChannelException {
		if (locResource == null) {
			doSendResult(TResourceTransmTypes.PacketType.Result, false, "Zasob po stronie serwera nie został jeszcze zainicjowany", new String(packetId));
			return;
		}
		 
		UdrClosableIterator udrClosableIterator = TResourceTransmTypes.createTransmUdrClosableIterator(
				data,
				packetId,
				new IGetNextPacket() {
					
					@Override
					public UdrStruct getNext(Long iteratorId, final String packetId) throws ERemoteConnectionException, UdrChannelException {
						UdrStruct reqNextPacket = TResourceTransmTypes.createPacketForNextIterator(iteratorId); 
						setPacketToSend(TResourceTransmTypes.typeToString(TResourceTransmTypes.PacketType.NextIteratorData), reqNextPacket, true, packetId);
						
						final long czasRozpoczecia = System.currentTimeMillis();
						
						do {
							try {
								Thread.sleep(1);
							} catch (InterruptedException e2) {
								locEventJournal.logEvent(Level.INFO, "[TRunRemoteConnection:getNext] Wystąpil blad przy wywolaniu funkcji Thread.sleep ", e2);
							} 
							
							// Responses are matched by packet id alone, so two concurrent getNext
							// calls sharing an id could take each other's reply.
							if (isIteratorResponse(packetId)) {
								return getIteratorResponse(packetId);
							}
						} while (System.currentTimeMillis() - czasRozpoczecia <= locTimeout);
						
						throw new ERemoteConnectionException("Uplynal limit czasu oczekiwania na odpowiedz");						
					} 
				}
			);
				
		TUdrDataForResource uzyskajDaneOdRequest = new TUdrDataForResource(udrClosableIterator, packetId);
		Thread watek = new Thread(uzyskajDaneOdRequest, "UdrIteratorForResource");
		watek.start();
	}	
	
	private void doSendResult(TResourceTransmTypes.PacketType packetType, boolean isOk, String errMessage, String id) throws UdrChannelException {
		UdrStruct pakietWynikuOperacjiSendFunction = TResourceTransmTypes.createPacketResult(isOk, errMessage);
		setPacketToSend(TResourceTransmTypes.typeToString(packetType), pakietWynikuOperacjiSendFunction, true, id);
	}
	
	/**
	 * The reply carries IsSuccess, Message and ServerAppVersion. Refusals use the variant that
	 * closes the connection after the packet is sent.
	 */
	private void doSendResultRegister(boolean isOk, String errMessage, String id) throws UdrChannelException {
		TBasicUdrStruct result = new TBasicUdrStruct();
		
		result.addBooleanValue("IsSuccess", new Boolean(isOk));
		result.addStringValue("Message", errMessage);
		result.addStructValue("ServerAppVersion", appversion.asUdr());
		
		if (isOk == false)
			setPacketToSend(TResourceTransmTypes.typeToString(TResourceTransmTypes.PacketType.RegisterResource), result, true, id, true);
		else
			setPacketToSend(TResourceTransmTypes.typeToString(TResourceTransmTypes.PacketType.RegisterResource), result, true, id);		
	}
	
	/**
	 * Restarting the timer here means isTimeForPing measures the next silent period from the
	 * moment the ping was queued.
	 */
	private void doSendPingRequest() throws UdrChannelException {		
		UdrStruct pakietPingRequestSendFunction = TResourceTransmTypes.createPacketPingRequest();

		locPingSent = true;
		locTimeLastPacket = System.currentTimeMillis();
		
		// ten pakiet jest wysyłany operacją sendOnly - nie czekamy tu na odpowiedź 
		setPacketToSend(TResourceTransmTypes.typeToString(TResourceTransmTypes.PacketType.PingRequest), pakietPingRequestSendFunction, true, "");
	}
	
	/**
	 * Echoes the request's Id field; if reading it fails, the response carries an empty id.
	 */
	private void doSendPingResponse(UdrStruct data) throws UdrChannelException {
		String id = "";
		
		try {
			id = data.getFieldStringValue("Id");
		} catch (UdrException e) {
		}

		UdrStruct pakietPingResponse = TResourceTransmTypes.createPacketPingResponse(id);
		
		setPacketToSend(TResourceTransmTypes.typeToString(TResourceTransmTypes.PacketType.PingResponse), pakietPingResponse, true, "");
	}

	/**
	 * Called for every handled packet. It reports connectionRestored only when a loss was reported
	 * before.
	 */
	private void activityCheckReset() {
		locTimeLastPacket = System.currentTimeMillis();
		locPingSent = false;
		
		if (locConnectionDownSignaled) {
			if (locConnectionListener != null)
				locConnectionListener.connectionRestored();
			
			locConnectionDownSignaled = false;
		}
	}
 
	/**
	 * With locTimeout at 60000, 60001 ms of silence returns true and a ping is queued. If another
	 * period over 60000 ms passes with no packet, loss is reported once and false is returned, so
	 * no more pings go out until a packet arrives.
	 */
	private boolean isTimeForPing() {
		long diffToLastPacket = System.currentTimeMillis() - locTimeLastPacket;		
		
		if (diffToLastPacket > locTimeout) {
			if (locPingSent) {
				if (locConnectionListener != null && !locConnectionDownSignaled)
					locConnectionListener.connectionLost();
				
				locConnectionDownSignaled = true;
			}			
			else
				return true;
		}

		return false;
	}

	synchronized private void setFinishRequest() {
		locFinishThread = true;
	}
	
	synchronized private boolean isFinishRequested() {
		return locFinishThread;
	}

	synchronized private void setReceiveMessage(IUdrPacket receivedPacket) {
		locReceiveMessageList.add(receivedPacket);
		System.out.println("Dostalem jakas informacje zwrotną");
	}
	
	/**
	 * Searches from the newest entry and removes and returns the first one whose id matches,
	 * ignoring case. Throws when no entry matches.
	 */
	synchronized private UdrStruct getIteratorResponse(String id) throws ERemoteConnectionException {
		for (int i = locIteratorResponseList.size() - 1; i >= 0; i--) {
			if (locIteratorResponseList.get(i).getId().compareToIgnoreCase(id) == 0) {
				UdrStruct udrStruct =  locIteratorResponseList.get(i).getData();
				locIteratorResponseList.remove(i);
				return udrStruct;
			}
		}
		
		throw new ERemoteConnectionException("Nie mozna bylo odczytac odpowiedzi otrzymanej od klienta");
	}
	
	synchronized private void setIteratorResponse(IUdrPacket receivedPacket) {
		locIteratorResponseList.add(receivedPacket);
	}
	
	boolean isChannelInitialized() {
		return locIsChannelInitialized;
	}
	
	/**
	 * The client asks for the next page of a server-held iterator, named by the id in the packet.
	 */
	private void nextIterator(UdrStruct data, String packetId) throws UdrChannelException, UdrException {
		Long iteratorId = TResourceTransmTypes.packetResultGetIteratorId(data); 
		sendUdrIteratorPacket(packetId, iteratorId);
	}

	/**
	 * Registers the iterator, which gives it an id, then sends its first page under the original
	 * request id.
	 */
	private void sendUdrIteratorData(UdrClosableIterator udrClosableIterator, String id) throws UdrChannelException {
		long iteratorId = addUdrIterator(udrClosableIterator); 
		sendUdrIteratorPacket(id, iteratorId);
	}

	/**
	 * Sends up to MAX_COUNT rows. A UdrException while reading rows is sent as an exception packet
	 * for the same iterator and request id instead.
	 */
	private void sendUdrIteratorPacket(String id, final long iteratorId) throws UdrChannelException {
		UdrTable table = null;

		try {
			table = getUdrTableById(iteratorId, MAX_COUNT);
				
		} catch (UdrException e) {
			setPacketToSend(TResourceTransmTypes.typeToString(TResourceTransmTypes.PacketType.IteratorResponse), TResourceTransmTypes.createPacketUdrException(Long.valueOf(iteratorId), e), true, new String(id));
			return;
		}
		
		setPacketToSend(TResourceTransmTypes.typeToString(TResourceTransmTypes.PacketType.IteratorResponse), 
				TResourceTransmTypes.createPacketForIterator(Long.valueOf(iteratorId), Integer.valueOf(MAX_COUNT), table), true, new String(id));		
	}
	
	/**
	 * Synchronized because receive threads and task threads both reach the iterator list.
	 */
	synchronized private UdrTable getUdrTableById(Long id, int maxCount) throws UdrException {
		return TResourceTransmTypes.getUdrTableFormStructIteratorListById(locUdrIteratorList, id, maxCount, locEventJournal);
	}

	synchronized private Long addUdrIterator(UdrClosableIterator iterator) {
		return TResourceTransmTypes.addUdrIteratorToList(locUdrIteratorList, iterator);
	}

	/**
	 * Ids are compared ignoring case; the message stays in the list until clearReceivedMessage
	 * removes it.
	 */
	synchronized private boolean isReceivedMessage(String id) {
		for (int i = locReceiveMessageList.size() - 1; i >= 0; i--) {
			if (locReceiveMessageList.get(i).getId().compareToIgnoreCase(id) == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	synchronized private boolean isIteratorResponse(String id) {
		for (int i = locIteratorResponseList.size() - 1; i >= 0; i--) {
			if (locIteratorResponseList.get(i).getId().compareToIgnoreCase(id) == 0) {
				return true;
			}
		}
		
		return false;
	}
		
	/**
	 * Removes every message with that id, not only the newest.
	 */
	synchronized private void clearReceivedMessage(String id) {
		for (int i = locReceiveMessageList.size() - 1; i >= 0; i--) {
			if (locReceiveMessageList.get(i).getId().compareToIgnoreCase(id) == 0) {
				locReceiveMessageList.remove(i);
			}
		}
	}
	
	synchronized private void setResponseException(UdrChannelException e) {
		locEventJournal.logEvent(Level.SEVERE, e.getMessage(), e);
	}

	/**
	 * Callable from any thread; the run loop sends the packet later, in queue order.
	 */
	synchronized private void setPacketToSend(String dataType, UdrStruct data, boolean sendOnly, String id) {
		locDataToSendList.add(new TTmpPacket(dataType, data, sendOnly, id));
	}

	synchronized private void setPacketToSend(String dataType, UdrStruct data, boolean sendOnly, String id, boolean closeAfterSend) {
		locDataToSendList.add(new TTmpPacket(dataType, data, sendOnly, id, closeAfterSend));
	}
	
	/**
	 * Removes from the head, so packets go out in the order they were queued.
	 */
	synchronized private TTmpPacket getPacketToSend() {
		if (locDataToSendList.size() == 0)
			return null;
		else
			return locDataToSendList.remove(0);
	}

	/**
	 * One queued outgoing packet: the description string, the data, the id, and whether to close
	 * the connection after sending.
	 */
	private class TTmpPacket {
		String locDesc = "";
		String locId = "";
		UdrStruct locData = null;
		boolean locSendOnly = false;
		boolean closeAfterSend = false; 
		
		TTmpPacket(String dataType, UdrStruct data, boolean sendOnly, String id) {
			super();
			this.locDesc = dataType;
			this.locData = data;
			this.locSendOnly = sendOnly;
			this.locId = id;
		}
		
		TTmpPacket(String dataType, UdrStruct data, boolean sendOnly, String id, boolean _closeAfterSend) {
			super();
			this.locDesc = dataType;
			this.locData = data;
			this.locSendOnly = sendOnly;
			this.locId = id;
			this.closeAfterSend = _closeAfterSend;
		}
	}
	
	/**
	 * Runs one client request against the resource on its own thread. It posts a remote task built
	 * from the data or the iterator together with the current token, then polls the task every 1
	 * ms. It queues the response, relays messages the task raises, and passes client answers back
	 * to the task.
	 */
	private class TUdrDataForResource implements Runnable {
		private UdrStruct locData = null;
		private String locPacketId = "";
		
		private UdrClosableIterator locIteratorData = null; 

		private IRemoteTask.RemoteTaskType locType = null;
		
		TUdrDataForResource(UdrClosableIterator iteratorData, String packetId) {
			super();

			locIteratorData = iteratorData; 
			locPacketId = packetId;
			locType = IRemoteTask.RemoteTaskType.UdrClosableIterator;
		}
		
		TUdrDataForResource(UdrStruct data, String packetId) {
			locData = data;
			locPacketId = packetId;
			locType = IRemoteTask.RemoteTaskType.UdrStruct;
		}
		
		@Override
		public void run() {
			try {
				try {
					TRemoteTask remoteTask = null; 
					
					if (locType == IRemoteTask.RemoteTaskType.UdrStruct)
						remoteTask = TRemoteTask.createUdrStructRemoteTask(locData, locToken);
					else
						remoteTask = TRemoteTask.createUdrClosableIteratorRemoteTask(locIteratorData, locToken);					
					
					locResource.executeRemoteTask(remoteTask);
						
					long czasOstatniejAktywnosci = System.currentTimeMillis();
										
					// Ends on a ready response. Otherwise it ends when no answer is awaited and
					// locTimeout has passed since the last activity. Example: with a 60000 ms
					// timeout, a message exchanged 30 s in moves the deadline to 90 s after that
					// start.
					do {
						Thread.sleep(1);
	
						if (remoteTask.isUdrStructReady()) {
							setPacketToSend(TResourceTransmTypes.typeToString(TResourceTransmTypes.PacketType.Response), remoteTask.getUdrStructResponse(), true, new String(locPacketId));
							
							if (locIsConsoleLog) {
								System.out.println("Wyslalem odpowiedz [Struct] na pakiet o Id: " + locPacketId);
							}
							
							return;							
						}
						
						// An iterator result is registered and sent page by page, with later pages
						// fetched by NextIteratorData packets.
						if (remoteTask.isUdrClosableIteratorReady()) {
							sendUdrIteratorData(remoteTask.getUdrClosableIteratorResponse(), new String(locPacketId));
			
							if (locIsConsoleLog) {
								System.out.println("Wyslalem odpowiedz [Iterator] na pakiet o Id: " + locPacketId);
							}
							
							return;							
						}
						
						if (remoteTask.isMessage()) {
							System.out.println("!!!!! Wysylam wiadomosc do Klienta:" + remoteTask.getMessage());

							setPacketToSend(TResourceTransmTypes.typeToString(TResourceTransmTypes.PacketType.Message), TResourceTransmTypes.createPacketMessage(remoteTask.getMessage(), remoteTask.isNeedAswer()), true, new String(locPacketId));

							// Cleared after queuing so the same message is not sent again on the
							// next poll.
							remoteTask.clearMessage();
							
							czasOstatniejAktywnosci = System.currentTimeMillis();
						}
						
						// Sprawdzamy czy klient przyslal informacje zwrotna
						if (isReceivedMessage(locPacketId)) {
							remoteTask.setIsMessageAnswered(true);
							
							clearReceivedMessage(locPacketId);
							
							czasOstatniejAktywnosci = System.currentTimeMillis();
						}

						// Jezeli task oczekuje na odpowiedz, to nie obowiazuje limit czasu do odpowiedzi
					} while (remoteTask.isNeedAswer() || System.currentTimeMillis() - czasOstatniejAktywnosci <= locTimeout);
					
					// Reached only when the wait ended without a response.
					doSendResult(TResourceTransmTypes.PacketType.Result, false, "Uplynal limit czasu oczekiwania na odpowiedz", new String(locPacketId));
				} catch (ETokenException e) {
					doSendResult(TResourceTransmTypes.PacketType.Result, false, e.getMessage(), new String(locPacketId));
				} catch (InterruptedException e) {
					doSendResult(TResourceTransmTypes.PacketType.Result, false, e.getMessage(), new String(locPacketId));
				}
			} catch (UdrChannelException e) {
				locEventJournal.logEvent(Level.SEVERE, e.getMessage(), e);
			}
		}
	}
}
