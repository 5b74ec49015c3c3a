package pl.com.galnolix.channel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Klasa zastępuje strumień wejściowy i uniemożliwia jego zamknięcie. Używana przy parsowaniu XML.
 */
class NonClosingInputStream extends InputStream {
	
	/**
	 * All calls are passed straight through except close, which is dropped. Whoever created the
	 * underlying stream must close it.
	 */
	private InputStream input = null;

	/**
	 * Konstruktor
	 * @param inputStream Rzeczywisty strumień wejściowy
	 */
	NonClosingInputStream(InputStream inputStream) {
		// The wrapper holds no state of its own, so creating a new one for each parse is cheap.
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
	public void close() {
		// Ignorujemy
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
		return input.read();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] b) throws IOException {			
		return input.read(b);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return input.read(b, off, len);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public void reset() throws IOException {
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
