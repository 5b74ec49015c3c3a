package pl.com.galnolix.channel;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Klasa implementuje zapis przesyłanych komunikatów do pliku.
 */
class TraceFile implements ByteTraceListener {
	
	private String lineSeparator = System.getProperty("line.separator");

	private RandomAccessFile file = null;
	private boolean inSection = false;
	private boolean endWritten = false;
	
	/**
	 * Konstruktor
	 * @param name Nazwa pliku
	 * @throws IOException Zgłaszany w razie niepowodzenia tworzenia obiektu.
	 */
	public TraceFile(String name) throws IOException {
		// "rwd" makes every write go synchronously to the device, so each traced byte costs one
		// device write.
		file = new RandomAccessFile(name, "rwd"); 
		file.seek(file.length()); // Ustawiamy pozycję kursora na końcu pliku 
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.channel.ByteTraceListener#beginSection()
	 */
	@Override
	public void beginSection() {
		// Together, inSection and endWritten emit a marker only on a direction change: "<<<"
		// before received bytes, ">>>" before sent ones.
		if(inSection == true) {
			return;
		}
		try {
			file.writeBytes("<<<<<<<<<<");
			file.writeBytes(lineSeparator);
		}
		catch(Throwable t) {
			// Errors are printed, not thrown, so tracing failures do not interrupt the channel.
			t.printStackTrace();
		}
		
		endWritten = false;
		inSection = true;
	}
	
	/* (non-Javadoc)
	 * @see pl.com.galnolix.channel.ByteTraceListener#close()
	 */
	@Override
	public void close() {
		try {
			file.close();
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.channel.ByteTraceListener#endSection()
	 */
	@Override
	public void endSection() {
		if(endWritten == true) {
			return;
		}
		
		try {
			file.writeBytes(">>>>>>>>>>");
			file.writeBytes(lineSeparator);
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		endWritten = true;
		inSection = false;
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.channel.ByteTraceListener#writeByte(int)
	 */
	@Override
	public void writeByte(int value) {
		try {
			file.write(value);
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}
}
