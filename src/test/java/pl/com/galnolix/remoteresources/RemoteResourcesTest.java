/*
 * Runs resource servers and clients from the remoteresources factories on loopback and checks
 * their exchanges. TSumResource on the server side answers struct and iterator requests, and the
 * tests cover round trips both ways, the lock and registration rules, reconnecting with no server,
 * the debug client's timeout and TLS with client certificates. Every server a test starts is added
 * to servers and every client to clients. closeAll then closes the clients first and all servers
 * in parallel, so a test only has to register what it creates.
 */
package pl.com.galnolix.remoteresources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.appversioncontrol.TAppVersionFactory;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.remoteresources.client.EClientException;
import pl.com.galnolix.remoteresources.client.IRemoteResource;
import pl.com.galnolix.remoteresources.client.TRemoteClientFactory;
import pl.com.galnolix.remoteresources.server.AResourceServerSide;
import pl.com.galnolix.remoteresources.server.ETokenException;
import pl.com.galnolix.remoteresources.server.IRemoteTask;
import pl.com.galnolix.remoteresources.server.IResourcesServerController;
import pl.com.galnolix.remoteresources.server.TResourcesServerFactory;
import pl.com.galnolix.remoteresources.transmtypes.IReceiveData;
import pl.com.galnolix.udr.TBasicUdrStruct;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udrchannel.UdrChannelFactory;

/**
 * A resource server and its clients on loopback, over the XML channel (android.util.Xml, hence
 * Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteResourcesTest {

	/**
	 * TSumResource registers under this TYPE and NAME, and connect asks for the same TYPE, so
	 * registration succeeds only when the requested name matches NAME.
	 */
	private static final String TYPE = "Sumator";
	private static final String NAME = "Kasa1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final IEventJournal journal = EventJournalFactory.createTypeDependentEventJournal("", null);
	private final IAppVersion version = TAppVersionFactory.createAppVersion(1, 2, 3, 4);
	/**
	 * Filled by startServer, startSslServer, connect and some tests, and emptied of their
	 * resources by closeAll after each test.
	 */
	private final List<IResourcesServerController> servers = new ArrayList<>();
	private final List<IRemoteResource> clients = new ArrayList<>();

	/**
	 * The server side of the test: answers a struct with its text reversed, a struct "Ile"=n with an
	 * iterator of n rows, and an iterator with the sum and count of its "Wartosc" rows. Tasks need the
	 * lock.
	 */
	private static class TSumResource extends AResourceServerSide {
		TSumResource() {
			// Registers this resource under NAME and TYPE, which the client must ask for by the
			// same pair.
			init(NAME, TYPE);
		}

		@Override
		public void executeRemoteTask(IRemoteTask task) throws ETokenException {
			// The token is checked before anything is read, so a task from a client without the
			// lock fails with ETokenException and no data is touched.
			compareResourceToken(task);
			try {
				TBasicUdrStruct answer = new TBasicUdrStruct();
				// There are three kinds of request. An iterator task is summed. A struct with an
				// "Ile" field gets an iterator back. Any other struct is expected to carry "Tekst"
				// and gets the reversed text back.
				if (task.getRemoteTaskType() == IRemoteTask.RemoteTaskType.UdrClosableIterator) {
					UdrClosableIterator it = task.getUdrClosableIteratorTask();
					int sum = 0, count = 0;
					// Reads every row. For rows(150) this gives Ilosc 150 and Suma 1+2+…+150 =
					// 11325.
					while (it.next()) {
						sum += it.getCurrentValue().getFieldIntegerValue("Wartosc");
						count++;
					}
					answer.addIntegerValue("Suma", sum);
					answer.addIntegerValue("Ilosc", count);
					task.notifyUdrStructTask(answer);
				} else if (task.getUdrStructTask().hasField("Ile")) {
					// For example, Ile=5 answers with rows whose Wartosc values are 1 to 5.
					task.notifyUdrClosableIteratorTask(rows(task.getUdrStructTask().getFieldIntegerValue("Ile")));
				} else {
					String text = task.getUdrStructTask().getFieldStringValue("Tekst");
					// For example, "kask" comes back as "ksak".
					answer.addStringValue("Odwrotnie", new StringBuilder(text).reverse().toString());
					task.notifyUdrStructTask(answer);
				}
			} catch (Exception e) {
				// Only ETokenException may leave this method, so any other failure is wrapped in
				// an unchecked exception.
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected void onReleaseResource() {
		}
	}

	/**
	 * Row i carries Wartosc = i, so n rows sum to n(n+1)/2, and a reader can verify the order by
	 * counting.
	 */
	private static UdrClosableIterator rows(int n) {
		ArrayList<UdrStruct> list = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			TBasicUdrStruct row = new TBasicUdrStruct();
			row.addIntegerValue("Wartosc", i);
			list.add(row);
		}
		return UdrFactory.udrStructArrayList2ClosableIterator(list);
	}

	private static int freePort() throws Exception {
		// The port is free when this returns, but it is not reserved; the socket is already
		// closed.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Creates a plain server on a free port, registers one TSumResource and records the server for
	 * closeAll.
	 */
	private int startServer() throws Exception {
		int port = freePort();
		// pages of 2 rows, so an iterator of 5 goes to the client in 3 portions
		IResourcesServerController srv = TResourcesServerFactory.createResourcesServerController(journal, port, version,
				UdrChannelFactory.createIdConverter(), false, 0, false, false, 2, false);
		srv.addResourceServerSide(new TSumResource());
		servers.add(srv);
		return port;
	}

	/**
	 * Every client made here is recorded so closeAll closes it even when the test fails.
	 */
	private IRemoteResource connect(int port, String name) throws EClientException {
		// the factory hands (type, name) on in this order, as TBaseClientService does
		IRemoteResource res = TRemoteClientFactory.createRemoteResource("127.0.0.1", port, TYPE, name,
				UdrChannelFactory.createIdConverter(), version, journal, 10000, false, false, "test", false);
		clients.add(res);
		return res;
	}

	private static UdrStruct text(String s) {
		TBasicUdrStruct u = new TBasicUdrStruct();
		u.addStringValue("Tekst", s);
		return u;
	}

	@After
	public void closeAll() throws InterruptedException {
		// Clients are closed before their servers.
		for (IRemoteResource c : clients) {
			c.close();
		}
		// a server takes up to 5 s to close (its loop sleeps 5 s), so they close side by side
		List<Thread> closing = new ArrayList<>();
		for (IResourcesServerController s : servers) {
			Thread t = new Thread(s::close);
			t.start();
			closing.add(t);
		}
		for (Thread t : closing) {
			t.join();
		}
	}

	/**
	 * Polls for up to 10 s until connecting to the port is refused.
	 */
	private static void assertPortClosesSoon(int port) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// A successful connect means the server still listens, so the loop waits 200 ms and
			// tries again.
			try (Socket s = new Socket("127.0.0.1", port)) {
				Thread.sleep(200);
			} catch (java.net.ConnectException closed) {
				return;
			}
		}
		fail("serwer nadal przyjmuje połączenia");
	}

	/** Lock, a struct, an iterator each way, release; then the stop request stops the server. */
	@Test
	public void clientExchangesDataWithAServerResourceAndStopsTheServer() throws Exception {
		int port = startServer();
		IRemoteResource res = connect(port, NAME);
		// This matches the version 1, 2, 3, 4 given to the server in the version field.
		assertEquals("1.2.3.4", res.getServerAppVersion().toStringFormatted());
		// The lock must be taken before any task; registrationAndLockRules shows the refusal
		// without it.
		res.lock();

		assertEquals("ksak", res.sendStructAndReceiveStruct(text("kask")).getFieldStringValue("Odwrotnie"));

		// 150 rows are sent as an iterator, and the reply is a single summary struct.
		UdrStruct sum = res.sendIteratorAndReceiveUdrStruct(rows(150));
		assertEquals(Integer.valueOf(150), sum.getFieldIntegerValue("Ilosc"));
		assertEquals(Integer.valueOf(150 * 151 / 2), sum.getFieldIntegerValue("Suma"));

		TBasicUdrStruct ask = new TBasicUdrStruct();
		ask.addIntegerValue("Ile", 5);
		// Because the struct carries "Ile", the reply is an iterator rather than a struct.
		IReceiveData data = res.sendStructAndReceiveData(ask);
		assertEquals(IReceiveData.ReceiveDataType.UdrIterator, data.getDataType());
		UdrClosableIterator it = data.getReceiveDataAsIterator();
		int n = 0;
		while (it.next()) {
			// Comparing each value with a running counter checks both the count and the order
			// across all portions.
			assertEquals(Integer.valueOf(++n), it.getCurrentValue().getFieldIntegerValue("Wartosc"));
		}
		assertEquals(5, n);

		res.release();
		res.close();
		// Clearing the list stops closeAll from closing the already closed client a second time.
		clients.clear();

		// The stop request travels on its own connection. The server stays in servers, so closeAll
		// still calls close on it.
		TRemoteClientFactory.createStopRequest("127.0.0.1", port, journal, false).stopServer();
		assertPortClosesSoon(port);
	}

	/** Registration needs a known resource; tasks need the lock; the lock is held by one client. */
	@Test
	public void registrationAndLockRules() throws Exception {
		int port = startServer();
		try {
			// "Nieznany" is not a registered resource name; the server's reason reaches the client
			// in the cause's message.
			connect(port, "Nieznany");
			fail();
		} catch (EClientException e) {
			assertTrue(e.getMessage(), e.getCause().getMessage().contains("Brak zasobu: Nieznany"));
		}

		IRemoteResource first = connect(port, NAME);
		try {
			// No lock is held yet, so even a valid text request is refused.
			first.sendStructAndReceiveStruct(text("x"));
			fail();
		} catch (EClientException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nie jest zablokowany"));
		}
		first.lock();

		// A second client registers for the same resource while the first still holds its lock.
		IRemoteResource second = connect(port, NAME);
		try {
			second.lock();
			fail();
		} catch (EClientException e) {
			// Only a fragment of the server's message is checked.
			assertTrue(e.getMessage(), e.getMessage().contains("zaj"));
		}
		first.release();
		// Once the first client releases, the second can lock and work; the reverse of "a" is "a".
		second.lock();
		assertEquals("a", second.sendStructAndReceiveStruct(text("a")).getFieldStringValue("Odwrotnie"));
	}

	/**
	 * Returns live threads named "RemoteResourceReconnect" from the whole JVM, for comparison with
	 * an earlier snapshot.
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

	/** No server yet, reconnecting on: release says there is no connection, close ends the retries. */
	@Test
	public void releaseAndCloseWhileReconnectPending() throws Exception {
		List<Thread> before = reconnectThreads();
		// freePort gives a port where nothing listens, so the client can only start retrying.
		IRemoteResource res = TRemoteClientFactory.createRemoteResource("127.0.0.1", freePort(), TYPE, NAME,
				UdrChannelFactory.createIdConverter(), version, journal, 10000, true, false, "test", false);
		List<Thread> retrying = reconnectThreads();
		retrying.removeAll(before);
		// Exactly one new retry thread must belong to this client.
		assertEquals(1, retrying.size());
		try {
			res.release();
			fail();
		} catch (EClientException e) {
			assertEquals("Brak połączenia z serwerem", e.getMessage());
		}
		res.close();
		// Waits up to 2000 ms after close for the retry thread to end.
		retrying.get(0).join(2000);
		assertFalse(retrying.get(0).isAlive());
	}

	/** A server that never answers: the debug client's own timeout ends the registration. */
	@Test
	public void debugClientKeepsItsTimeout() throws Exception {
		// This socket is never accepted from, so a connection may be made but nothing ever
		// answers.
		try (ServerSocket silent = new ServerSocket(0)) {
			long start = System.currentTimeMillis();
			try {
				// The debug client is given a 2000 ms timeout and writes its log to a file in the
				// temporary folder.
				clients.add(TRemoteClientFactory.createRemoteResourceDebug("127.0.0.1", silent.getLocalPort(), TYPE, NAME,
						UdrChannelFactory.createIdConverter(), version, journal, 2000,
						new File(tmp.getRoot(), "debug.txt").getPath(), false, false));
				fail();
			} catch (EClientException expected) {
			}
			// The 20 s bound is far above the 2 s timeout, so it passes only if the registration
			// ended on its own timeout rather than hanging.
			assertTrue(System.currentTimeMillis() - start < 20000);
		}
	}

	/** keytool makes a key pair in a key store; the certificate goes to a JKS trust store of the other side. */
	private File keyPair(String alias, String storeType, String file) throws Exception {
		// The store is placed in the TemporaryFolder, which the rule deletes after the test.
		File store = new File(tmp.getRoot(), file);
		// Uses keytool from the running JDK's java.home, so no separate tool installation is
		// needed.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias,
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + alias, "-storetype", storeType,
				"-keystore", store.getPath(), "-storepass", "haslo123", "-keypass", "haslo123").redirectErrorStream(true)
				.start();
		// Output and error are merged and drained before waitFor so keytool cannot block on a full
		// pipe. A non-zero exit fails the test.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		return store;
	}

	private File trustStore(File keyStore, String storeType, String alias, String file) throws Exception {
		KeyStore ks = KeyStore.getInstance(storeType);
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "haslo123".toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("JKS");
		// Loading with nulls creates an empty store, which must exist before an entry can be
		// added.
		trust.load(null, null);
		// Only the certificate is copied, not the private key, so the file lets the other side
		// verify this party.
		trust.setCertificateEntry(alias, ks.getCertificate(alias));
		File f = new File(tmp.getRoot(), file);
		try (OutputStream out = new FileOutputStream(f)) {
			trust.store(out, "haslo123".toCharArray());
		}
		return f;
	}

	private int startSslServer(File serverKeys, File serverTrust, String acceptedCert) throws Exception {
		int port = freePort();
		IResourcesServerController srv = TResourcesServerFactory.createResourcesSSLServerController(journal, port, version,
				serverKeys.getPath(), "haslo123", serverTrust.getPath(), "haslo123", acceptedCert,
				UdrChannelFactory.createIdConverter(), 0, false, 0, false);
		srv.addResourceServerSide(new TSumResource());
		servers.add(srv);
		return port;
	}

	/** TLS with client certificates; the server talks only to the certificate it was told to accept. */
	@Test
	public void tlsServerServesOnlyTheNamedClientCertificate() throws Exception {
		// The server keys are kept in JKS and the client keys in PKCS12. Each trust store then
		// receives the other side's certificate.
		File serverKeys = keyPair("serwer", "JKS", "serwer.jks");
		File clientKeys = keyPair("kasa", "PKCS12", "kasa.p12");
		File serverTrust = trustStore(clientKeys, "PKCS12", "kasa", "serwer-zaufane.jks");
		File clientTrust = trustStore(serverKeys, "JKS", "serwer", "kasa-zaufane.jks");

		// keyPair gave the client certificate the name "CN=kasa", so this server accepts it.
		int port = startSslServer(serverKeys, serverTrust, "CN=kasa");
		IRemoteResource res = TRemoteClientFactory.createSslRemoteResource("127.0.0.1", port, clientKeys.getPath(),
				"haslo123", clientTrust.getPath(), "haslo123", TYPE, NAME, version, journal,
				UdrChannelFactory.createIdConverter(), 10000, null, false, false);
		clients.add(res);
		res.lock();
		// The reverse of "tls" is "slt", returned over the TLS connection.
		assertEquals("slt", res.sendStructAndReceiveStruct(text("tls")).getFieldStringValue("Odwrotnie"));
		res.release();

		// Same keys and trust stores, but this server accepts only "CN=inna-kasa". The client's
		// certificate does not match, so creating the client must throw.
		int otherPort = startSslServer(serverKeys, serverTrust, "CN=inna-kasa");
		try {
			clients.add(TRemoteClientFactory.createSslRemoteResource("127.0.0.1", otherPort, clientKeys.getPath(),
					"haslo123", clientTrust.getPath(), "haslo123", TYPE, NAME, version, journal,
					UdrChannelFactory.createIdConverter(), 10000, null, false, false));
			fail();
		} catch (EClientException expected) {
		}
	}
}
