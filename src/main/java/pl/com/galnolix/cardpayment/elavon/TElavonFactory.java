/*
 * Public entry point for the Elavon package, whose service and configurable-device classes are
 * package-private and are built only through these static methods.
 */
package pl.com.galnolix.cardpayment.elavon;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;

/*
 * fabryka metody tworzenia obiektu 
 */
public class TElavonFactory {
	/**
	 * Builds a service that can use the given serial port. The connection medium still comes from
	 * ELV_TypeConnection.
	 */
	public static ICardPaymentService createServiceElavon(
			ISerialPort serialPort,
			ISIngleSectionConfigParams params,
			IEventJournal eventLog){
		return new TElavonService(serialPort, params, eventLog);
	}
	
	/**
	 * Builds a service with no serial port. The service fixes its medium to Ethernet whatever
	 * ELV_TypeConnection says.
	 */
	public static ICardPaymentService createServiceElavon(
			ISIngleSectionConfigParams params,
			IEventJournal eventLog){
		return new TElavonService(params, eventLog);
	}
	
	public static IConfigurableDevice createConfigurable(IConfigParamController controllableParam){
		return new TElavonConfigurableDevice(controllableParam);
	}
}
