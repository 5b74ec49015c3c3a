/*
 * Runs TXMLCommClient against a local HttpServer whose single handler records each request in
 * volatile fields and echoes the request's value element back. One test checks the POST and GET
 * paths, headers and the echoed body. The other checks that an HTTP error, a malformed reply, a
 * refused connection and a bad keystore all become EXMLCommException, while a read timeout
 * surfaces as SocketTimeoutException.
 */
package pl.com.galnolix.utilities.xmlcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import pl.com.galnolix.android.utilities.xml.TXMLHandlerCreator;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.TXMLElement;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TXMLCommClientTest {

	private HttpServer server;
	private String base;
	/**
	 * These fields are written on the server's executor threads and read on the test thread, hence
	 * volatile.
	 */
	private volatile String lastMethod, lastPath, lastContentType, lastSid, lastBody;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		// Every path under /svc/ reaches answer, so a test picks the misbehaviour by the path's
		// last segment.
		server.createContext("/svc/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Echoes the request's value element back inside an answer; paths ending in err, bad, slow misbehave. */
	private void answer(HttpExchange ex) throws IOException {
		lastMethod = ex.getRequestMethod();
		lastPath = ex.getRequestURI().getPath();
		lastContentType = ex.getRequestHeaders().getFirst("Content-Type");
		lastSid = ex.getRequestHeaders().getFirst("sid");
		lastBody = new String(readAll(ex.getRequestBody()), "UTF-8");
		int code = 200;
		String reply;
		if (lastPath.endsWith("err")) {
			code = 500;
			reply = "";
		} else if (lastPath.endsWith("bad")) {
			reply = "<answer><unclosed></answer>";
		} else {
			if (lastPath.endsWith("slow")) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
			}
			// (?s) lets .* cross line breaks; if the body has no value element, replaceAll leaves
			// it unchanged.
			String value = lastBody.replaceAll("(?s).*<value>(.*)</value>.*", "$1");
			reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><answer code=\"0\"><echo>" + value + "</echo></answer>";
		}
		byte[] data = reply.getBytes("UTF-8");
		// -1 tells HttpExchange that no body follows, which the empty 500 reply needs.
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private TXMLCommClient client(String host, int readTimeout) throws EXMLCommException {
		// The test's readTimeout goes third; the slow case relies on it being shorter than the
		// server's 1500 ms sleep.
		return new TXMLCommClient(host, 2000, readTimeout, "", "", "",
				EventJournalFactory.createTypeDependentEventJournal("", null), new TXMLHandlerCreator());
	}

	private static TXMLElement request() {
		TXMLElement req = new TXMLElement("packet", "");
		req.addAttribute("requestId", "7");
		req.addSubElement("value", "zażółć");
		return req;
	}

	@Test
	public void postsXmlAndReadsTheAnswer() throws Exception {
		TXMLCommClient c = client(base, 2000);
		// The path argument is appended to base, so "ping" reaches /svc/ping, and each property
		// arrives as a request header.
		IXMLElement resp = c.sendAndReceive(request(), "ping",
				new TXMLCommProperty("Content-Type", "application/xml"), new TXMLCommProperty("sid", "S1"));
		assertEquals("POST", lastMethod);
		assertEquals("/svc/ping", lastPath);
		assertEquals("application/xml", lastContentType);
		assertEquals("S1", lastSid);
		assertTrue(lastBody, lastBody.contains("requestId=\"7\""));
		assertEquals("answer", resp.getName());
		// The echoed Polish text survives UTF-8 encoding in both directions.
		assertEquals("zażółć", resp.getSubelement("echo").getValue());

		// receiveGet sends a GET with an empty body to the same path.
		c.receiveGet("ping");
		assertEquals("GET", lastMethod);
		assertEquals("", lastBody);
	}

	@Test
	public void failuresBecomeEXMLCommExceptionAndTimeoutStaysApart() throws Exception {
		try {
			client(base + "err", 2000).sendAndReceive(request());
			fail();
		} catch (EXMLCommException ex) {
			// The status code must appear in the exception message.
			assertTrue(ex.getMessage(), ex.getMessage().contains("500"));
		}
		try {
			client(base, 2000).sendAndReceive(request(), "bad");
			fail();
		} catch (EXMLCommException expected) {
		}
		int freePort;
		// The socket is bound and then closed before use, so nothing listens on freePort when the
		// client connects.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			freePort = s.getLocalPort();
		}
		try {
			client("http://127.0.0.1:" + freePort + "/", 2000).receiveGet("ping");
			fail();
		} catch (EXMLCommException expected) {
		}
		try {
			// A 300 ms read timeout against a 1500 ms sleep must surface as SocketTimeoutException
			// itself, kept apart from EXMLCommException.
			client(base, 300).sendAndReceive(request(), "slow");
			fail();
		} catch (SocketTimeoutException expected) {
		}
		try {
			// An https client whose keystore file does not exist fails already in the constructor.
			new TXMLCommClient("https://127.0.0.1:1/", 2000, 2000, "/nonexistent/pclClient.jks", "x", "mpayclient",
					EventJournalFactory.createTypeDependentEventJournal("", null), new TXMLHandlerCreator());
			fail();
		} catch (EXMLCommException expected) {
		}
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks; an empty GET body gives an empty array.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}
}
