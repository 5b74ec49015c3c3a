/*
 * Static entry points that build the package-private FirstData service and its settings
 * definition, so callers outside the package never name those classes.
 */
package pl.com.galnolix.cardpayment.firstdata;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentPrintContainer;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

public class TFirstDataFactory {
	
	/**
	 * Passes every argument straight to the service constructor; serialPort may be null, and the
	 * service wraps eventLog in its own journal tagged FDA.
	 */
	public static ICardPaymentService createServiceFirstData(ISerialPort serialPort, ISIngleSectionConfigParams params, 	ICardPaymentPrinter printer,
			ICardPaymentPrintContainer printContainer, IEventJournal eventLog, IEventJournal terminalLog, 
			boolean isCashbackAvailable, String pathToDailyReport, IXMLHandlerCreator handlerCreator) {
	
		return new TFirstDataService(serialPort, params, printer, printContainer, eventLog, terminalLog, isCashbackAvailable, pathToDailyReport, handlerCreator);
	}

	/**
	 * Returns a fresh definition object on each call.
	 */
	public static IConfigurableDevice createConfigurable(IConfigParamController controller) {
		return new TFirstDataConfigurableDevice(controller);
	}
}
