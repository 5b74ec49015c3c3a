/*
 * Drives a fiscal printer over a serial port with a packet protocol: createPacket frames each
 * command as ESC P, a two-character order code, a two-hex-digit sequence number, CR-terminated
 * parameters, an XOR checksum and ESC backslash, and the sendAndReceive overloads exchange it,
 * checking paper, retrying transmission-level errors and parsing the reply into a TResponse. A
 * receipt runs from beginFiscalReceipt through item, storno and package lines to endFiscalReceipt
 * or cancelReceipt, all tied to the TTransactionId kept in openedReceiptId. The cached TStatusC in
 * status supplies the VAT table, receipt counter and totals, and getVatNo cannot map a rate until
 * it has been read. The port is opened lazily by each exchange; opening it also cancels a
 * transaction left open on the printer and reinitialises the printer. Printer error numbers become
 * localized messages in getErrorDescription.
 */
package pl.com.galnolix.fiscalprinter;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.logging.Level;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentPrinterException;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.fiscalprinter.EFiscalPrinterException.FPErrorType;
import pl.com.galnolix.prepaid.EPrepaidPrinterException;
import pl.com.galnolix.prepaid.IBillPrintableData;
import pl.com.galnolix.prepaid.IPrepaidPrintableData;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TBitSet;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

/**
 * Obsługa drukarki fiskalnej Fasy Shamal 100.
 * 
 */
class TFiscalPrinterFasyShamal100 extends AFiscalPrinter implements
		IFiscalPrinter {

	/**
	 * Decodes the reply to the "*c" status query that readStatus sends. Parameters 0-6 are the
	 * seven slot totals, 7-13 the invoice totals and 14-20 the VAT rates, followed at 21-31 by
	 * cash, mode flags, counters, unique number, currency data, service count, codepage and
	 * product-change count. An integer field that fails to parse is turned into an
	 * EFiscalPrinterException, so readStatus never stores a half-filled snapshot.
	 */
	private class TStatusC {

		private final TResponse statusResp;
		/**
		 * Per-slot totals that getPrinterStatus turns into totalizers; index i belongs to VAT slot
		 * letter 'A'+i.
		 */
		final INumber[] tot;
		final INumber[] totFV;
		/**
		 * Rates per slot: the index i is what getVatNo returns and 'A'+i is the slot letter. A
		 * value of 100 marks a slot with no rate and 101 a tax-free slot, matching VAT_UNDEFINED
		 * and VAT_ZW. Example: slot 2 is read from parameter 16 and carries letter C.
		 */
		final INumber[] ptu;
		/**
		 * Cash figure that getPrinterStatus reports when STATUS_RQ_CASH is requested.
		 */
		final INumber totalCashPLN;
		final INumber totalCashEUR;
		/**
		 * True only when parameter 23 is exactly "1"; getPrinterStatus reports every other value
		 * as training mode.
		 */
		final boolean fiscalMode;
		/**
		 * Receipt counter that beginFiscalReceipt and cancelReceipt compare with the dfParNum
		 * saved in a TTransactionId, to tell whether a receipt has already been printed.
		 */
		final int counterReceipts;
		final int counterFV;
		final String uniqueNo;
		final boolean eurMode;
		final INumber eurChangeFactor;
		final int serviceRemains;
		/**
		 * A nonzero value makes initializeLocal send the ",j" command with "0".
		 */
		final int codepage;
		final int productChangesCount;


		TStatusC(TResponse statusResp)throws EFiscalPrinterException {

			if (statusResp.params.size() < 29) {
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nieprawidlowy_format_pakietu_*C"));
			}
			this.statusResp = statusResp;
			try {

				/* PARAM: Total_A, Total_B, ... Total_G */
				this.tot = new INumber[7];
				for (int i = 0; i < 7; i ++) {
					this.tot[i] = TNumbersFactory.createNumber(statusResp.params.get(i));
				}
				/* PARAM: TotalFV_A, TotalFV_B, ... TotalFV_G */
				this.totFV = new INumber[7];
				for (int i = 0; i < 7; i ++) {
					this.totFV[i] = TNumbersFactory.createNumber(statusResp.params.get(i + 7));
				}
				/* stawki PTU A-G */
				this.ptu = new INumber[7];
				for (int i = 0; i < 7; i ++) {
					this.ptu[i] = TNumbersFactory.createNumber(statusResp.params.get(i + 14));
				}
				/* PARAM: Cash in PLN */
				this.totalCashPLN = TNumbersFactory.createNumber(statusResp.params.get(21));
				/* PARAM: Cash in EUR */
				this.totalCashEUR = TNumbersFactory.createNumber(statusResp.params.get(22));
				/* tryb pracy: 1 fiskalny */
				this.fiscalMode = statusResp.params.get(23).equals("1");
				/* Liczba paragonów */
				this.counterReceipts = Integer.valueOf(statusResp.params.get(24));
				/* Liczba faktur */
				this.counterFV = Integer.valueOf(statusResp.params.get(25));
				/* Numer unikatowy  */
				this.uniqueNo = statusResp.params.get(26);
				/* Tryb pracy: PLN/EUR as 0/1 */
				this.eurMode = statusResp.params.get(27).equals("1");
				/* PARAM: eurChangeFactor  */
				this.eurChangeFactor = TNumbersFactory.createNumber(statusResp.params.get(28));
				/* PARAM: Liczba serwisów do wykonania  */
				this.serviceRemains = Integer.valueOf(statusResp.params.get(29));
				/* PARAM: strona kodowa polskich znaków */
				this.codepage = Integer.valueOf(statusResp.params.get(30));
				/* PARAM: liczba zmiany towarów */
				this.productChangesCount = Integer.valueOf(statusResp.params.get(31));
			} catch (NumberFormatException ex) {
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_numerycznego"), ex);
			}
		}
	}

	/**
	 * Wraps the first parameter of the "*k" reply as a bit set. Bit 1 is read as the
	 * in-transaction flag and bit 9 as the paper-empty flag.
	 */
	private class TStatusK {

		private final TResponse statusResp;
		private final TBitSet statusBits;

		TStatusK(TResponse statusResp)throws EFiscalPrinterException {

			this.statusResp = statusResp;
			try {

				// The first parameter is parsed as a decimal int before it becomes the bit set.
				this.statusBits = new TBitSet(Integer.valueOf((statusResp.params.get(0))));

				statusBits.setName(1, "TRN");
				statusBits.setName(9, "PE");
			} catch (NumberFormatException ex) {
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_numerycznego"), ex);
			}
		}

		boolean isInTransaction(){

			return statusBits.get(1);
		}

		boolean isPaperEmpty(){

			return statusBits.get(9);
		}

		@Override
		public String toString() {

			return statusBits.toString();
		}
	}

	/**
	 * Parses one raw reply as collected by receiveResponse, still including the leading ESC P and
	 * the trailing ESC backslash. Characters 2-3 hold the echoed order code and 4-5 the sequence
	 * number in hex. The rest is split on CR: the word after the header is the error number, the
	 * last word is the checksum, and the words between them are the parameters.
	 */
	private class TResponse {

		final ArrayList<String> params = new ArrayList<String>();
		final String orderId;
		final int seqNo;
		final int errorNo;

		TResponse(String packetRaw)throws EFiscalPrinterException {

			String error = "";

			// Each frame check overwrites error, so when several checks fail only the message of
			// the last failing one is reported, always as IO_ERROR.
			if (packetRaw.length() < 13) {
				error = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Zbyt_ktotki_pakiet_odpowiedzi_odebrany_z_drukarki");
			}
			if (packetRaw.charAt(0) != '\u001b') {
				error = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nieprawidlowy_pakiet_([0]__ESC)");
			}
			if (packetRaw.charAt(1) != 'P') {
				error = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nieprawidlowy_pakiet_([1]__P)");
			}
			if (packetRaw.charAt(packetRaw.length() - 2) != '\u001b') {
				error = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nieprawidlowy_pakiet_([last-1]__ESC)");
			}
			if (packetRaw.charAt(packetRaw.length() - 1) != '\\') {
				error = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nieprawidlowy_pakiet_([last]__)");
			}

			if (error.length() != 0) {
				throw new EFiscalPrinterException(error,
						getErrorDescription(FPErrorType.IO_ERROR, 0));
			}
			try {

				this.orderId = packetRaw.substring(2, 2 + 2);
				// Example: sequence characters "1A" parse as 26 in radix 16.
				this.seqNo = Integer.valueOf(packetRaw.substring(4, 4 + 2),
						16);
				this.errorNo = Integer
						.valueOf(TTools.selectWord(packetRaw, 1, "\r"));
				/*
				 * liczba parametrów bez nagłówka, kodu błędu i sumy kontrolnej
				 */
				int paramsCount = TTools.countWords(packetRaw, "\r") - 3;

				// Example: a reply that splits into six CR-separated words gives 6 - 3 = 3
				// parameters, taken from words 2, 3 and 4. A reply holding only header, error and
				// checksum leaves params empty.
				if (paramsCount > 0) {
					for (int i = 0; i < paramsCount; i ++) {
						params.add(TTools.selectWord(packetRaw, 2 + i, "\r"));
					}
				}
			} catch (NumberFormatException ex) {
				// Non-numeric sequence or error fields surface as IO_ERROR. receiveResponse
				// rethrows this, so sendAndReceive resends the command as it would after a garbled
				// transmission.
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nieprawidlowa_wartosc_w_pakiecie_oderanym_z_drukarki"),getErrorDescription(FPErrorType.IO_ERROR, 0), ex);
			}
		}

		@Override
		public String toString() {

			StringBuilder sb = new StringBuilder();
			// Prints the sequence number in hex and numbers the parameters from PAR01 upward.
			sb.append(String.format("ORD=%s SEQ=%X ERR=%d\n", this.orderId,
					this.seqNo, this.errorNo));
			for (int i = 0; i < this.params.size(); i++) {
				sb.append(String.format("PAR%02d = %s\n", i + 1, this.params
						.get(i)));
			}

			return sb.toString();
		}

	}

	/**
	 * Handle returned by beginFiscalReceipt and kept in openedReceiptId. systemNo is the caller's
	 * external receipt id and dfParNum the printer's receipt counter when the receipt was opened.
	 * packageNo is the next number printRecPackageLocal assigns, and packTrn is the isReceipt
	 * flag, which chooses the closing command in endFiscalReceipt. Once simulateMode is set, the
	 * line methods and endFiscalReceipt skip all printer commands.
	 */
	protected class TTransactionId implements IFPTransactionId {

		boolean simulateMode = false;
		final String systemNo;
		final int dfParNum;
		int packageNo;
		final boolean packTrn;

		TTransactionId(String systemNo, int dfParNum, boolean packTrn) {

			super();
			this.systemNo = new String(systemNo);
			this.dfParNum = dfParNum;
			this.packageNo = 1;
			this.packTrn = packTrn;
		}

		/**
		 * numerowanie opakowań wraca na początek.
		 */
		void resetReceipt() {

			// beginFiscalReceipt calls this every time, including when it reuses an earlier
			// handle, so the package lines of each receipt are numbered 1, 2, 3 and so on.
			this.packageNo = 1;
		}

	}
	/**
	 * Rate values used as markers in the printer's VAT table: a slot holding 100 counts as not
	 * set, and tax-free items are looked up by 101.
	 */
	private static final INumber VAT_UNDEFINED = TNumbersFactory
	.createNumber(100);

	private static final INumber VAT_ZW = TNumbersFactory.createNumber(101);

	/**
	 * createPacket writes this sequence number into every packet and then post-increments it. As a
	 * byte it wraps from 127 to -128, which String.format renders as 80, so the field stays two
	 * hex digits running from 00 to FF.
	 */
	protected byte seqNo;
	/**
	 * Latest TStatusC. It stays null until readStatus first succeeds, and getVatNo refuses to work
	 * while it is null.
	 */
	protected TStatusC status;
	/**
	 * Time in milliseconds of the last initialisation. beginFiscalReceipt reinitialises the
	 * printer once more than ten minutes have passed since then.
	 */
	protected long lastInitTime;

	/**
	 * Cashier captured by beginFiscalReceipt. sendCancelReceipt prints it, using "." when none has
	 * been set.
	 */
	protected IFPOperator operator;
	protected String ecrNumber;

	protected String shopNumber;

	protected TFiscalPrinterFasyShamal100(ISIngleSectionConfigParams cfg,
			ISIngleSectionConfigParams lcfg, IEventJournal locEventJournal,
			ISerialPort portin){
		super(cfg, lcfg, locEventJournal, portin);

		this.seqNo = 1;
		this.status = null;
		this.lastInitTime = 0;
		this.operator = null;
		// Gives sendCancelReceipt a register number even when a cancel happens before any receipt
		// was begun.
		this.ecrNumber = "0";
	}

	/**
	 * Called at the start of every exchange. An already active port returns at once, and that
	 * early return is what stops the nested exchanges below from reopening it. A freshly opened
	 * port logs the firmware version, cancels a transaction the printer still holds and runs
	 * initializeLocal, so each new connection goes through the same setup.
	 */
	protected void openConnection()throws EFiscalPrinterException{
		if ((port != null) && (port.isActive())) {
			return;
		}
		try {
			/** 
			 * nazwa portu z dwukropkiem jest otwierana bez parametrów transmisji
			 */
			if (cfgPortName.contains(":")){
				port.open(cfgPortName);
			} else {
				port.open(cfgPortName, ISerialPort.ESpeed.BR_19200,
						ISerialPort.EDataBits.DATABITS_8, ISerialPort.EStopBits.STOPBITS_1,
						ISerialPort.EParity.PARITY_NONE);
			}
			// Default reply timeout of 3000 ms. The three-argument sendAndReceive raises it for
			// slow reports and then restores the previous value.
			port.setTimeout(3000);
		} catch (ESerialPortException ex) {
			throw new EFiscalPrinterException(Messages.getInstance()
					.getString("TFiscalPrinterFasyShamal100.Blad_otwarcia_portu_komunikacyjnego"), 
					getErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE, 0));
		}
		// readFirmwareVer goes through sendAndReceive and checkPaper, and both call openConnection
		// again. The port is active by then, so they return early instead of recursing.
		debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.###_Otwarto_polaczenie_z_drukarka_") + this.readFirmwareVer(), 1);

		if (this.isInTransaction()){
			sendCancelReceipt();
		}
		initializeLocal();
	}

	@Override
	public void initialize() throws EFiscalPrinterException {

		// With the port already open only the local setup is repeated. Otherwise openConnection
		// opens the port and runs initializeLocal itself, so the setup does not run twice.
		if ((port != null) && (port.isActive())){
			initializeLocal();
		} else {
			openConnection();
		}
	}
	
	/**
	 * Konfiguracja połączenia komunikacyjnego z drukarką.<br>
	 * 
	 */
	private void initializeLocal() throws EFiscalPrinterException {

		// Recorded first, so the ten-minute check in beginFiscalReceipt counts from the start of
		// this setup.
		this.lastInitTime = System.currentTimeMillis();
		// These two packets go through the sendAndReceive form that does not throw on a printer
		// error, so a nonzero error here does not stop initialisation.
		sendAndReceive(createPacket("+a"));

		sendAndReceive(createPacket(",e", "1"));

		/*
		 * Odczytanie statusu.
		 */
		readStatus();

		/*
		 * autokorekta czasu.
		 */
		try {
			// A failed clock correction is only logged, so a printer whose clock cannot be set
			// still initialises. The logged text comes from the error description when one is
			// present, and from the exception message otherwise.
			correctPrinterClock(false);
		} catch (EFiscalPrinterException ex) {
			EFiscalPrinterException.IFPErrorDescription fped = ex.getErrorDescription();
			locEventJournal.logEvent(Level.WARNING, fped != null ? ex.getErrorDescription().getMessage() : ex.getMessage(), ex);
		}

		/*
		 * ustawienie strony kodowej dla literek
		 */
		if (status.codepage != 0) {
			// Depends on the readStatus above. A printer error on this command does fail
			// initialisation, because this call passes an error type.
			sendAndReceive(createPacket(",j", "0"), FPErrorType.OPERATION_NOT_POSSIBLE);
		}
	}

	/**
	 * Sends four fixed sample packets with literal texts and amounts. A printer error is printed
	 * to the standard error stream rather than thrown.
	 */
	private void testPrint() {
		try {
			sendAndReceive(createPacket("&h", "1", "kasjer", "12341234", "1111111111", "Wlasciciel telefonu", "500100200", "120.50"));
			sendAndReceive(createPacket("&k", "2008-08-01 12:50", "VISA ELECTRON", "123456890125544 (M)", "Transakcja karty", "12345565", "56546456"));
			sendAndReceive(createPacket("&l", "Nazwa pozycji", "szt.", "124"));
			sendAndReceive(createPacket("&m", "125.50", "Jan Nowak", "Dane identyf.1", "Dane identyf.2", "Przebieg", "Kod kierowcy", "Nr rej. pojazdu"));

		} catch (EFiscalPrinterException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void closeConnection() {
		if ((port != null) && (port.isActive()))
			port.close();
	}

	@Override
	public void freePrinter(boolean force, boolean isFiscalMode, String reason)
	throws ECardPaymentPrinterException {
		// Only a forced release closes the port; otherwise the port stays open for the next
		// exchange.
		if (force) {
			closeConnection();
		}
	}

	@Override
	public FPRecItemRoundupMethod getRecItemRoundupMethod(){

		// The rounding method follows cfgPrintLineDiscount. printRecItemLocal passes the
		// discount-in-price method to calculateItemValue when discounts are not sent as separate
		// line values.
		if (cfgPrintLineDiscount){
			return FPRecItemRoundupMethod.DISCOUNT_IN_VALUE_1;
		}
		return FPRecItemRoundupMethod.DISCOUNT_IN_PRICE;
	}

	@Override
	public IFPStatus getPrinterStatus(final int detailsFlags)throws EFiscalPrinterException {
		// Always rereads the status first, so every figure comes from the printer's current state.
		// The first TFPStatus argument is the number of VAT slots not holding the 100 marker.
		readStatus();
		int frs = 0;
		for (INumber vat : status.ptu){
			if (vat.compareTo(VAT_UNDEFINED) != 0){
				frs ++;
			}
		}

		TFPStatus fps = new TFPStatus(frs, "Fasy Shamal 1.00");
		/*
		 * licznik paragonów
		 */
		if ((detailsFlags & STATUS_RQ_RECEIPT_NUMBER) > 0) {
			// Each block is filled only when its bit is set in detailsFlags, and the matching
			// is... flag tells the caller which fields are valid.
			fps.receiptCount = status.counterReceipts;
			fps.isReceiptCount = true;
		}

		/*
		 * Stan kasy
		 */
		if ((detailsFlags & STATUS_RQ_CASH) > 0) {
			fps.cash = status.totalCashPLN;
			fps.isCash = true;
		}

		/*
		 * Totalizery podatków
		 */
		if ((detailsFlags & STATUS_RQ_TOTALIZERS) > 0) {
			INumber nett = TNumbersFactory.ZERO;
			INumber bvat = TNumbersFactory.ZERO;
			INumber gross = TNumbersFactory.ZERO;
			int index = 0;
			// Unset slots are skipped. The index therefore packs the totalizers together while the
			// letter keeps the slot: with only A and C set, they land at indexes 0 and 1 with
			// letters A and C.
			for (int i = 0; i < status.ptu.length; i++) {
				if (status.ptu[i].compareTo(VAT_UNDEFINED) != 0) {
					INumber rate = null;
					boolean zw = false;
					if (status.ptu[i].compareTo(VAT_ZW) == 0){
						rate = TNumbersFactory.ZERO;
						zw = true;
					} else {
						rate = TNumbersFactory.createNumber(status.ptu[i]);
					}
					// Example: slot rate 23 with a total of 123.00 gives a factor of 23 / 100 + 1
					// = 1.23 and an amount of 123.00 / 1.23 = 100.00. A tax-free slot (101) uses
					// rate 0, so its factor is 1 and the amount equals the total.
					nett = rate.divideStd(TNumbersFactory.HUNDRED, 2).add(TNumbersFactory.ONE);
					bvat = status.tot[i].divideStd(nett, 2);
					fps.setTotalizer(index, rate, zw, (char)('A'+i), bvat, status.tot[i]);
					index++;
				}
			}

			fps.isTotalizers = true;
		}

		if ((detailsFlags & STATUS_RQ_SERVICEINFO) > 0) {
			// A failed firmware read is swallowed and isVersionInfo stays false. The unique number
			// and work mode come from the cached status and are still reported.
			try {
				fps.firmwareVersion = readFirmwareVer();
				fps.isVersionInfo = true;
			} catch (EFiscalPrinterException ex) {
			}
			fps.uniqueNumber = status.uniqueNo;
			fps.workMode = status.fiscalMode ? IFiscalPrinter.FPWorkMode.FISCAL : IFiscalPrinter.FPWorkMode.TRAINING;
			fps.isUniqueNumber = true;
			fps.isWorkMode = true;
		}

		return fps;
	}

	/**
	 * Odczyt wersji oprogramowaniu drukarki fiskalnej.
	 * 
	 * @return trzy pola odpowiedzi drukarki rozdzielone spacją.
	 * @throws EFiscalPrinterException
	 */
	private String readFirmwareVer() throws EFiscalPrinterException {

		// An error reported by the printer raises OPERATION_NOT_POSSIBLE. The result joins the
		// first three reply parameters.
		TResponse rs = sendAndReceive(createPacket("*f", "0"), FPErrorType.OPERATION_NOT_POSSIBLE);

		return String.format("%s %s %s", rs.params.get(0), rs.params.get(1), rs.params.get(2));
	}

	@Override
	public IDateTime getDeviceDateTime()throws EFiscalPrinterException{

		TResponse rs = sendAndReceive(createPacket("*d", "0"), FPErrorType.OPERATION_NOT_POSSIBLE);

		String dateTimeStr = rs.params.get(0);

		// The first reply parameter is read by fixed positions: characters 0-3 are the year, 5-6
		// the month, 8-9 the day, 11-12 the hour and 14-15 the minute. The separators at 4, 7, 10
		// and 13 are skipped whatever they contain, and seconds are not read. Any failure,
		// including a string shorter than 16 characters, becomes a single date/time error.
		try {
			return TDateTimeFactory.createDateTime(
					Integer.valueOf(dateTimeStr.substring(0, 4)),
					Integer.valueOf(dateTimeStr.substring(5, 7)), 
					Integer.valueOf(dateTimeStr.substring(8, 10)), 
					Integer.valueOf(dateTimeStr.substring(11, 13)), 
					Integer.valueOf(dateTimeStr.substring(14, 16)));
		} catch (Exception ex) {
			throw new EFiscalPrinterException(Messages.getInstance()
					.getString("TFiscalPrinterFasyShamal100.Blad_odczytu_daty/czasu_z_drukarki"), ex);
		}
	}

	@Override
	protected void setPrinterRTC(GregorianCalendar localRealTime)throws EFiscalPrinterException{

		IDateTime dateTime = TDateTimeFactory.createDateTime(localRealTime);

		// The year is sent as an offset from 2000, so 2000 + n goes out as n. Month, day and time
		// fields are sent unpadded.
		sendAndReceive(
				createPacket(")i", String.valueOf(dateTime.getYear() - 2000), 
						String.valueOf(dateTime.getMonth()), 
						String.valueOf(dateTime.getDay()), 
						String.valueOf(dateTime.getHour()), 
						String.valueOf(dateTime.getMinute()), 
						String.valueOf(dateTime.getSecond())), 
						FPErrorType.OPERATION_NOT_POSSIBLE);
	}

	@Override
	public boolean isInTransaction() throws EFiscalPrinterException {

		// This goes through sendAndReceive, so checkPaper first sends its own "*k" query, and then
		// this "*k" query is sent once more for the answer.
		TResponse rs = sendAndReceive(createPacket("*k", "0"), FPErrorType.OPERATION_NOT_POSSIBLE);

		TStatusK statusk = new TStatusK(rs);

		return statusk.isInTransaction();
	}

	@Override
	public IFPTransactionId beginFiscalReceipt(IFPOperator operator,
			String recordId, String extReceiptId, boolean isReceipt,
			IFPAirlineTicketInfo ati, String shopNumber)
	throws EFiscalPrinterException {

		debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.#############_Rozpoczecie_transakcji_nr_sys._") + extReceiptId
				+ " #################", 1);

		// Status is needed for the receipt counter and the VAT table, and initializeLocal reads it
		// if nothing has been read yet.
		if (status == null)
			initializeLocal();

		final long nowTime = System.currentTimeMillis();
		// Example: with lastInitTime at 1,000,000 ms and now at 1,700,000 ms, 1,700,000 - 600,000
		// = 1,100,000 exceeds it, so the printer is reinitialised; at 1,500,000 ms it is not.
		// lastInitTime is set here and set again by initializeLocal.
		if ((nowTime - 10 * 60 * 1000) > this.lastInitTime) {
			this.lastInitTime = nowTime;
			initialize();
		}

		// A transaction still open on the printer is cancelled before a new one starts. This sends
		// the cancel packet but leaves openedReceiptId untouched for the check below.
		if (isInTransaction()) {

			sendCancelReceipt();
		}

		this.operator = operator;
		this.ecrNumber = recordId;
		this.shopNumber = shopNumber;

		readStatus();
		debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.###_Numer_ostatniego_par._na_drukarce_")+ status.counterReceipts, 1);

		/*
		 * sprawdzenie, czy poprzedni paragon o tym samym numerze systemowym
		 * zostal juz wydrukowany.
		 */
		if (this.openedReceiptId != null) {
			// A handle left from an earlier attempt is sorted into one of three cases. Same
			// external id with an unchanged receipt counter means the earlier receipt did not
			// print, so the handle is dropped and a new receipt is opened. Same id with a changed
			// counter means it did print, so the handle is reused in simulate mode and no lines
			// are sent. A different id drops the handle.
			debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.___###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu"), 0);

			if (extReceiptId.compareTo(((TTransactionId) this.openedReceiptId).systemNo) == 0) {// numery systemowe sie zgadzaja


				debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.___#_-_numer_systemowy_zgadza_sie_z_biezacym"), 0);
				// Example: dfParNum was saved as 41. If the status still reports 41 nothing was
				// printed; if it reports 42 the receipt went through.
				if (status.counterReceipts == ((TTransactionId) this.openedReceiptId).dfParNum) {// numer paragonu na poprzednim i biezacym taki sam

					debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.___#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"), 0);

					/*
					 * Poprzedni paragon nie zostal wydrukowany.
					 */
					openedReceiptId = null;
				} else { // Na poprzednim i biezacym paragonie numer paragonu jest rozny, czyli poprzedni zostal juz wydrukowany

					debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.___#_-_zmiana_numeru_paragonu_na_drukarce_")+ ((TTransactionId) this.openedReceiptId).dfParNum + Messages.getInstance().getString("TFiscalPrinterFasyShamal100._na_")+ status.counterReceipts, 0);
					debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.___#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"), 0);

					((TTransactionId) this.openedReceiptId).simulateMode = true;
				}
			} else {

				debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.___#_-_numer_systemowy_sie_nie_zgadza"), 0);


				/*
				 * Poprzedni obiekt transakcji dotyczy innego paragonu.
				 */
				openedReceiptId = null;
			}
		}

		if (openedReceiptId == null) {

			// The first parameter follows isReceipt ("2" or "0"), and the second is a localized
			// prefix followed by the external id. A printer error raises TRANSACTION_ERROR before
			// any handle is created.
			sendAndReceive(createPacket("%b", isReceipt ? "2" : "0",
					Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nr_") + extReceiptId), FPErrorType.TRANSACTION_ERROR);

			// The counter is stored as it was before this receipt prints. The reuse check above
			// and cancelReceipt compare against this value.
			openedReceiptId = new TTransactionId(extReceiptId, status.counterReceipts, isReceipt);
		}

		((TTransactionId) openedReceiptId).resetReceipt();

		return openedReceiptId;
	}


	@Override
	public void printRecItem(IFPTransactionId rcpId, String name, String unit, IFPVatRate vatRate, INumber count, 
			INumber unitPrice, IFPDiscount opr, String[] details, String extradata, boolean trz)throws EFiscalPrinterException {   


		// In simulate mode the line is dropped without error, because the receipt was already
		// printed. Otherwise it is sent as a sale through printRecItemLocal; the product of count
		// and price is computed only for the log line.
		if ((rcpId != null) && (((TTransactionId) rcpId).simulateMode)){
			return;
		}

		debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.###_SPRZEDAZ_TOW._")+ count + Messages.getInstance().getString("TFiscalPrinterFasyShamal100.szt._x_")+ unitPrice +"zl. = "+count.multiply(unitPrice), 1);

		printRecItemLocal (rcpId, name, unit, vatRate, count, unitPrice, opr, false);
	}

	@Override
	public  void stornoRecItem(IFPTransactionId rcpId, String name, String unit, IFPVatRate vatRate, 
			INumber count, INumber unitPrice, IFPDiscount opr)throws EFiscalPrinterException {

		if ((rcpId != null) && (((TTransactionId) rcpId).simulateMode)){
			return;
		}

		debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.###_STORNO_TOW._")+ count + Messages.getInstance().getString("TFiscalPrinterFasyShamal100.szt._x_")+ unitPrice +"zl. = "+count.multiply(unitPrice), 1);

		// Same path as printRecItem, but the line packet carries storno flag "1".
		printRecItemLocal (rcpId, name, unit, vatRate, count, unitPrice, opr, true);
	}

	/**
	 * Wysłanie do drukarki pozycji sprzedaży lub jej storna.
	 */
	protected void printRecItemLocal(IFPTransactionId idc, String name, String unit, IFPVatRate vatRate, INumber count,
			INumber unitPrice, IFPDiscount opr, boolean isStorno) throws EFiscalPrinterException {

		INumber pCnt = count, pPrice = unitPrice;

		// The inherited throwBadReceiptId runs before anything is formatted or sent.
		throwBadReceiptId(idc);

		// The name is shaped by formatItemName and then converted from UTF-8 to the Latin II
		// letters that the packets carry.
		name = formatItemName(name, vatRate, 1, 25, ' ');

		name = convertPl(name);

		INumber rcPrice, rcValue;
		int discountType;
		INumber discountValue;

		// With line discounts enabled, the printer gets the plain price, the undiscounted value
		// rounded to 2 places, and a separate discount code and amount. Example: 3 x 2.50 gives a
		// value of 7.50 whatever the discount is.
		if (cfgPrintLineDiscount){

			rcPrice = pPrice;

			rcValue = pCnt.multiply(rcPrice).round(2);
			

			switch (opr.getType()){
			
				case VALUE:
					
					// A positive value discount is sent as type 1; zero or negative as type 3 with
					// the sign removed, so -1.20 goes out as 1.20. Rates map the same way to 2 and
					// 4.
					if (opr.getValue().signum() > 0){
						discountType = 1;
						discountValue = opr.getValue();
					} else {
						discountType = 3;
						discountValue = opr.getValue().negate();
					}
					break;
					
				case RATE:
					
					if (opr.getValue().signum() > 0){
						discountType = 2;
						discountValue = opr.getValue();
					} else {
						discountType = 4;
						discountValue = opr.getValue().negate();
					}
					break;
					
				default:
					
					// Any other discount type sends code 0 with amount 0.00.
					discountType = 0;
					discountValue = TNumbersFactory.ZERO;
					break;
			}

		} else {

			/*
			 * rabat wliczony w cenę pozycji
			 */
		
			rcValue = calculateItemValue(pCnt, pPrice, opr, getRecItemRoundupMethod());
			// Example: count 3 with a discounted value of 10.00 gives a price of 10.00 / 3 = 3.33.
			// The printer receives 3.33 and 10.00, so price times count need not equal the value.
			rcPrice = rcValue.divideStd(pCnt, 2);

			discountType = 0;
			discountValue = TNumbersFactory.ZERO;
			
		}

		// Field order: name, count with three decimals, unit number, VAT slot index, price, value,
		// discount code, discount amount, an empty field, the storno flag and another empty field.
		// getVatNo throws if the rate is not in the printer's table.
		sendAndReceive(createPacket("%c", 
				name, 
				pCnt.toStringFormatted("0.000"), 
				String.valueOf(getUnitNo(unit)), 
				String.valueOf(getVatNo(vatRate)), 
				rcPrice.toStringFormatted("0.00"), 
				rcValue.toStringFormatted("0.00"), 
				String.valueOf(discountType), 
				discountValue.toStringFormatted("0.00"), "", isStorno ? "1" : "0", ""), FPErrorType.LINE_ERROR);
	}

	/**
	 * The unit is normalised before matching: dots and commas become spaces, the ends are trimmed
	 * and the text is lowercased. Example: "Szt." becomes "szt" and maps to 1. "Litrów" becomes
	 * "litrów", is rewritten to "l" and maps to 2. "m.b." becomes "m b" and falls through to 0,
	 * the empty field.
	 */
	private int getUnitNo(String unit){

		/*
		 * Odmiany nazw jednostek sprowadzane są do skrótów rozpoznawanych
		 * przez drukarkę.
		 */
		String unit2 = new String(unit).replace('.', ' ').replace(',', ' ').trim();

		unit2 = unit2.toLowerCase();

		if (unit2.equals("litr") || unit2.equals("litry") || unit2.equals("litrów") || unit2.equals("ltr")){
			unit2 = "l";
		} else if (unit2.equals("kilo") || unit2.equals("kilogram")){
			unit2 = "kg";
		} else if (unit2.equals("gram") || unit2.equals("gr") || unit2.equals("gramy")){
			unit2 = "g";
		} else if (unit2.equals("mtr") || unit2.equals("metry")){
			unit2 = "m";
		} else if (unit2.equals ("ton") || unit2.equals ("tony")){
			unit2 = "t";
		}

		/*
		0 - POLE PUSTE
		1 - 'szt'
		2 - 'l'
		3 - 't'
		4 - 'kg'
		5 - 'g'
		6 - 'm'
		 */

		if (unit2.equals("szt")) {
			return 1;
		}
		else if (unit2.equals("l")){
			return 2;
		}
		else if (unit2.equals("t")){
			return 3;
		}
		else if (unit2.equals("kg")){
			return 4;
		}
		else if (unit2.equals("g")){
			return 5;
		}
		else if (unit2.equals("m")) {
			return 6;
		}
		else return 0;
	}

	@Override
	public  void printRecPackage(IFPTransactionId rcpId, String name, INumber count, 
			INumber unitPrice, IFPDiscount opr)throws EFiscalPrinterException {

		if ((rcpId!=null)&&(((TTransactionId)rcpId).simulateMode)) return;
		throwBadReceiptId(rcpId);

		// A negative count is sent as its absolute value with the return flag set. Example: -2 at
		// 0.50 goes out as quantity 2 with flag 1, while +2 goes out with flag 2.
		printRecPackageLocal(name, count.abs(), unitPrice, (count.signum() == -1));
	}

	@Override
	public  void stornoRecPackage(IFPTransactionId rcpId, String name, INumber count, 
			INumber unitPrice)throws EFiscalPrinterException {

		if ((rcpId!=null)&&(((TTransactionId)rcpId).simulateMode)) return;
		throwBadReceiptId(rcpId);

		// Storno inverts that choice: a non-negative count is sent as a return (flag 1) and a
		// negative one as a sale (flag 2), each with the absolute count.
		printRecPackageLocal(name, count.abs(), unitPrice, (count.signum() != -1));
	}

	/**
	 * The line number comes from the handle in openedReceiptId, not from the caller's argument,
	 * and is post-incremented, giving 1, 2, 3 after resetReceipt. The value is count x price
	 * rounded to 2 places, e.g. 3 x 0.35 = 1.05. The count is sent with two decimals, which fits
	 * isPackageFractionalQuantityAllowed returning true.
	 */
	protected void printRecPackageLocal(String name, INumber count,
			INumber unitPrice, boolean isReturn) throws EFiscalPrinterException {

		INumber fvalue = count.multiply(unitPrice).round(2);

		if (isReturn) {

			sendAndReceive(createPacket("%d", String.valueOf(((TTransactionId) this.openedReceiptId).packageNo++), 
					count.toStringFormatted("0.00"), unitPrice.toStringFormatted("0.00"),
					fvalue.toStringFormatted("0.00"), "1", "0"), FPErrorType.LINE_ERROR);
		} else {

			sendAndReceive(createPacket(
					"%d", 
					String.valueOf(((TTransactionId) this.openedReceiptId).packageNo++), 
					count.toStringFormatted("0.00"), unitPrice.toStringFormatted("0.00"),
					fvalue.toStringFormatted("0.00"), "2", "0"), FPErrorType.LINE_ERROR);
		}
	}
	@Override
	public void printAddItemDiscount(IFPTransactionId idc, IFPItemDiscount[] ridcl, boolean fuo, boolean fuocz) throws EFiscalPrinterException {

		// Always throws, in line with isAdditionalDiscountAllowed returning false.
		throw new EFiscalPrinterException(
				Messages.getInstance()
				.getString("TFiscalPrinterFasyShamal100.Ta_drukarka_nie_obsluguje_wydruku_dodatkowego_rabatu_w_liniach"));

	}
	
	@Override
	public void endFiscalReceipt(IFPTransactionId rcpId, INumber totalAmount2pay, 
			IFPDiscount grandTotalOpr, IFPPayment[] payments, IFPTransactionExtInfo[] additonalLines) throws EFiscalPrinterException {

		// The handle is validated before the simulate check, so even a simulated receipt must be
		// the open one. In simulate mode the handle is just cleared and nothing is printed.
		throwBadReceiptId(rcpId);

		if ((rcpId!=null)&&(((TTransactionId)rcpId).simulateMode)){
			openedReceiptId = null;
			return;
		}

		// Cash is summed with getCash over every payment, including payments that sendPayments
		// skips for not being in the default currency.
		INumber cashPayment = getCashPayment(payments);

		// packTrn, the isReceipt flag given to beginFiscalReceipt, selects the "%i" close, which
		// carries cash only. Otherwise the "%f" close carries the total, the cash and a receipt
		// discount.
		if (((TTransactionId)openedReceiptId).packTrn){
			/*
			 * zakończenie transakcji opakowań
			 */
			sendAndReceive(createPacket("%i", cashPayment.toStringFormatted("0.00")), FPErrorType.TRANSACTION_ERROR);
			debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.###_Zakonczono_poprawnie"), 0);
			openedReceiptId = null;
		} else {

			int operacjaRabatu;
			INumber przecena;

			// Whole-receipt discount codes are 1 for a rate and 3 for a value, and anything else
			// sends 0 with amount 0.00. The value is sent as given, without the sign handling used
			// for line discounts.
			switch (grandTotalOpr.getType()){
			
				case RATE:
					operacjaRabatu = 1;
					przecena = grandTotalOpr.getValue();
					break;
					
				case VALUE:
					operacjaRabatu = 3;
					przecena = grandTotalOpr.getValue();
					break;
					
				default:
					operacjaRabatu = 0;
					przecena = TNumbersFactory.ZERO;
					break;
			}
			
			
			// The closing packet is built here, so it takes its sequence number before the payment
			// packets, but it is sent only after sendPayments and sendAdditionalLines.
			// openedReceiptId is cleared only once the close is accepted, so a failure leaves the
			// handle in place for cancelReceipt.
			String command = createPacket("%f", totalAmount2pay.toStringFormatted("0.00"), 
					cashPayment.toStringFormatted("0.00"), String.valueOf(operacjaRabatu),
					przecena.toStringFormatted("0.00"), 
					"", "", "", "", "");

			sendPayments(payments);
			sendAdditionalLines(additonalLines);
			sendAndReceive(command, FPErrorType.TRANSACTION_ERROR);
			debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.###_Zakonczono_poprawnie"), 0);
			openedReceiptId = null;
		}
	}

	/**
	 * Sends nothing; because it is protected, it can be overridden to emit extra lines before the
	 * close.
	 */
	protected void sendAdditionalLines(IFPTransactionExtInfo[] additonalLines) {
	}
	
	protected void sendPayments(IFPPayment[] payments)throws EFiscalPrinterException{

		// Only payments in the default currency are sent. Card and credit both use type 1, so a
		// payment with 20.00 by card and 5.00 on credit produces two type-1 packets.
		for (IFPPayment pay : payments){
			if (pay.isDefaultCurrency()){

				/*
				 * - 1 karta lub kredyt
				 * - 2 czek
				 * - 3 bon
				 * - 4 przelew
				 * - 7 pozostale
				 */
				sendPayment(1, pay.getCard());
				sendPayment(1, pay.getCredit());
				sendPayment(2, pay.getCheck());
				sendPayment(3, pay.getCoupon());
				sendPayment(4, pay.getMoneyTransfer());
				sendPayment(7, pay.getResidual());

			}
		}
		for (IFPPayment pay : payments){
			pay.isDefaultCurrency();
		}
	}

	protected void sendPayment(int pType, INumber value)throws EFiscalPrinterException{

		// A zero amount sends no packet, so it also consumes no sequence number.
		if (value.isZero()) {
			return;
		}

		sendAndReceive(createPacket("%g", String.valueOf(pType), value.toStringFormatted("0.00")),
				FPErrorType.OPERATION_NOT_POSSIBLE);
	}

	/*
	 * Suma płatności gotówkowych.
	 */
	private INumber getCashPayment(IFPPayment[] payments)throws EFiscalPrinterException{

		// Starts from ZERO, so an empty payments array yields 0 and the close sends 0.00 cash.
		INumber r = TNumbersFactory.ZERO;
		for (IFPPayment pay : payments) {
			r = r.add(pay.getCash());
		}

		return r;
	}

	/**
	 * Fixed capability answers that do not depend on the printer's state or on configuration.
	 */
	@Override
	public boolean isCashCalculated() {

		return true;
	}

	@Override
	public boolean isPackageFractionalQuantityAllowed() {

		return true;
	}

	@Override
	public boolean isDiscountLinesCountLimited() {

		return true;
	}

	@Override
	public boolean isDepositAsOnlyItemAllowed() {
		return false;
	}

	@Override
	public boolean isDepositInFirstLineAllowed() {
		return false;
	}

	@Override
	public boolean isDepositReturnedInFirstLineAllowed() {
		return false;
	}

	@Override
	public boolean isAdditionalDiscountAllowed() {
		return false;
	}

	/**
	 * Wysłanie komendy anulującej paragon (transakcję).
	 */
	@Override
	public void cancelReceipt() throws EFiscalPrinterException {

		if (this.openedReceiptId != null){

			readStatus();
			// Example: the handle saved counter 41. If the printer now reports 42, the receipt was
			// completed and must be kept, so cancelling is refused with TRANSACTION_ERROR and the
			// handle stays set. Any other counter lets the cancel go ahead.
			if (((TTransactionId) this.openedReceiptId).dfParNum == status.counterReceipts - 1) {

				debugIt("", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"), 0);
				throw new EFiscalPrinterException(
						Messages.getInstance()
						.getString("TFiscalPrinterFasyShamal100.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."),
						getErrorDescription(FPErrorType.TRANSACTION_ERROR, 0));
			}
		}

		// With no open handle the cancel packet is still sent, and the handle is cleared only
		// after the printer accepts the cancel.
		sendCancelReceipt();

		openedReceiptId = null;
	}

	/**
	 * Wysłanie komendy anulującej z nazwą kasjera i numerem kasy.
	 * 
	 * @throws EFiscalPrinterException
	 */
	private void sendCancelReceipt()throws EFiscalPrinterException{

		// "." stands in as the cashier field when no operator has been recorded. The recorded name
		// goes through strMax with 10 before the Latin II conversion, and the register number goes
		// through strMax with 3.
		String operator2 = ".";

		if (operator != null){

			operator2 = convertPl(TTools.strMax(formatCashierName(operator), 10));
		}

		sendAndReceive(createPacket("%e", operator2, 
				TTools.strMax(this.ecrNumber.trim(), 3)), 
				FPErrorType.OPERATION_NOT_POSSIBLE);

	}

	
	
	@Override
	public void cashIn(IFPOperator operator, String kwota, INumber ammount, String description, String docNo) throws EFiscalPrinterException {

		// The amount is sent with two decimals, followed by a fixed 0.00 field; a printer error
		// raises OPERATION_NOT_POSSIBLE.
		sendAndReceive(createPacket(")c", ammount.toStringFormatted("0.00"), "0.00"), FPErrorType.OPERATION_NOT_POSSIBLE);
	}

	
	@Override
	public void cashOut (IFPOperator operator, String kwota, INumber ammount, String description, String docNo) throws EFiscalPrinterException {

		sendAndReceive(createPacket(")d", ammount.toStringFormatted("0.00"), "0.00"), FPErrorType.OPERATION_NOT_POSSIBLE);
	}

	@Override
	public void cashIn(IFPOperator operator, String kwota, String description, String docNo,
			IFPCurrencyPayment[] payments) throws EFiscalPrinterException {

		// The currency overloads take the amount of getDefaultPayment and delegate to the
		// single-amount form.
		cashIn(operator, kwota, getDefaultPayment(payments).getValue(), description, docNo);
	}

	@Override
	public void cashOut(IFPOperator operator, String kwota, String description, String docNo,
			IFPCurrencyPayment[] payments) throws EFiscalPrinterException {

		cashOut(operator, kwota, getDefaultPayment(payments).getValue(), description, docNo);
	}

	/**
	 * Powoduje otwarcie szuflady kasowej.
	 * 
	 */
	@Override
	public void openDrawer() {

		try {
			// Errors are logged as warnings and not thrown, since openDrawer declares no checked
			// exception.
			sendAndReceive(createPacket("+c", "0"));
		} catch (EFiscalPrinterException ex) {
			locEventJournal.logEvent(Level.WARNING, ex.getMessage(), ex);
		}
	}

	/**
	 * Przesunięcie papieru; na każdy wiersz wysyłanych jest pięć rozkazów.
	 * 
	 * @param lines
	 *            liczba wierszy do przesunięcia.
	 */
	@Override
	public void paperFeed(final int lines)throws EFiscalPrinterException {

		// Example: lines = 2 sends ten packets, and zero or negative lines sends none. The first
		// failure is logged and ends the loop instead of being thrown.
		for (int i = 0; i < lines * 5; i++) {
			try {
				sendAndReceive(createPacket("+f"));
			} catch (EFiscalPrinterException ex) {
				locEventJournal.logEvent(Level.WARNING, ex.getMessage(), ex);
				break;
			}
		}
	}


	@Override
	public void operatorLogOff(IFPOperator operator, String kom) throws EFiscalPrinterException {

		// Same ")h" packet that operatorLogOn sends first, but here a printer error is raised.
		sendAndReceive(createPacket(")h", "0"), FPErrorType.OPERATION_NOT_POSSIBLE);
	}

	@Override
	public void operatorLogOn(IFPOperator operator, String ecr) throws EFiscalPrinterException {

		// This packet uses the form that does not throw on a printer error, so logging on
		// continues even if the printer refuses it; only an error on the second packet is raised.
		sendAndReceive(createPacket(")h", "0"));
		sendAndReceive(createPacket(")f", TTools.strMax(convertPl(formatCashierName(operator)), 10), 
				TTools.strMax(ecr, 3), Messages.getInstance().getString("TFiscalPrinterFasyShamal100.bez_nazwy"), "0"), FPErrorType.OPERATION_NOT_POSSIBLE);
	}

	/**
	 * raport kasjera
	 * 
	 * @throws EFiscalPrinterException
	 */
	@Override
	public void printCustomReport(IFPCustomShiftReportDef rap) throws EFiscalPrinterException {
		// Uses a 6000 ms reply timeout instead of the port default of 3000 ms.
		sendAndReceive(createPacket(")b", "1", Messages.getInstance().getString("TFiscalPrinterFasyShamal100.kasjera"),
				convertPl(TTools.strMax(formatCashierName(rap.getOperator()), 10)),
				convertPl(TTools.strMax(rap.getECRNumber(), 3))), 
				FPErrorType.OPERATION_NOT_POSSIBLE, 6000);
	}

	@Override
	public void printDailyReport(IFPTotalizer[] wyczysczoneTotalizery) throws EFiscalPrinterException {

		IDateTime dt = TDateTimeFactory.createDateTime();

		// The year goes as two digits with a leading zero, and month and day unpadded, with a
		// 15000 ms timeout. Afterwards correctPrinterClock is called with true (initializeLocal
		// passes false), and a failure there is only logged.
		sendAndReceive(createPacket(")a", "0", String.format("%02d", dt.getYear()%100),
				String.valueOf(dt.getMonth()), String.valueOf(dt.getDay())), 
				FPErrorType.OPERATION_NOT_POSSIBLE, 15000);

		try {
			correctPrinterClock(true);
		} catch (EFiscalPrinterException ex) {
			locEventJournal.logEvent(Level.WARNING, Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nie_powiodla_sie_korekta_czasu_na_drukarce._") + ex.getMessage());
		}
	}

	@Override
	public void printPeriodicReport(IDateTime dateStart, IDateTime dateEnd,
			FPPeriodicReportType typ) throws EFiscalPrinterException {

		// Unlike in the daily report, the two-digit year is not padded, so a year ending in 05
		// goes as "5". FULL selects "'d" and every other type selects "'g", with a 60000 ms
		// timeout.
		String dateStartY = String.valueOf(dateStart.getYear() % 100);
		String dateStartM = String.valueOf(dateStart.getMonth());
		String dateStartD = String.valueOf(dateStart.getDay());

		String dateEndY = String.valueOf(dateEnd.getYear() % 100);
		String dateEndM = String.valueOf(dateEnd.getMonth());
		String dateEndD = String.valueOf(dateEnd.getDay());

		sendAndReceive(
				createPacket(typ == FPPeriodicReportType.FULL ? "'d" : "'g",
						dateStartY, dateStartM, dateStartD, dateEndY, dateEndM, dateEndD),
						FPErrorType.OPERATION_NOT_POSSIBLE, 60000);
	}

	@Override
	public void printTotalCash() throws EFiscalPrinterException {

		sendAndReceive(createPacket("+b", "1"), FPErrorType.OPERATION_NOT_POSSIBLE);
	}

	@Override
	public void displayMessage(String mesage, boolean isduo) throws EFiscalPrinterException {
	}

	@Override
	public boolean checkRecItem(String rip, IFPVatRate vatRate)throws EFiscalPrinterException {

		// Accepts every item without asking the printer; a rate missing from the table is caught
		// only when getVatNo runs for the line.
		return true;
	}


	/**
	 * Returns without printing, while the card printouts below throw.
	 */
	@Override
	public void printCardPaymentDailyReport(ICardPaymentPrinter.IEFTDailyReportPrintableData drpd,
			ICardPaymentPrinter.REPORT_MODE mode) throws ECardPaymentPrinterException {
	}

	@Override
	public void printRTAP(ICardPaymentPrinter.IEFTPrintableData eftp, boolean drugaKopia)throws ECardPaymentPrinterException {
		// Each card printout refuses with an ECardPaymentPrinterException carrying the same
		// message.
		throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_kart_platniczych."));
	}

	@Override
	public void printRTAN(ICardPaymentPrinter.IEFTPrintableData eftp, boolean nonFiskalowa)throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_kart_platniczych."));
	}

	@Override
	public void printRTAS(ICardPaymentPrinter.IEFTPrintableData paragonPrintableData, boolean drugaKopia)throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_kart_platniczych."));
	}

	@Override
	public void printRTC(ICardPaymentPrinter.IEFTPrintableData paragonPrintableData, boolean drugaKopia)throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_kart_platniczych."));
	}

	@Override
	public void printRTD(ICardPaymentPrinter.IEFTPrintableData paragonPrintableData, boolean drugaKopia)throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_kart_platniczych."));
	}

	@Override
	public void printRTE(ICardPaymentPrinter.IEFTPrintableData paragonPrintableData, boolean drugaKopia)throws ECardPaymentPrinterException {
		throw new ECardPaymentPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_kart_platniczych."));
	}

	@Override
	public void printBill(IBillPrintableData data, boolean isDuplicate)
	throws EPrepaidPrinterException {
		// Bill and prepaid printouts both refuse with an EPrepaidPrinterException.
		throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_pokwitowan_rachunkow."));
	}

	@Override
	public void printPrepaid(IPrepaidPrintableData data, boolean isDuplicate)
	throws EPrepaidPrinterException {
		throw new EPrepaidPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_doladowan."));
	}

	/**
	 * Preliminary bill and subtotal return without contacting the printer.
	 */
	@Override
	public void printPreliminaryBill(IFPPreliminaryBill bill)
	throws EFiscalPrinterException {
	}

	@Override
	public void printSubTotal() throws EFiscalPrinterException {
	}

	@Override
	public void printCashStatusReport(IFPCustomShiftReportDef rap)
	throws EFiscalPrinterException {
		// The cash status report is the same cashier report packet that printCustomReport sends.
		printCustomReport(rap);
	}

	@Override
	protected String convertPl(String s) {
		// Converts Polish letters from UTF-8 to Latin II for item names and for the cashier and
		// register fields.
		return TTools.convertPl(s, TTools.PlCharSet.UTF8, TTools.PlCharSet.LATINII);
	}

	@Override
	public int getMaxLinesCount() {
		return 99;
	}

	/**
	 * Returns the 0-based slot index that the line packet expects. Example: a table with A=23, B=8
	 * and C=5 and a rate of 8 gives 1. A tax-free rate is searched as 101, so it needs a slot
	 * holding that marker. No match, or no status read yet, throws OPERATION_NOT_POSSIBLE.
	 */
	protected int getVatNo(IFPVatRate vr)throws EFiscalPrinterException {

		if (status == null){
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nieodczytana_tablica_stawek_VAT_z_drukarki"), getErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE, 0));
		}
		INumber num = vr.isTaxFree() ? VAT_ZW : vr.getValue();
		for (int i = 0; i < status.ptu.length; i++){
			if (status.ptu[i].compareTo(num) == 0){
				return i;
			}
		}
		throw new EFiscalPrinterException(
				Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nieustawiona_stawka_VAT_towaru_na_drukarce"),
				getErrorDescription(FPErrorType.OPERATION_NOT_POSSIBLE, 0));
	}

	@Override
	protected char vatLetter(IFPVatRate vr)throws EFiscalPrinterException {

		// Tax-free rates get 'Z'; any other rate gets 'A' plus its slot index, e.g. slot 2 gives
		// 'C'. A rate not found in the table yields 'A'.
		if (vr.isTaxFree()){
			return 'Z';
		}

		for (char i = 0; i < 7; i++){
			if (vr.getValue().compareTo(status.ptu[i]) == 0){
				return (char)(i+'A');
			}
		}

		return 'A';
	}

	protected void readStatus()throws EFiscalPrinterException {

		TResponse res;

		// status is replaced only when the reply parses; a printer error or a malformed reply
		// leaves the previous snapshot in place.
		res = sendAndReceive(createPacket("*c", "0"), FPErrorType.OPERATION_NOT_POSSIBLE);
		
		status = new TStatusC(res);
	}

	/**
	 * Funcja dopisuje do pakietu sumę kontrolną i znaki końca pakietu.
	 * 
	 * @param packet
	 *            pakiet danych rozkazu.
	 * @return pakiet z sumą kontrolną (XOR bajtów od trzeciego) i ESC \.
	 */
	protected String calculateChecksum(String packet) {

		byte[] bytepacket = TTools.strLSBBytes(packet);
		// Starts at 0xFF and XORs each byte from index 2, so ESC and P are left out while the
		// order code, sequence, CRs and parameters are included. Java bytes are signed, so a byte
		// such as 0xA5 widens to a negative int, and the & 255 keeps only the low 8 bits. Example:
		// bytes 0x10 and 0x01 give 0xFF ^ 0x10 ^ 0x01 = 0xEE, appended as "EE".
		int suma = 0xFF;
		/*
		 * sumowanie zaczynam od trzeciego bajtu, pomijając ESC i P
		 */
		for (int i = 2; i < bytepacket.length; i++) {
			suma = suma ^ bytepacket[i];
		}
		return String.format("%s%02X\33\\", packet, (suma & 255));
	}

	/**
	 * Wygenerowanie pakietu danych rozkazu.
	 * 
	 * @param order
	 *            kod rozkazu.
	 * @param params
	 *            kolejne parametry.
	 * @return pakiet z dodatkowymi znakami i sumą kontrolną.
	 */
	protected String createPacket(String order, String... params) {

		// Every call consumes a sequence number even if the packet is never sent, while a resend
		// of the same string by sendAndReceive reuses that number. Example: order "*c" with seqNo
		// 5 and parameter "0" gives ESC P *c 05 CR 0 CR, then the checksum and ESC backslash.
		StringBuilder sb = new StringBuilder();

		sb.append("\33P");/* 0,1 */
		sb.append(order);/* 2,3 */
		sb.append(String.format("%02X", this.seqNo++));/* 4,5 */
		sb.append("\r");/* 6 */
		/*
		 * Parametry
		 */
		for (String op : params) {
			sb.append(op).append("\r");
		}
		return calculateChecksum(sb.toString());
	}

	protected TResponse sendAndReceive(String mess, FPErrorType etype, int timeout)throws EFiscalPrinterException {

		TResponse rs = null;

		// openConnection runs first so that the port is open before its timeout is read. The
		// finally block restores the saved timeout even when the exchange throws.
		openConnection();

		int oldTimeout = port.getTimeout();

		port.setTimeout(timeout);

		try {

			rs = sendAndReceive(mess);

		} finally {

			port.setTimeout(oldTimeout);
		}
		// Only this form and the two-argument form turn a nonzero printer error into an exception,
		// described with the caller's error type.
		if (rs.errorNo != 0) {

			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_wykonania_rozkazu_na_drukarce"), 
					getErrorDescription(etype, rs.errorNo));
		}
		return rs;
	}

	protected TResponse sendAndReceive(String mess, FPErrorType etype) throws EFiscalPrinterException {

		// Same as the timed form, but with whatever timeout the port currently has.
		TResponse rs = sendAndReceive(mess);
		if (rs.errorNo != 0) {

			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_wykonania_rozkazu_na_drukarce"),
					getErrorDescription(etype, rs.errorNo));
		}
		return rs;
	}

	/**
	 * Transport with retry: the paper check runs first, then the packet is sent up to three times.
	 * A failed or malformed reply, or errors 74-77, cause a resend of the identical packet. Any
	 * other reply, including other printer errors, is returned for the caller to judge.
	 */
	protected TResponse sendAndReceive(String mess)throws EFiscalPrinterException{

		checkPaper();

		EFiscalPrinterException excpt = null;
		TResponse resp = null;

		for (int i = 0; i < 3; i ++) {

			sendOnly(mess);
			try {
				resp = receiveResponse();
			} catch (EFiscalPrinterException ex) {

				debugIt("", ex.getMessage(), 0);
				excpt = ex;
				resp = null;
				continue;
			}

			if (resp.errorNo != 0){
				// Before the error is handled, a "+a" packet is sent through this same method,
				// with its own paper check and retries, unless the reply's order code is "+A". Its
				// reply is ignored.
				if (!resp.orderId.equals("+A")){
					sendAndReceive(createPacket("+a"));
				}
			}
			/*
			 * Błędy transmisji - ponowienie rozkazu
			 */
			switch (resp.errorNo) {
			case 74: /* 4A - Bledna suma kontrolna */
			case 75: /* 4B - Za dlugi rozkaz */
			case 76: /* 4C - Nieznany rozkaz */
			case 77: /* 4D - zbyt wiele parametrow w rozkazie */
				continue;
			default:
				return resp;
			}
		}

		// After three failed tries, a last try that got a retryable printer error reports that
		// code as IO_ERROR, and a last try with no usable reply wraps the last receive exception.
		// Example: a timeout, then error 74, then 74 again reports code 74.
		if (resp != null){

			EFiscalPrinterException.IFPErrorDescription fped = getErrorDescription(FPErrorType.IO_ERROR, resp.errorNo);
			throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_komunikacji_z_drukarka"), fped);
		}

		if (excpt != null){

			throw new EFiscalPrinterException(excpt.getMessage(), getErrorDescription(FPErrorType.IO_ERROR, 0), excpt);
		}

		throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_komunikacji_z_drukarka"), 
				getErrorDescription(FPErrorType.IO_ERROR, 0));

	}

	/**
	 * Talks to the port directly through sendOnly and receiveResponse rather than sendAndReceive,
	 * which would call checkPaper again. While the paper-empty bit stays set it shows the error
	 * message and polls again, so the call blocks until paper is loaded. A receive error ends it
	 * with an exception.
	 */
	protected void checkPaper()throws EFiscalPrinterException {

		TStatusK statusk;
		do {
			sendOnly(createPacket("*k", "0"));
			TResponse rs = receiveResponse();
			statusk = new TStatusK(rs);
			if (statusk.isPaperEmpty()){

				errorMessageListener.showErrorMessage(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.SPRAWDZ_PAPIER"));
			}
		} while (statusk.isPaperEmpty());
	}

	private void sendOnly(String message)throws EFiscalPrinterException{

		openConnection();

		debugIt("PC:", message, 0);
		try {
			// A write failure becomes IO_ERROR. sendAndReceive catches only receive failures, so a
			// write failure is not retried there.
			port.write(message, true);
		} catch (ESerialPortException ex) {
			throw new EFiscalPrinterException(
					Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_wyslania_znakow_na_port"),
					getErrorDescription(FPErrorType.IO_ERROR, 0));
		}
	}

	private TResponse receiveResponse()throws EFiscalPrinterException{

		StringBuilder sb = new StringBuilder();
		char c;

		openConnection();

		// Reads one byte at a time and appends the terminating backslash too, so the frame check
		// in TResponse sees the trailing ESC backslash. A read for which bytesReceived is not 1
		// ends the packet as a receive error.
		do {
			try {
				c = (char) port.get();
				if (port.bytesReceived() == 1) {
					sb.append(c);
				} else {
					throw new ESerialPortException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Drukarka_nie_odpowiada_lub_przerwany_pakiet"));
				}
			} catch (ESerialPortException ex) {
				debugIt("DF:", "!<" + ex.getMessage() + ">", 0);
				throw new EFiscalPrinterException(Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_odbioru_odpowiedzi_z_drukarki"), 
						getErrorDescription(FPErrorType.IO_ERROR, 0), ex);
			}
		} while (c != '\\');
		debugIt("DF:", sb.toString(), 0);

		try {
			// Malformed frames are logged with the printer-side prefix and rethrown, which lets
			// sendAndReceive retry.
			return new TResponse(sb.toString());
		}catch (EFiscalPrinterException ex){

			debugIt("DF:", "!<" + ex.getMessage() + ">", 0);
			throw ex;
		}
	}
	/**
	 * Loguje komunikat z ESC i CR zamienionymi na czytelne znaczniki.
	 */
	@Override
	protected void debugIt(String dest, String msg, int sloik) {

		msg = new String(msg).replaceAll("\33", "<ESC>").replaceAll("\r", "<CR>");

		super.debugIt(dest, msg, sloik);
	}

	@Override
	protected void finalize() {

		// Closes the port when the object is garbage collected, if the port is still active.
		closeConnection();
	}

	/**
	 * Maps a printer error number to a localized message and pairs it with the caller's error
	 * type. Errors raised locally pass 0, which falls to the default case.
	 */
	@Override
	protected EFiscalPrinterException.IFPErrorDescription getErrorDescription(
			FPErrorType ett, int ecode) {

		String txt;

		switch (ecode) {
		case 4:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_PARAMETRU_RS");
			break;
		case 5:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.NIE_POTWIERDZONO_RTC");
			break;
		case 6:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_PAMIECI_FISKALNEJ");
			break;
		case 50:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_przedplaty");
			break;
		case 51:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Bilans_pralni_zero");
			break;
		case 52:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Cyfry_niedozwolone");
			break;
		case 53:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nie_bylo_linii_licznikow");
			break;
		case 54:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Uplynal_termin_przegladu_serwisowego");
			break;
		case 55:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_spoolera_drukarki");
			break;
		case 56:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Automatyczne_wylaczenie_trybu_oszczednosci_papieru_przy_programowaniu_naglowka");
			break;
		case 57:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_wewnetrznego_RAM_procesora");
			break;
		case 58:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Brak_papieru");
			break;
		case 59:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Mechanizm_drukujacy_odlaczony");
			break;
		case 60:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_obcinacza_papieru");
			break;
		case 61:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Data_przegladu_serwisowego_juz_zaprogramowana");
			break;
		case 62:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.W_wyniku_udzielenia_rabatu_kwota_brutto_ujemna_lub_za_duza");
			break;
		case 63:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Przekroczono_liczbe_dodatkowych_stopek_paragonu");
			break;
		case 64:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_nazwy_rabatu_(za_dluga)");
			break;
		case 65:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Zmiana_nie_rozpoczeta");
			break;
		case 66:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Zmiana_nie_zakonczona");
			break;
		case 67:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Ustawiony_dip_switch");
			break;
		case 68:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_testu_obcinacza");
			break;
		case 69:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_ROM");
			break;
		case 70:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_szyny_danych");
			break;
		case 71:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_szyny_adresowej");
			break;
		case 72:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_zewnetrznego");
			break;
		case 73:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_sumy_kontrolnej_ROM");
			break;
		// Codes 74-77 are the ones that sendAndReceive resends instead of returning.
		case 74:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Bledna_suma_kontrolna");
			break;
		case 75:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Za_dlugi_rozkaz");
			break;
		case 76:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nieznany_rozkaz");
			break;
		case 77:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Zbyt_wiele_parametrow_w_rozkazie");
			break;
		case 78:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nie_bylo_autoryzacji");
			break;
		case 79:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Spodziewany_parametr_numeryczny");
			break;
		case 81:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blokada_sprzedazy_wynikajaca_z_przekroczenia_daty_autoryzacji");
			break;
		case 84:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_dzielenia_przez_0");
			break;
		case 116:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_formatu_kodu_kreskowego");
			break;
		case 117:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Baza_transakcji_w_pralni_zostala_zapelniona");
			break;
		case 118:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nie_ustalono_stawki_PTU_dla_uslug_pralniczych");
			break;
		case 119:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nie_znaleziono_takiego_numeru_z_pralni");
			break;
		case 120:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_WYSWIETLACZA");
			break;
		case 121:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_LEDOW");
			break;
		case 122:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_BUZZERA");
			break;
		case 123:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_DRUKARKI");
			break;
		case 124:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_CZUJNIKOW");
			break;
		case 125:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_DIPSWITCH");
			break;
		case 126:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_ZEGARA");
			break;
		case 127:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_ZASILANIA");
			break;
		case 128:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_ZASILANIA_URZ.");
			break;
		case 129:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.DATA_PRZEGL.NIEZAPR.");
			break;
		case 130:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.WYKONAJ_RAP.DOBOWY");
			break;
		case 131:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_JEDNOSTKI_MIARY");
			break;
		case 132:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_PARAMETRU_KWOTA");
			break;
		case 133:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_DLUGOSCI_TEKSTU");
			break;
		case 134:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_WARTOSCI_LICZBY");
			break;
		case 135:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.KWOTA_FAKTURY_ZERO");
			break;
		case 136:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.TRYB_TESTOW_DRUKARKI");
			break;
		case 137:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.WYSW._NUMERYCZNY");
			break;
		case 138:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.WYSW._ALFANUMERYCZNY");
			break;
		case 139:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_TESTU_FM");
			break;
		case 140:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_TESTU_SZUFLADY");
			break;
		case 141:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.NIE_MA_TRYBU_SERWIS.");
			break;
		case 142:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.MSG_RS_Port_Init_Error");
			break;
		case 143:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Modyfikacja_wyswietlacza_niemozliwa");
			break;
		case 144:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Przekroczono_liczbe_dopuszczalnych_zmian_tresci_wyswietlacza");
			break;
		case 145:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_autoryzacji");
			break;
		case 146:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Autoryzcja_juz_dokonana");
			break;
		case 147:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Niezgodnosc_kodu_autoryzacji");
			break;
		case 150:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_odczytu_daty_i_czasu");
			break;
		case 151:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_formatu_daty_i_czasu");
			break;
		case 152:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_PROGR._ZEGARA");
			break;
		case 153:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Brak_zaprogramowanego_naglowka_w_trybie_fiskalnym");
			break;
		case 154:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.ZA_DLUGI_KOMUNIKAT");
			break;
		case 155:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLEDNY_FORMAT_DATY");
			break;
		case 156:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_w_sekwencji_daty_(czasu)");
			break;
		case 157:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Niezerowe_totalizery");
			break;
		case 158:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Niezainicjalizowany_zegar_systemowy");
			break;
		case 159:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_numer_stawki_PTU");
			break;
		case 160:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_data");
			break;
		case 161:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Szuflada_jest_juz_otwarta");
			break;
		case 162:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_PARAMETRU");
			break;
		case 163:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_KWOTY_WYPLATY");
			break;
		case 164:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_SUMY_KONTR.RAM");
			break;
		case 165:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Dwie_jednakowe_stawki_PTU_niedozwolone");
			break;
		case 167:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Zbyt_duza_zmiana_czasu");
			break;
		case 168:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Operacja_zaniechana");
			break;
		case 169:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Przekroczono_liczbe_zmian_PTU");
			break;
		case 170:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Rozpoczecie_faktury_niemozliwe_(drukarka_w_trybie_niefiskalnym)");
			break;
		case 171:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Konflikt_programowania_daty_i_czasu_z_zapisem_do_pamieci_fiskalnej_(nie_mozna_zmienic_daty_na_wczesniejsza,_niz_ostatni_raport_fisk.)");
			break;
		case 172:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.CZAS_ZAPROGRAMOWANY");
			break;
		case 173:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_ZAPISU_DO_FM");
			break;
		case 174:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BL._ZAPR._1_OBSZ.FM");
			break;
		case 175:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BL._ZAPR._2_OBSZ.FM");
			break;
		case 176:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BL._ZAP._NUMERU_UN.");
			break;
		case 177:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_ZAPISU_NIP");
			break;
		case 178:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BRAK_TRYBU_SERWIS.");
			break;
		case 179:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Bledny_format_numeru_NIP");
			break;
		case 180:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLEDNY_FORMAT_NU");
			break;
		case 181:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.ZA_DUZO_ZEROWAN_RAM");
			break;
		case 182:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Raport_niefiskalny_zle_rozpoczety_(juz_rozpoczety_lub_jeszcze_nie_rozpoczety");
			break;
		case 183:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Raport_nierozpoczety");
			break;
		case 184:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.SEKTOR_POMP_ZAKONCZ.");
			break;
		case 185:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.NIE_ZNALEZIONO_REK.");
			break;
		case 186:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_NUMERU_RAPORTU");
			break;
		case 187:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_PARAM._TRANS.");
			break;
		case 188:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Za_dluga_linia_nagowka");
			break;
		case 189:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_nazwa_zmiany");
			break;
		case 190:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_nazwa_kasjera");
			break;
		case 191:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_numer_kasy");
			break;
		case 192:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.ZLA_SEKWENCJA_DAT");
			break;
		case 193:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.CENA_LUB_ILOSC__0");
			break;
		case 194:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.PRZEKR._MAX_KW._PAR.");
			break;
		case 195:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.NIEAKTYWNA_ST._PTU");
			break;
		case 196:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_ILOSCI_OPAKOWAN");
			break;
		case 197:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_CENY_OPAKOWANIA");
			break;
		case 198:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.ZA_DLUGI_TEKST");
			break;
		case 199:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Bledny_numer_opakowania");
			break;
		case 200:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Transakcja_juz_rozpoczeta");
			break;
		case 201:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BRAK_NAGLOWKA");
			break;
		case 202:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Przekroczono_max._liczbe_pozycji_paragonu");
			break;
		case 203:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Zbyt_wiele_opakowan");
			break;
		case 204:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Transakcja_nierozpoczeta");
			break;
		case 205:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_brutto");
			break;
		case 206:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_STAWKI_PTU");
			break;
		case 207:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_kwoty_WPLATA");
			break;
		case 208:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_KWOTY_RESZTA");
			break;
		case 209:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_kwoty_TOTAL");
			break;
		case 210:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nieaktywne_stawki_PTU");
			break;
		case 211:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.ZA_DUZA_WYPLATA");
			break;
		case 212:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.TRYB_FISKALNY");
			break;
		case 213:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.WYSWIETLACZ_ODL.");
			break;
		case 214:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.FMEM_ODLACZONA");
			break;
		case 215:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.MECH.DR._ODLACZONY");
			break;
		case 216:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Zapelniona_baza_towarowa._Sprzedaz_nowych_towarow_niemozliwa");
			break;
		case 217:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Towar_zablokowany._Sprzedaz_tego_towaru_niemozliwa");
			break;
		case 218:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Przekroczono_dopuszczalna_liczbe_towarow_zablokowanych__50");
			break;
		case 219:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Operacja_storno_niemozliwa");
			break;
		case 220:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Wymagana_sekwencja_transakcji_opakowan");
			break;
		case 221:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BRAK_TRANSAKCJI");
			break;
		case 222:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLEDNY_NUM._REK._FM");
			break;
		case 223:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLEDNA_DATA_RAPORTU");
			break;
		case 224:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_numeru_formy_platnosci");
			break;
		case 225:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Transakcja_tylko_z_opakowaniami");
			break;
		case 226:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Faktura_nierozpoczeta");
			break;
		case 227:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Faktura_juz_rozpoczeta");
			break;
		case 228:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.NIEZGODNOSC_PARAM.");
			break;
		case 229:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru");
			break;
		case 230:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nieprawidlowa_lub_zbyt_dluga_nazwa_PLU");
			break;
		case 231:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Niewlasciwa_wartosc_stawki_PTU");
			break;
		case 232:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_kwoty_BRUTTO");
			break;
		case 233:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_typ_rabatu_(doplaty)");
			break;
		case 234:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_wartosc_rabatu_(doplaty)");
			break;
		case 235:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_flaga_storno");
			break;
		case 236:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Zbyt_duza_wartosc_liczbowa");
			break;
		case 237:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru");
			break;
		case 238:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Operacja_niedozwolona");
			break;
		case 239:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.ZMIANA_PAM.FISK.");
			break;
		case 240:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.ZA_DLUGI_NUM.SYS.");
			break;
		case 241:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Niewlasciwa_funkcja");
			break;
		case 242:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.PONOWNA_OPERACJA");
			break;
		case 243:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Niewlasciwa_sekwencja");
			break;
		case 244:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_NUMERU_FAKTURY");
			break;
		case 245:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.NUMER_FAKTURY_OK");
			break;
		case 246:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Drukarka_w_stanie_tylko_do_odczytu");
			break;
		case 247:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.CZAS_TRANS.__20_min");
			break;
		case 248:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.BLAD_RAP._ROZLICZ.");
			break;
		case 249:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Zbyt_duza_wartosc_kwoty");
			break;
		case 250:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Przekroczono_liczbe_zapisow");
			break;
		case 251:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.DATA_PRZED_FISKALIZ.");
			break;
		case 252:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Blad_parametru_typ_transakcji");
			break;
		case 253:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Storno_opakowan_niemozliwe");
			break;
		case 254:
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.ZA_DUZO_KOPII_FAKT.");
			break;
		default:
			// Unlisted codes, such as 0, 80, 148 and 166, get the unknown-code message followed by
			// the number.
			txt = Messages.getInstance().getString("TFiscalPrinterFasyShamal100.Nieznany_kod_bledu_")+ ecode;
		}

		// A new description is built on every call; the switch only chooses its text.
		return new TFPErrorDescription(ett, ecode, txt);
	}

}
