package pl.com.galnolix.udrchannel;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Zapisuje do pliku bajty przesyłane kanałem, z oznaczeniem zmiany kierunku:
 * "<<<<<<<<<<" przed bajtami odebranymi, ">>>>>>>>>>" przed wysłanymi.
 */
class TDebugOutputFile implements IDebugOutput {

	private final String lineSeparator = System.getProperty("line.separator");

	private RandomAccessFile locFile = null;
	private Boolean locIsInput = null;

	/**
	 * @param fileName nazwa pliku; dane są dopisywane na końcu
	 * @throws IOException gdy pliku nie można otworzyć
	 */
	TDebugOutputFile(String fileName) throws IOException {
		locFile = new RandomAccessFile(fileName, "rwd");
		locFile.seek(locFile.length());
	}

	@Override
	public void setAsInput() {
		setDirection(Boolean.TRUE, "<<<<<<<<<<");
	}

	@Override
	public void setAsOutput() {
		setDirection(Boolean.FALSE, ">>>>>>>>>>");
	}

	private void setDirection(Boolean isInput, String marker) {
		if (isInput.equals(locIsInput)) {
			return;
		}
		locIsInput = isInput;
		try {
			locFile.writeBytes(marker);
			locFile.writeBytes(lineSeparator);
		} catch (IOException e) {
			// błąd podglądu nie przerywa komunikacji
			e.printStackTrace();
		}
	}

	@Override
	public void write(int b) {
		try {
			locFile.write(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		try {
			locFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
