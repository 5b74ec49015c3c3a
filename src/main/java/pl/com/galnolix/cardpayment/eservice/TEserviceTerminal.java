package pl.com.galnolix.cardpayment.eservice;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;

import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.TTag;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

/**
 * Łącze z terminalem eService (VeriFone Vx510; także PeP w wersji 1 na tym terminalu).
 * <p>
 * Ramka: STX, nagłówek ("UP0" - do terminala, "UP1" - do kasy), typ zadania (2 cyfry), kod
 * operacji (2 cyfry), FS, pole danych (znaki ASCII), FS, znaczniki TLV zapisane cyframi
 * szesnastkowymi, ETX, LRC. LRC to XOR bajtów od nagłówka do ETX włącznie.
 * <p>
 * Odbiorca poprawnej ramki odpowiada ACK, ramki z błędnym LRC - NAK; nadawca powtarza ramkę
 * najwyżej 3 razy. W połączeniu Ethernet (medium 1) przed każdą wysyłaną ramką idzie identyfikator
 * terminala (TID), którym sieć kieruje ramkę do właściwego terminala.
 * <p>
 * Odebrana ramka jest przekazywana dalej od STX do ETX włącznie, bez LRC (tak ją czyta
 * {@link TEservicePacket}). To samo łącze obsługuje PeP w wersji 2 (pep.TPePTerminal).
 */
public class TEserviceTerminal {

	/** Kierunek ramki; kod to trzy pierwsze znaki nazwy. */
	public enum UPHeader {
		UP0_toTerminal, UP1_toPC
	}

	/** Identyfikator zadania (aplikacji terminala); kod to cyfry po "tt_". */
	public enum TaskType {
		tt_01CardPayment, tt_02Fleet, tt_03TopUp, tt_04EVoucher
	}

	/** Kod operacji; kod to cyfry po "op_". */
	enum Operation {
		op_01StartApplication, op_51EndTransaction, op_52Progress, op_53BatchInfo, op_70CashierDialog, op_71CashierDialogResult
	}

	protected static final int STX = 0x02;
	protected static final int ETX = 0x03;
	protected static final int ACK = 0x06;
	protected static final int NAK = 0x15;
	protected static final int FS = 0x1C;

	/** Tyle razy ramka jest wysyłana (odbierana), zanim łącze uzna, że terminal jej nie przyjął. */
	private static final int ATTEMPTS = 3;
	/** Najdłuższa przerwa między bajtami jednej ramki i czas oczekiwania na ACK/NAK. */
	private static final int CHAR_TIMEOUT_MS = 2000;
	/** Czas jednego odczytu portu; krótki, by limity liczyło samo łącze. */
	private static final int POLL_MS = 20;

	private final ISerialPort serialPort;
	private final IEventJournal log;
	private final String connectString;
	private final int timeoutMs;
	private final int medium;
	private final String tid;
	/** Czas oczekiwania na kolejną ramkę terminala, zmieniany przez portSetTimeout. */
	private int readTimeoutMs;

	/**
	 * @param serialPort port terminala (dla Ethernet - port TCP "host;port")
	 * @param log dziennik zdarzeń
	 * @param connectString parametry otwarcia portu
	 * @param timeoutSec czas oczekiwania na kolejną ramkę terminala w sekundach
	 * @param medium 0 - RS232, 1 - Ethernet
	 * @param tid identyfikator terminala (tylko Ethernet)
	 */
	TEserviceTerminal(ISerialPort serialPort, IEventJournal log, String connectString, int timeoutSec, int medium, String tid) {
		this(serialPort, log, medium, tid, connectString, timeoutSec * 1000);
	}

	/** Jak wyżej, z czasem oczekiwania w milisekundach. */
	protected TEserviceTerminal(ISerialPort serialPort, IEventJournal log, int medium, String tid, String connectString, int timeoutMs) {
		this.serialPort = serialPort;
		this.log = log;
		this.connectString = connectString;
		this.timeoutMs = timeoutMs;
		this.medium = medium;
		this.tid = tid;
		this.readTimeoutMs = timeoutMs;
	}

	public void openPort() throws ECardPaymentException {
		if (serialPort == null) {
			throw new ECardPaymentException("Nie skonfigurowano portu terminala.");
		}
		try {
			if (!serialPort.isActive()) {
				serialPort.open(connectString);
			}
			serialPort.setTimeout(POLL_MS);
		} catch (ESerialPortException e) {
			log.logEvent(Level.WARNING, "Nie można otworzyć portu terminala: " + connectString, e);
			throw new ECardPaymentException("Nie można otworzyć portu terminala: " + e.getMessage(), e);
		}
		resetTimeout();
	}

	public void closePort() {
		if (serialPort != null && serialPort.isActive()) {
			serialPort.close();
		}
	}

	/** Czas oczekiwania na kolejną ramkę terminala (np. krótki przy odpytywaniu w dialogu kasjera). */
	public void portSetTimeout(int ms) {
		readTimeoutMs = ms;
	}

	/** Przywraca czas oczekiwania z konfiguracji. */
	public void resetTimeout() {
		readTimeoutMs = timeoutMs;
	}

	/**
	 * Buduje ramkę gotową do wysłania. Znaczniki null są pomijane.
	 * @param operation kod operacji: {@link Operation} albo pep.TPePTerminal.Operation
	 */
	public byte[] createPacket(UPHeader header, TaskType taskType, Enum<?> operation, String data, TTag... tags) {
		StringBuilder hexTags = new StringBuilder();
		for (TTag tag : tags) {
			if (tag != null) {
				hexTags.append(TTools.bytes2HexString(tag.getBytes()));
			}
		}
		String body = header.name().substring(0, 3) + taskType.name().substring(3, 5) + operation.name().substring(3, 5)
				+ (char) FS + data + (char) FS + hexTags + (char) ETX;
		byte[] b = TTools.strLSBBytes(body);
		return TTools.joinTables(new byte[]{STX}, b, new byte[]{(byte) lrc(b)});
	}

	/**
	 * Wysyła ramkę i czeka na jej potwierdzenie (ACK); po NAK lub braku odpowiedzi powtarza.
	 */
	public void sendAndCheck(byte[] packet) throws ECardPaymentException {
		for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
			log.logBytes(Level.FINEST, "->", packet);
			write(medium == 1 ? TTools.joinTables(TTools.strLSBBytes(tid), packet) : packet);
			long deadline = System.currentTimeMillis() + CHAR_TIMEOUT_MS;
			int b;
			while ((b = readByte(deadline)) >= 0 && b != ACK && b != NAK) {
			}
			if (b == ACK) {
				return;
			}
		}
		log.logEvent(Level.WARNING, "Terminal nie potwierdził ramki");
		throw new ECardPaymentException("Terminal nie potwierdził odebrania danych.");
	}

	/**
	 * Odbiera kolejną ramkę terminala i potwierdza ją.
	 * @return ramka od STX do ETX
	 * @throws ECardPaymentException gdy ramka nie nadeszła w czasie oczekiwania albo była błędna
	 */
	public byte[] readAndConfirm() throws ECardPaymentException {
		byte[] frame = readFrame();
		if (frame == null) {
			log.logEvent(Level.WARNING, "Upłynął czas oczekiwania na odpowiedź terminala");
			throw new ECardPaymentException("Upłynął czas oczekiwania na odpowiedź terminala.");
		}
		return frame;
	}

	/**
	 * Jak readAndConfirm, do odpytywania: brak ramki w (krótkim) czasie oczekiwania nie jest
	 * zapisywany w dzienniku jako błąd, tylko zgłaszany wyjątkiem.
	 */
	public byte[] readAndConfirmWithoutTimeOutException() throws ECardPaymentException {
		byte[] frame = readFrame();
		if (frame == null) {
			throw new ECardPaymentException("Brak danych z terminala.");
		}
		return frame;
	}

	private byte[] readFrame() throws ECardPaymentException {
		long deadline = System.currentTimeMillis() + readTimeoutMs;
		int errors = 0;
		while (true) {
			int b = readByte(deadline);
			if (b < 0) {
				return null;
			}
			if (b != STX) {
				continue;
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(STX);
			int x = 0;
			do {
				b = readByte(System.currentTimeMillis() + CHAR_TIMEOUT_MS);
				if (b < 0) {
					break;
				}
				frame.write(b);
				x ^= b;
			} while (b != ETX);
			int l = b < 0 ? -1 : readByte(System.currentTimeMillis() + CHAR_TIMEOUT_MS);
			byte[] data = frame.toByteArray();
			log.logBytes(Level.FINEST, "<-", data);
			if (l >= 0 && l == x) {
				write(new byte[]{ACK});
				return data;
			}
			write(new byte[]{NAK});
			if (++errors >= ATTEMPTS) {
				throw new ECardPaymentException("Błędna ramka odebrana z terminala.");
			}
			deadline = System.currentTimeMillis() + CHAR_TIMEOUT_MS * 2;
		}
	}

	/** @return bajt 0..255 albo -1, gdy do deadline nic nie nadeszło */
	private int readByte(long deadline) throws ECardPaymentException {
		try {
			do {
				byte b = serialPort.get();
				if (serialPort.bytesReceived() > 0) {
					return b & 0xFF;
				}
			} while (System.currentTimeMillis() < deadline);
			return -1;
		} catch (ESerialPortException e) {
			throw new ECardPaymentException("Błąd odczytu z portu terminala: " + e.getMessage(), e);
		}
	}

	private void write(byte[] data) throws ECardPaymentException {
		try {
			serialPort.write(data, false);
		} catch (ESerialPortException e) {
			throw new ECardPaymentException("Błąd zapisu do portu terminala: " + e.getMessage(), e);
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
