package pl.com.galnolix.cardpayment.eservice2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.paytel2.PT2HiProtoException;
import pl.com.galnolix.cardpayment.paytel2.PT2LoProtoException;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * Łącze z niezintegrowanym terminalem iPP3XX eService (i PayTel: paytel2.TPT2Terminal), przez RS232
 * albo TCP.
 * <p>
 * Zlecenie i odpowiedź to ramki: STX, tekst (UTF-8), ETX, LRC (XOR bajtów tekstu i ETX). Tekst to
 * pola rozdzielone znakiem FS: w zleceniu nazwa funkcji i jej argumenty, w odpowiedzi nazwa
 * funkcji, kod błędu (0 - poprawnie, inny - {@link PT2HiProtoException}) i wyniki. Zamiast
 * odpowiedzi terminal może przysłać EOT, gdy kończy połączenie.
 * <p>
 * Funkcje: trStatus, trBeginPurchase(kwota w groszach, dane dodatkowe), trBeginRefund(kwota, numer
 * transakcji kasy), trBeginReversal(kwota, numer transakcji kasy), trBeginDailyReport,
 * trData(seqNo, odpowiedź kasjera), trEnd, trLastTransaction, trReconData(numer pozycji),
 * trReconInfo (kasuje raport na terminalu).
 * <p>
 * Połączenie otwiera pierwsze zlecenie, zamyka je dispose().
 */
public class TESV2Terminal {

	private static final int STX = 0x02;
	private static final int ETX = 0x03;
	private static final int EOT = 0x04;
	private static final int FS = 0x1C;
	/** Czas oczekiwania na odpowiedź przy połączeniu RS232. */
	private static final int SERIAL_ANSWER_TIMEOUT_SEC = 15;
	/** Najdłuższa przerwa między bajtami jednej ramki. */
	private static final int CHAR_TIMEOUT_MS = 2000;

	private final ISerialPort serialPort;
	private final String connectString;
	private final String hostIP;
	private final int portIP;
	private final int connectTimeoutMs;
	private final int answerTimeoutMs;
	private final IEventJournal log;

	private Socket socket = null;
	private InputStream in = null;
	private OutputStream out = null;

	/** Połączenie RS232 przez podany port. */
	protected TESV2Terminal(ISerialPort serialPort, String connectString, IEventJournal log) {
		this.serialPort = serialPort;
		this.connectString = connectString;
		this.hostIP = null;
		this.portIP = 0;
		this.connectTimeoutMs = 0;
		this.answerTimeoutMs = SERIAL_ANSWER_TIMEOUT_SEC * 1000;
		this.log = log;
	}

	/**
	 * Połączenie TCP.
	 * @param connectTimeoutSec czas na nawiązanie połączenia
	 * @param answerTimeoutSec czas oczekiwania na odpowiedź
	 */
	protected TESV2Terminal(String hostIP, int portIP, int connectTimeoutSec, int answerTimeoutSec, IEventJournal log) {
		this.serialPort = null;
		this.connectString = null;
		this.hostIP = hostIP;
		this.portIP = portIP;
		this.connectTimeoutMs = connectTimeoutSec * 1000;
		this.answerTimeoutMs = answerTimeoutSec * 1000;
		this.log = log;
	}

	public TRespTrStatus trStatus() throws PT2LoProtoException, PT2HiProtoException {
		return new TRespTrStatus(call("trStatus"));
	}

	public void trBeginPurchase(INumber amount, String additionalData) throws PT2LoProtoException, PT2HiProtoException {
		call("trBeginPurchase", grosze(amount), additionalData);
	}

	public void trBeginRefund(INumber amount, int posTransactionNumber) throws PT2LoProtoException, PT2HiProtoException {
		call("trBeginRefund", grosze(amount), String.valueOf(posTransactionNumber));
	}

	public void trBeginReversal(INumber amount, int posTransactionNumber) throws PT2LoProtoException, PT2HiProtoException {
		call("trBeginReversal", grosze(amount), String.valueOf(posTransactionNumber));
	}

	public void trBeginDailyReport() throws PT2LoProtoException, PT2HiProtoException {
		call("trBeginDailyReport");
	}

	/** Odpowiedź kasjera na zapytanie terminala o numerze seqNo ("\e" - anuluj, "\n" - zatwierdź). */
	public void trData(int seqNo, String data) throws PT2LoProtoException, PT2HiProtoException {
		call("trData", String.valueOf(seqNo), data);
	}

	public TRespTrEnd trEnd() throws PT2LoProtoException, PT2HiProtoException {
		return new TRespTrEnd(call("trEnd"), dccService());
	}

	public TRespTrEnd trLastTransaction() throws PT2LoProtoException, PT2HiProtoException {
		return new TRespTrEnd(call("trLastTransaction"), dccService());
	}

	/**
	 * @param no numer pozycji raportu od 1; za ostatnią terminal zgłasza błąd 8
	 */
	public TRespTrEnd trReconData(int no) throws PT2LoProtoException, PT2HiProtoException {
		return new TRespTrEnd(call("trReconData", String.valueOf(no)), dccService());
	}

	public TRespTrReconInfo trReconInfo() throws PT2LoProtoException, PT2HiProtoException {
		return new TRespTrReconInfo(call("trReconInfo"));
	}

	/** Zamyka połączenie z terminalem; następne zlecenie otwiera je od nowa. */
	public synchronized void dispose() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
			in = null;
			out = null;
		}
		if (serialPort != null && serialPort.isActive()) {
			serialPort.close();
		}
	}

	/** Nazwa usługi DCC na wydrukach transakcji. */
	protected String dccService() {
		return "eService";
	}

	private static String grosze(INumber amount) {
		return String.valueOf(TTools.num2Int(amount, 2));
	}

	/**
	 * Wysyła zlecenie i odbiera odpowiedź na nie.
	 * @return pola odpowiedzi: [0] nazwa funkcji, [1] kod błędu (0), dalej wyniki
	 */
	private synchronized String[] call(String... fields) throws PT2LoProtoException, PT2HiProtoException {
		StringBuilder sb = new StringBuilder();
		for (String f : fields) {
			if (sb.length() > 0) {
				sb.append((char) FS);
			}
			sb.append(f);
		}
		byte[] text = sb.append((char) ETX).toString().getBytes(StandardCharsets.UTF_8);
		byte[] frame = TTools.joinTables(new byte[]{STX}, text, new byte[]{(byte) lrc(text)});
		try {
			connect();
			log.logEvent(Level.FINEST, "-> " + sb.substring(0, sb.length() - 1));
			send(frame);
			String[] parts = receive();
			if (parts.length < 2 || !parts[0].equals(fields[0])) {
				throw new PT2LoProtoException("Terminal odpowiedział na inne zlecenie niż \"" + fields[0] + "\"",
						PT2LoProtoException.ELowExcSubtype.e02_BadPacket);
			}
			int error = TTools.parseInt(parts[1], -1);
			if (error != 0) {
				throw new PT2HiProtoException(error);
			}
			return parts;
		} catch (PT2LoProtoException e) {
			dispose();
			throw e;
		} catch (IOException e) {
			dispose();
			throw new PT2LoProtoException("Błąd komunikacji z terminalem: " + e.getMessage(), e);
		} catch (ESerialPortException e) {
			dispose();
			throw new PT2LoProtoException("Błąd komunikacji z terminalem: " + e.getMessage(), e);
		}
	}

	private String[] receive() throws IOException, ESerialPortException, PT2LoProtoException {
		long deadline = System.currentTimeMillis() + answerTimeoutMs;
		int b;
		do {
			b = read(deadline);
			if (b < 0) {
				throw new PT2LoProtoException("Terminal nie odpowiada.");
			}
			if (b == EOT) {
				dispose();
				throw new PT2LoProtoException("Terminal zakończył połączenie.", PT2LoProtoException.ELowExcSubtype.e01_EOT);
			}
		} while (b != STX);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int x = 0;
		do {
			b = read(System.currentTimeMillis() + CHAR_TIMEOUT_MS);
			if (b < 0) {
				throw new PT2LoProtoException("Niekompletna ramka z terminala.", PT2LoProtoException.ELowExcSubtype.e02_BadPacket);
			}
			text.write(b);
			x ^= b;
		} while (b != ETX);
		if (read(System.currentTimeMillis() + CHAR_TIMEOUT_MS) != x) {
			throw new PT2LoProtoException("Błędna suma kontrolna ramki z terminala.", PT2LoProtoException.ELowExcSubtype.e02_BadPacket);
		}
		byte[] t = text.toByteArray();
		String s = new String(t, 0, t.length - 1, StandardCharsets.UTF_8);
		log.logEvent(Level.FINEST, "<- " + s);
		return s.split(String.valueOf((char) FS), -1);
	}

	private void connect() throws IOException, ESerialPortException {
		if (serialPort != null) {
			if (!serialPort.isActive()) {
				serialPort.open(connectString);
				serialPort.setTimeout(20);
			}
		} else if (socket == null) {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(hostIP, portIP), connectTimeoutMs);
			} catch (IOException e) {
				s.close();
				throw e;
			}
			socket = s;
			in = s.getInputStream();
			out = s.getOutputStream();
		}
	}

	private void send(byte[] data) throws IOException, ESerialPortException {
		if (serialPort != null) {
			serialPort.write(data, true);
		} else {
			out.write(data);
			out.flush();
		}
	}

	/** @return bajt 0..255 albo -1, gdy do deadline nic nie nadeszło */
	private int read(long deadline) throws IOException, ESerialPortException {
		if (serialPort != null) {
			do {
				byte b = serialPort.get();
				if (serialPort.bytesReceived() > 0) {
					return b & 0xFF;
				}
			} while (System.currentTimeMillis() < deadline);
			return -1;
		}
		long left = deadline - System.currentTimeMillis();
		if (left <= 0) {
			return -1;
		}
		socket.setSoTimeout((int) left);
		try {
			int b = in.read();
			if (b < 0) {
				throw new IOException("Terminal zamknął połączenie");
			}
			return b;
		} catch (SocketTimeoutException e) {
			return -1;
		}
	}

	private static int lrc(byte[] data) {
		int x = 0;
		for (byte b : data) {
			x ^= b & 0xFF;
		}
		return x;
	}
}
