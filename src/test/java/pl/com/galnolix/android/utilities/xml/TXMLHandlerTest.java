/*
 * Tests the XML handler made by TXMLHandlerCreator. parse runs bytes through a SAX reader, with
 * the handler as both content and error handler, and returns the root element the handler built.
 * The tests check a write-and-reparse round trip on one handler, and how text is trimmed around an
 * entity.
 */
package pl.com.galnolix.android.utilities.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import pl.com.galnolix.utilities.xml.AXMLHandler;
import pl.com.galnolix.utilities.xml.IXMLElement;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TXMLHandlerTest {

	/**
	 * The handler receives error events as well as content, so parse errors reach it too.
	 */
	private static IXMLElement parse(AXMLHandler handler, byte[] xml) throws Exception {
		XMLReader xr = XMLReaderFactory.createXMLReader();
		xr.setContentHandler(handler);
		xr.setErrorHandler(handler);
		xr.parse(new InputSource(new ByteArrayInputStream(xml)));
		return handler.getRootElement();
	}

	@Test
	public void parsedTreeIsWrittenBackAndReadsTheSame() throws Exception {
		AXMLHandler handler = new TXMLHandlerCreator().createHandler();
		// The Name text has leading and trailing spaces and non-ASCII letters; the value read back
		// is trimmed, and the letters survive the UTF-8 write and reparse.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AppInfo ver=\"2.1\"><Name>  Kasa Żółta  </Name>"
				+ "<Files><File type=\"db\">pos.db</File><File type=\"cfg\">pos.xml</File></Files></AppInfo>";
		IXMLElement root = parse(handler, xml.getBytes(StandardCharsets.UTF_8));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		handler.writeXMLDocument(root, out, "UTF-8");
		// the same handler parses again: the previous tree is not kept
		IXMLElement again = parse(handler, out.toByteArray());

		assertEquals("AppInfo", again.getName());
		assertEquals("2.1", again.getAttributes().getValue("ver"));
		assertEquals("Kasa Żółta", again.getSubelement("Name").getValue());
		IXMLElement[] files = again.getSubelement("Files").getSubelements();
		assertEquals(2, files.length);
		assertEquals("cfg", files[1].getAttributes().getValue("type"));
		assertEquals("pos.xml", files[1].getValue());
		// Each subelement links back to its parent, which is the same object as the root.
		assertSame(again, again.getSubelement("Files").getParent());
	}

	@Test
	public void textAroundAnEntityKeepsItsSpaces() throws Exception {
		IXMLElement root = parse(new TXMLHandlerCreator().createHandler(),
				"<Firma><Nazwa> Kowalski &amp; Syn </Nazwa></Firma>".getBytes(StandardCharsets.UTF_8));
		// Only the ends of the value are trimmed; the spaces around the decoded '&' stay in place.
		assertEquals("Kowalski & Syn", root.getSubelement("Nazwa").getValue());
	}
}
