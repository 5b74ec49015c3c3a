package pl.com.galnolix.udrchannel;

import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlSerializer;

/**
 * Klasa służy do zapisywania strumienia xml do strumienia typu <code>OutputStream</code>
 * Klasa jest wraperem tworzonym wokół serializera <code>XmlSerializer</code> na Androida
 * 
 */
class TXmlOutputStream {

  /**
   * Wraps the Android XmlSerializer. Every serializer error is rethrown as SAXException, so
   * callers handle a single exception type.
   */
  private OutputStream locOutputStream = null;  
  private final XmlSerializer serializer = Xml.newSerializer();
    
  /**
   * Konstruktor ustawia strumień wyjściowy i wysyła nagłówek XML
   * @param xmlStream obiekt typu <code>OutputStream</code> na który ma być wysłany strumień XML
   */
  public TXmlOutputStream(OutputStream xmlStream) throws SAXException, IOException {
	locOutputStream = xmlStream;
	// The XML declaration with UTF-8 encoding is written at construction, so one instance holds
	// exactly one document.
	serializer.setOutput(xmlStream, "UTF-8");
	serializer.startDocument("UTF-8", null);
	serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
  }
  
  /**
   * Umieszcza w strumieniu wyjściowym znacznik rozpoczęcia bloku o podanej nazwie
   * @param elementName String zawierający nazwę bloku
   * @param attributes obiekt typu <code>AttributesImpl</code>, który zawiera atrybuty bloku
   * @throws SAXException
   */
  public void startElement(String elementName, AttributesImpl attributes) throws SAXException {
  try {
    serializer.startTag("", elementName);
    for (int i = 0; i < attributes.getLength(); i++) {
	  // Attributes are written in the order they were added, without a namespace, under their
	  // qualified names.
	  serializer.attribute("", attributes.getQName(i), attributes.getValue(i)); 
	}
  } catch (Exception e) {
    throw new SAXException(e);
  }
  } // startElement()

  /**
   * Umieszcza w strumieniu wyjściowym znacznik rozpoczęcia bloku o podanej nazwie
   * @param elementName String zawierający nazwę bloku
   * @throws SAXException
   */
  public void startElement(String elementName) throws SAXException {
  try {
      serializer.startTag("", elementName);
  } catch (Exception e) {
      throw new SAXException(e);
  }
  } 	
  

  /**
   * Umieszcza w strumieniu wyjściowym znacznik zamykający blok o podanej nazwie
   * @param elementName String zawierający nazwę bloku
   * @throws SAXException
   */
  public void endElement(String elementName) throws SAXException {
  try {
      serializer.endTag("", elementName);
  } catch (Exception e) {
      throw new SAXException(e);
  }
  } 
  
  /**
   * Umieszcza w strumieniu wyjściowym podany ciąg
   * @param atext String do zapisania
   * @throws SAXException
   */
  public void addString(String atext) throws SAXException {
  try {
      serializer.text(atext);
  } catch (Exception e) {
      throw new SAXException(e);
  }
  }
  
  /**
   * Zamyka strumień xml
   */
  public void flush() throws SAXException {
	// Closes all open tags and flushes.
	try {
	  serializer.endDocument();
	} catch (Exception e) {
	  throw new SAXException(e);
	}
  }

  /**
   * Closes the underlying stream. Export never calls this, so the stream stays open after a packet
   * is written.
   */
  public void close() {
	try {
	  locOutputStream.close();
	} catch (IOException e) {
	  e.printStackTrace();
	}
  }
}
