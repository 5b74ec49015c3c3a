package pl.com.galnolix.udrchannel;

/**
 * Odbiorca bajtów przesyłanych kanałem UdrChannel, do podglądu komunikacji.
 * setAsInput/setAsOutput podają kierunek bajtów zapisywanych po nich przez write.
 */
interface IDebugOutput {
	void setAsInput();

	void setAsOutput();

	void write(int b);

	void close();
}
