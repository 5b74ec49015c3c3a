package pl.com.galnolix.fiscalmodule;

import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

/**
 * Komunikacja z modułem fiskalnym: pakiety ESC P ... ESC \ z sumą kontrolną, odczyt odpowiedzi i
 * statusu (ENQ, DLE) - ta sama wymiana co w sterownikach drukarek Thermal.
 */
class TFiscalModuleDevice {

	private static final byte ESC = 27;
	private static final byte BACKSLASH = 0x5c;
	private static final byte ENQ = 5;
	private static final byte DLE = 16;
	private static final byte XON = 17;

	private final ISerialPort port;

	/**
	 * Nazwa portu modułu, np. "COM1" albo "127.0.0.1;4001" dla portu TCP.
	 */
	private final String portName;

	private final IEventJournal journal;

	TFiscalModuleDevice(ISerialPort aPort, String aName, IEventJournal aJournal) {
		port = aPort;
		portName = aName;
		journal = aJournal;
	}

	/**
	 * Buduje pakiet polecenia: ESC P, treść, suma kontrolna (XOR bajtów treści z 255, dwie cyfry
	 * szesnastkowe) i ESC \.
	 */
	static String createPacket(String aCommand) {
		String s = "\u001bP" + aCommand;
		byte buf[] = TTools.strLSBBytes(s);
		int i = 255;
		for (int j = 2; j < buf.length; j++)
			i ^= buf[j];
		return String.format("%s%02X\u001b\\", s, Integer.valueOf(i & 255));
	}

	/**
	 * Otwiera port modułu, jeżeli nie jest otwarty.
	 */
	void openConnection() throws EFiscalModuleException {
		if (port.isActive())
			return;
		try {
			// Names with ':' carry their own line settings; others are opened at 9600 8N1.
			if (portName.contains(":")) {
				port.open(portName);
			} else {
				port.open(portName, ISerialPort.ESpeed.BR__9600, ISerialPort.EDataBits.DATABITS_8,
						ISerialPort.EStopBits.STOPBITS_1, ISerialPort.EParity.PARITY_NONE);
			}
			port.setRTS(true);
			port.setDTR(true);
			port.setTimeout(5000);
		} catch (ESerialPortException e) {
			throw new EFiscalModuleException("Błąd otwarcia portu komunikacyjnego", e);
		}
	}

	void closeConnection() {
		if (port != null && port.isActive())
			port.close();
	}

	/**
	 * Wysyła pakiet; dane odebrane wcześniej są odrzucane.
	 */
	void sendPacket(String aPacket) throws EFiscalModuleException {
		journal.logEvent(Level.FINE, "-> " + visible(aPacket));
		try {
			port.write(aPacket, true);
		} catch (ESerialPortException e) {
			throw new EFiscalModuleException("Błąd wysłania znaków na port", e);
		}
	}

	/**
	 * Odbiera pakiet odpowiedzi. Zwraca go od ESC P do sumy kontrolnej włącznie, bez końcowego
	 * ESC \ (nagłówek odpowiedzi, np. ESC P 1 # C, zajmuje pięć znaków).
	 */
	String receivePacket() throws EFiscalModuleException {
		StringBuilder answer = new StringBuilder();
		try {
			byte b;
			do {
				b = port.get();
				if (port.bytesReceived() == 0)
					throw new EFiscalModuleException("Moduł fiskalny nie odpowiada");
			} while (b != ESC);
			answer.append((char) ESC);
			while (true) {
				b = port.get();
				if (port.bytesReceived() == 0)
					throw new EFiscalModuleException("Moduł fiskalny nie odpowiada");
				if (b == ESC)
					break;
				answer.append((char) (b & 0xff));
			}
			b = port.get();
			if (port.bytesReceived() == 0)
				throw new EFiscalModuleException("Moduł fiskalny nie odpowiada");
			if (b != BACKSLASH)
				throw new EFiscalModuleException("Nieprawidłowa odpowiedź modułu fiskalnego");
		} catch (ESerialPortException e) {
			throw new EFiscalModuleException("Błąd odczytu pakietu", e);
		}
		journal.logEvent(Level.FINE, "<- " + visible(answer.toString()));
		return answer.toString();
	}

	/**
	 * Sprawdza (ENQ), czy moduł wykonał ostatnie polecenie.
	 */
	void checkStatus() throws EFiscalModuleException {
		byte status = readStatusByte(ENQ);
		// bit CMD: ostatnie polecenie wykonane poprawnie
		if ((status & 4) == 0)
			throw new EFiscalModuleException("Moduł fiskalny nie wykonał polecenia");
	}

	/**
	 * Sprawdza (DLE) stan mechanizmu drukującego w czasie wydruku raportu.
	 */
	void checkStatusWhileReport() throws EFiscalModuleException {
		byte status = readStatusByte(DLE);
		// bity: ERR - błąd mechanizmu, PE - brak papieru
		if ((status & 1) != 0)
			throw new EFiscalModuleException("Błąd mechanizmu drukującego");
		if ((status & 2) != 0)
			throw new EFiscalModuleException("Sprawdź papier lub baterię akumulatorów");
	}

	private byte readStatusByte(byte aRequest) throws EFiscalModuleException {
		openConnection();
		try {
			port.put(aRequest, true);
			byte b;
			do {
				b = port.get();
			} while (port.bytesReceived() == 1 && b == XON);
			if (port.bytesReceived() == 0)
				throw new EFiscalModuleException("Moduł fiskalny nie odpowiada");
			return b;
		} catch (ESerialPortException e) {
			throw new EFiscalModuleException("Moduł fiskalny nie odpowiada", e);
		}
	}

	private static String visible(String aPacket) {
		return aPacket.replace("\u001b", "<ESC>").replace("\r", "<CR>");
	}
}
