/*
 * Runs a plain or TLS socket server: the constructor opens the listening socket and starts an
 * accept thread (TServerRunImpl), which wraps each accepted socket in a TRunRemoteConnection,
 * tracks it in watekList and submits it to a cached thread pool. run(), executed on the
 * controller's thread, starts a daemon cleanup thread (TRunClean) and then polls every 5 s,
 * restarting the listener when no client has been accepted within the restart timeout. It returns
 * once isClosing is set and the accept thread has died. Shutdown comes from the controller calling
 * the closeServer callback registered in the constructor, and watekList is touched only while
 * holding this object's lock.
 */
package pl.com.galnolix.remoteresources.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import pl.com.galnolix.appconfig.TMemoryReporter;
import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.remoteresources.transmtypes.IConnectionStateListener;
import pl.com.galnolix.udrchannel.IUdrIdentifierConverter;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

class TRunServer implements Runnable {

	/**
	 * Read by run() to decide when to exit and by the accept thread to tell an intended socket
	 * close from a failure; several threads use it, hence volatile.
	 */
	private volatile boolean isClosing;
	private IEventJournal locLog = null;
	private IResourcesServerController locController = null;
	private ServerSocket server = null;
	private SSLServerSocket sslserver = null;
	private TServerRunImpl locServerRun = null;
	private Thread locServerRunThread = null;
	private SSLContext locSslContext = null;
	private String locEndCertName = "";

	/**
	 * One pooled thread per accepted connection; its shutdown in closeServer is also what ends the
	 * TRunClean loop.
	 */
	private ExecutorService watki = Executors.newCachedThreadPool();
	/**
	 * Entries leave only in closeInActiveConnections once they report closed, or all at once in
	 * closeServer; the list size is what the connection limit counts.
	 */
	private ArrayList<TTmpRemoteConnection> watekList = new ArrayList<TTmpRemoteConnection>();
	private IUdrIdentifierConverter locUdrIdentifierConverter = null;
	private boolean locIsCompressed = false;

	private boolean locIsJson =  false;
	private int locMaxCount = 0;
	
	/**
	 * The limit applies only when greater than 0, so 0 disables it just as -1 does.
	 */
	private int locMaxIloscPolaczen = 0;	// -1 - brak ograniczeń
	private TMemoryReporter locMemReporter = null;
	private int locPort;
	
	/**
	 * 1800 s means 30 minutes without an accepted client before run() restarts the listener.
	 */
	private long locTimeoutRestartuSec = 1800;
	private boolean locServerRestart = true;
	private IAppVersion	appversion = null;
	/**
	 * Time of the last 15-minute heartbeat line in run().
	 */
	private long locLastMsgPrint = 0;
	/**
	 * Time of the last connection listing in wypiszMartweWatki; 0 means none yet, so the first
	 * qualifying call logs at once.
	 */
	private long locOstWypis = 0;

	/**
	 * The TLS context is built before any socket is opened, so a bad store path or password fails
	 * construction; compression is forced off on this path.
	 */
	TRunServer(String locKeystorePath
			  ,String locKeystorePassword
			  ,String locTruststorePath
			  ,String locTruststorePassword
			  ,String locEndCertName
			  ,IResourcesServerController locController
			  ,int locPort
			  ,IAppVersion appversion
			  ,IUdrIdentifierConverter locUdrIdentifierConverter
			  ,int locMaxIloscPolaczen
			  ,boolean locServerRestart
			  ,int locMaxCount
			  ,boolean locIsJson
			) throws Exception {
		
		this.locMaxIloscPolaczen = locMaxIloscPolaczen;
		this.locController = locController;
		this.locLog = locController.getLog();
		this.locPort = locPort;
		this.appversion = appversion;
		this.locEndCertName = locEndCertName;
		this.locIsCompressed = false;
		this.locIsJson		 = locIsJson;
		this.locMaxCount = locMaxCount;
		this.locServerRestart = locServerRestart;
		this.locUdrIdentifierConverter = locUdrIdentifierConverter;
		this.locController.getLog().logEvent(Level.INFO, "Uruchamiam serwer SSL na porcie: " + Integer.toString(locPort) + ", repozytoria certyfikatów: " + locKeystorePath + ", " + locTruststorePath + ", akceptowany certyfikat: " + locEndCertName); //$NON-NLS-1$
		try{
			locSslContext = createSSLContext(  locKeystorePath
											  ,locKeystorePassword
											  ,locTruststorePath
											  ,locTruststorePassword);
		}catch(Throwable ex){
			// Any Throwable, errors included, becomes a checked Exception with the same message
			// and cause.
			throw new Exception(ex.getMessage(),ex);
		}
		// This callback is how the controller's close() reaches closeServer; it runs once, because
		// serverEnds clears the list after calling it.
		locController.addActionOnClosing(new IResourcesServerController.IActionOnClosing(){
			@Override
			public void close() {
				closeServer();
			}});
		startServerImplSSL();
	}

	/**
	 * Binding happens in startServerImpl at the end, so a port already in use throws IOException
	 * out of the controller's constructor.
	 */
	TRunServer(IResourcesServerController locController, IEventJournal locLog, int locPort, IAppVersion appversion, IUdrIdentifierConverter locUdrIdentifierConverter,  boolean locIsCompressed, int locMaxIloscPolaczen, boolean locServerRestart, int locMaxCount, boolean locIsJson) throws IOException{
		
		this.locMaxIloscPolaczen = locMaxIloscPolaczen;
		this.locController = locController;
		this.locLog = locLog;
		this.locPort = locPort;
		this.appversion = appversion;
		this.locIsCompressed = locIsCompressed;
		this.locIsJson		 = locIsJson;
		this.locMaxCount = locMaxCount;
		this.locServerRestart = locServerRestart;
		this.locUdrIdentifierConverter = locUdrIdentifierConverter;
		this.locController.getLog().logEvent(Level.INFO, "Uruchamiam serwer na porcie: " + Integer.toString(locPort));
		locController.addActionOnClosing(new IResourcesServerController.IActionOnClosing(){
			@Override
			public void close() {
				closeServer();
			}});
		startServerImpl();
	}
	
	
	/**
	 * Resets isClosing before opening the socket so a restart is not taken for shutdown. The fresh
	 * TServerRunImpl restarts the last-accept clock at now, giving the new listener a full timeout
	 * window.
	 */
	private void startServerImpl() throws IOException{
		locController.getLog().logEvent(Level.INFO,  "[TRunServer.startServerImpl] - wejscie");
		isClosing = false;
		server = new ServerSocket(locPort);
		locServerRun = new TServerRunImpl();
		locServerRunThread = new Thread(locServerRun);
		locServerRunThread.setName("ServerRunImpl");
		locServerRunThread.start();
	}
	
	/**
	 * Only sslserver is set on this path, which is how the accept loop and restartServer tell the
	 * two modes apart.
	 */
	private void startServerImplSSL() throws IOException{
		locController.getLog().logEvent(Level.INFO,  "[TRunServer.startServerImplSSL] - wejscie");
		isClosing = false;
		sslserver = createSslServer(locSslContext, locPort);		
		locServerRun = new TServerRunImpl();
		locServerRunThread = new Thread(locServerRun);
		locServerRunThread.setName("SslServerRunImpl");
		locServerRunThread.start();
	}
	
	private void restartServer() throws IOException{
		// Captured before closeServerSocket nulls the fields, so the same kind of socket is
		// reopened; if both are already null, nothing is restarted.
		boolean sslserverIsOpen = (sslserver != null);
		boolean serverIsOpen = (server != null);
		
		isClosing = true;			// pierwsza flaga, powoduje zakończenie serwera
		closeServerSocket();		// druga flaga i socketów
		if (locServerRunThread != null) {
			// Waits for the old accept thread at most about 10.5 s (500 ms per poll, breaking
			// after the 21st poll), then continues even if it is still alive.
			int limit = 0;
			while (locServerRunThread.isAlive()) {
				try {
					Thread.sleep(500);
				} catch (Throwable ex) {

				}
				limit++;
				if (limit > 20) {
					break;
				}

			}
		}
		// Each start method sets isClosing back to false, so run() keeps looping after the
		// restart.
		if (serverIsOpen){
			startServerImpl();
		} else if (sslserverIsOpen){
			startServerImplSSL();
		}
	}
	
	void initializeMemoryReporter(){
		locMemReporter = new TMemoryReporter(10*60, 60*60, locController.getLog(),"","");
	}
		
	
	@Override
	public void run() {
		
		// Daemon, so the cleanup thread never keeps the JVM alive; it ends by itself after
		// closeServer shuts the executor down.
		Thread t = new Thread(new TRunClean(),"TRunServer:RunClean");
		t.setDaemon(true);
		t.start();
		
		locController.getLog().logEvent(Level.INFO,  "[TRunServer:run] wejscie"); //$NON-NLS-1$
		
		locLastMsgPrint = System.currentTimeMillis();
		
		while(true) {
			
			try {
				// Each pass waits 5 s, so shutdown and restart are noticed with up to that delay.
				Thread.sleep(5000);
			} catch (InterruptedException ex) {
				  locLog.logEvent(Level.SEVERE, "[TRunServer.run] - InterruptedException", ex); //$NON-NLS-1$
			}
			
			// kontrola monitoringu
			if( (System.currentTimeMillis() - locLastMsgPrint) > 15*60*1000 ){
				// Heartbeat at most once per 15 minutes (900000 ms), showing the loop is still
				// alive.
				locController.getLog().logEvent(Level.INFO,  "[TRunServer:run] loop");
				locLastMsgPrint = System.currentTimeMillis();
			}
			
			// własciwe zakończenia pracy
			if(isClosing && !locServerRunThread.isAlive())
				break;

			// Reached only while not shutting down. Example: last accept at 10:00:00 and now
			// 10:30:01 gives 1801000 ms, more than 1800000, so with restarts enabled the listener
			// is restarted.
			IDateTime lastAccept = locServerRun.getLastAcceptTime();
			long now = TDateTimeFactory.createDateTime().getTime().getTime();
			if(  locServerRestart
			   &&( (now-lastAccept.getTime().getTime()) > locTimeoutRestartuSec*1000)
			  ){
				int iloscWatkow = getIloscWatkow();
				locController.getLog().logEvent(Level.INFO,  "[TRunServer:run] LastAcceptTime: " + lastAccept.toStringFormatted("yyyy.MM.dd HH:mm:ss:SSS") + ", Ilosc watkow: " + Integer.toString(iloscWatkow)); //$NON-NLS-1$
				try{
					locController.getLog().logEvent(Level.INFO,  "[TRunServer:run] - restartServer");
					restartServer();
					locController.getLog().logEvent(Level.INFO,  "[TRunServer:run] - restartServer done");
				}catch(Throwable ex){
					locLog.logEvent(Level.SEVERE,"[TRunServer.run] - restartServer exception",ex);
					// A failed restart ends the monitoring loop, so the thread the controller
					// joins in close() has already finished.
					break;
				}
			}
		}
		locController.getLog().logEvent(Level.INFO,  "[TRunServer:run] wyjscie"); //$NON-NLS-1$
	}

	private synchronized void closeServer(){
		try {

			// Connections are closed under this lock, so the accept and cleanup threads cannot
			// change the list meanwhile.
			for (int x = 0; x < watekList.size(); x++) {
				watekList.get(x).locRemoteConnection.closeConnection();
			}
			watekList.clear();
			// Stops new submissions and ends TRunClean's loop; by library contract, shutdown does
			// not interrupt connection tasks already running.
			watki.shutdown();

			// Set before the sockets close, so the accept thread's socket failure is logged as
			// shutdown and run() can exit once that thread is dead.
			isClosing = true;
			closeServerSocket();
			if(locMemReporter != null){
				locMemReporter.close();
				locMemReporter = null;
			}
		} catch (Throwable ex) {
			locController.getLog().logEvent(Level.INFO, "[TRunServer:closeServer] Błąd podczas zamykania połączenia serwera", ex); //$NON-NLS-1$
		}
		locController.getLog().logEvent(Level.INFO, "[TRunServer:closeServer] Zamknięcie połączenia serwera"); //$NON-NLS-1$
	}

	private synchronized void closeServerSocket(){
		try {
			if (server != null) {
				server.close();
				server = null;
			}
			if (sslserver != null) {
				sslserver.close();
				sslserver = null;
			}
		} catch (Throwable ex) {
			locController.getLog().logEvent(Level.INFO, "[TRunServer:closeServerSocket] Błąd podczas zamykania połączenia serwera", ex); //$NON-NLS-1$
		}
		locController.getLog().logEvent(Level.INFO, "[TRunServer:closeServerSocket] Zamknięcie połączenia serwera"); //$NON-NLS-1$
		
	}

	/**
	 * TRunClean calls this every 5 s. A connection whose channel stays uninitialized for 10 passes
	 * in a row (about 50 s) is marked for closing, and one initialized pass resets the count.
	 */
	private synchronized void closeInActiveConnections(){
		for (int x = 0; x < watekList.size(); x++) {
			TTmpRemoteConnection conn = watekList.get(x);
			TRunRemoteConnection runRemote = conn.locRemoteConnection;
			if(!runRemote.isChannelInitialized()) {
				conn.locNotInitializedErrorCount ++;
			} else {
				conn.locNotInitializedErrorCount = 0;
			}
			if (conn.locNotInitializedErrorCount >= 10) {
				conn.locToClose = true;
			}
			if (conn.locToClose)
				runRemote.closeConnection();
			
			// Closed entries are removed and x is stepped back so the element shifted into slot x
			// is not skipped; a marked connection that is not yet closed stays and is closed again
			// on the next pass.
			if(runRemote.isClosed()){
				watekList.remove(x);
				x--;
			}
		}
	}
	
	private void wypiszMartweWatki(){
		// Lists connections only when at least 16 are tracked and at most once per hour; it runs
		// under addNewThread's lock.
		if(watekList.size() < 16) 
			return;

		try {
		
			long now = System.currentTimeMillis();
			if ((locOstWypis == 0) || (now > (locOstWypis+60*60*1000) )){
				locOstWypis = now;
				locLog.logEvent(Level.INFO, "Lista watkow - poczatek");
				for (int x = 0; x < watekList.size(); x++) {
					TTmpRemoteConnection conn = watekList.get(x);
					String opis = conn.locRemoteConnection.przygotujOpis();
					locLog.logEvent(Level.INFO, opis);
				}
				locLog.logEvent(Level.INFO, "Lista watkow - koniec");
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	private synchronized void addNewThread(TTmpRemoteConnection conn){
		locController.getLog().logEvent(Level.INFO, "Ilosc watkow = "+watekList.size()+", limit = "+locMaxIloscPolaczen); //$NON-NLS-1$
		
		// Example: with a limit of 5 and 5 tracked, the sixth connection gets the flag but is
		// still added and started.
		if( (locMaxIloscPolaczen > 0)
		   &&(watekList.size() >= locMaxIloscPolaczen)
		  ){	// kontrola ilości połączonych "zewnętrznych" klientów
			conn.locRemoteConnection.setConnectionLimitExceeded();	// to nie jest błąd - wyłącznie informacja!!!
		}
		
		// Added before submitting, so cleanup and closeServer can reach the connection as soon as
		// its task runs.
		watekList.add(conn);
		watki.submit(conn.locRemoteConnection);
		
		wypiszMartweWatki();
	}

	private synchronized int getIloscWatkow(){
		return watekList.size();
	}

	private SSLSocket sslAccept() throws IOException {
		try{
			// Any failure, including a closed socket, is rethrown as IOException with the original
			// as cause.
			return (SSLSocket)sslserver.accept();
		}catch(Throwable ex){
			throw new IOException(ex.getMessage(), ex);
		}
	}
	
	private SSLContext createSSLContext(  String locKeystorePath
										 ,String locKeystorePassword
		 							 	 ,String locTruststorePath
										 ,String locTruststorePassword
										) throws Exception {
			
			// The same password opens the JKS store and its private keys, so both must match.
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509"); //$NON-NLS-1$
			KeyStore ks = KeyStore.getInstance("JKS"); //$NON-NLS-1$
			try (FileInputStream ksIn = new FileInputStream(locKeystorePath)) {
				ks.load(ksIn, locKeystorePassword.toCharArray());
			}
			kmf.init(ks, locKeystorePassword.toCharArray());
		
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			KeyStore ks2 = KeyStore.getInstance("JKS");
			try (FileInputStream tsIn = new FileInputStream(locTruststorePath)) {
				ks2.load(tsIn, locTruststorePassword.toCharArray());
			}
			// The truststore certificates decide which client certificates the handshake accepts.
			tmf.init(ks2);
			
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// A null randomness source leaves the choice to SSLContext's default.
			sslContext.init(kmf.getKeyManagers(),tmf.getTrustManagers(), null);
			return sslContext;
	}

	private SSLServerSocket createSslServer(SSLContext sslContext, int locPort) throws IOException {
	  	    SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();
	  	    SSLServerSocket sslServerSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(locPort);
	  	    // Clients that present no certificate accepted by the truststore fail the handshake.
	  	    sslServerSocket.setNeedClientAuth(true);
	  	    return sslServerSocket;
	}

	private class TServerRunImpl implements Runnable {

		/**
		 * Set at construction, so until the first client arrives the restart timeout counts from
		 * the listener's start.
		 */
		private IDateTime locLastAccept = TDateTimeFactory.createDateTime();
		
		public synchronized IDateTime getLastAcceptTime(){
			// Returns a copy, so run() works on a value the accept thread cannot replace under it.
			return locLastAccept.duplicate();
		}
		
		public synchronized void setLastAcceptTime(){
			locLastAccept = TDateTimeFactory.createDateTime();
		}
		@Override
		public void run() {
			
			locController.getLog().logEvent(Level.INFO,  "[TServerRunImpl:run] wejscie"); //$NON-NLS-1$
			try {
				while (true) {
					Socket s = null;
					
					locController.getLog().logEvent(Level.INFO,  "[TServerRunImpl:run] waiting for accept"); //$NON-NLS-1$
					// Blocks until a client connects; closing the socket from another thread
					// breaks the wait with an exception, which ends this loop for good.
					s = (sslserver != null) ? sslAccept() : server.accept();
					
					// Each accepted socket counts as activity for the restart timeout.
					setLastAcceptTime();
					if(s != null) {
						TRunRemoteConnection conn = new TRunRemoteConnection(s, locController.getLog(), locController, locUdrIdentifierConverter, appversion, locIsCompressed,locMaxCount, locIsJson, locEndCertName);
						TTmpRemoteConnection tmp = new TTmpRemoteConnection(conn);
						// The listener holds the tracking entry, so a lost connection is marked
						// for the next cleanup pass.
						conn.setStateListener(new TConnectionStateListener(tmp));
						addNewThread(tmp);
						locController.getLog().logEvent(Level.INFO,  "[TServerRunImpl:run] new connection thread added"); //$NON-NLS-1$
					}
				}
			} catch(SocketException ex) {
				// During shutdown or restart isClosing is already true, so the expected socket
				// failure is logged as closing rather than as an error.
				if(!isClosing)
					locController.getLog().logEvent(Level.INFO,"[TServerRunImpl:run] Błąd podczas oczekiwania na połączenie",ex); //$NON-NLS-1$
				else
					locController.getLog().logEvent(Level.INFO,"[TServerRunImpl:run] zamykanie, isClosing=true"); //$NON-NLS-1$
			} catch(Throwable ex){
				locController.getLog().logEvent(Level.INFO,"[TServerRunImpl:run] Błąd podczas oczekiwania na połączenie",ex); //$NON-NLS-1$
			}
			locController.getLog().logEvent(Level.INFO, "[TServerRunImpl:run] wyjscie"); //$NON-NLS-1$

		}//run
	}//TServerRunImpl

	private class TTmpRemoteConnection {
		/**
		 * Set by connectionLost or after 10 uninitialized passes; once true, every cleanup pass
		 * closes the connection again until it reports closed.
		 */
		boolean locToClose;
		TRunRemoteConnection locRemoteConnection;
		/**
		 * Counts cleanup passes in a row with an uninitialized channel.
		 */
		int locNotInitializedErrorCount;

		TTmpRemoteConnection(TRunRemoteConnection runRemoteConn) {
			locRemoteConnection = runRemoteConn;
			locNotInitializedErrorCount = 0;
		}
	}

	private class TRunClean implements Runnable {

			@Override
			public void run() {
				// Ends at the first check after closeServer's shutdown, up to about 5 s later.
				while(!watki.isShutdown()){
					try {
						Thread.sleep(5*1000);
					} catch (InterruptedException ex) {

					}
					closeInActiveConnections();
				}
			}
		}

	private class TConnectionStateListener implements IConnectionStateListener {
		
		private TTmpRemoteConnection locConn = null;
		
		public TConnectionStateListener(TTmpRemoteConnection conn) {
			locConn = conn;
		}

		@Override
		public void connectionLost() {
			// Only marks the entry; the connection is closed on the next closeInActiveConnections
			// pass.
			locConn.locToClose = true;
			locController.getLog().logEvent(Level.INFO,  "[TRunServer:connectionLost] Utrata połączenia z klientem zasobu zdalnego"); //$NON-NLS-1$
		}

		@Override
		public void connectionRestored() {
			//do nothing
		}
	}
}//TRunServer
