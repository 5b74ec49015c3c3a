package pl.com.galnolix.cardpayment.pep;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentPrintContainer;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

/** Klasa TPePFactory jest fabryką klas TPePService i TPePConfigurableDevice.  
 */
public class TPePFactory {

	/** Metoda statyczna budująca nowy obiekt klasy TPePService implementującej 
	 * interfejs ICardPaymentService.
	 * @param serialPort - obiekt portu szeregowego ISerialPort,
	 * @param configParams - obiekt parametrów konfiguracyjnych ISIngleSectionConfigParams,
	 * @param printer - obiekt handlera wydruku transakcji płatniczej - ICardPaymentPrinter,
	 * @param printContainer - obiekt kontenera wydruków transakcji płatniczej - ICardPaymentPrintContainer,
	 * @param journal - obiekt rejestru zdarzeń,
	 * @param terminalLog - obiekt rejestru komunikacji pomiędzy komputerem a terminalem,
	 * @param isCashBackAvailable  - czy funkcja CashBack dostępna, 
	 * @param pathDailyReport - ścieżka do katalogu raportów dziennych,        
	 * @param handlerCreator - obiekt fabryki XMLHandler. 
	 */
	public static ICardPaymentService createServicePeP(ISerialPort serialPort,
			ISIngleSectionConfigParams configParams, 
			ICardPaymentPrinter printer, 
			ICardPaymentPrintContainer printContainer, 
			IEventJournal journal,
			IEventJournal terminalLog, 
			boolean isCashBackAvailable,
			String pathDailyReport,
			IXMLHandlerCreator handlerCreator) {

		// The arguments follow the order of the TPePService constructor. eventLog and terminalLog
		// share a type, so swapping them still compiles.
		return new TPePService(serialPort, configParams, printer, printContainer, journal, 
				terminalLog, isCashBackAvailable, pathDailyReport, handlerCreator);
	}

	
	/** Metoda statyczna budująca nowy obiekt klasy TPePConfigurableDevice 
	 * implementującej interfejs IConfigurableDevice.
	 * @param configParamController - obiekt typu IConfigParamController.
	 */
	public static IConfigurableDevice createConfigurable(IConfigParamController configParamController) {
		
		// TPePService and TPePConfigurableDevice are package-private. These static methods are the
		// only way for code outside the package to create them.
		return new TPePConfigurableDevice(configParamController);
	}
	

}
