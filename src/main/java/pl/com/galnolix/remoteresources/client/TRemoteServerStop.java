/*
 * Sends one stop-server packet to a server and then closes the link. The constructors only store
 * the host, port, journal and format flags. stopServer opens a plain socket, or a TLS socket from
 * createSSL when all four store settings are non-empty. It runs a TRunRemoteClientConnection over
 * that socket on a daemon thread, sends the StopServer packet through it, keeps it open for two
 * seconds and then closes it. Every failure is logged when a journal is set and rethrown as
 * EClientException.
 */
package pl.com.galnolix.remoteresources.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.remoteresources.transmtypes.TResourceTransmTypes;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udrchannel.UdrChannelException;

/** W stopServer() otwierane jest połączenie (SSL, jeśli podano magazyny kluczy), wysyłane jest
 *  żądanie zakończenia działania serwera, a połączenie po 2 sekundach zostaje zamknięte
 */
class TRemoteServerStop implements IRemoteServerStop {
  /**
   * File paths and passwords of the client key store and the trusted certificate store. Only the
   * SSL constructor sets them, and stopServer uses TLS only when all four have a non-zero length.
   */
  private String 				locClientStoreFile   = "";
  private String 				locClientStorePass   = "";
  private String 				locTrustedCertRepoFile   = "";
  private String 				locTrustedCertRepoPass  = "";
  private SSLContext 			locSslContext= null;
  private SSLSocketFactory 	locSslSocketFactory= null;

  private String 				locHostAddress;
	private int					locHostPort;
	private IEventJournal 	  	locEventJournal;
  private boolean             locCompressed= false;
  private boolean              locJson= false; 
  
  TRemoteServerStop( final String hostAddress, final int hostPort, final IEventJournal eventJournal, final boolean compressed, final boolean json) throws EClientException { 
    locHostAddress= new String( hostAddress); 
    locHostPort=  hostPort; 
    locEventJournal= eventJournal;
    locCompressed= compressed;
    this.locJson= json;
  }
  
  TRemoteServerStop( final String hostAddress, final int hostPort, final IEventJournal eventJournal, final boolean json,
      final String clientStoreFile, final String clientStorePass,
      final String trustedCertRepoFile, final String trustedCertRepoPass) throws EClientException { 
    locHostAddress= new String( hostAddress); 
    locHostPort=  hostPort; 
    locEventJournal= eventJournal;
    // The SSL form always sends uncompressed data, since it has no compression parameter.
    locCompressed= false;
    this.locJson= json;
    this.locClientStoreFile=     clientStoreFile;
    this.locClientStorePass=     clientStorePass;
    this.locTrustedCertRepoFile= trustedCertRepoFile;
    this.locTrustedCertRepoPass= trustedCertRepoPass;
  }  
  
  
  /**
   * Builds a TLS socket that is already connected to the host. The PKCS12 client store, opened
   * with its password, feeds the key managers, and the same password unlocks the keys. The JKS
   * trusted store feeds the trust managers. Passing null uses the default random source.
   * try-with-resources closes each store stream even when loading fails. Any Throwable is wrapped
   * in a plain Exception with the same message.
   */
  private Socket createSSL() throws Exception{
    try{
      final  KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509"); //$NON-NLS-1$
      final KeyStore clientKeyStore = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
      try (final FileInputStream clientStoreIn = new FileInputStream(this.locClientStoreFile)) {
        clientKeyStore.load(clientStoreIn, this.locClientStorePass.toCharArray());
      }
      keyManagerFactory.init(clientKeyStore, this.locClientStorePass.toCharArray());
          
      final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509"); //$NON-NLS-1$
      final KeyStore trustedCertRepository = KeyStore.getInstance("JKS"); //$NON-NLS-1$
      try (final FileInputStream trustedStoreIn = new FileInputStream(this.locTrustedCertRepoFile)) {
        trustedCertRepository.load(trustedStoreIn, this.locTrustedCertRepoPass.toCharArray());
      }
      trustManagerFactory.init(trustedCertRepository);

      this.locSslContext=SSLContext.getInstance("TLS"); //$NON-NLS-1$
      locSslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

      this.locSslSocketFactory= locSslContext.getSocketFactory();
      return this.locSslSocketFactory.createSocket(this.locHostAddress, this.locHostPort);
    }
    catch(final Throwable e){  throw new Exception(e.getMessage(), e);}
  }
    
  public void stopServer()  throws EClientException {
    // For example, the five-argument constructor never sets the store strings, so ssl is false and
    // a plain Socket is opened to the host and port.
    try 	{boolean                   ssl= this.locClientStoreFile.length() > 0 && locClientStorePass.length() > 0 && locTrustedCertRepoFile.length() > 0 && locTrustedCertRepoPass.length() > 0;
      final Socket                  socket= ssl ? this.createSSL() : new Socket( locHostAddress, locHostPort);
      final TRunRemoteClientConnection  rc= new TRunRemoteClientConnection( socket, locEventJournal, null, false, 10000, locCompressed, locJson); 
			final Thread  					     t= new Thread( rc, "ServerStop");
			
			// As a daemon, the connection thread does not keep the JVM running after the rest of
			// the program ends.
			t.setDaemon( true);	    
			t.start();

      // An interrupt during this first wait is ignored, and the packet is still sent.
      try { Thread.sleep( 500L); }
      catch( final InterruptedException   ie) {}

      final UdrStruct     us= TResourceTransmTypes.createPacketStopServer();
      try {
      rc.sendStruct(  TResourceTransmTypes.typeToString( TResourceTransmTypes.PacketType.StopServer), us);
      
      // Keeps the connection open for two seconds after sending. An interrupt here throws
      // InterruptedException, which the last catch block wraps.
      Thread.sleep( 2000L);
      
      } finally {
      // Runs whether or not sending succeeded, so the connection is closed before any exception
      // from sending or waiting propagates.
      rc.closeConnection();
      }
    }
    catch(final   IOException   ioe) 		{ if( locEventJournal != null)  locEventJournal.logEvent( Level.SEVERE, "Błąd podczas zatrzymywania serwera", ioe); 
                                                           // All three handlers log at SEVERE only when a
                                                           // journal was given, and all wrap the cause in
                                                           // EClientException, so callers see a single
                                                           // exception type.
                                                           throw new EClientException( "Błąd podczas zatrzymywania serwera", ioe); }
    catch( final UdrChannelException  uce)	{ if( locEventJournal != null)  locEventJournal.logEvent( Level.SEVERE, "Błąd podczas zatrzymywania serwera", uce); 
    												 throw new EClientException( "Błąd podczas zatrzymywania serwera", uce); }
    catch( final Exception  ex)	{ if( locEventJournal != null)  locEventJournal.logEvent( Level.SEVERE, "Błąd podczas zatrzymywania serwera", ex); 
                                                           throw new EClientException( "Błąd podczas zatrzymywania serwera", ex); }
  }
}
