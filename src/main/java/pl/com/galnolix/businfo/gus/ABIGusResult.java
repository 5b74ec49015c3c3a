/*
 * Parses an XML text answer from the GUS service into an element tree and keeps it for subclasses,
 * which read their fields from xmlRoot once this constructor returns. The XML is parsed with SAX
 * into the handler, which builds the tree and can also write it back out. The tree is written to
 * the event log at FINEST level and again by toString. An empty answer, or a root element with no
 * children, raises NoSuchElementException instead of EBIException, so callers can treat "nothing
 * found" apart from real errors.
 */
package pl.com.galnolix.businfo.gus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import pl.com.galnolix.businfo.EBIException;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.utilities.xml.AXMLHandler;
import pl.com.galnolix.utilities.xml.IXMLElement;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

//------------------------------------------------------------------------------
/** Bazowy parser odpowiedzi z Usługi GUS
 */
abstract class ABIGusResult
{
    /**
     * Kept after parsing because toString and subclasses use it to serialize the tree built from
     * the response.
     */
    protected final AXMLHandler handler;
    protected final IXMLElement xmlRoot;

    // -------------------------------------------------------------------------
    @Override
    public String toString()
    {
        // Any failure while writing the tree returns a fixed message instead of throwing, so
        // toString can always be called, for example when logging.
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            handler.writeXMLDocument(xmlRoot, buffer, "UTF-8");
            String xml = buffer.toString("UTF-8");
            buffer.close();
            return xml;

        } catch (Exception e) {
            return "błąd parsowania struktury XML";
        }
    }

    // -------------------------------------------------------------------------
    protected ABIGusResult(String response, IXMLHandlerCreator handlerCreator, IEventJournal eventLog)
            throws EBIException, NoSuchElementException
    {
        // This check is outside the try, so a null response throws NullPointerException directly
        // rather than being wrapped in EBIException.
        if (response.isEmpty()) {
            throw new NoSuchElementException();
        }

        try {
            this.handler = handlerCreator.createHandler();

            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            // Bez rozwijania zewnętrznych encji
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setContentHandler(handler);
            xmlReader.setErrorHandler(handler);

            // The bytes are encoded as UTF-8 and the InputSource declares UTF-8, so the parser
            // decodes with the same charset.
            ByteArrayInputStream buffer = new ByteArrayInputStream(response.getBytes("UTF-8"));
            InputSource inputSource = new InputSource(buffer);
            inputSource.setEncoding("UTF-8");
            xmlReader.parse(inputSource);

            this.xmlRoot = handler.getRootElement();
            
            // A root element with no children is treated like an empty answer and signals "not
            // found".
            if (xmlRoot.getSubelements().length == 0) {
                throw new NoSuchElementException();
            }

            // The parsed tree is written out again, not the raw string, so the log shows the XML
            // as the handler understood it. The "<-" entry comes first and marks incoming data.
            ByteArrayOutputStream xmlBuffer = new ByteArrayOutputStream();
            handler.writeXMLDocument(xmlRoot, xmlBuffer, "UTF-8");
            eventLog.logEvent(Level.FINEST, "<-");
            eventLog.logEvent(Level.FINEST, xmlBuffer.toString("UTF-8"));
            
        } catch (SAXException ex) {
            // Malformed XML is reported together with the full raw response text.
            throw new EBIException("Serwer GUS przysłał nieprawidłowy XML o treści: \"" + response + "\"", ex);
        } catch (NoSuchElementException ex) {
            // NoSuchElementException is a RuntimeException, so without this clause the generic
            // catch below would wrap it into EBIException and the "not found" signal would be
            // lost.
            throw ex;
        } catch (Exception ex) {
            // Covers errors from creating the handler or the reader, from I/O and from encoding.
            throw new EBIException(ex.getMessage(), ex);
        }
    }
}
// -----------------------------------------------------------------------------
