/*
 * Implements the card payment service on top of a single TESV2Terminal. The constructor reads the
 * connection settings and builds the terminal either over the supplied serial port or over TCP to
 * the configured host and port. Each transaction created here receives this service and reads its
 * package-visible fields: printer, print container, terminal, report directory, cashback flag, XML
 * handler creator, PIN receipt flag and journal. dispose releases the terminal, so transactions
 * must not be used after it.
 */
package pl.com.galnolix.cardpayment.eservice2;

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

final class TESV2Service 
implements ICardPaymentService {

	final ICardPaymentPrinter printer;// referencja na drukarkę

	final ICardPaymentPrintContainer printContainer;// referencja na kontener wydruków

	final TESV2Terminal terminal;

	/**
	 * Serial settings used when ESV2_RS232ConnectString is not configured.
	 */
	private static String CFG_CONNECTSTRING_DEFAULT = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";

	final String reportDir;
	
	final boolean isCashbackAvailable;

	final IXMLHandlerCreator handlerCreator;
	
	/**
	 * Taken from PrintFirstPINReceipt, which defaults to "Y" when absent, so the flag is on unless
	 * turned off.
	 */
	final boolean cfgPrintFirstPINReceipt;
	
	final IEventJournal eventLog;

	public TESV2Service(ISerialPort serialPort, ISIngleSectionConfigParams config, ICardPaymentPrinter paymentPrinter, 
			ICardPaymentPrintContainer printcontainer, IEventJournal eventlog, boolean isCashbackAvailable,
			String reportDir, IXMLHandlerCreator handlerCreator) {

		this.printer = paymentPrinter;
		this.printContainer = printcontainer;
		this.reportDir = reportDir;
		this.isCashbackAvailable = isCashbackAvailable;
		this.handlerCreator = handlerCreator;
		
		// The comparison is exact and case-sensitive, so only "RS232" selects serial. A missing
		// value, "Ethernet" or even "rs232" selects TCP.
		boolean isTCPsocket = ! config.readParamAsStringWithDefault("ESV2_TypeConnection", "Ethernet").equals("RS232");
		String connectString = config.readParamAsStringWithDefault("ESV2_RS232ConnectString", CFG_CONNECTSTRING_DEFAULT);
		String hostIP = config.readParamAsStringWithDefault("ESV2_HostIP", "192.168.5.103");
		// Host and port are read even in serial mode, but only the TCP branch below uses them.
		int portIP = config.readParamAsIntWithDefault("ESV2_PortIP", 3000);
		cfgPrintFirstPINReceipt = TTools.isTrueValue( 
				config.readParamAsStringWithDefault("PrintFirstPINReceipt", "Y")
		);
		
		// Entries from this service go to a journal derived from the caller's journal with the
		// type "ES2", which the terminal also receives.
		this.eventLog = EventJournalFactory.createTypeDependentEventJournal("ES2", eventlog);
		
		if (!isTCPsocket) {
			this.terminal = new TESV2Terminal(serialPort, connectString, eventLog);
		} else {
			this.terminal = new TESV2Terminal(hostIP, portIP, 3, 15, eventLog);
		}

	}

	@Override
	public ICardPaymentTransaction createTransaction(ICardPaymentVisualEditorListener parentPage) {
		// Each call returns a new transaction, and every transaction shares this service's single
		// terminal connection.
		return new TESV2Transaction(parentPage, this);
	}

	@Override
	public void dispose() {
		// Closes the one shared terminal; transactions created earlier still refer to it
		// afterwards.
		terminal.dispose();
	}

	@Override
	public String getDescription() {
		return "eService (soft-terminal Ingenico iPP3xx)";
	}

	@Override
	public String getName() {
		return "eService2";
	}

	/**
	 * These capability flags are constants and do not depend on configuration or on the terminal's
	 * state.
	 */
	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isDailyReportAvailable() {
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

}
