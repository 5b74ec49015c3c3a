/*
 * Implements the card payment service for FirstData terminals over either RS232 or Ethernet. The
 * constructor reads every setting once into final fields, so configuration changes only take
 * effect in a new instance. Each transaction created here receives the service itself and can
 * reach these package-visible fields, the printer, logs and serial port. dispose closes the serial
 * port when one was given and is open; the remaining methods report fixed capabilities.
 */
package pl.com.galnolix.cardpayment.firstdata;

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

class TFirstDataService implements ICardPaymentService {
	
	/**
	 * Used as the RS232 connection string when the configuration supplies none for
	 * FData_RS232ConnectString.
	 */
	private static String CFG_CONNECTSTRING_DEFAULT = "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";
	
	final ISerialPort serialPort;		// port szeregowy (może być null)
	final ICardPaymentPrinter printer;
	final ICardPaymentPrintContainer printContainer;
	final IEventJournal eventLog;
	final IEventJournal terminalLog;
	final boolean isCashBackAvailable;
	final String pathDailyReport;
	final IXMLHandlerCreator handlerCreator;

	// dane konfiguracyjne
	 final int cfgMedium; // rodzaj połączenia: 1=Ethernet (domyślnie), 0=RS232
	 final String cfgRs232ConnectString;  // parametry połączenia RS232
	 final String cfgIP;  // IP terminala
	 final int cftPort; // port terminala
	 final boolean cfgReceiptPrint;
	 final boolean cfgPrintFirstPINReceipt;
	 final boolean cfgReceiptPrintPause;
	 final String packetType;
	 /**
	  * Despite the name, holds milliseconds: the seconds read from configuration multiplied by
	  * 1000.
	  */
	 final int cfgTimeoutSec; // timeout komunikacji w milisekundach


	/**
	 * Medium becomes 0 only for the exact text RS232 and 1 for anything else, including a missing
	 * key, which defaults to Ethernet.
	 */
	TFirstDataService(ISerialPort serialPort, ISIngleSectionConfigParams params, ICardPaymentPrinter printer, 
			ICardPaymentPrintContainer printContainer, IEventJournal eventLog, IEventJournal terminalLog, boolean isCashBackAvailable, String pathDailyReport, IXMLHandlerCreator handlerCreator) 
	{
		this.serialPort = serialPort;
		this.printer = printer;
		this.printContainer = printContainer;
		// Only the general event log is wrapped in a journal tagged FDA; terminalLog is kept as
		// given.
		this.eventLog = EventJournalFactory.createTypeDependentEventJournal("FDA", eventLog);
		this.terminalLog = terminalLog;
		this.isCashBackAvailable = isCashBackAvailable;
		this.pathDailyReport = pathDailyReport;
		this.handlerCreator = handlerCreator;

		// parametry z konfiguracji
		 this.cfgMedium = params.readParamAsStringWithDefault("FData_TypeConnection", "Ethernet").equals("RS232") ? 0 : 1;
		 this.cfgRs232ConnectString = params.readParamAsStringWithDefault("FData_RS232ConnectString", CFG_CONNECTSTRING_DEFAULT);
		 this.cfgIP = params.readParamAsStringWithDefault("FData_IP", "192.168.0.100");
		 this.cftPort = params.readParamAsIntWithDefault("FData_Port", 5050);
		 this.cfgReceiptPrint = TTools.isTrueValue(params.readParamAsStringWithDefault("FData_ReceiptPrint", "F"));
		 // Read as a boolean with default true, unlike the two receipt flags around it, which go
		 // through TTools.isTrueValue with default F.
		 this.cfgPrintFirstPINReceipt = params.readParamAsBooleanWithDefault("FData_PrintFirstPINReceipt", true);
		 this.cfgReceiptPrintPause = TTools.isTrueValue(params.readParamAsStringWithDefault("FData_ReceiptPrintPause", "F"));
		 this.packetType = params.readParamAsStringWithDefault("FData_PacketType", "standard");
		 // Example: 60 seconds gives 60000, 180 gives 180000.
		 this.cfgTimeoutSec = params.readParamAsIntWithDefault("FData_WaitTimeoutSec", 60 )*1000;
	}
	

	@Override
	public ICardPaymentTransaction createTransaction(ICardPaymentVisualEditorListener editorListener) {
		return new TFirstDataTransaction(editorListener, this);
	}

	@Override
	public void dispose() {
		// Skips closing when no serial port was supplied or it is not active, so an Ethernet setup
		// with a null port is handled.
		if( serialPort != null && serialPort.isActive() ) serialPort.close();
	}

	@Override
	public String getDescription() {
		return "FirstData VeriFone Vx820 / Vx520, Ingenico iPP350 / iCT220";
	}

	@Override
	public String getName() {
		return "FirstData";
	}
	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isFeatureWaitForCardSwipe() {
		return false;
	}
	@Override
	public boolean isDailyReportAvailable() {
		return true;
	}
	@Override
	public boolean isLastTransactionAvailable() {
		return true;
	}

}
