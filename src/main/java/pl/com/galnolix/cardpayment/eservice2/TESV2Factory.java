/*
 * Serves as the public entry point to this package, whose service and configurable classes are
 * package-private. createService builds a TESV2Service from the caller's port, configuration,
 * printer, print container and journal. createConfigurable builds the matching settings
 * description.
 */
package pl.com.galnolix.cardpayment.eservice2;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentPrintContainer;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

public class TESV2Factory {

	/**
	 * Of the two journals, only eventlogAP is handed to the service, which wraps it in its own
	 * journal. The remaining arguments are passed on in the order the service constructor expects.
	 */
	public static ICardPaymentService createService(ISerialPort serialport, ISIngleSectionConfigParams config, ICardPaymentPrinter paymentPrinter, 
			ICardPaymentPrintContainer printcontainer, IEventJournal eventlogAP, IEventJournal eventlog, 
			boolean isCashbackAvailable, String reportDir, IXMLHandlerCreator xmlHandlerCreator) {
		return new TESV2Service(serialport, config, paymentPrinter, printcontainer, eventlogAP, isCashbackAvailable, reportDir, xmlHandlerCreator);
	}

	public static IConfigurableDevice createConfigurable(IConfigParamController configParamController) {
		return new TESV2ConfigurableDevice(configParamController);
	}

}
