package pl.com.galnolix.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Implementacja kanału komunikacji wykorzystująca do wymiany danych standard XML.
 */
class XmlChannel implements Channel {

	private XmlWriter writer = null;
	private InputStream input = null;
	private IdentifierCodec codec = null;
	/**
	 * Stays null unless the tracing constructor is used. Both tracing streams check it before
	 * every call.
	 */
	private ByteTraceListener listener = null;

	/**
	 * Konstruktor używany bez śladu.
	 * @param instream Wejściowy strumień danych
	 * @param outstream Wyjściowy strumień danych
	 * @throws XmlException Zgłaszany w razie niepowodzenia tworzenia obiektu.
	 */
	public XmlChannel(InputStream instream, OutputStream outstream) throws XmlException {
		input = instream;
		try {
			writer = new XmlWriter(outstream);
		} catch (SAXException e) {
			throw new XmlException("B\u0142\u0105d podczas tworzenia AsynchUdrChannel", e);
		} catch (IOException e) {
			throw new XmlException("B\u0142\u0105d podczas tworzenia AsynchUdrChannel", e);
		}
	}
	
	/**
	 * Konstruktor używany ze śladem.
	 * @param instream Wejściowy strumień danych
	 * @param outstream Wyjściowy strumień danych
	 * @param listener Obiekt klasy <code>ByteTraceListener</code>, który otrzymuje przesyłane bajty
	 * @throws XmlException Zgłaszany w razie niepowodzenia tworzenia obiektu.
	 */
	public XmlChannel(InputStream instream, OutputStream outstream, ByteTraceListener listener) throws XmlException {
		this.listener = listener;
		// Both directions are wrapped, so received and sent bytes reach the same listener object.
		input = new TracingInputStream(instream);
		try {
			writer = new XmlWriter(new TracingOutputStream(outstream));
		} catch (SAXException e) {
			throw new XmlException("B\u0142\u0105d podczas tworzenia AsnychUdrChannel", e);
		} catch (IOException e) {
			throw new XmlException("B\u0142\u0105d podczas tworzenia AsnychUdrChannel", e);
		}
		
	}
	
	/**
	 * Konstruktor używany bez śladu z własnym ustawieniem kompresji.
	 * @param instream Wejściowy strumień danych
	 * @param outstream Wyjściowy strumień danych
	 * @param gzip Czy strumienie są skompresowane
	 * @throws XmlException Zgłaszany w razie niepowodzenia tworzenia obiektu.
	 */
	public XmlChannel(InputStream instream, OutputStream outstream, boolean gzip) throws XmlException {		
		if(gzip == true) {
			input = new InflaterInputStream(instream);
		}
		else {
			input = instream;
		}
		
		try {
			if(gzip == true) {
				// With compression the input is inflated here, but the output is not wrapped, so
				// the caller must already pass a DeflaterOutputStream.
				if(outstream instanceof DeflaterOutputStream == true) {
					writer = new XmlWriter(outstream);
				}
				else {
					// This is thrown inside the try but is not one of the caught types, so it
					// reaches the caller unwrapped.
					throw new XmlException("Przy w\u0142\u0105czonej kompresji, outStream musi by\u0107 instancj\u0105 DeflaterOutputStream");
				}
			}
			else {
				writer = new XmlWriter(outstream);
			}
		} catch (SAXException e) {
			throw new XmlException("B\u0142\u0105d podczas tworzenia AsynchUdrChannel", e);
		} catch (IOException e) {
			throw new XmlException("B\u0142\u0105d podczas tworzenia AsynchUdrChannel", e);
		}
	}

	private Packet readPacket() throws XmlException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// If the parser rejects a feature, the exception is swallowed and parsing continues with
		// the parser's defaults.
		try {
			// Blokada zewnętrznych encji i zewnętrznych DTD
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// Parser nie obsługuje tych ustawień
		} catch (SAXException e) {
			// Parser nie obsługuje tych ustawień
		}
		
		PacketImportHandler handler = new PacketImportHandler(codec);
				
		try {
			try {
				SAXParser parser = factory.newSAXParser();
				// The wrapper keeps the channel input open after the parse ends, so the next
				// receive can read from the same stream.
				parser.parse(new NonClosingInputStream(input), handler);
			} catch (SAXException e) {
				// Wyjątek parsera jest pomijany; o wyniku decyduje stan obiektu handler
			}
			
			// The outcome depends only on the handler state. A packet is accepted when the handler
			// reports it complete, even if the parser threw.
			if(handler.isComplete() == false ) {
				if(handler.isStarted() == false) {
					// The extra argument 1 is passed only when the handler never started, which
					// separates "no data" from a truncated packet.
					throw new XmlException("Brak odebranych danych", 1);
				}
				else {
					throw new XmlException("Odebrany pakiet nie jest kompletny");
				}
			}
			
			UdrStruct struct = pl.com.galnolix.udr.UdrUtils.copyStruct(handler.getStruct());
			String desc = handler.getDescription();
			String id = handler.getId();			
			return new PacketImpl(desc, struct, id);
			
		} catch (ParserConfigurationException e) {
			// Failures follow the same rule: the extra 1 is added only when no packet had started.
			if(handler.isStarted() == false) {
				throw new XmlException("B\u0142\u0105d podczas odczytywania obiektu UdrStruct z kana\u0142u komunikacji", e, 1);
			}		
			else {
				throw new XmlException("B\u0142\u0105d podczas odczytywania obiektu UdrStruct z kana\u0142u komunikacji", e);
			}	
		} catch (IOException e) {
			if(handler.isStarted() == false) {
				throw new XmlException("B\u0142\u0105d podczas odczytywania obiektu UdrStruct z kana\u0142u komunikacji", e, 1);
			}
			else {
				throw new XmlException("B\u0142\u0105d podczas odczytywania obiektu UdrStruct z kana\u0142u komunikacji", e);
			}			
		} catch (UnsupportedTypeException e) {
			if(handler.isStarted() == false) {
				throw new XmlException("B\u0142\u0105d podczas odczytywania obiektu UdrStruct z kana\u0142u komunikacji", e, 1);
			}
			else {
				throw new XmlException("B\u0142\u0105d podczas odczytywania obiektu UdrStruct z kana\u0142u komunikacji", e);
			}			
		} catch (UdrException e) {
			// UdrException never gets the extra 1, whatever the handler state.
			throw new XmlException("B\u0142\u0105d podczas odczytywania obiektu UdrStruct z kana\u0142u komunikacji", e);
		}
	}	
	
	@Override
	public Packet receive() throws XmlException {
		return readPacket();
	}

	@Override
	public void send(UdrStruct data, String desc, String id, long clientId) throws XmlException {
		PacketImportHandler handler = new PacketImportHandler(codec);
		handler.exportStruct(data, desc, id, writer);
	}
	
	
	@Override
	public void setCodec(IdentifierCodec newCodec) {
		// Each send and receive creates its handler with the current codec, so a change takes
		// effect from the next call.
		this.codec = newCodec;		
	}
	
	/**
	 * Klasa zastępuje strumień wejściowy i przekazuje odebrane bajty do obiektu śladu
	 */
	private class TracingInputStream extends InputStream {
		
		private InputStream input = null;

		/**
		 * Konstruktor
		 * @param inputStream Rzeczywisty strumień wejściowy
		 */
		TracingInputStream(InputStream inputStream) {
			this.input = inputStream;
		}
		
		/* (non-Javadoc)
		 * @see java.io.InputStream#available()
		 */
		@Override
		public int available() throws IOException {
			return input.available();
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#close()
		 */
		@Override
		public void close() throws IOException {
			// The listener is shared by both tracing streams, so closing either one closes it for
			// both.
			input.close();
			if(listener != null) {
				listener.close();
			}
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#mark(int)
		 */
		@Override
		public void mark(int readlimit) {
			input.mark(readlimit);
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#markSupported()
		 */
		@Override
		public boolean markSupported() {
			return input.markSupported();
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		@Override
		public int read() throws IOException {
			// Every read opens a section. The end-of-stream value -1 is not passed to writeByte.
			int c = input.read();
			if(listener != null) {
				listener.beginSection();
				if(c != -1) {
					listener.writeByte(c);
				}
			}
			return c;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read(byte[])
		 */
		@Override
		public int read(byte[] b) throws IOException {			
			// The loop runs only for a positive count. At end of stream nothing is written, but a
			// section is still opened.
			int result = input.read(b);
			if(listener != null) {
				listener.beginSection();
				for(int i = 0; i < result ; i++) {
					listener.writeByte(b[i]);
				}
			}
			
			return result;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read(byte[], int, int)
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int result = input.read(b, off, len);
			if(listener != null) {
				listener.beginSection();
				for(int i = 0; i < result ; i++) {
					// Bytes land starting at off, so the index is shifted by off.
					listener.writeByte(b[i + off]);
				}
			}
			
			return result;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#reset()
		 */
		@Override
		public void reset() throws IOException {
			// reset and skip bypass the listener. Skipped bytes are not traced, and bytes read
			// again after reset are traced twice.
			input.reset();
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#skip(long)
		 */
		@Override
		public long skip(long n) throws IOException {
			return input.skip(n);
		}		
	}	
	
	/**
	 * Klasa zastępuje strumień wyjściowy i przekazuje wysyłane bajty do obiektu śladu
	 */
	private class TracingOutputStream extends OutputStream {

		private OutputStream output = null;
		
		/**
		 * Konstruktor
		 * @param outputStream Rzeczywisty strumień wyjściowy
		 */
		TracingOutputStream(OutputStream outputStream) {
			this.output = outputStream;
		}
		
		/* (non-Javadoc)
		 * @see java.io.OutputStream#flush()
		 */
		@Override
		public void flush() throws IOException {
			output.flush();
		}
		
		/* (non-Javadoc)
		 * @see java.io.OutputStream#close()
		 */
		@Override
		public void close() throws IOException {
			output.close();
			if(listener != null) {
				listener.close();
			}
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int b) throws IOException {
			// Only write(int) is overridden, so OutputStream's inherited array writes come through
			// here byte by byte and every byte is traced.
			output.write(b);
			if(listener != null) {
				// Called before each byte, but TraceFile writes its marker only on the first byte
				// after input.
				listener.endSection();
				listener.writeByte(b);
			}
		}
		
	}
}
