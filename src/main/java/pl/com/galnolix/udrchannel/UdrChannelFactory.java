package pl.com.galnolix.udrchannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrFactory;
import pl.com.galnolix.udr.UdrStruct;
import pl.com.galnolix.udridfactory.TUdrIdFactory;

/**
 * Klasa implementuje fabrykę zwracającą obiekty kanału komunikacji IAsynchUdrChannel
 * oraz metody umożliwiające przesyłanie i odbiór danych.
 * 
 */
public class UdrChannelFactory {
	
	/**
	 * Metoda zwraca obiekt IAsynchUdrChannel wykorzystujący metodę json
	 * @param inStream
	 * @param outStream
	 * @param failDown
	 * @return
	 * @throws UdrChannelException
	 */
	public static IAsynchUdrChannel createJsonAsynchUdrChannel(InputStream inStream, OutputStream outStream,
	                                               boolean failDown)
			throws UdrChannelException{
		
		return new TJsonAsynchUdrChannel(inStream,   outStream, failDown);
	}

	/**
	 * Metoda zwraca obiekt IAsynchUdrChannel wykorzystujący metodę json, przygotowany do debugowania
	 * @param inStream
	 * @param outStream
	 * @param fileName
	 * @return
	 * @throws UdrChannelException
	 */
	public static IAsynchUdrChannel createJsonAsynchUdrChannelDebug(InputStream inStream, OutputStream outStream,
															   String fileName)
		throws UdrChannelException{

	try {
	// A failure to open the debug file is rethrown as UdrChannelException with the same message.
	return new TJsonAsynchUdrChannel(inStream,   outStream, new TDebugOutputFile(fileName));
	} 
	catch (IOException ei) {
		throw new UdrChannelException(ei.getMessage(), ei);
	}
	}
	
	/**
	 * Metoda zwraca obiekt IAsynchUdrChannel
	 * @param inStream   InputStream będący strumieniem wejściowym
	 * @param outStream  OutputStream będący strumieniem wyjściowym
	 * @throws UdrChannelException
	 */
	public static IAsynchUdrChannel createAsynchUdrChannel(InputStream inStream, OutputStream outStream)
			throws UdrChannelException{
		
		return new TAsynchUdrChannel(inStream,   outStream);
	}
	

	/**
	 * Metoda zwraca obiekt IAsynchUdrChannel używający kompresji strumieni
	 * @param inStream   InputStream będący strumieniem wejściowym
	 * @param outStream  OutputStream będący strumieniem wyjściowym
	 * @throws UdrChannelException
	 */
	public static IAsynchUdrChannel createAsynchUdrChannelCompressed(InputStream inStream, OutputStream outStream)
			throws UdrChannelException{
		
		return new TAsynchUdrChannel(inStream,   outStream, true);
	}
	
	/**
	 * Metoda zwraca obiekt IAsynchUdrChannel
	 * @param inStream   InputStream będący strumieniem wejściowym
	 * @param outStream  OutputStream będący strumieniem wyjściowym
	 * @param debugFileName -  nazwa pliku do którego są wpisywane nagłówki pakietów podglądnięte 
	 *                         podczas procesu odbioru danych
	 * @throws UdrChannelException
	 */
	public static IAsynchUdrChannel createAsynchUdrChannelDebug(InputStream inStream, OutputStream outStream, 
										   String debugFileName)
			throws UdrChannelException{
		
		try {
		// A failure to open the debug file is rethrown as UdrChannelException with the same
		// message.
		return new TAsynchUdrChannel(inStream,   outStream, new TDebugOutputFile(debugFileName));
		} 
        catch (IOException ei) {
        	throw new UdrChannelException(ei.getMessage(), ei);
		}
	}		

	/**
	 * Thin wrapper to create new UdrChannelException
	 * @param aMessage
	 * @return
	 */
	public static UdrChannelException createUdrChannelException(String aMessage){
		return new UdrChannelException(aMessage);
	}
	
	/**
	 * Thin wrapper to create new UdrChannelException
	 * @param aMessage
	 * @param cause
	 * @return
	 */
	public static UdrChannelException createUdrChannelException(String aMessage, Exception cause){
		return new UdrChannelException(aMessage,cause);
	}		
	 	
	/**
	 * Metoda statyczna dokonuje eksportu uzbrojonego obiektu UdrStruct do 
	 * dokumentu typu xml, treść jest zapisywana w przekazanym
	 * strumieniu wyjściowym. Dokument jest poprawnym dokumentem XML
	 *  
	 * @param udrStruct BasicUdrStruct wypełniony informacjami
	 * @param idConv UdrIdentifierConverter - obiekt służacy do przetwarzania identyfikatorów
	 * @param outStr OutputStream strumień wyjściowy
	 * @throws SAXException
	 */
	public static void exportUdr(UdrStruct udrStruct, IUdrIdentifierConverter idConv,
	         OutputStream outStr) throws UdrChannelException, SAXException,
					 IOException {
	
		(new TUdrToAndFromXml(idConv)).export(udrStruct,"", "", new TXmlOutputStream(outStr));
	}
	
	
	/**
	 * Metoda statyczna dokonuje eksportu uzbrojonego obiektu BasicUdrStruct do 
	 * dokumentu XML, treść jest zapisywana w przekazanym
	 * strumieniu wyjściowym. Dokument jest poprawnym dokumentem XML
	 * 
	 * Pakiet zawiera dodatkowo komentarz oraz identyfikator pakietu.
	 *  
	 * @param udrStruct BasicUdrStruct wypełniony informacjami
	 * @param packetDescription - String zawierający komentarz pakietu
	 * @param idPacket - String zawierający identyfikator pakietu
	 * @param idConv UdrIdentifierConverter - obiekt służacy do przetwarzania identyfikatorów
	 * @param outStr OutputStream strumień wyjściowy
	 * @throws UdrChannelException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static void exportUdrFull(UdrStruct udrStruct, String packetDescription, String idPacket, IUdrIdentifierConverter idConv,
	                  OutputStream outStr) throws UdrChannelException, SAXException,
					 IOException {
	
		(new TUdrToAndFromXml(idConv)).export(udrStruct, packetDescription, idPacket, new TXmlOutputStream(outStr));
	}	
	
	/**
	 * Metoda statyczna dokonuje importu obiektu UdrStruct z pakietu XML 
	 * zapisywanego w przekazanym strumieniu wejściowym. Dokument jest 
	 * poprawnym dokumentem XML.	
	 *  
	 * Uwaga: pakiet musi być kompletny (musi zawierać nagłówek otwierający oraz
	 * zamykający pakiet xml)
	 *  
	 * @param idConv UdrIdentifierConverter - obiekt akceptujący utworzony wcześniej przez 
	 * UdrChannelFactory metodą createIdConverter()
	 * @param inStr InputStream strumień wejściowy
	 * @return obiekt UdrStruct
	 * @throws UdrChannelException
	 */
	public static UdrStruct importUdr(IUdrIdentifierConverter idConv,InputStream inStr) throws UdrChannelException{
    
    // Each call gets a new handler, because the handler keeps import state for a single packet
    // only.
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // Must run before newSAXParser so the features apply to the parser created below.
    disableExternalEntities(spf);
    TUdrToAndFromXml udrImport =  new TUdrToAndFromXml(idConv);
    
    	try {
    		// parsowanie jest przerywane wyjątkiem po zakończeniu pakietu
			try {
	    		// A finished packet always ends the parse with SAXException, so the exception
	    		// alone says nothing. Malformed or truncated input also ends up here and is
	    		// reported by the completeness check that follows.
	    		spf.newSAXParser().parse(new TNonClosableInputStream(inStr), udrImport);	    		
			} catch (SAXException e) {
				// kompletność pakietu jest sprawdzana poniżej
			}	
			
	    	if (!udrImport.isCompleted()){
	    		throw new UdrChannelException("Odebrany pakiet nie jest kompletny");
	    	}
	    	
	    	// The result is passed through UdrFactory.duplicateUdrStruct rather than handing out
	    	// the handler's own object.
	    	return UdrFactory.duplicateUdrStruct(udrImport.getImportedUdr());
	    				
		} catch (ParserConfigurationException e) {
			throw new UdrChannelException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		} catch (IOException e) {
			throw new UdrChannelException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		} catch (EXmlConversionException e) {
			throw new UdrChannelException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		} catch (UdrException e) {
			throw new UdrChannelException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		}
	}
		
	
	/**
	 * Metoda statyczna dokonuje importu obiektu UdrPacket z dokumentu XML 
	 * zapisywanego w przekazanym strumieniu wejściowym. Dokument jest 
	 * poprawnym dokumentem XML.	
	 *  
	 * Uwaga: pakiet musi być kompletny (musi zawierać nagłówek otwierający oraz
	 * zamykający)
	 *  
	 * @param idConv UdrIdentifierConverter - obiekt akceptujący utworzony wcześniej przez 
	 * UdrChannelFactory metodę createIdConverter()
	 * @param inStr InputStream strumień wejściowy
	 * @return obiekt IUdrPacket
	 * @throws UdrChannelException
	 */
	public static IUdrPacket importUdrFull(IUdrIdentifierConverter idConv,
												  InputStream inStr) 
														   throws UdrChannelException{
    
    SAXParserFactory spf = SAXParserFactory.newInstance();
    disableExternalEntities(spf);
    TUdrToAndFromXml udrImport =  new TUdrToAndFromXml(idConv);
    
    	try {
    		// parsowanie jest przerywane wyjątkiem po zakończeniu pakietu
			try {
	    		// A finished packet always ends the parse with SAXException. Whether the packet is
	    		// usable is decided only by isCompleted.
	    		spf.newSAXParser().parse(new TNonClosableInputStream(inStr), udrImport);	    		
			} catch (SAXException e) {
				// kompletność pakietu jest sprawdzana poniżej
			}	
			
	    	if (!udrImport.isCompleted()){
	    		throw new UdrChannelException("Odebrany pakiet nie jest kompletny");
	    	}
	    					    	
	    	// Unlike importUdr, the struct is returned as the handler holds it, without
	    	// duplicateUdrStruct.
	    	return new TUdrPacket(udrImport.getPacketDesc(), udrImport.getImportedUdr(), udrImport.getPacketId());
		} catch (ParserConfigurationException e) {
			throw new UdrChannelException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		} catch (IOException e) {
			throw new UdrChannelException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		} catch (EXmlConversionException e) {
			throw new UdrChannelException("Błąd podczas odczytywania obiektu UdrStruct z kanału komunikacji", e);
		}	
	}
	
	/**
	 * Wyłącza rozwijanie zewnętrznych encji XML, o ile parser to obsługuje
	 * @param spf fabryka parsera SAX
	 */
	private static void disableExternalEntities(SAXParserFactory spf) {
		// A feature the parser rejects keeps its default. If the first setting throws, the second
		// is not attempted.
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser nie obsługuje tej cechy - pozostaje domyślne zachowanie
		} catch (SAXException e) {
			// parser nie obsługuje tej cechy - pozostaje domyślne zachowanie
		}
	}
	
	
	/**
	 * Metoda tworzy i zwraca obiekt umożliwiający deserializację identyfikatorów
	 * @return <code>UdrIdentifierConverter</code> obiekt przetwarzający identyfikatory
	 */
	public static IUdrIdentifierConverter createIdConverter(){
		// Each call returns a new converter.
		return new TUdrIdConverter(TUdrIdFactory.createIdFactory());
		
	}
  
}
