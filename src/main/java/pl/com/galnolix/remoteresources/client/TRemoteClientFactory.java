package pl.com.galnolix.remoteresources.client;

import java.io.InputStream;

import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.udrchannel.IUdrIdentifierConverter;

/** Służy do tworzenia połączeń po stronie klienta.<br/>
 * Wszytskie wersje tworzą obiekt implementujący <code>IRemoteResource</code> który reprezentuje zdalny zasób.
 * Wersja SSL przyjmuje parametry niezbędne do przeprowadzenia komunikacji za pomocą SSL
 * @see IRemoteResource
*/
public class TRemoteClientFactory {
  
  /**
   * Holds the address exactly as passed to createSrvAdress. Neither ip nor port is checked.
   */
  private static class TLocSrvAdress	implements TBaseClientService.ISrvAdress	{
    private String 					locIp;
    private int 					locPort;
    
    public TLocSrvAdress(String ip, int port) {
      this.locIp= ip;
      this.locPort= port;

    }
    
    public String getIp()	{ return this.locIp; }
    public int getPort() 	{ return this.locPort; }
  }

  /** Tworzy obiekt adresu serwera.
   *
   * @param ip
   *   Adres ip serwera
   * @param port
   *   Port serwera
   *
   * @return
   *   Obiekt adresu, który zawiera adres ip i port
   */
  public static TBaseClientService.ISrvAdress createSrvAdress(String ip, int port) { return new TLocSrvAdress(ip, port); }


  /** Tworzy obiekt <code>IRemoteResource</code>. Obiekt ten umożliwia połączenie z zasobem na serwerze.<br/>
   * 
   * @param zz 
   * 	 czy kompresować strumień komunikacji klient – serwer
   * @param json
   * @param keepAlive
   *   Czy wysyłać testowe pakiety (keepAlive), które sprawiają, że połączenie się nie przerwie (timeout).
   * @param name
   *   Nazwa zasobu na serwerze
   * @param type
   *   Typ zasobu
   * @param appVersion
   * @param journal
   *   Logi
   * @param timeoutMillis
   *   Ustala czas po jakim jeśli obsłużenie połączenie jeszcze trwa zostanie przerwane
   * @return
   *   Obiekt <code>IRemoteResource</code>, który reprezentuje zasób na serwerze a z którym można się przyłączyć
   */
  public static IRemoteResource createRemoteResource(final String ip, final int port, final String name, final String type, final IAppVersion appVersion,
      final IEventJournal journal, final int timeoutMillis, final boolean zz, final boolean json, final boolean keepAlive) throws EClientException {
    
    // This shortest variant passes no converter and an empty client description.
    return new TRemoteResource(ip, port, name, type, journal, null, appVersion, timeoutMillis, zz, json, "", keepAlive);
  }
  
  /** Tworzy obiekt <code>IRemoteResource</code>. Obiekt ten umożliwia połączenie z zasobem na serwerze.<br/> 
   * 
   * @param ip
   *   Adres IP serwera
   * @param port
   *   Port serwera
   * @param zz 
   * 	 czy kompresować strumień komunikacji klient – serwer
   * @param json
   * @param keepAlive
   *   Czy wysyłać testowe pakiety (keepAlive), które sprawiają, że połączenie się nie przerwie (timeout).
   * @param name
   *   Nazwa zasobu na serwerze
   * @param type
   *   Typ zasobu
   * @param appVersion
   * @param journal
   *   Logi
   * @param timeoutMillis
   *   Ustala czas po jakim jeśli obsłużenie połączenie jeszcze trwa zostanie przerwane
   * @return
   *   Obiekt <code>IRemoteResource</code>, który reprezentuje zasób na serwerze a z którym można się przyłączyć
   */

  public static IRemoteResource createRemoteResource(final String ip, final int port, final String name, final String type, final IUdrIdentifierConverter converter, final IAppVersion appVersion,
      final IEventJournal journal, final int timeoutMillis, final boolean zz, final boolean json, final String clientDesc, final boolean keepAlive) throws EClientException {
    
    return new TRemoteResource(ip, port, name, type, journal, converter, appVersion, timeoutMillis, zz, json, clientDesc, keepAlive);
  }
  
  /**
   * locSkipNoErrMsg is assigned on an empty instance before doConstructor runs, so the flag is
   * already set during construction. No constructor takes it as an argument.
   */
  public static IRemoteResource createRemoteResource(final String ip, final int port, final String name, final String type, final IUdrIdentifierConverter converter, final IAppVersion appVersion,
      final IEventJournal journal, final int timeoutMillis, final boolean zz, final boolean json, final String clientDesc, final boolean keepAlive, final boolean locSkipNoErrMsg) throws EClientException {

    final TRemoteResource    rv= new TRemoteResource();
    rv.locSkipNoErrMsg= locSkipNoErrMsg;
    rv.doConstructor(ip, port, name, type, journal, converter, appVersion, timeoutMillis, zz, json, clientDesc, keepAlive);
    return rv;
  }

  /** Wersja wykorzystywana do celów debugowania
   * @param ip
   * @param port
   * @param name
   * @param type
   * @param converter
   * @param appVersion
   * @param journal
   * @param timeoutMillis
   * @param logDir
   * @param zz
   * @param json
   * @return
   * @throws EClientException
   */
  public static IRemoteResource createRemoteResourceDebug(String ip, int port, String name, String type, IUdrIdentifierConverter converter, IAppVersion appVersion, IEventJournal journal, int timeoutMillis, String logDir, boolean zz, boolean json) throws EClientException {
    // Debug variant: it takes logDir and has no clientDesc or keepAlive argument.
    return new TRemoteResource(ip, port, name, type, journal, converter, appVersion, timeoutMillis, logDir, zz, json);
  }
      
  /** Tworzy obiekt <code>IRemoteResource</code>. Obiekt ten umożliwia połączenie z zasobem na serwerze.<br/> 
   * 
   * @param ip
   * @param port
   *   Port serwera
   * @param zz 
   * 	 czy kompresować strumień komunikacji klient – serwer
   * @param json
   * 
   * @param clientStoreFile
   *   Plik magazynu kluczy klienta
   * @param clientStorePass
   *   Hasło magazynu kluczy klienta
   * @param name
   *   Nazwa zasobu na serwerze
   * @param type
   *   Typ zasobu
   * @param appVersion
   * @param journal
   *   Logi
   * @param timeoutMillis
   *   Ustala czas po jakim jeśli obsłużenie połączenie jeszcze trwa zostanie przerwane
   * @return
   *   Obiekt <code>IRemoteResource</code>, który reprezentuje zasób na serwerze a z którym można się przyłączyć
   * @throws Exception 
   */
  public static IRemoteResource createSslRemoteResource(final String ip, final int port, final String clientStoreFile, final String clientStorePass, 
  		final String trustedCertRepository, final String trustedCertRepositoryPassword,
      final String name, final String type, final IAppVersion appVersion, 
      final IEventJournal journal, final IUdrIdentifierConverter converter, final int timeoutMillis, final String clientDesc, final boolean zz, final boolean json) throws Exception {
    
    // SSL variant that takes key and trust stores as file paths. It is declared to throw
    // Exception, wider than the plain factories.
    return new TRemoteResource(ip, port, clientStoreFile, clientStorePass, trustedCertRepository, trustedCertRepositoryPassword, name, type, journal, converter, appVersion, timeoutMillis, clientDesc, zz, json);
  }
  
  public static IRemoteResource createSslRemoteResource(final String ip, final int port, final InputStream clientStoreStream, final String clientStorePass, 
  		final InputStream trustedCertRepositoryStream, final String trustedCertRepositoryPassword,
      final String name, final String type, final IAppVersion appVersion, 
      final IEventJournal journal, final IUdrIdentifierConverter converter, final int timeoutMillis, final String clientDesc, final boolean zz, final boolean json) throws Exception {
    
    // Same as the path variant, but the stores arrive as streams and are handed on unchanged.
    return new TRemoteResource(ip, port, clientStoreStream, clientStorePass, trustedCertRepositoryStream, trustedCertRepositoryPassword, name, type, journal, converter, appVersion, timeoutMillis, clientDesc, zz, json);
  }
  
  /** Tworzy żądanie zakończenia działania serwera.
   * @param ip
   *   Adres serwera
   * @param port
   *   Port Serwera
   * @param journal
   *  Logi
   * @param zz 
   * 	 czy kompresować strumień komunikacji klient – serwer
   * @param json
   * @return
   *   Obiekt <code>IRemoteServerStop</code>
   */
  public static IRemoteServerStop createStopRequest(String ip, int port, IEventJournal journal, boolean zz, boolean json) throws EClientException {
    // Stop request over a plain socket.
    return  new TRemoteServerStop( ip, port, journal, zz, json);
  }

  
  /** Tworzy żądanie zakończenia działania serwera z użyciem SSL.
   * @param ip
   *   Adres serwera
   * @param port
   *   Port Serwera
   * @param journal
   *  Logi
   * @param json
   *  
   * @param clientStoreFile
   *  
   * @param clientStorePass
   *  
   * @param trustedCertRepositoryFile
   *  
   * @param trustedCertRepositoryPassword
   *  
   * @return
   *   Obiekt <code>IRemoteServerStop</code>
   */
  public static IRemoteServerStop createStopRequest(String ip, int port, IEventJournal journal, boolean json, String clientStoreFile, String clientStorePass, String trustedCertRepositoryFile, String trustedCertRepositoryPassword) throws EClientException {
    // The stop object built here is always uncompressed. SSL is used only if all four store
    // strings are non-empty, otherwise stopServer falls back to a plain socket.
    return  new TRemoteServerStop( ip, port, journal, json, clientStoreFile, clientStorePass, trustedCertRepositoryFile, trustedCertRepositoryPassword);
  }

  /** Tworzy żądanie zakończenia działania serwera.
   * @param ip
   *   Adres serwera
   * @param port
   *   Port Serwera
   * @param journal
   *  Logi
   * @param zz 
   * 	 czy kompresować strumień komunikacji klient – serwer
   * @return
   *   Obiekt <code>IRemoteServerStop</code>
   */
  public static IRemoteServerStop createStopRequest(String ip, int port, IEventJournal journal, boolean zz) throws EClientException {
      // This overload always sends with json off.
      return  new TRemoteServerStop( ip, port, journal, zz, false);
  }
}
