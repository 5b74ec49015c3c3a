/*
 * Static entry points that expose the package-private eService classes through their public
 * interfaces. The two card payment methods build the same TEserviceService and differ only in the
 * subtype. That subtype then picks the configuration key prefix, the transaction class and the
 * names the service reports. The pinpad and configurable-device methods construct their classes
 * with the arguments passed through.
 */
package pl.com.galnolix.cardpayment.eservice;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.pinpad.IPinpad;
import pl.com.galnolix.serialport.ISerialPort;

public class TEserviceFactory {
	public static ICardPaymentService createServiceEservice(ISerialPort serialPort, ISIngleSectionConfigParams configParams, IEventJournal eventLog,
			boolean isCashbackAvailable) {
		// A null serialPort is passed through as is; dispose then skips closing it.
		return new TEserviceService(serialPort, configParams, eventLog, TEserviceService.EServiceSubType.eService, isCashbackAvailable);
	}

	public static ICardPaymentService createServicePeP(ISerialPort serialPort, ISIngleSectionConfigParams configParams, IEventJournal eventLog,
			boolean isCashbackAvailable) {
		return new TEserviceService(serialPort, configParams, eventLog, TEserviceService.EServiceSubType.pep, isCashbackAvailable);
	}

	public static IPinpad createUTAPinpad(ISerialPort serialPort, ISIngleSectionConfigParams configParams, IEventJournal eventLog) {
		return new TEserviceUTAPinpad(serialPort, configParams, eventLog);
	}

	public static IConfigurableDevice createConfigurableEService(IConfigParamController cfg) {
		return new TEserviceConfigurableDevice( cfg );
	}

	public static IConfigurableDevice createConfigurablePeP(IConfigParamController cfg) {
		return new TPePConfigurableDevice( cfg );
	};
}
