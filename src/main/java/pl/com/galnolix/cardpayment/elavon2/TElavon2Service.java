/*
 * Holds the collaborators and settings for the Elavon Ingenico card service and passes itself to
 * each TElavon2Transaction it creates as their shared context. The printer, journals, working
 * directory, server socket, report path, cashback flag and XML handler creator come from the
 * factory. The terminal IP, receipt printing, timeout and SSL flag are read once from the
 * configuration section. It reports a daily report as available, and last-transaction lookup and
 * card-swipe waiting as unavailable. dispose releases nothing.
 */
package pl.com.galnolix.cardpayment.elavon2;

import java.net.ServerSocket;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

class TElavon2Service implements ICardPaymentService {

	final ISIngleSectionConfigParams configParams;
	final ICardPaymentPrinter printer;
	final IEventJournal eventLog;
	final IEventJournal reportLog;
	final String workingDir;
	final ServerSocket server;
	final String pathDailyReport;
	final boolean isCashBackAvailable;
	final IXMLHandlerCreator handlerCreator;
	
	final String cfgTerminalIP;
	final boolean cfgPrintReceipt;
	final int cfgTimeoutSec;
	final boolean cfgSSLConnection;
	
	TElavon2Service(ISIngleSectionConfigParams configParams, 
			ICardPaymentPrinter printer, 
			IEventJournal eventLog, 
			IEventJournal reportLog,
			String workingDir,
			ServerSocket server,
			String pathDailyReport,
			boolean isCashBackAvailable,
			IXMLHandlerCreator handlerCreator) {
		this.configParams = configParams;
		this.printer = printer;
		// Wraps the caller's journal so entries are typed with "EL2". reportLog is kept as given.
		this.eventLog = EventJournalFactory.createTypeDependentEventJournal("EL2", eventLog);
		this.reportLog = reportLog;
		this.workingDir = workingDir;
		this.server = server;
		this.pathDailyReport = pathDailyReport;
		this.isCashBackAvailable = isCashBackAvailable;
		this.handlerCreator = handlerCreator;
		
		cfgTerminalIP = configParams.readParamAsStringWithDefault("EL2_IP", "192.168.0.100" );
		// When the key is absent, "Y" is passed to TTools.isTrueValue.
		cfgPrintReceipt = TTools.isTrueValue(configParams.readParamAsStringWithDefault("EL2_PrintReceipt", "Y"));
		// Holds milliseconds despite the name: configured seconds times 1000. An absent key gives
		// 10, so 10000.
		cfgTimeoutSec = configParams.readParamAsIntWithDefault("EL2_TimeoutSec", 10) * 1000;
		// No parameter for this key is defined in TElavon2ConfigurableDevice, so it stays false
		// unless the section holds it.
		cfgSSLConnection = configParams.readParamAsBooleanWithDefault("EL2_SSLConnection", false);
	}

	@Override
	public ICardPaymentTransaction createTransaction(
			ICardPaymentVisualEditorListener viewerVisual) {
		// Each call makes a new transaction sharing this service's configuration.
		return new TElavon2Transaction(viewerVisual, this);
	}

	/**
	 * Releases nothing. The ServerSocket passed in is not closed here.
	 */
	@Override
	public void dispose() {
		
	}

	@Override
	public String getDescription() {
		return "Terminal Elavon Ingenico iPPXXX / iCTXXX";
	}

	@Override
	public String getName() {
		return "Elavon2";
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isDailyReportAvailable() {
		// Daily reports are offered, unlike the older Elavon service. The report path and
		// reportLog are kept for them.
		return true;
	}

	@Override
	public boolean isFeatureWaitForCardSwipe() {
		return false;
	}

	@Override
	public boolean isLastTransactionAvailable() {
		return false;
	}
}
