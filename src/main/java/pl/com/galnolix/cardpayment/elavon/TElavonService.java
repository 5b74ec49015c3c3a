/*
 * Holds the Elavon Hypercom service settings, read once from the configuration section when the
 * service is built, and hands itself to each TElavonTransaction it creates as their shared
 * context. Two constructors differ in the serial port. With a port, the medium follows
 * ELV_TypeConnection; without one, it is fixed to Ethernet. The socket and stream fields start as
 * null and are not assigned in this file. The capability queries report no daily report, no
 * last-transaction lookup and no card-swipe wait. isActive is always true.
 */
package pl.com.galnolix.cardpayment.elavon;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;

class TElavonService implements ICardPaymentService {

	/**
	 * Used when ELV_RS232ConnectString is absent: pipe-separated key:value serial settings.
	 */
	private static String CFG_CONNECTSTRING_DEFAULT = 
			"Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";
	
	final ISIngleSectionConfigParams configParams;
	final IEventJournal eventLog;
	/**
	 * 0 means RS232, 1 means Ethernet.
	 */
	final int cfgMedium;
	final String cfgRs232ConnectString;
	final String cfgHostIP;
	final int cfgPortIP;
	/**
	 * Milliseconds, converted from the configured seconds.
	 */
	final int cfgWaitTimeoutMs;
	final ISerialPort serialPort;
	
	
	/**
	 * Connection state left null here, for transactions working through this service.
	 */
	Socket socket = null;
	OutputStream oStream = null;
	InputStream iStream = null;
	
	TElavonService(ISerialPort serialPort, 
			ISIngleSectionConfigParams configParams, IEventJournal eventLog) {
		this.configParams = configParams;
		// Wraps the caller's journal so entries are typed with "ELV".
		this.eventLog = EventJournalFactory.createTypeDependentEventJournal("ELV", eventLog);
		// Only the exact text "RS232" gives 0. "Ethernet", or any other value, gives 1.
		this.cfgMedium = configParams.readParamAsStringWithDefault("ELV_TypeConnection", "RS232").equals("RS232") ? 0 : 1;
		this.cfgRs232ConnectString = configParams.readParamAsStringWithDefault("ELV_RS232ConnectString", CFG_CONNECTSTRING_DEFAULT);
		this.cfgHostIP = configParams.readParamAsStringWithDefault("ELV_HostIP", "127.0.0.1" );
		this.cfgPortIP = configParams.readParamAsIntWithDefault("ELV_PortIP", 4000);
		// Seconds times 1000. An absent key falls back to 180, giving 180000 ms, not the 60
		// offered in the parameter definition.
		this.cfgWaitTimeoutMs = configParams.readParamAsIntWithDefault("ELV_WaitTimeoutSec", 180) * 1000;
		this.serialPort = serialPort;
	}

	TElavonService(ISIngleSectionConfigParams configParams, IEventJournal eventLog) {
		this.configParams = configParams;
		this.eventLog = EventJournalFactory.createTypeDependentEventJournal("ELV", eventLog);
		// No serial port is available, so the medium is forced to Ethernet. The RS232 string is
		// still read but has no port to use.
		this.cfgMedium = 1;
		this.cfgRs232ConnectString = configParams.readParamAsStringWithDefault("ELV_RS232ConnectString", CFG_CONNECTSTRING_DEFAULT);
		this.cfgHostIP = configParams.readParamAsStringWithDefault("ELV_HostIP", "127.0.0.1" );
		this.cfgPortIP = configParams.readParamAsIntWithDefault("ELV_PortIP", 4000);
		this.cfgWaitTimeoutMs = configParams.readParamAsIntWithDefault("ELV_WaitTimeoutSec", 180) * 1000;
		this.serialPort = null;
	}

	@Override
	public ICardPaymentTransaction createTransaction(
			ICardPaymentVisualEditorListener viewerVisual) {
		// Each call makes a new transaction sharing this service's configuration and connection
		// fields.
		return new TElavonTransaction(viewerVisual, this);
	}

	@Override
	public void dispose() {
		// The null check covers services built without a serial port. Closing happens only while
		// the port reports active.
		if (serialPort != null && serialPort.isActive()){
			serialPort.close();
		}
	}

	@Override
	public String getDescription() {
		return "Terminal Elavon";
	}

	@Override
	public String getName() {
		return "Elavon";
	}

	@Override
	public boolean isActive() {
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
}
