package pl.com.galnolix.channel;

/**
 * Odbiorca bajtów przesyłanych przez kanał, używany do zapisu śladu komunikacji.
 */
interface ByteTraceListener {
	/**
	 * Section calls mark a change of direction. TraceFile writes a marker only when the direction
	 * actually changes.
	 */
	void beginSection();
	void endSection();
	void writeByte(int value);
	void close();
}
