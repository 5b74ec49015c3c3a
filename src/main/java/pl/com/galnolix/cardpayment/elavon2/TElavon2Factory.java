/*
 * Public entry point for the Elavon2 package, whose service and configurable-device classes are
 * package-private. The factory passes the caller's collaborators straight through without checking
 * them.
 */
package pl.com.galnolix.cardpayment.elavon2;

import java.net.ServerSocket;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

/*
 * fabryka metody tworzenia obiektu 
 */
public class TElavon2Factory {
	/**
	 * Arguments go to the constructor unchanged. eventReport becomes the service's reportLog and
	 * pathReport becomes pathDailyReport.
	 */
	public static ICardPaymentService createServiceElavon(
			ISIngleSectionConfigParams params, 
			ICardPaymentPrinter printer, 
			IEventJournal eventLog, 
			IEventJournal eventReport,
			String workingDir,
			ServerSocket server,
			String pathReport,
			boolean isCashBackAvailable,
			IXMLHandlerCreator handlerCreator){
		
		return new TElavon2Service(
				params, 
				printer, 
				eventLog, 
				eventReport,
				workingDir,
				server,
				pathReport,
				isCashBackAvailable,
				handlerCreator);
	}
		
	/**
	 * Wraps the controller in the Elavon2 parameter definitions.
	 */
	public static IConfigurableDevice createConfigurable(IConfigParamController controllableParam){
		return new TElavon2ConfigurableDevice(controllableParam);
	}
}
