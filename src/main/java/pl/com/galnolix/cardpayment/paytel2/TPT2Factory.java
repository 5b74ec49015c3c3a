/*
 * Static entry points that build the PayTel2 card-payment service and its configuration
 * description. createService forwards its arguments to the TPT2Service constructor, and
 * terminalsJnl becomes the base journal for the service's event log. createConfigurable wraps the
 * controller in a TPT2ConfigurableDevice.
 */
package pl.com.galnolix.cardpayment.paytel2;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ICardPaymentPrintContainer;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.utilities.xml.IXMLHandlerCreator;

/**
 * Fabryka serwisów kart płatniczych do obsługi terminala typu PayTel.
 *
 */
public class TPT2Factory {

    public static ICardPaymentService createService(
            ISerialPort monitoredSerial,
            ISIngleSectionConfigParams config,
            ICardPaymentPrinter printer,
            ICardPaymentPrintContainer printContainer,
            IEventJournal terminalsJnl,
            IEventJournal errorsJnl,
            boolean cashTransactionAvailable,
            String reportDir,
            IXMLHandlerCreator xmlHandlerCreator) {

        // Each call creates a new service, and its constructor creates a new TPT2Terminal for the
        // configured connection.
        return new TPT2Service(
                monitoredSerial,
                config,
                printer,
                printContainer,
                terminalsJnl,
                cashTransactionAvailable,
                reportDir,
                xmlHandlerCreator);
    }

    public static IConfigurableDevice createConfigurable(IConfigParamController configController) {

        return new TPT2ConfigurableDevice(configController);
    }

}
