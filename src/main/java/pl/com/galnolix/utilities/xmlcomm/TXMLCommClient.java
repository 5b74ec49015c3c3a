package pl.com.galnolix.utilities.xmlcomm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.utilities.xml.AXMLHandler;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;
import pl.com.galnolix.utilities.xml.TXMLElement;

/**
 * Klient wymiany dokumentów XML przez HTTP albo HTTPS (java.net).
 * Zapytanie XML jest wysyłane metodą POST, odpowiedź jest parsowana do drzewa IXMLElement.
 */
public class TXMLCommClient {

	private final String host;
	private final int connectTimeout;
	private final int readTimeout;
	private final IEventJournal eventLog;
	private final IXMLHandlerCreator handlerCreator;
	/**
	 * Fabryka gniazd z kluczem klienta z magazynu kluczy; null, gdy magazynu nie podano albo
	 * adres nie jest HTTPS.
	 */
	private final SSLSocketFactory sslSocketFactory;

	/**
	 * @param host adres usługi; adres zapytania to host z dopisaną nazwą usługi
	 * @param connectTimeout limit czasu nawiązania połączenia w ms
	 * @param readTimeout limit czasu czytania odpowiedzi w ms
	 * @param keyStoreFile plik magazynu kluczy z kluczem klienta HTTPS; pusty - bez klucza klienta
	 * @param keyStorePassword hasło magazynu kluczy i klucza
	 * @param keyAlias alias klucza klienta w magazynie
	 * @param eventLog dziennik zdarzeń
	 * @param handlerCreator fabryka obiektów zapisu i parsowania XML
	 * @throws EXMLCommException błąd adresu albo magazynu kluczy
	 */
	public TXMLCommClient(String host, int connectTimeout, int readTimeout, String keyStoreFile, String keyStorePassword,
			String keyAlias, IEventJournal eventLog, IXMLHandlerCreator handlerCreator) throws EXMLCommException {
		this.host = host;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.eventLog = eventLog;
		this.handlerCreator = handlerCreator;

		try {
			// The key store is used only for HTTPS; over plain HTTP the three values are ignored.
			boolean https = "https".equalsIgnoreCase(new URL(host).getProtocol());
			if (https && keyStoreFile != null && !keyStoreFile.isEmpty()) {
				sslSocketFactory = createSSLSocketFactory(keyStoreFile, keyStorePassword, keyAlias);
			} else {
				sslSocketFactory = null;
			}
		} catch (IOException ex) {
			throw new EXMLCommException("Nieprawidłowy adres usługi: \"" + host + "\"", ex);
		}
	}

	/**
	 * Wysyła dokument XML pod adres usługi i zwraca korzeń odpowiedzi.
	 */
	public IXMLElement sendAndReceive(TXMLElement request, TXMLCommProperty... properties)
			throws SocketTimeoutException, EXMLCommException {
		return exchange(host, request, properties);
	}

	/**
	 * Wysyła dokument XML pod adres usługi z dopisaną nazwą serwisu i zwraca korzeń odpowiedzi.
	 */
	public IXMLElement sendAndReceive(TXMLElement request, String service, TXMLCommProperty... properties)
			throws SocketTimeoutException, EXMLCommException {
		return exchange(host + service, request, properties);
	}

	/**
	 * Pobiera metodą GET dokument XML z adresu usługi z dopisaną nazwą serwisu.
	 */
	public IXMLElement receiveGet(String service) throws SocketTimeoutException, EXMLCommException {
		return exchange(host + service, null, new TXMLCommProperty[0]);
	}

	/**
	 * POST when request is given, GET otherwise. Only status 200 counts as success.
	 */
	private IXMLElement exchange(String address, TXMLElement request, TXMLCommProperty[] properties)
			throws SocketTimeoutException, EXMLCommException {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(address);
			connection = (HttpURLConnection) url.openConnection();
			if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
			}
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setDoInput(true);
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Pragma", "no-cache");

			byte[] data = null;
			if (request != null) {
				data = toBytes(request);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				connection.setRequestProperty("Content-Length", String.valueOf(data.length));
			} else {
				connection.setRequestMethod("GET");
			}
			// Caller properties go last, so they replace the defaults above (e.g. Content-Type).
			for (TXMLCommProperty property : properties) {
				connection.setRequestProperty(property.getName(), property.getValue());
			}

			eventLog.logEvent(Level.FINEST, "-> " + connection.getRequestMethod() + " " + address);
			if (data != null) {
				eventLog.logEvent(Level.FINEST, new String(data, "UTF-8"));
			}

			connection.connect();
			if (data != null) {
				OutputStream out = connection.getOutputStream();
				out.write(data);
				out.close();
			}

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				String responseMessage = connection.getResponseMessage();
				throw new EXMLCommException(String.format("Serwer zwrócił błąd: \"%d %s\"", responseCode,
						responseMessage == null ? "" : responseMessage));
			}

			byte[] response = readAll(connection.getInputStream());
			eventLog.logEvent(Level.FINEST, "<-");
			eventLog.logEvent(Level.FINEST, new String(response, "UTF-8"));
			return parse(response);

		} catch (SocketTimeoutException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new EXMLCommException("Błąd komunikacji z serwerem \"" + address + "\": " + ex.getMessage(), ex);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private byte[] toBytes(TXMLElement request) throws EXMLCommException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			handlerCreator.createHandler().writeXMLDocument(request, buffer, "UTF-8");
			return buffer.toByteArray();
		} catch (Exception ex) {
			throw new EXMLCommException("Błąd tworzenia dokumentu XML: " + ex.getMessage(), ex);
		}
	}

	private IXMLElement parse(byte[] response) throws EXMLCommException {
		try {
			AXMLHandler handler = handlerCreator.createHandler();
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			// Bez rozwijania zewnętrznych encji
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlReader.setContentHandler(handler);
			xmlReader.setErrorHandler(handler);
			// The encoding is taken from the document itself (UTF-8 when it declares none).
			xmlReader.parse(new InputSource(new ByteArrayInputStream(response)));
			return handler.getRootElement();
		} catch (SAXException ex) {
			throw new EXMLCommException("Serwer przysłał nieprawidłowy XML: " + ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new EXMLCommException(ex.getMessage(), ex);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			return buffer.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Server trust stays with the system defaults; the key store gives only the client key.
	 */
	private static SSLSocketFactory createSSLSocketFactory(String keyStoreFile, String keyStorePassword, String keyAlias)
			throws EXMLCommException {
		try {
			char[] password = keyStorePassword.toCharArray();
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = new FileInputStream(keyStoreFile);
			try {
				keyStore.load(in, password);
			} finally {
				in.close();
			}
			if (!keyStore.isKeyEntry(keyAlias)) {
				throw new EXMLCommException("Brak klucza \"" + keyAlias + "\" w magazynie kluczy \"" + keyStoreFile + "\"");
			}

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			KeyManager[] keyManagers = kmf.getKeyManagers();
			for (int i = 0; i < keyManagers.length; i++) {
				if (keyManagers[i] instanceof X509KeyManager) {
					keyManagers[i] = new TAliasKeyManager((X509KeyManager) keyManagers[i], keyAlias);
				}
			}

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers, null, null);
			return context.getSocketFactory();

		} catch (EXMLCommException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new EXMLCommException("Błąd magazynu kluczy \"" + keyStoreFile + "\": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Presents always the key under the given alias as the client key.
	 */
	private static class TAliasKeyManager implements X509KeyManager {
		private final X509KeyManager keyManager;
		private final String alias;

		TAliasKeyManager(X509KeyManager keyManager, String alias) {
			this.keyManager = keyManager;
			this.alias = alias;
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			return alias;
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return keyManager.chooseServerAlias(keyType, issuers, socket);
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return keyManager.getCertificateChain(alias);
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return keyManager.getClientAliases(keyType, issuers);
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			return keyManager.getPrivateKey(alias);
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return keyManager.getServerAliases(keyType, issuers);
		}
	}
}
