/*
 * Builds an in-memory tree of TXMLElement objects from SAX parse callbacks, and writes such a tree
 * back out as indented XML through the Android XmlSerializer. startDocument clears the two shared
 * fields. As tags open and close, startElement, characters and endElement move currElement down
 * and up the tree, while rootElement keeps the first element seen. After parsing, getRootElement
 * returns that tree, and writeXMLDocument walks any IXMLElement tree recursively.
 */
package pl.com.galnolix.android.utilities.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlSerializer;

import pl.com.galnolix.utilities.xml.AXMLHandler;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.TXMLElement;

public class TXMLHandler extends AXMLHandler {
    /**
     * Logika parsera SAX
     */
    private TXMLElement     rootElement   = null;
    /**
     * The element whose tag is open now; text is appended to it, and endElement steps back to its
     * parent.
     */
    private TXMLElement     currElement   = null;

    /**
     * Implementacja obslugi metod
     */
    @Override
    public void startDocument() throws SAXException {
        rootElement = null;
        currElement = null;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
        TXMLElement xmle = new TXMLElement();
        xmle.name = localName;
        // SAX only guarantees the Attributes object during this callback, so a copy is kept.
        xmle.attr = new AttributesImpl( attr );

        // Only the first element opened becomes the root; later elements never replace it.
        if (rootElement == null) rootElement = xmle;

        if (currElement != null) currElement.addSubElement( xmle );
        currElement = xmle;
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Leading and trailing whitespace of the collected text is dropped once the element closes.
        currElement.value = currElement.value.trim();
        // The root has no parent, so currElement stays on the root after the last tag closes.
        if (currElement.parent != null) currElement = currElement.parent;
    }

    @Override
    public void characters(char cbuffer[], int start, int length) throws SAXException {
        // Chunks are appended as delivered, so whitespace at chunk borders is kept: "a "
        // then "b" gives "a b". The whole value is trimmed in endElement.
        String str = new String( cbuffer ).substring( start, start + length );
        // Empty chunks are skipped, and text that arrives while no element is open is dropped.
        if (str.length() > 0 && currElement != null) {
            currElement.value = currElement.value + str;
        }
    }

    @Override
    public IXMLElement getRootElement() {
        return rootElement;
    }

    @Override
    public void writeXMLDocument( IXMLElement rootElement, OutputStream stream, String outputEncoding )
            throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer ser = Xml.newSerializer();
        ser.setOutput( stream, outputEncoding );
        ser.startDocument( outputEncoding, null );
        ser.setFeature( "http://xmlpull.org/v1/doc/features.html#indent-output", true );
        exportElement( ser, rootElement );
        ser.endDocument();
    }

    /**
     * Writes depth first: the start tag, then attributes by qualified name with no namespace, the
     * text only when it is non-empty, each child in order, and the end tag, so text always comes
     * before the children in the output.
     */
    private void exportElement( XmlSerializer ser, IXMLElement xmle )
            throws IllegalArgumentException, IllegalStateException, IOException {
        // < [nazwa] >
        ser.startTag( "", xmle.getName() );
        // <----------------------atrybuty
        Attributes attr = xmle.getAttributes();
        int nAttrLen = attr.getLength();
        for (int idx = 0; idx < nAttrLen; idx++) {
            ser.attribute( "", attr.getQName( idx ), attr.getValue( idx ) );
        }
        // < [wartosc] >
        if (xmle.getValue().length() != 0) ser.text( xmle.getValue() );
        // <----------------------dzieci
        IXMLElement[] xmlechilds = xmle.getSubelements();
        for (IXMLElement ele : xmlechilds) {
            exportElement( ser, ele );
        }
        // < [/nazwa] >
        ser.endTag( "", xmle.getName() );
    }
}
