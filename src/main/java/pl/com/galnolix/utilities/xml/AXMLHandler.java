/*
 * Abstract SAX handler contract. Subclasses override the document, element and character callbacks
 * to build an IXMLElement tree while parsing, and they expose that tree through getRootElement.
 * They also write a tree back out through writeXMLDocument.
 */
package pl.com.galnolix.utilities.xml;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Klasa, która obsługuje czytanie pliku XML do obiektów.
 */

public abstract class AXMLHandler extends DefaultHandler {
    /**
     * Gives the tree built by the callbacks, so it is meaningful only after parsing has run.
     */
    public abstract IXMLElement getRootElement();
    
    @Override
    public abstract void characters(char[] ch, int start, int length)
             throws SAXException;
    @Override
     public abstract void endElement(String uri, String localName, String qName)
             throws SAXException;
    @Override
    public abstract void startDocument() throws SAXException ;
    @Override
     public abstract void startElement(String uri, String localName, String qName, 
                    Attributes attributes) throws SAXException;
    
    public abstract void writeXMLDocument(IXMLElement docRoot, OutputStream out,
                                String encoding) throws IOException, 
                        IllegalArgumentException, IllegalStateException, SAXException;
}
