/*
 * Connects to a remote-resource service by trying each configured host in turn, plainly or over
 * SSL depending on which constructor supplied certificate settings, and keeps the first resource
 * that connects. The connection state lives in a synchronized flag, which the inner listener
 * updates when the resource reports a loss or a restore and then passes on to an optional caller
 * listener. connect must run before getResource, getServerVersion or sendAndReceiveEcho can return
 * anything useful; closeConnection releases, closes and drops the resource. The echo call runs
 * either inline or on a daemon thread while a blocking progress listener waits for it.
 */
package pl.com.galnolix.remoteresources.client;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.logging.Level;

import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.appversioncontrol.TAppVersionFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.progress.BlockingProgressListener;
import pl.com.galnolix.progress.EBlockingOperationAborted;
import pl.com.galnolix.progress.ProgressListener;
import pl.com.galnolix.remoteresources.transmtypes.IConnectionStateListener;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udrchannel.UdrChannelFactory;

/**
 * Klasa realizujaca ogólny interfejsu klienta komunikacji poprzez Usługę
 * Zdalnych Zasobów
 *
 */
public class TBaseClientService implements IBaseClientService {

    /**
     * A new instance is registered on each resource that is created. Each callback first updates
     * the shared status flag and then forwards the event to the listener from setStatusListener,
     * which is read at call time so that a replacement takes effect at once.
     */
    private class TLocConnectionListener implements IConnectionStateListener {

	public TLocConnectionListener() {
	}

	@Override
	public synchronized void connectionLost() {
	    setConnectionStatus(false);
	    if (locListener != null) {
		locListener.connectionLost();
	    }
	}

	@Override
	public synchronized void connectionRestored() {
	    setConnectionStatus(true);
	    if (locListener != null) {
		locListener.connectionRestored();
	    }
	}
    }
    protected String locServerResourceName = "";
    protected String locResourceDesc = "";
    protected IAppVersion locAppVersion = null;
    private boolean locConnectionStatus = false;
    protected IRemoteResource remoteRes = null;
    protected IEventJournal locLog = null;
    /**
     * Read on every connect, so a table set by updateHostTab is used from the next connect on.
     */
    private ISrvAdress[] locHostTab = new ISrvAdress[0];
    private IConnectionStateListener locListener = null;
    private boolean locIsCompressed = false;
    private boolean locIsJson = false;
    /**
     * Every constructor overwrites this default; the value is multiplied by 1000 before it reaches
     * the factory, so for example 30 becomes 30000.
     */
    private int locTimeout = 60000;
    /**
     * In the plain constructor the name fields are empty and the streams null, and connect tests
     * exactly that to pick plain mode.
     */
    private final String locSSLClientCert;
    private final InputStream locSSLClientCertIs;
    private final String locSSLTrustedRepository;
    private final InputStream locSSLTrustedRepositoryIs;
    private final String locSSLClientCertificatePass;
    private final String locSSLTrustedRepositoryPass;

    /**
     * konstruktor
     *
     * @param locHostTab tablica adresów, z których łączymy się z usługą
     * zdalnych zasobów
     * @param locLog objekt logowania zdarzeń
     * @param serverResourceName nazwa zasobu na serwerze usługi zdalnych zasobów
     * @param timeout czas oczekiwania na połączenie
     * @param isCompressed kompresja danych komunikacji(false domyślnie)
     * @param locAppVersion wersja aplikacji
     * @param resourceDesc nazwa zasobu definiowana przez użytkownika
     * @param locIsJson komunikacja JSON
     */
    protected TBaseClientService(ISrvAdress[] locHostTab, IEventJournal locLog,
            String serverResourceName, int timeout, boolean isCompressed, IAppVersion locAppVersion, String resourceDesc, boolean locIsJson) {
        this.locLog = locLog;
        this.locAppVersion = locAppVersion;
        this.locHostTab = locHostTab;
        this.locServerResourceName = new String(serverResourceName);
        locTimeout = timeout;
        locIsCompressed = isCompressed;
        this.locIsJson = locIsJson;
        // JSON forces compression off even when isCompressed is true.
        if (this.locIsJson) {
            locIsCompressed = false;
        }
        // Both name arguments must be non-null, because the String copy constructor throws on
        // null.
        this.locResourceDesc = new String(resourceDesc);
        this.locSSLClientCert = "";
        this.locSSLClientCertIs = null;
        this.locSSLTrustedRepository = "";
        this.locSSLTrustedRepositoryIs = null;
        this.locSSLClientCertificatePass = "";
        this.locSSLTrustedRepositoryPass = "";
    }

    /**
     * konstruktor komunikacji SSL
     *
     * @param locHostTab tablica adresów, z których łączymy się z usługą
     * zdalnych zasobów
     * @param locLog objekt logowania zdarzeń
     * @param serverResourceName nazwa zasobu na serwerze usługi zdalnych zasobów
     * @param locSslClientCertIs strumień certyfikatu klienta
     * @param locSslClientCertificatePass hasło klucza certyfikatu klienta
     * @param locSslTruststoreIs strumień certyfikatu CA repozytorium
     * @param locSslTruststoreCertificatePass hasło klucza certyfikatu CA
     * repozytorium
     * @param timeout czas oczekiwania na połączenie
     * @param locAppVersion wersja aplikacji klienta
     * @param locIsJson komunikacja JSON
     * @param resourceDesc nazwa zasobu definiowana przez użytkownika
     */
    protected TBaseClientService(ISrvAdress[] locHostTab, IEventJournal locLog,
            String serverResourceName, InputStream locSslClientCertIs,
            String locSslClientCertificatePass,
            InputStream locSslTruststoreIs,
            String locSslTruststoreCertificatePass,
            int timeout,
            IAppVersion locAppVersion,
            boolean locIsJson, String resourceDesc) {
        this.locLog = locLog;
        this.locAppVersion = locAppVersion;
        this.locHostTab = locHostTab;
        this.locServerResourceName = new String(serverResourceName);
        this.locSSLClientCert = "";
        this.locSSLClientCertificatePass = locSslClientCertificatePass;
        this.locSSLTrustedRepository = "";
        this.locSSLTrustedRepositoryPass = locSslTruststoreCertificatePass;

        // A stream without mark support is wrapped in BufferedInputStream so that mark can be
        // called on it; the field then holds the wrapper, not the caller's stream.
        if (locSslClientCertIs != null && !locSslClientCertIs.markSupported()) {
            this.locSSLClientCertIs = new BufferedInputStream(locSslClientCertIs);
        } else {
            this.locSSLClientCertIs = locSslClientCertIs;
        }
        // Marks the stream's current position before any connection attempt reads from it.
        if (this.locSSLClientCertIs != null) {
            this.locSSLClientCertIs.mark(0);
        }

        if (locSslTruststoreIs != null && !locSslTruststoreIs.markSupported()) {
            this.locSSLTrustedRepositoryIs = new BufferedInputStream(locSslTruststoreIs);
        } else {
            this.locSSLTrustedRepositoryIs = locSslTruststoreIs;
        }
        if (this.locSSLTrustedRepositoryIs != null) {
            this.locSSLTrustedRepositoryIs.mark(0);
        }
        locTimeout = timeout;
        // The SSL constructors always turn compression off, whatever the JSON setting.
        locIsCompressed = false;
        this.locIsJson = locIsJson;
        this.locResourceDesc = new String(resourceDesc);
    }

    /**
     * konstruktor komunikacji SSL
     *
     * @param locHostTab tablica adresów, z których łączymy się z usługą
     * zdalnych zasobów
     * @param locLog objekt logowania zdarzeń
     * @param serverResourceName nazwa zasobu na serwerze usługi zdalnych zasobów
     * @param locSslClientCert nazwa pliku certyfikatu klienta
     * @param locSslClientCertificatePass hasło klucza certyfikatu klienta
     * @param locSslTruststore nazwa pliku certyfikatu CA repozytorium
     * @param locSslTruststoreCertificatePass hasło klucza certyfikatu CA
     * repozytorium
     * @param timeout czas oczekiwania na połączenie
     * @param locAppVersion wersja aplikacji klienta
     * @param locIsJson komunikacja JSON
     * @param resourceDesc nazwa zasobu definiowana przez użytkownika
     */
    protected TBaseClientService(ISrvAdress[] locHostTab, IEventJournal locLog,
            String serverResourceName, String locSslClientCert,
            String locSslClientCertificatePass,
            String locSslTruststore,
            String locSslTruststoreCertificatePass,
            int timeout,
            IAppVersion locAppVersion,
            boolean locIsJson, String resourceDesc) {
        this.locLog = locLog;
        this.locAppVersion = locAppVersion;
        this.locHostTab = locHostTab;
        this.locServerResourceName = new String(serverResourceName);
        this.locTimeout = timeout;
        this.locIsCompressed = false;
        this.locIsJson = locIsJson;
        this.locResourceDesc = new String(resourceDesc);
        // File-name variant: the streams stay null, and connectSSL uses these names when the
        // client certificate name is non-empty.
        this.locSSLClientCert = locSslClientCert;
        this.locSSLClientCertIs = null;
        this.locSSLClientCertificatePass = locSslClientCertificatePass;
        this.locSSLTrustedRepository = locSslTruststore;
        this.locSSLTrustedRepositoryIs = null;
        this.locSSLTrustedRepositoryPass = locSslTruststoreCertificatePass;
    }

    /**
     * Metoda pozwalająca nawiązać połączenie z dostępnymi serwerami
     */
    private void connectNormal() {
        // Hosts are tried in array order, and the loop stops at the first one that succeeds. A
        // failure logs the error and sets the status to false. Because remoteRes is assigned only
        // when the factory returns, a failed attempt leaves the previous resource in place.
        for (int i = 0; i < locHostTab.length; i++) {
            try {
                String ip = locHostTab[i].getIp();
                int port = locHostTab[i].getPort();
                if (locLog != null) {
                    locLog.logEvent(Level.INFO, 
                            "Proba polaczenia z serwerem o adresie:  " + ip + ":" + Integer.toString(port));
                }
                // Example: a locTimeout of 60 is passed as 60000.
                remoteRes = TRemoteClientFactory.createRemoteResource(
                        ip,
                        port,
                        TRemoteClientCommWorker.getStoreChainServerType(),
                        locServerResourceName,
                        UdrChannelFactory.createIdConverter(),
                        locAppVersion,
                        locLog,
                        locTimeout * 1000,
                        false,
                        locIsCompressed,
                        locResourceDesc,
                        locIsJson);
                // The status is set before the listener is registered, so the flag already reads
                // true when the listener is attached.
                setConnectionStatus(true);
                remoteRes.setConnectionListener(new TLocConnectionListener());
                
                if (locLog != null) {
                    locLog.logEvent(Level.INFO, 
                            "Jest polaczenie z serwerem o adresie:  " + ip + ":" + Integer.toString(port));
                }
            } catch (EClientException e) {
                if (locLog != null) {
                    locLog.logEvent(Level.SEVERE, "Błąd połączenia z serwerem", e);
                }
                setConnectionStatus(false);
            }
            if (getConnectionStatus()) {
		break;
	    }
        }
    }

    /**
     * Metoda pozwalająca nawiązać połączenie z dostępnymi serwerami zdalnych zasobów
     */
    private void connectSSL() {
        for (int i = 0; i < locHostTab.length; i++) {
            try {
                String ip = locHostTab[i].getIp();
                int port = locHostTab[i].getPort();
                if (locLog != null) {
                    locLog.logEvent(Level.INFO, 
                            "Proba polaczenia z serwerem o adresie:  " + ip + ":" + Integer.toString(port));
                }
                // A certificate file name takes precedence over a certificate stream when both are
                // set.
                if (!this.locSSLClientCert.isEmpty()) {
                    remoteRes = TRemoteClientFactory.createSslRemoteResource(
                            ip,
                            port,
                            locSSLClientCert,
                            locSSLClientCertificatePass,
                            locSSLTrustedRepository,
                            locSSLTrustedRepositoryPass,
                            TRemoteClientCommWorker.getStoreChainServerType(),
                            locServerResourceName,
                            locAppVersion,
                            locLog,
                            UdrChannelFactory.createIdConverter(),
                            locTimeout * 1000,
                            null,
                            false,
                            locIsJson);
                } else if (locSSLClientCertIs != null) {
                    remoteRes = TRemoteClientFactory.createSslRemoteResource(
                            ip,
                            port,
                            locSSLClientCertIs,
                            locSSLClientCertificatePass,
                            locSSLTrustedRepositoryIs,
                            locSSLTrustedRepositoryPass,
                            TRemoteClientCommWorker.getStoreChainServerType(),
                            locServerResourceName,
                            locAppVersion,
                            locLog,
                            UdrChannelFactory.createIdConverter(),
                            locTimeout * 1000,
                            null,
                            false,
                            locIsJson);
                }

                setConnectionStatus(true);
                remoteRes.setConnectionListener(new TLocConnectionListener());

                if (locLog != null) {
                    locLog.logEvent(Level.INFO, 
                            "Jest polaczenie z serwerem o adresie:  " + ip + ":" + Integer.toString(port));
                }

            } catch (Exception e) {
                if (locLog != null) {
                    locLog.logEvent(Level.SEVERE, "Błąd połączenia z serwerem", e);
                }
                setConnectionStatus(false);
            }
            if (getConnectionStatus()) {
                break;
            }
        }
    }

    /**
     * Metoda pozwalająca nawiązać połączenie z dostępnymi serwerami zdalnych zasobów
     */
    @Override
    public void connect() {
        // Plain mode is chosen only when there is no client certificate name and no client
        // certificate stream. Example: the stream constructor given a null client stream but a
        // truststore stream still connects plainly.
        if (locSSLClientCert.isEmpty() && locSSLClientCertIs == null) {
            connectNormal();
        } else {
            connectSSL();
        }
    }

    /**
     * Returns false while no resource exists.
     */
    public boolean isSendReceiveTimeout() {
        if (remoteRes != null) {
            return remoteRes.isSendReceiveTimeout();
        }
        return false;
    }

    /**
     * Metoda zamykająca połączenie z usługą zdalnych zasobów
     */
    @Override
    public void closeConnection() {
	// close sits in finally so that it runs even when release throws. Afterwards the resource is
	// dropped and getResource returns null. The status flag is left unchanged, but
	// sendAndReceiveEcho also needs a resource, so it then reports no connection.
	if (remoteRes != null) {
	    try {
		remoteRes.release();
	    } catch (EClientException e) {
		if (locLog != null) {
		    locLog.logEvent(Level.SEVERE,
			    "Błąd podczas zamykania połączenia", e);
		}
	    } finally {
		if (remoteRes != null) {
		    remoteRes.close();
		}
	    }
	}
	remoteRes = null;
    }

    /**
     * Metoda aktualizująca tablicę adresów, z których łączymy się z usługą
     * komunikacji zdalnych zasobów
     *
     * @param locHostTab tablica adresów, z których łączymy się z usługą
     * komunikacji zdalnych zasobów
     */
    @Override
    public void updateHostTab(TBaseClientService.ISrvAdress[] locHostTab) {
        // Only stores the table; no reconnect happens until connect is called again.
        this.locHostTab = locHostTab;
    }

    /**
     * Metoda ustawiająca status połączenia z serwerem
     *
     * @param locConnectionStatus nowy status połączenia z serwerem
     */
    private synchronized void setConnectionStatus(boolean locConnectionStatus) {
        this.locConnectionStatus = locConnectionStatus;
    }

    /**
     * Metoda definiująca interfejs adresu serwera, z którym mamy się łączyć
     *
     */
    public interface ISrvAdress {

        /**
         * Metoda zwraca informację o IP serwera
         *
         * @return IP serwera
         */
        public String getIp();

        /**
         * Metoda zwraca informację o numerze portu serwera w którym realizuje
         * połączenie z klientem
         *
         * @return numer portu serwera w którym realizuje połączenie z klientem
         */
        public int getPort();
    }

    @Override
    public synchronized boolean getConnectionStatus() {
        return locConnectionStatus;
    }

    @Override
    public IRemoteResource getResource() {
        return remoteRes;
    }

    @Override
    public void setStatusListener(IConnectionStateListener locListener) {
        // Reports the current status to the new listener immediately, so it starts in step with
        // the connection; passing null just detaches the previous listener.
        this.locListener = locListener;
        if (this.locListener != null) {
	    if (getConnectionStatus()) {
		this.locListener.connectionRestored();
	    } else {
		this.locListener.connectionLost();
	    }
        }
    }

    @Override
    public IAppVersion getServerVersion() {
	// Returns a null-version object instead of null when no resource exists.
	return (remoteRes != null) ? remoteRes.getServerAppVersion()
		: TAppVersionFactory.createNullAppVersion();
    }

    /**
     * Carries its input and output in package-private fields: sendAndReceiveEcho sets toSend and
     * listener before run, and reads received and retErr after it.
     */
    static class RunSendAndReceiveEcho implements Runnable {

	UdrStruct toSend = null;
	UdrStruct received = null;
	EClientException retErr = null;
	BlockingProgressListener listener = null;
	private IRemoteResource locRemRes;
	private IEventJournal locLog;

	public RunSendAndReceiveEcho(IRemoteResource locRemRes, IEventJournal locLog) {
	    this.locRemRes = locRemRes;
	    this.locLog = locLog;
	}

	@Override
	public void run() {
	    try {
		TBasicUdrStruct struct = TRemoteClientCommWorker
			.createUdr(TRemoteClientCommWorker.CommandType.echo);

		// The caller's struct is nested under "Params" inside an echo command, and progress goes
		// to 50 percent just before the send.
		struct.addStructValue("Params", toSend);
		if (listener !=null) {
		    listener.setOperationProgress(ProgressListener.ProgressValueType.PERCENT, 50);
		}
		UdrStruct struct1 = locRemRes.sendStructAndReceiveStruct(struct);
		// received is set only for an OK result; otherwise the response is handed to
		// generateException.
		if (!TRemoteClientCommWorker.isResultOK(struct1)) {
		    TRemoteClientCommWorker.generateException(struct1);
		} else {

		    received = struct1.getFieldStructValue("Return");
		    if (listener !=null) {
		        listener.setOperationProgress(ProgressListener.ProgressValueType.PERCENT, 100);
		    }

		}
	    } catch (EClientException e) {
		if (locLog != null) {
		    locLog.logEvent(Level.SEVERE,
			    "Błąd przy pobieraniu informacji z serwera", e);
		}
		// Errors are stored rather than thrown, because on the worker thread nobody could catch
		// them; the caller rethrows retErr. A UdrException is wrapped in an EClientException.
		retErr = e;
	    } catch (UdrException e) {
		if (locLog != null) {
		    locLog.logEvent(Level.SEVERE,
			    "Błąd przy pobieraniu informacji z serwera", e);
		}
		retErr = new EClientException(
			"Błąd przy pobieraniu informacji z serwera", e);
	    } finally {
		// The listener is released in finally so that the waiting block call returns on failure
		// too. With AbstractBlockingListener, the synchronized stop flag makes the fields written
		// before release visible to the thread that wakes from block.
		if (listener != null) {
		    listener.release();
		}
	    }
	}
    }

    @Override
    public UdrStruct sendAndReceiveEcho(UdrStruct toSend, BlockingProgressListener listener)
	    throws EClientException {
	// Needs both a resource and a true status; otherwise control falls through to the
	// no-connection error below.
	if ((remoteRes != null) && getConnectionStatus()) {
	    RunSendAndReceiveEcho echo = new RunSendAndReceiveEcho(remoteRes, locLog);
	    echo.toSend = toSend;
	    echo.listener = listener;
	    // With a listener, progress starts at 10 percent and the work runs on its own thread;
	    // without one, it runs inline on the calling thread.
	    if (listener != null) {
	        listener.setOperationProgress(ProgressListener.ProgressValueType.PERCENT, 10);

		Thread thread = new Thread(echo, "SendAndReceiveEcho");
		// Daemon, so it does not keep the JVM alive. If block throws, this thread keeps running to
		// its end and its result is never read.
		thread.setDaemon(true);
		thread.start();
		try {
		    listener.block();
		} catch (EBlockingOperationAborted e) {
		    if (locLog != null) {
			locLog.logEvent(Level.SEVERE,
				"Błąd przy pobieraniu informacji z serwera, operacja przerwana");
		    }
		    // An aborted wait reaches the caller as an EClientException.
		    throw new EClientException(
			    "Błąd przy pobieraniu informacji z serwera, operacja przerwana");
		}
	    } else {
		echo.run();
	    }
	    // The stored error wins over the result. If there is neither an error nor a result, the
	    // method falls through and throws the no-connection exception.
	    if (echo.retErr != null) {
		throw echo.retErr;
	    }
	    if (echo.received != null) {
	        return echo.received;
	    }
	}
	if (locLog != null) {
	    locLog.logEvent(Level.SEVERE,
		    "Błąd przy pobieraniu informacji z serwera, brak połączenia");
	}
	throw new EClientException(
		"Błąd przy pobieraniu informacji z serwera, brak połączenia");
    }
}
