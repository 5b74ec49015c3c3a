/*
 * Static entry points that build the package-private service and its configurable-device
 * description, so callers outside the package reach both only through public interfaces.
 */
package pl.com.galnolix.cardpayment.polcard26;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;

public class TPolcard26Factory {

	public static ICardPaymentService createServicePolcard26(ISerialPort serialPort, ISIngleSectionConfigParams configParams, IEventJournal eventJournal) {
		// Each call creates a new service, and the port, config section and journal go straight to
		// its constructor.
		return new TPolcard26Service(serialPort, configParams, eventJournal);
	}

	public static IConfigurableDevice createConfigurable(IConfigParamController paramController) {
		return new TPolcard26ConfigurableDevice(paramController);
	}

}
