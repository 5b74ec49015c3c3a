/*
 * Loads a text print format from an Android raw resource. The resource is SAX-parsed into a
 * TXMLHandler, which builds an element tree, and the tree's root is then passed to
 * TMatrixFormat.createFromXML. The stream is opened only after the parser is set up and is always
 * closed in the finally block.
 */
package pl.com.galnolix.android.documentprinting.matrixprinter;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.ParserAdapter;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.utilities.xml.TXMLHandler;
import pl.com.galnolix.documentprinting.interfaces.EDocumentPrintingException;

public class TMatrixFormatSaving {

	/**
	 * Otwiera zasób z formatem wydruku i na jego podstawie tworzy obiekt formatu 
	 * wydruku tekstowego
	 *  
	 * @param resourceId - identyfikator zasobu z formatem wydruku.
	 * 
	 * @return obiekt formatu wydruku
	 * 
	 * @throws EDocumentPrintingException 
	 */
	public static TMatrixFormat readFormatFromFile(int resourceId) throws EDocumentPrintingException {

        TXMLHandler xmlInputHandler = new TXMLHandler();
        InputStream in = null;

        try {
                TApp.getInstance();
				Context context = TApp.getContext();
				SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                // ParserAdapter wraps the SAX1 Parser returned by getParser so that a SAX2
                // ContentHandler can receive the events.
                ParserAdapter xrMainParser = new ParserAdapter(parser.getParser());
                xrMainParser.setContentHandler(xmlInputHandler);

				in = context.getResources().openRawResource(resourceId);

                // The handler fills its tree only during parse, so getRootElement is meaningful
                // only after this call returns.
                xrMainParser.parse(new InputSource(in));

    			return TMatrixFormat.createFromXML(xmlInputHandler.getRootElement());
		} catch (EDocumentPrintingException e) {
			// Format errors are rethrown unchanged so they are not wrapped a second time by the
			// general handler below.
			throw e;
		} catch (Exception e) {
			// Parser configuration, SAX, I/O and missing-resource failures all end up here.
			throw new EDocumentPrintingException("Błąd podczas odczytu formatu wydruku z pliku " + "name", e);
		} finally {
			// The stream is null when the failure happened before the resource was opened.
			if (in != null) {
				try {
					// A close failure is swallowed so it cannot replace the returned format or the
					// exception already in flight.
					in.close();
				} catch (IOException e) {
					// ignore close failure
				}
			}
		}
		
	}

}
