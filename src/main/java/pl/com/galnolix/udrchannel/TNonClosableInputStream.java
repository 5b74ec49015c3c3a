package pl.com.galnolix.udrchannel;

import java.io.IOException;
import java.io.InputStream;

/** <p>Tworzy klase odpowiedzialna za obsluge strumienia, ktory nie moze zostac postawiony w stan "zamkniety"</p>
 */
class TNonClosableInputStream extends InputStream {
	// strumien wejściowy
	private InputStream locInStream = null; 
	
	@Override
	public int read() throws IOException {
		return locInStream.read();
	}
	
	@Override
	public int available() throws IOException {
		return locInStream.available();
	}
	
	/**
	 * Closing a reader wrapped around this stream leaves the underlying stream open. Whoever owns
	 * that stream must close it directly.
	 */
	@Override
	public void close() {
		// Do nothing!
	}
	
	@Override
	public void mark(int readlimit) {
		locInStream.mark(readlimit);
	}
	
	@Override
	public boolean markSupported() {
		return locInStream.markSupported();
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		return locInStream.read(b);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return locInStream.read(b, off, len);
	}
	
	@Override
	public void reset() throws IOException {
		locInStream.reset();
	}
	
	@Override
	public long skip(long n) throws IOException {
		return locInStream.skip(n);
	}
	
	/**
	 * Tworzenie obiektu TNonClosableInputStream.
	 * @param inStream obslugiwany strumien wejsciowy.
	 */
	TNonClosableInputStream(InputStream inStream) {
		super();
		locInStream = inStream;
	}
}
