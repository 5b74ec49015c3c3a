/*
 * Drives a card payment terminal over four TCP ports. The code opens client connections to the
 * terminal on ports 5188, 5189 and 5191, with 5188 and 5191 optionally over TLS, and a background
 * thread accepts the terminal's own connection on port 5190 from a server socket the caller
 * supplies. openConnection must run before any request method. Each request method builds tagged
 * packets with TElavon2Tag and TElavon2Packet, sends them through writeToPED, and gets replies
 * through readFromPED or getPacket. Streams are static and so shared by every instance, while
 * sockets are per instance, and after each complete read a client port is closed and reopened.
 */
package pl.com.galnolix.cardpayment.elavon2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TElavon2Terminal {

	/**
	 * Static streams shared by all instances; writeToPED and readFromPED pick one by the
	 * CONNECTION_PORT value, and closeConnection sets them back to null.
	 */
	static private InputStream IS_PORT_5189 = null;
	static private InputStream IS_PORT_5188 = null;
	static private InputStream IS_PORT_5191 = null;
	static private OutputStream OS_PORT_5189 = null;
	static private OutputStream OS_PORT_5188 = null;
	static private OutputStream OS_PORT_5191 = null;
	/**
	 * Set by the server thread once the terminal connects on port 5190, and cleared again by
	 * releaseServer and closeConnection.
	 */
	static private DataInputStream DIS_PORT_5190 = null;
	static private DataOutputStream DOS_PORT_5190 = null;

	/**
	 * Only client ports have numbers here; port 5190 comes from the server socket passed to the
	 * constructor.
	 */
	static private int PORT_5189 = 5189;
	static private int PORT_5188 = 5188;
	static private int PORT_5191 = 5191;

	private Socket socket_5189 = null;
	private Socket socket_5188 = null;
	private Socket socket_5190 = null;
	private Socket socket_5191 = null;
	/**
	 * For ports 5188 and 5191 only the plain or only the SSL socket is set, depending on
	 * sslConnection.
	 */
	private SSLSocket socket_5191_SSL = null;
	private SSLSocket socket_5188_SSL = null;

	/**
	 * Created by openConnection for PORT_5190 or PORT_ALL, and stopped through terminate in
	 * closeConnection.
	 */
	Thread pedServerThread = null;
	TElavonPEDServer pedServerRunnable = null;

    /**
     * Used both to load the keystore file and to store it again after new terminal certificates
     * are added.
     */
    private String keystorePassword = "";

    /**
     * Holds the last packet read on port 5190 until getPacket takes it and resets it to null.
     */
    TElavon2Packet packetFromServer = null;

	/**
	 * Wraps the default trust manager and records the chain the server presents before delegating,
	 * so after a failed handshake openConnection can still fetch that chain through
	 * getAcceptedIssuers; it returns null until a server check has run.
	 */
	private static class TrustManager implements X509TrustManager {

		private X509TrustManager delegate;
		private X509Certificate[] chain;

		TrustManager(X509TrustManager delegate) {
			this.delegate = delegate;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return chain;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certificate, String str) throws CertificateException {
			// Only server checks occur, since this manager is used solely for client sockets in
			// openConnection.
			throw new UnsupportedOperationException();
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificate, String str) throws CertificateException {
			// Saving the chain first keeps it available even when the delegate throws and the
			// handshake fails.
			this.chain = certificate;
			delegate.checkServerTrusted(certificate, str);
		}
	}

	/**
	 * Each certificate must verify against the next one's public key, and the last against the
	 * root's key; for a chain of leaf and intermediate, the leaf is checked with the
	 * intermediate's key and the intermediate with the root's. A null or empty chain, a null root
	 * or any verify exception gives false.
	 */
	private static boolean isIssuedByTerminalRoot(X509Certificate[] chain, X509Certificate root) {
		if (chain == null || chain.length == 0 || root == null) {
			return false;
		}
		try {
			for (int i = 0; i < chain.length - 1; i++) {
				chain[i].verify(chain[i + 1].getPublicKey());
			}
			chain[chain.length - 1].verify(root.getPublicKey());
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private final IEventJournal log;
	private final String cfgTerminalIP;
	/**
	 * Used unchanged as the connect timeout and as the read timeout of TLS sockets.
	 */
	private final int cfgTimeoutSec;
	/**
	 * Keystore file in the data directory, read on each TLS open and rewritten when terminal
	 * certificates are accepted.
	 */
	private String keystorePath;
	/**
	 * Owned by the caller; this class accepts on it but never closes it.
	 */
	private final ServerSocket server_socket_5190;
	boolean sslConnection;

	/**
	 * PORT_ALL opens 5188, 5189 and 5190 but not 5191, which opens only when asked for alone;
	 * closeConnection with PORT_ALL closes all four.
	 */
	enum CONNECTION_PORT {PORT_5188, PORT_5189, PORT_5190, PORT_5191, PORT_ALL};

	/**
	 * Only stores settings and builds the keystore path; no connection is made until
	 * openConnection.
	 */
	TElavon2Terminal(
			IEventJournal log,
			String dataDir,
			String cfgTerminalIP,
			int cfgTimeoutSec,
			ServerSocket server_socket_5190,
			boolean sslConnection) {

		this.log = log;
		this.cfgTerminalIP = cfgTerminalIP;
		this.cfgTimeoutSec = cfgTimeoutSec;
        keystorePath = TTools.prepareDir(dataDir) + "elavonClient.jks";
        this.server_socket_5190 = server_socket_5190;
		this.sslConnection = sslConnection;
	}

	/**
	 * Opens the connections for the chosen port or group, using TLS for 5188 and 5191 when
	 * sslConnection is set; plain sockets are used otherwise and always for 5189.
	 */
	public void openConnection(CONNECTION_PORT port) throws ECardPaymentException {
		try {
			File keyfile = null;
			KeyStore ks = null;
		    X509Certificate terminalCert = null;
		    SSLContext ctx = null;
		    X509TrustManager defaultTrustManager = null;
		    TrustManager tm = null;
			// The TLS context is built only for ports that can use TLS; its trust comes solely
			// from the keystore file, and the terminalroot certificate is kept for the fallback
			// check.
			if (sslConnection && (
					port == CONNECTION_PORT.PORT_ALL ||
					port == CONNECTION_PORT.PORT_5188 ||
					port == CONNECTION_PORT.PORT_5191)) {
				keyfile = new File(keystorePath);
				InputStream fis = new FileInputStream(keyfile);
				ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(fis, keystorePassword.toCharArray());
				fis.close();
				terminalCert = (X509Certificate) ks.getCertificate("terminalroot");

				ctx = SSLContext.getInstance("TLS");
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init(ks);
				defaultTrustManager = (X509TrustManager)factory.getTrustManagers()[0];
				tm = new TrustManager(defaultTrustManager);
				// Null key managers mean no client certificate is offered, and null lets the
				// default random source be used.
				ctx.init(null, new TrustManager[]{tm}, null);

			}

			if (port == CONNECTION_PORT.PORT_ALL || port == CONNECTION_PORT.PORT_5188) {
				if (sslConnection) {
					socket_5188_SSL = (SSLSocket) ctx.getSocketFactory().createSocket(
							cfgTerminalIP, PORT_5188);
					socket_5188_SSL.setEnabledProtocols(new String[]{"",""});
					socket_5188_SSL.setSoTimeout(cfgTimeoutSec);
					// If the handshake fails, the chain the terminal sent is checked against
					// terminalroot; when it verifies, each certificate is added under the alias of
					// terminal IP, a dash and the subject name, the file is saved and reloaded,
					// and a fresh context, socket and handshake are tried once more.
					try {
						socket_5188_SSL.startHandshake();
					} catch (SSLException ex) {
						X509Certificate[] serverCerts = tm.getAcceptedIssuers();
						boolean valid = false;
						// A null chain means the handshake failed before the server certificate
						// check ran.
						if (serverCerts == null) {
							throw new ECardPaymentException("Błąd podczas odczytu certyfikatów terminala");
						}
						valid = isIssuedByTerminalRoot(serverCerts, terminalCert);
						if (valid) {
							for (int i = 0; i < serverCerts.length; i++) {
								X509Certificate srvCert = serverCerts[i];
								ks.setCertificateEntry(cfgTerminalIP + "-" + srvCert.getSubjectDN().getName(), srvCert);
								// The keystore is stored after each added entry, so the file ends
								// up holding all of them.
								OutputStream out = new FileOutputStream(keystorePath);
								ks.store(out, keystorePassword.toCharArray());
								out.close();
							}
							// Reloading from the saved file gives the new trust manager the added
							// certificates.
							InputStream fis = new FileInputStream(keyfile);
							ks = KeyStore.getInstance(KeyStore.getDefaultType());
							ks.load(fis, keystorePassword.toCharArray());
							fis.close();

							ctx = SSLContext.getInstance("TLS");
							TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
							factory.init(ks);
							defaultTrustManager = (X509TrustManager)factory.getTrustManagers()[0];
							tm = new TrustManager(defaultTrustManager);
							ctx.init(null, new TrustManager[]{tm}, null);
							socket_5188_SSL = (SSLSocket) ctx.getSocketFactory().createSocket(
									cfgTerminalIP, PORT_5188);
							socket_5188_SSL.setEnabledProtocols(new String[]{"",""});
							socket_5188_SSL.setSoTimeout(cfgTimeoutSec);
							socket_5188_SSL.setKeepAlive(true);
							socket_5188_SSL.startHandshake();
						} else {
							throw new ECardPaymentException("Niezgodny certyfikat terminala");
						}
					}
					OS_PORT_5188 = socket_5188_SSL.getOutputStream();
					IS_PORT_5188 = socket_5188_SSL.getInputStream();
				} else {
					// Plain socket: connect waits cfgTimeoutSec, reads wait 10000 ms, and linger 0
					// makes close reset the connection instead of a normal shutdown.
					socket_5188 = new Socket();
					socket_5188.connect(new InetSocketAddress(
							cfgTerminalIP, PORT_5188), cfgTimeoutSec);
					socket_5188.setKeepAlive(true);
					socket_5188.setSoLinger(true, 0);
					socket_5188.setSoTimeout(10000);
					socket_5188.setTcpNoDelay(true);
					OS_PORT_5188 = socket_5188.getOutputStream();
					IS_PORT_5188 = socket_5188.getInputStream();
				}
			}
			// Same handshake fallback as port 5188, but taken only when PORT_5191 is requested on
			// its own.
			if (port == CONNECTION_PORT.PORT_5191) {
				if (sslConnection) {
					socket_5191_SSL = (SSLSocket) ctx.getSocketFactory().createSocket(
							cfgTerminalIP, PORT_5191);
					socket_5191_SSL.setEnabledProtocols(new String[]{"",""});
					socket_5191_SSL.setSoTimeout(cfgTimeoutSec);
					try {
						socket_5191_SSL.startHandshake();
					} catch (SSLException ex) {
						X509Certificate[] serverCerts = tm.getAcceptedIssuers();
						boolean valid = false;
						if (serverCerts == null) {
							throw new ECardPaymentException("Błąd podczas odczytu certyfikatów terminala");
						}
						valid = isIssuedByTerminalRoot(serverCerts, terminalCert);
						if (valid) {
							for (int i = 0; i < serverCerts.length; i++) {
								X509Certificate srvCert = serverCerts[i];
								ks.setCertificateEntry(cfgTerminalIP + "-" + srvCert.getSubjectDN().getName(), srvCert);
								OutputStream out = new FileOutputStream(keystorePath);
								ks.store(out, keystorePassword.toCharArray());
								out.close();
							}
							InputStream fis = new FileInputStream(keyfile);
							ks = KeyStore.getInstance(KeyStore.getDefaultType());
							ks.load(fis, keystorePassword.toCharArray());
							fis.close();

							ctx = SSLContext.getInstance("TLS");
							TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
							factory.init(ks);
							defaultTrustManager = (X509TrustManager)factory.getTrustManagers()[0];
							tm = new TrustManager(defaultTrustManager);
							ctx.init(null, new TrustManager[]{tm}, null);
							socket_5191_SSL = (SSLSocket) ctx.getSocketFactory().createSocket(
									cfgTerminalIP, PORT_5191);
							socket_5191_SSL.setEnabledProtocols(new String[]{"",""});
							socket_5191_SSL.setSoTimeout(cfgTimeoutSec);
							socket_5191_SSL.setKeepAlive(true);
							socket_5191_SSL.startHandshake();
						} else {
							throw new ECardPaymentException("Niezgodny certyfikat terminala");
						}
					}
					OS_PORT_5191 = socket_5191_SSL.getOutputStream();
					IS_PORT_5191 = socket_5191_SSL.getInputStream();
				} else {
					socket_5191 = new Socket();
					socket_5191.connect(new InetSocketAddress(
							cfgTerminalIP, PORT_5191), cfgTimeoutSec);
					socket_5191.setKeepAlive(true);
					socket_5191.setSoLinger(true, 0);
					socket_5191.setSoTimeout(10000);
					socket_5191.setTcpNoDelay(true);
					OS_PORT_5191 = socket_5191.getOutputStream();
					IS_PORT_5191 = socket_5191.getInputStream();
				}
			}
			// Status port, never TLS, with a fixed 15000 ms read timeout.
			if (port == CONNECTION_PORT.PORT_ALL || port == CONNECTION_PORT.PORT_5189) {
				socket_5189 = new Socket();
				socket_5189.connect(new InetSocketAddress(
						cfgTerminalIP, PORT_5189), cfgTimeoutSec);
				socket_5189.setKeepAlive(true);
				socket_5189.setSoLinger(true, 0);
				socket_5189.setTcpNoDelay(true);
				socket_5189.setSoTimeout(15000);
				OS_PORT_5189 = socket_5189.getOutputStream();
				IS_PORT_5189 = socket_5189.getInputStream();
			}

			// A new server thread starts on each call for this port, including each PORT_ALL call.
			if (port == CONNECTION_PORT.PORT_ALL || port == CONNECTION_PORT.PORT_5190) {
				pedServerRunnable = new TElavonPEDServer();
				pedServerThread = new Thread(pedServerRunnable, "TElavon2TerminalServerTread");
				pedServerThread.start();
			}
		} catch (Exception ex) {
		    ex.printStackTrace();
			throw new ECardPaymentException("Błąd podczas nazwiązania połączenia", ex);
		}
	}

	/**
	 * Closes the sockets and clears the streams of the chosen ports, swallowing any exception. For
	 * 5190 it only asks the server thread to stop; the thread ends after its current accept, which
	 * waits up to 1000 ms, and the accepted socket stays open until releaseServer.
	 */
	public void closeConnection(CONNECTION_PORT port) {
		try {
			if (port == CONNECTION_PORT.PORT_ALL || port == CONNECTION_PORT.PORT_5188) {
				if (socket_5188 != null) {
					socket_5188.close();
				}
				if (socket_5188_SSL != null) {
					socket_5188_SSL.close();
				}
				socket_5188     = null;
				socket_5188_SSL = null;
				IS_PORT_5188    = null;
				OS_PORT_5188    = null;
			}
			if (port == CONNECTION_PORT.PORT_ALL || port == CONNECTION_PORT.PORT_5189) {
				if (socket_5189 != null) {
					socket_5189.close();
				}
				socket_5189  = null;
				IS_PORT_5189 = null;
				OS_PORT_5189 = null;
			}
			if (port == CONNECTION_PORT.PORT_ALL || port == CONNECTION_PORT.PORT_5190) {
				if (pedServerRunnable != null) {
					pedServerRunnable.terminate();
				}
				pedServerRunnable = null;
				pedServerThread = null;
				DIS_PORT_5190 = null;
				DOS_PORT_5190 = null;
			}
			if (port == CONNECTION_PORT.PORT_ALL || port == CONNECTION_PORT.PORT_5191) {
				if (socket_5191 != null) {
					socket_5191.close();
				}
				if (socket_5191_SSL != null) {
					socket_5191_SSL.close();
				}
				socket_5191     = null;
				socket_5191_SSL = null;
				IS_PORT_5191    = null;
				OS_PORT_5191    = null;
			}
		} catch (Exception ex) {}
	}

	/**
	 * Polls the terminal status on 5189; status 1 counts as IDLE. With append false the terminal
	 * must be idle, so status 3 gives "Terminal zajęty"; with append true it must not be idle.
	 */
	public void checkPED(boolean append) throws ECardPaymentException, IOException {
		TElavon2Packet packet = new TElavon2Packet();
		writeToPED(CONNECTION_PORT.PORT_5189, TElavon2Packet.createPacket(""));
		packet.parsePacket(readFromPED(CONNECTION_PORT.PORT_5189));
		TElavon2Tag tag = packet.getTag(524292);
		// brak statusu
		if (tag == null) {
			throw new ECardPaymentException("Błąd odczytu statusu urządzenia");
		// status != IDLE i !append
		} else if (tag.getDataN() != 1 && !append) {
			throw new ECardPaymentException("Terminal zajęty");
		// status == IDLE i append
		} else if (tag.getDataN() == 1 && append) {
			throw new ECardPaymentException("Terminal w stanie IDLE pomimo rozpoczęcia transakcji, sprawdź terminal");
		}
	}

	/**
	 * Sends the same status request as checkPED but returns the status tag for the caller to
	 * judge, resetting the 5189 read timeout to 15000 ms first.
	 */
	public TElavon2Tag checkPEDStatus() throws ECardPaymentException, IOException {
		TElavon2Packet packet = new TElavon2Packet();
		socket_5189.setSoTimeout(15000);
		writeToPED(CONNECTION_PORT.PORT_5189, TElavon2Packet.createPacket(""));
		packet.parsePacket(readFromPED(CONNECTION_PORT.PORT_5189));
		TElavon2Tag tag = packet.getTag(524292);
		if (tag == null) {
			throw new ECardPaymentException("Błąd odczytu statusu urządzenia");
		}
		return tag;
	}

	/**
	 * Sends a "1900" packet whose tag 0x01 holds 1 or 0 and waits for the reply on 5188; the reply
	 * is parsed but not inspected, so this only confirms that an answer arrived.
	 */
	public void transactionReceipt(boolean needReceipt) throws ECardPaymentException, IOException {
		TElavon2Packet packet = new TElavon2Packet();
		TElavon2Tag tag = new TElavon2Tag();
		tag.createTagN(new byte[]{}, 0x01, needReceipt ? 1 : 0);
		writeToPED(CONNECTION_PORT.PORT_5188, TElavon2Packet.createPacket("1900", tag));
		packet.parsePacket(readFromPED(CONNECTION_PORT.PORT_5188));
	}

	/**
	 * Sends a "0100" request and requires tag 0x20037 to be present and non-zero, else it throws;
	 * returns true only when tag 0x20038 is present and equals 1.
	 */
	public boolean checkEligibility() throws ECardPaymentException, IOException {
		TElavon2Packet packet = new TElavon2Packet();
		TElavon2Tag subtag11 = new TElavon2Tag();
		subtag11.createTagNC(new byte[]{}, 0x01, 0x05);
		writeToPED(CONNECTION_PORT.PORT_5188, TElavon2Packet.createPacket("0100", subtag11));
		packet.parsePacket(readFromPED(CONNECTION_PORT.PORT_5188));
		TElavon2Tag tag = packet.getTag(0x20037);
		if (tag == null || tag.getDataN() == 0) {
			throw new ECardPaymentException("Brak możliowści wykonania operacji dla karty lub operacja anulowana");
		}
		TElavon2Tag tag1 = packet.getTag(0x20038);
		if (tag1 == null) return false;
		return tag1.getDataN() == 1 ? true : false;
	}

	/**
	 * Only writes the sale request on 5188; the reply is read later through getPacket. Amounts go
	 * as hundredths, so 12.34 is sent as 1234.
	 */
	public void doTransactionSale(INumber amount, int cardInputContext, INumber amountCashBack) throws ECardPaymentException {
		TElavon2Tag subtag11 = new TElavon2Tag();
		subtag11.createTagNC(new byte[]{}, 0x02, cardInputContext);
		TElavon2Tag subtag = new TElavon2Tag();
		subtag.createTagNC(new byte[]{}, 0x0c, amount.multiply(TNumbersFactory.HUNDRED).asInt());
		TElavon2Tag subtag1 = new TElavon2Tag();
		subtag1.createTagS(new byte[]{}, 0x13, "Sprzedaz");

		// Without cashback tag 0x01 is 0; with cashback a second amount tag and a "Cashback" label
		// are added and tag 0x01 becomes 5.
		if (amountCashBack == null || amountCashBack.isZero()) {
			TElavon2Tag subtag2 = new TElavon2Tag();
			subtag2.createTagNC(new byte[]{}, 0x01, 0);
			writeToPED(CONNECTION_PORT.PORT_5188, TElavon2Packet.createPacket("0200", subtag11, subtag, subtag2, subtag1));

		} else {
			TElavon2Tag subtag5 = new TElavon2Tag();
			subtag5.createTagNC(new byte[]{}, 0x0c, amountCashBack.multiply(TNumbersFactory.HUNDRED).asInt());
			TElavon2Tag subtag6 = new TElavon2Tag();
			subtag6.createTagS(new byte[]{}, 0x13, "Cashback");
			TElavon2Tag subtag2 = new TElavon2Tag();
			subtag2.createTagNC(new byte[]{}, 0x01, 0x05);
			writeToPED(CONNECTION_PORT.PORT_5188, TElavon2Packet.createPacket("0200", subtag11, subtag, subtag5, subtag2, subtag1, subtag6));
		}
	}

	/**
	 * Same packet shape as a plain sale, but tag 0x01 is 1 and the label is empty; the reply is
	 * read later.
	 */
	public void doTransactionRefund(INumber amount, int cardInputContext) throws ECardPaymentException {
		TElavon2Tag subtag = new TElavon2Tag();
		subtag.createTagNC(new byte[]{}, 0x02, cardInputContext);
		TElavon2Tag subtag3 = new TElavon2Tag();
		subtag3.createTagNC(new byte[]{}, 0x0c, amount.multiply(TNumbersFactory.HUNDRED).asInt());
		TElavon2Tag subtag1 = new TElavon2Tag();
		subtag1.createTagS(new byte[]{}, 0x13, "");
		TElavon2Tag subtag2 = new TElavon2Tag();
		subtag2.createTagNC(new byte[]{}, 0x01, 0x01);
		writeToPED(CONNECTION_PORT.PORT_5188, TElavon2Packet.createPacket("0200", subtag, subtag3, subtag2, subtag1));
	}

	/**
	 * Sends a zero amount, a second 0x02 tag with value 14 and the "Anulowanie" label; the reply
	 * is read later.
	 */
	public void doTransactionCancel(int cardInputContext) throws ECardPaymentException {
		TElavon2Tag subtag = new TElavon2Tag();
		subtag.createTagNC(new byte[]{}, 0x02, cardInputContext);
		TElavon2Tag subtag1 = new TElavon2Tag();
		subtag1.createTagNC(new byte[]{}, 0x0c, 0);
		TElavon2Tag subtag2 = new TElavon2Tag();
		subtag2.createTagS(new byte[]{}, 0x13, "Anulowanie");
		TElavon2Tag subtag3 = new TElavon2Tag();
		subtag3.createTagNC(new byte[]{}, 0x02, 14);
		writeToPED(CONNECTION_PORT.PORT_5188, TElavon2Packet.createPacket("0200", subtag, subtag1, subtag3, subtag2));
	}

	/**
	 * Settlement goes to port 5191, which must first be opened with PORT_5191, since PORT_ALL does
	 * not open it.
	 */
	public void doSettlement(int transactionType) throws ECardPaymentException {
		TElavon2Tag subtag1 = new TElavon2Tag();
		subtag1.createTagNC(new byte[]{}, 0x02, transactionType);
		writeToPED(CONNECTION_PORT.PORT_5191, TElavon2Packet.createPacket("0800", subtag1));
	}

	/**
	 * Same as doSettlement with type "0900" and an added report tag; the reply is read later from
	 * 5191.
	 */
	public void getSettlementData(int transactionType, int report) throws ECardPaymentException {
		TElavon2Tag subtag1 = new TElavon2Tag();
		subtag1.createTagNC(new byte[]{}, 0x02, transactionType);
		TElavon2Tag subtag2 = new TElavon2Tag();
		subtag2.createTagN(new byte[]{}, 0x01, report);
		writeToPED(CONNECTION_PORT.PORT_5191, TElavon2Packet.createPacket("0900", subtag1, subtag2));
	}

	/**
	 * For 5190 it returns the waiting packet and clears it, or null if none has come yet, without
	 * blocking; other ports block in readFromPED until a full packet arrives.
	 */
	public TElavon2Packet getPacket(CONNECTION_PORT port) throws ECardPaymentException, IOException {
		TElavon2Packet packet = null;
		if (port == CONNECTION_PORT.PORT_5190) {
			if (packetFromServer != null) {
				packet = packetFromServer;
				packetFromServer = null;
			}
		} else {
			packet = new TElavon2Packet();
			packet.parsePacket(readFromPED(port));
		}
		return packet;
	}

	/**
	 * Sends prebuilt packet bytes unchanged.
	 */
	public void sendPacket(CONNECTION_PORT port, byte[] packetData) throws ECardPaymentException {
		writeToPED(port, packetData);
	}

	/**
	 * Values are in milliseconds. PORT_ALL covers 5188 and 5189 only, and the socket for the
	 * current mode must already be open; a SocketException is ignored.
	 */
	public void setTimeOut(CONNECTION_PORT port, int nSec) {
		try {
			if (port == CONNECTION_PORT.PORT_ALL || port == CONNECTION_PORT.PORT_5188) {
				if (sslConnection) {
					socket_5188_SSL.setSoTimeout(nSec);
				} else {
					socket_5188.setSoTimeout(nSec);
				}
			}
			if (port == CONNECTION_PORT.PORT_ALL || port == CONNECTION_PORT.PORT_5189) {
				socket_5189.setSoTimeout(nSec);
			}
			if (port == CONNECTION_PORT.PORT_5191) {
				if (sslConnection) {
					socket_5191_SSL.setSoTimeout(nSec);
				} else {
					socket_5191.setSoTimeout(nSec);
				}
			}
		} catch (SocketException ex) {
			// do nothing
		}
	}

	/**
	 * Logs before writing; PORT_ALL matches no branch, so nothing is written for it.
	 */
	private void writeToPED(CONNECTION_PORT port, byte[] data) throws ECardPaymentException {
		log.logEvent(Level.INFO, "-> " + port.toString() + " " + TTools.bytes2LogString(data));
		try {
			if (port == CONNECTION_PORT.PORT_5188)
				OS_PORT_5188.write(data);
			if (port == CONNECTION_PORT.PORT_5189)
				OS_PORT_5189.write(data);
			if (port == CONNECTION_PORT.PORT_5190)
				DOS_PORT_5190.write(data);
			if (port == CONNECTION_PORT.PORT_5191)
				OS_PORT_5191.write(data);
		} catch (IOException ex) {
			throw new ECardPaymentException("Błąd wysyłania danych do terminala.", ex);
		}
	}

	/**
	 * Reads one framed packet byte by byte. The first four bytes hold the payload length, least
	 * significant first, and the frame is that length plus 8; for the first bytes 10 00 00 00,
	 * reversing gives hex 00000010, so 16 + 8 = 24 bytes are read.
	 */
	private byte[] readFromPED(CONNECTION_PORT port) throws ECardPaymentException, IOException {
		List<Byte> bytes = new ArrayList<>();
		int i, c = 0, readCount = 0, expectedLength = -1;
		try {
			do {
				if (port == CONNECTION_PORT.PORT_5188)
					c = IS_PORT_5188.read();
				if (port == CONNECTION_PORT.PORT_5189)
					c = IS_PORT_5189.read();
				if (port == CONNECTION_PORT.PORT_5190)
					c = DIS_PORT_5190.read();
				if (port == CONNECTION_PORT.PORT_5191)
					c = IS_PORT_5191.read();

				// A read of -1 means the peer closed the stream before the frame was complete.
				if (c != -1) {
					bytes.add((byte) c);
					readCount++;
					if (bytes.size() >= 4) {
						// The length is computed once, when the fourth byte arrives; before that
						// expectedLength stays -1, so the loop cannot end early.
						if (bytes.size() == 4) {
							expectedLength = Integer.parseInt(TTools.bytes2HexString(
									new byte[] {
											bytes.get(3).byteValue(),
											bytes.get(2).byteValue(),
											bytes.get(1).byteValue(),
											bytes.get(0).byteValue()}), 16) + 8;
						}
					}
				} else {
					throw new ECardPaymentException("Błąd podczas odczytu danych z portu TCP");
				}
			} while (expectedLength != readCount);
			byte[] retVal = new byte[bytes.size()];
			for (i = 0; i < retVal.length; i++) {
				retVal[i] = bytes.get(i).byteValue();
			}
			log.logEvent(Level.INFO, "<- " + port.toString() + " " + TTools.bytes2LogString(retVal));
			// After each reply a client port is reconnected, so the next request goes over a fresh
			// socket; for TLS this reloads the keystore, and a failed reopen throws
			// ECardPaymentException.
			if (port != CONNECTION_PORT.PORT_5190) {
				closeConnection(port);
				openConnection(port);
			}
			return retVal;
		} catch (IOException ex) {
			throw new IOException("Błąd podczas odczytu danych z portu TCP", ex);
		}
	}

	/**
	 * Closing and clearing the accepted socket lets the server thread accept the terminal's next
	 * connection on its next pass; an IOException on close is ignored.
	 */
	public void releaseServer() {
		try {
			socket_5190.close();
			socket_5190 = null;
			DIS_PORT_5190 = null;
			DOS_PORT_5190 = null;
		} catch (IOException ex) {
		}
	}

	/**
	 * Accepts one terminal connection at a time on 5190, reads one packet from it and publishes it
	 * in packetFromServer, then waits until releaseServer clears socket_5190. The one-second
	 * accept timeout makes the loop recheck execute, and every exception, timeouts included, is
	 * ignored so the loop keeps running.
	 */
	class TElavonPEDServer implements Runnable {

		/**
		 * Volatile so a terminate call from another thread is seen by the loop.
		 */
		private volatile boolean execute = true;

		public TElavonPEDServer() {
		}

		public void terminate() {
			this.execute = false;
		}

		@Override
		public void run() {
			while (execute) {
				try {
					if(socket_5190 == null) {
						server_socket_5190.setSoTimeout(1000);
						socket_5190 = server_socket_5190.accept();
						DIS_PORT_5190 = new DataInputStream(socket_5190.getInputStream());
						DOS_PORT_5190 = new DataOutputStream(socket_5190.getOutputStream());
						TElavon2Packet packet = new TElavon2Packet();
						packet.parsePacket(readFromPED(CONNECTION_PORT.PORT_5190));
						packetFromServer = packet;
					}
				} catch (Exception e) {
					}
			}
		}
	}
	
	/**
	 * Maps a result code to a message; several codes map to an empty string, and codes outside 1
	 * to 14, such as 0 or 15, return null.
	 */
	public String getTransactionStatusResult(int result) {
		String message = null;
		switch (result) {
			case 1: // brak bledu
				message = "";
				break;
			case 2:
				message = "transakcja nie powiodła się przed lub w czasie wprowadzania karty";
				break;
			case 3:
				message = "nie można autoryzować - transakcja zatwierdzona przez hosta, ale odrzucona przez kartę";
				break;
			case 4:
				message = "nie można przetworzyć - skierowanie głosowe odmówiło z powodu braku numeru polecającego";
				break;
			case 5:
				message = "";
				break;
			case 6:
				message = "unieważniono np awaria zasilania, odrzucenie podpisu";
				break;
			case 7:
				message = "anulowano";
				break;
			case 8:
				message = "nieprawidłowe hasło";
				break;
			case 9:
				message = "";
				break;
			case 10:
				message = "";
				break;
			case 11:
				message = "";
				break;
			case 12:
				message = "faktura nie znaleziona";
				break;
			case 13:
				message = "";
				break;
			case 14:
				message = "CashBack niedozwolony";
				break;
		}
		return message;
	}
}
