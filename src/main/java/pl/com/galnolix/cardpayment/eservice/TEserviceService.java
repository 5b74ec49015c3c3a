/*
 * Card payment service for the eService and Polskie ePłatności terminals, which share one
 * implementation selected by EServiceSubType. The constructor reads all settings once from the
 * configuration section into final fields. It uses ESV or PEP both as the key prefix and for the
 * event journal. createTransaction passes the service itself to a new transaction of the matching
 * class, and dispose closes the shared serial port.
 */
package pl.com.galnolix.cardpayment.eservice;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;

class TEserviceService implements ICardPaymentService {
	final boolean isCashBackAvailable;
	final boolean cfgUseContactless;
	final ISerialPort serialPort;
	final EServiceSubType subType;

	// Parametry konfiguracji
	final IEventJournal eventLog;
	final String cfgRs232ConnectString;
	final int cfgTimeoutSec;
	final int cfgMedium;
	final String cfgTID;

	final ISIngleSectionConfigParams configParams;

	/**
	 * Default connect string: COM4, 9600 baud, no parity, 1 stop bit, 8 data bits.
	 */
	private static String CFG_CONNECTSTRING_DEFAULT = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";

	TEserviceService(ISerialPort serialPort, ISIngleSectionConfigParams configParams, IEventJournal eventLog, EServiceSubType subType,
			boolean isCashbackAvailable) {

		final String infix;
		switch (subType) {
		case eService:
			infix = "ESV";

			// eService has no medium or TID settings, so fixed values fill those final fields.
			this.cfgMedium = 0;
			this.cfgTID = "";
			break;

		case pep:
			infix = "PEP";

			String str = configParams.readParamAsStringWithDefault("PEP_TypeConnection", "RS232");
			// Any value other than RS232 selects medium 1.
			this.cfgMedium = (str.equals("RS232") ? 0 : 1);
			this.cfgTID = configParams.readParamAsStringWithDefault("PEP_TID", "00000001");

			break;

		default:
			// Java's definite-assignment rule needs every final field set on each path, so this
			// branch sets them even though the two current subtypes never reach it.
			infix = "???";
			this.cfgMedium = 0;
			this.cfgTID = "";
		}

		this.configParams = configParams;

		// Entries go to a journal built from the prefix and the journal passed in.
		this.eventLog = EventJournalFactory.createTypeDependentEventJournal(infix, eventLog);

		// Wczytaj wspólne parametry konfiguracji
		this.cfgRs232ConnectString = configParams.readParamAsStringWithDefault(infix + "_RS232ConnectString", CFG_CONNECTSTRING_DEFAULT);
		this.cfgTimeoutSec = configParams.readParamAsIntWithDefault(infix + "_TimeoutSec", 60);

		if (subType == EServiceSubType.pep) {
			// Contactless is read only for PEP, with default F; for eService it is always false.
			this.cfgUseContactless = TTools.isTrueValue(configParams.readParamAsStringWithDefault(infix + "_UseContactless", "F"));
		} else {
			this.cfgUseContactless = false;
		}

		// Jeśli przekazano obiekt portu szeregowego, to skorzystaj z niego
		this.serialPort = serialPort;

		this.subType = subType;
		this.isCashBackAvailable = isCashbackAvailable;
	}

	@Override
	public ICardPaymentTransaction createTransaction(ICardPaymentVisualEditorListener statusWindow) {
		switch (subType) {
		case eService:
			return new TEserviceTransaction(statusWindow, this);

		case pep:
			return new TPePTransaction(statusWindow, this);

		default:
			return null;
		}
	}

	@Override
	public void dispose() {
		// The port may be null or already inactive, and both cases are skipped.
		if (serialPort != null && serialPort.isActive()) {
			serialPort.close();
		}
	}

	@Override
	public String getDescription() {
		switch (subType) {
		case eService:
			return "Terminal eService";
		case pep:
			return "Terminal Polskie ePłatności";
		default:
			return subType.toString() + "?";
		}
	}

	@Override
	public String getName() {
		switch (subType) {
		case eService:
			return "eService";
		case pep:
			return "pep";
		default:
			return subType.toString() + "?";
		}
	}

	@Override
	public boolean isActive() {
		// Constant flags: the service always reports itself active and offers no daily report,
		// card-swipe wait or last-transaction lookup.
		return true;
	}

	@Override
	public boolean isDailyReportAvailable() {
		return false;
	}

	@Override
	public boolean isFeatureWaitForCardSwipe() {
		return false;
	}

	@Override
	public boolean isLastTransactionAvailable() {
		return false;
	}

	enum EServiceSubType {
		eService, pep;
	}
}
