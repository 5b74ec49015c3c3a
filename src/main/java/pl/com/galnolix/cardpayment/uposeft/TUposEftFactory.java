/*
 * Builds card payment services and their configuration entry. Each service factory method wraps an
 * EFT server, either the demo simulator or the DLL-based one, in the same TCardPaymentServiceUpos
 * together with the printer, the header and footer container and the config section;
 * createConfigurable supplies the device description for configuration.
 */
package pl.com.galnolix.cardpayment.uposeft;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.cardpayment.ECardPaymentException;
import pl.com.galnolix.cardpayment.ICardPaymentPrintContainer;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.eventlog.IEventJournal;

public class TUposEftFactory {
	
	/**
	 * Creates a new simulator for each call, so every service gets its own callback and session
	 * fields.
	 */
	public static ICardPaymentService createServiceUposEftDemo(
			ISIngleSectionConfigParams aConfigParams, 
			ICardPaymentPrinter printer,
			ICardPaymentPrintContainer headersFooters	) throws ECardPaymentException {
		
		TUposEftDemo eftInstance = new TUposEftDemo(); 
		return new TCardPaymentServiceUpos(eftInstance, printer, headersFooters, aConfigParams);
	}
	

	public static ICardPaymentService createServiceUposEft(
			ISIngleSectionConfigParams aConfigParams,
			ICardPaymentPrinter printer,
			ICardPaymentPrintContainer headersFooters,
			IEventJournal journal) throws ECardPaymentException {
		
		// A missing "DllPath" parameter yields an empty string rather than an error at this point.
		String url = aConfigParams.readParamAsStringWithDefault("DllPath", "");
		
        // The journal is handed only to the DLL-based server; the demo path takes none.
        TUposEft eftInstance = new TUposEft(url, journal); 
        
		return new TCardPaymentServiceUpos(eftInstance, printer, headersFooters, aConfigParams) ;
	}	


	/**
	 * Returns the configuration entry that points at the demo simulator class.
	 */
	public static IConfigurableDevice createConfigurable(IConfigParamController aController) {
		return new TUposEtfConfigurableDevice(aController);
	}

	

}
