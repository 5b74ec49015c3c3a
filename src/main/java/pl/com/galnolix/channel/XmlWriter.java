/*
 * Wraps Android's XmlSerializer behind the startElement, endElement and finish calls
 * PacketImportHandler uses, writing indented UTF-8 XML to a stream. The constructor opens the
 * document at once, so callers pair each startElement with an endElement and call finish once at
 * the end.
 */
package pl.com.galnolix.channel;

import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlSerializer;

class XmlWriter{
	private final XmlSerializer serializer;
	private OutputStream stream = null;
	public XmlWriter(OutputStream str) throws IOException, SAXException{
		serializer = Xml.newSerializer();
		serializer.setOutput(str, "UTF-8");
		serializer.startDocument("UTF-8",  null);
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	}
	/**
	 * endDocument closes any still-open tags and flushes. Write errors are rethrown unchecked;
	 * other errors are only printed.
	 */
	public void finish(){
		try {
			serializer.endDocument();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any serializer exception is wrapped in SAXException, matching what the handler's writeValue
	 * declares.
	 */
	public void endElement(String tag) throws SAXException{
		try {
			serializer.endTag("", tag);
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}
	/**
	 * Attributes are written in AttributesImpl order, and each one's qName is used as the
	 * attribute name.
	 */
	public void startElement(String tag, AttributesImpl attr) throws SAXException{
		try {
			serializer.startTag("", tag);
			for(int i = 0; i < attr.getLength(); i++){
				serializer.attribute("", attr.getQName(i), attr.getValue(i));
			}
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}
}
