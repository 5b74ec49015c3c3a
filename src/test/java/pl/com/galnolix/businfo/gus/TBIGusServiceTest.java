/*
 * Each test runs between startStandIn and stopStandIn. startStandIn writes the host mapping,
 * creates the key material and replaces the JVM-wide default HTTPS socket factory. It also starts
 * the server. stopStandIn stops the server and puts the saved factory back, so later tests in the
 * same JVM see the usual trust again. The service is built with a reflective config proxy that
 * answers only the token lookup. Each check compares the returned record's fields with the ordered
 * list of SOAP operations the server logged.
 */
package pl.com.galnolix.businfo.gus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.utilities.xml.TXMLHandlerCreator;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.businfo.IBIDataRecord;
import pl.com.galnolix.businfo.IBIService;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.standin.gus.GusStandIn;

/**
 * The GUS lookup against the SOAP stand-in on 127.0.0.1:443. The service's host name stays in the
 * code; this JVM must run with -Djdk.net.hosts.file=FILE (the test writes the mapping of that name
 * to 127.0.0.1 into FILE) and may bind port 443. The server certificate is made here with keytool
 * and trusted through a trust store made here. Its category (the class itself) runs it in the
 * surefire execution that sets that file.
 */
@Category(TBIGusServiceTest.class)
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TBIGusServiceTest {

	private static final String HOST = "wyszukiwarkaregon.stat.gov.pl";
	/**
	 * The key the server accepts; any other token, such as "zly-klucz" below, is refused at login.
	 */
	private static final String KEY = "klucz-testowy";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GusStandIn gus;
	/**
	 * The default factory in force before the test, restored afterwards because
	 * setDefaultSSLSocketFactory changes every later HTTPS connection in the JVM.
	 */
	private SSLSocketFactory previousFactory;

	@Before
	public void startStandIn() throws Exception {
		String hosts = System.getProperty("jdk.net.hosts.file");
		// Stops at once with a message when the property is missing, since then the host name
		// would never resolve to the local server.
		assertNotNull("uruchom z -Djdk.net.hosts.file=<plik>", hosts);
		// Replaces the whole file with a single ASCII line mapping the host to 127.0.0.1.
		Files.write(new File(hosts).toPath(), ("127.0.0.1 " + HOST + "\n").getBytes(StandardCharsets.US_ASCII));

		File store = new File(tmp.getRoot(), "gus.p12");
		// keytool writes a two-day, 2048-bit RSA self-signed key pair into a PKCS12 file in the
		// temporary folder; the same store password is used to load the store and to unlock the
		// key for the key manager.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "gus",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "haslo123").redirectErrorStream(true)
				.start();
		// The merged output is read to its end before waitFor, so the child cannot block on a full
		// pipe; exit code 0 confirms the store was written.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "haslo123".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "haslo123".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		// Server side: the generated key, with default trust managers and random source.
		serverContext.init(kmf.getKeyManagers(), null, null);

		KeyStore trust = KeyStore.getInstance("PKCS12");
		// An empty in-memory store given only the generated certificate, so the client context
		// trusts exactly that server certificate.
		trust.load(null, null);
		trust.setCertificateEntry("gus", keys.getCertificate("gus"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, tmf.getTrustManagers(), null);
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// From here on, every HttpsURLConnection that gets no factory of its own uses this one,
		// until stopStandIn restores the saved factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

		gus = new GusStandIn(serverContext, KEY);
		gus.start(443);
	}

	@After
	public void stopStandIn() {
		// The null checks let cleanup run even when startStandIn failed before the server or the
		// saved factory was set.
		if (gus != null) {
			gus.stop();
		}
		if (previousFactory != null) {
			HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
		}
	}

	private static IBIService service(final String token) throws Exception {
		ISIngleSectionConfigParams cfg = (ISIngleSectionConfigParams) Proxy.newProxyInstance(
				ISIngleSectionConfigParams.class.getClassLoader(), new Class<?>[] { ISIngleSectionConfigParams.class },
				(proxy, method, args) -> {
					// Only readParamAsStringWithDefault with key "GUS_Token" gets an answer, the
					// given token; any other config call throws UnsupportedOperationException
					// named after the method, so the test fails if the service starts reading
					// another setting.
					if (method.getName().equals("readParamAsStringWithDefault") && "GUS_Token".equals(args[0])) {
						return token;
					}
					throw new UnsupportedOperationException(method.getName());
				});
		return new TBIGusService(cfg, EventJournalFactory.createTypeDependentEventJournal("", null), new TXMLHandlerCreator(),
				ETokenSet.Galnolix);
	}

	/** Log in, search by NIP, the full report of a legal person, log out. */
	@Test
	public void readsALegalPersonByNip() throws Exception {
		// The NIP goes in with dashes and comes back in the record as ten digits only.
		IBIDataRecord r = service(KEY).createTransaction().readData("526-025-02-74");
		assertEquals("PRZYKŁADOWA SPÓŁKA Z O.O.", r.getNameFirm());
		assertEquals("5260250274", r.getNip());
		// A legal person has no surname, so the field comes back empty rather than null.
		assertEquals("", r.getNameLast());
		assertEquals("00-950", r.getAddrPostalCode());
		assertEquals("Warszawa", r.getAddrCity());
		assertEquals("ul. Testowa", r.getAddrStreet());
		assertEquals("12", r.getAddrBuildingNo());
		assertEquals("3", r.getAddrApartmentNo());
		assertEquals("Śródmieście", r.getAddrGmina());
		assertEquals("biuro@przykladowa.example", r.getEmail());
		// One lookup sends login, search, one full report and logout, in that order.
		assertEquals(Arrays.asList("Zaloguj", "DaneSzukaj", "DanePobierzPelnyRaport", "Wyloguj"), gus.getOperations());
	}

	/**
	 * A natural person takes NIP and names from the personal report and the rest from the CEIDG
	 * report; an unknown NIP gives null; a refused key opens no session, so no logout is sent.
	 */
	@Test
	public void naturalPersonUnknownNipAndRefusedKey() throws Exception {
		// Between one search and the logout there are two full-report calls, one for each report
		// the record is assembled from.
		IBIDataRecord r = service(KEY).createTransaction().readData("7680002466");
		assertEquals("Usługi Krawieckie Anna Nowak", r.getNameFirm());
		assertEquals("Anna Maria", r.getNameFirst());
		assertEquals("Nowak", r.getNameLast());
		assertEquals("7680002466", r.getNip());
		assertEquals("91-001", r.getAddrPostalCode());
		assertEquals("Łódź", r.getAddrPostal());
		assertEquals(Arrays.asList("Zaloguj", "DaneSzukaj", "DanePobierzPelnyRaport", "DanePobierzPelnyRaport",
				"Wyloguj"), gus.getOperations());

		// A NIP the server does not know yields null rather than an exception.
		assertNull(service(KEY).createTransaction().readData("1234563218"));

		// Counting the operations first lets the check below look only at those sent by the
		// refused-key lookup.
		int before = gus.getOperations().size();
		assertNull(service("zly-klucz").createTransaction().readData("5260250274"));
		// Even after the login is refused the search is still sent; nothing follows it.
		assertEquals(Arrays.asList("Zaloguj", "DaneSzukaj"),
				gus.getOperations().subList(before, gus.getOperations().size()));
	}
}
