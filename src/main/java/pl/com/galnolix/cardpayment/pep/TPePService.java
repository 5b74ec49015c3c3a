package pl.com.galnolix.cardpayment.pep;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentPrintContainer;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

/** Klasa TPePService implementuje serwis obsługi płatności kartami (Polskie ePłatności).
 * Tworzy obiekty transakcji TPePTransaction.
 */
class TPePService implements ICardPaymentService {
	
	/**
	 * This is used only when SPeP_RS232ConnectString is absent from the configuration.
	 */
	private static String CFG_CONNECTSTRING_DEFAULT = 
			"Port:COM4"+
			"|Speed:BR__9600"+
			"|Parity:PARITY_NONE"+
			"|StopBits:STOPBITS_1"+
			"|DataBits:DATABITS_8";

	final ISIngleSectionConfigParams configParams;
	final ICardPaymentPrinter printer; 
	final ICardPaymentPrintContainer printContainer;
	final IEventJournal eventLog;
	final IEventJournal terminalLog;
	final String pathDailyReport;
	final IXMLHandlerCreator handlerCreator;
	
	final int cfgMedium; // 0 - RS232, 1 - Ethernet
	final String cfgRs232ConnectString;
	final boolean cfgPrintFirstPINReceipt; 
	/**
	 * Despite the name, this holds milliseconds because of the *1000 in the constructor.
	 */
	final int cfgTimeoutSec; // wartość w milisekundach
	final String cfgTID; 
	final boolean cfgLogRejected; 
	final boolean cfgReceiptPrintPause; 
	
	final ISerialPort serialPort;
	final boolean isCashBackAvailable;

	/** Konstruktor klasy TPePService. 
	 * Inicjuje parametry konfiguracyjne obsługi terminala. 
	 
	 * @param serialPort - obiekt portu szeregowego ISerialPort,
	 * @param configParams - obiekt interfejsu ISIngleSectionConfigParams 
	 * zawierającego dane konfiguracyjne,
	 * @param printer - obiekt interfejsu ICardPaymentPrinter,
	 * @param printContainer - obiekt interfejsu ICardPaymentPrintContainer - bufor wydruków,
	 * @param eventLog - obiekt rejestru zdarzeń,
	 * @param terminalLog - obiekt rejestru transmisji,
	 * @param isCashBackAvailable - czy funkcja cash back ma być udostępniona dla operatora kasowego, 
	 * @param pathDailyReport - ścieżka dostępu do katalogu z raportami dziennymi,
	 * @param handlerCreator - obiekt handlera fabryki klas XMLHandler. 
	 */
	TPePService(ISerialPort serialPort, 
			ISIngleSectionConfigParams configParams, 
			ICardPaymentPrinter printer, 
			ICardPaymentPrintContainer printContainer, 
			IEventJournal eventLog,
			IEventJournal terminalLog,	 
			boolean isCashBackAvailable,
			String pathDailyReport,
			IXMLHandlerCreator handlerCreator) {
		this.configParams = configParams;
		
		this.printer = printer;
		this.printContainer = printContainer;
		// dodajemy do nagłówka jaki to serwis
		this.eventLog = EventJournalFactory.createTypeDependentEventJournal("SEP", eventLog);
		this.terminalLog = terminalLog;
		this.pathDailyReport = pathDailyReport;
		this.handlerCreator = handlerCreator;
		
		cfgMedium = configParams.readParamAsStringWithDefault("SPeP_TypeConnection", "RS232").equals("RS232") ? 0 : 1;
		cfgRs232ConnectString = configParams.readParamAsStringWithDefault("SPeP_RS232ConnectString", CFG_CONNECTSTRING_DEFAULT);
		cfgPrintFirstPINReceipt = TTools.isTrueValue(configParams.readParamAsStringWithDefault("SPeP_PrintFirstPINReceipt", "Y"));
		cfgTimeoutSec = configParams.readParamAsIntWithDefault("SPeP_WaitTimeoutSec", 60) * 1000;
		cfgTID = configParams.readParamAsStringWithDefault("SPeP_TID", "00000001");
		cfgLogRejected = TTools.isTrueValue(configParams.readParamAsStringWithDefault("SPeP_RejectedTrans", "F"));
		cfgReceiptPrintPause = TTools.isTrueValue(configParams.readParamAsStringWithDefault("SPeP_ReceiptPrintPause", "F"));
				
		this.serialPort = serialPort;
		this.isCashBackAvailable = isCashBackAvailable;
	}

	
	@Override
	public ICardPaymentTransaction createTransaction(ICardPaymentVisualEditorListener visualEditorListener) {
		// Every transaction receives this service and so shares its serial port, configuration and
		// journals.
		return new TPePTransaction(visualEditorListener, this);
	}

	@Override
	public void dispose() {
		// A null port is allowed, and a port that is not active is left as it is.
		if (serialPort != null) {
			if (serialPort.isActive())
				serialPort.close();
		}
	}

	@Override
	public String getDescription() {
		return "SoftTerminal PeP Ingenico iPP320";
	}

	@Override
	public String getName() {
		return "SPeP";
	}

	@Override
	public boolean isActive() {
		// This reports active regardless of the serial port's state.
		return true;
	}


	@Override
	public boolean isFeatureWaitForCardSwipe() {
		return false;
	}

	@Override
	public boolean isLastTransactionAvailable() {
		return true;
	}

	
	@Override
	public boolean isDailyReportAvailable() {
		return true;
	}
	
}
