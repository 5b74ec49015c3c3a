/*
 * Declares the six configuration parameters of the card payment service for this terminal and the
 * identity under which that configuration is listed. createParams appends one definition per
 * setting to the inherited params collection. List settings take a default option index and their
 * option texts, while the others take a default string and two integers. TPePService reads the
 * same keys back with its own defaults, so a key renamed here must be renamed there too.
 */
package pl.com.galnolix.cardpayment.pep;

import pl.com.galnolix.appconfig.IConfigParamController;
import pl.com.galnolix.configurable.AConfigurableDevice;
import pl.com.galnolix.configurable.IConfigurableDevice;
import pl.com.galnolix.configurable.ISingleParamDef;
import pl.com.galnolix.configurable.ISingleParamDef.ParamValueType;
import pl.com.galnolix.configurable.SingleParamDefFactory;

/**
 * Klasa TPePConfigurableDevice implementuje interfejs IConfigurableDevice i
 * definiuje parametry obsługi terminali płatniczych Polskie ePłatności 
 * (Ingenico iPP3XX).
 */
class TPePConfigurableDevice extends AConfigurableDevice implements IConfigurableDevice {
	
	TPePConfigurableDevice(IConfigParamController configParamController) {
		super(configParamController);
	}
	

	@Override
	protected void createParams() {
		
		ISingleParamDef singleParamDef;
		
		// Rodzaj połączenia
		singleParamDef = SingleParamDefFactory.createSingleParamDef(
				"SPeP_TypeConnection", 
				ParamValueType.vt_StringList, 
				"Rodzaj połączenia", 
				0, 
				new String[] { "RS232", "Ethernet" });
		// Default index 0 is RS232. TPePService maps a stored "RS232" to cfgMedium 0 and any other
		// value to 1 (Ethernet).
		params.add(singleParamDef);

		
		// Połączenie RS232
		singleParamDef = SingleParamDefFactory.createSingleParamDef(
				"SPeP_RS232ConnectString", 
				ParamValueType.vt_StringPort, 
				"RS232 - port", 
				"", 
				0, 
				0);
		params.add(singleParamDef);

		// Numer TID terminala
		singleParamDef = SingleParamDefFactory.createSingleParamDef(
				"SPeP_TID", 
				ParamValueType.vt_String, 
				"Ethernet - TID/POS ID terminala", 
				"00000001", 
				0, 
				0);
		params.add(singleParamDef);
		
		// Logowanie odrzuconych transakcji
		singleParamDef = SingleParamDefFactory.createSingleParamDef(
				"SPeP_RejectedTrans", 
				ParamValueType.vt_StringList, 
				"Logować odrzucone transakcje", 
				0, 
				new String[] { "Nie", "Tak" });
		params.add(singleParamDef);

		// Oczekiwanie na oderwanie wydruku
		singleParamDef = SingleParamDefFactory.createSingleParamDef(
				"SPeP_ReceiptPrintPause", 
				ParamValueType.vt_StringList, 
				"Oczekiwanie na oderwanie wydruku", 
				0, 
				new String[] { "Nie", "Tak" });
		params.add(singleParamDef);

		// Timeout komunikacji w sekundach
		singleParamDef = SingleParamDefFactory.createSingleParamDef(
				"SPeP_WaitTimeoutSec", 
				ParamValueType.vt_Integer, 
				"Timeout komunikacji", 
				"60", 
				1, 
				180);
		// TPePService multiplies the read value by 1000, so the default 60 becomes 60000
		// milliseconds.
		params.add(singleParamDef);

	}


	@Override
	public String getCfgClassName() {
		// Names TPePService from this package, the service class whose settings these definitions
		// describe.
		return "pl.com.galnolix.cardpayment.pep.TPePService";
	}

	@Override
	public String getCfgDeviceDescription() {
		return "Serwis kart płatniczych Polskie ePłatności (terminal Ingenico iPP3XX).";
	}

	@Override
	public String getCfgDeviceName() {
		return "Polskie ePłatności (terminal Ingenico iPP3XX)";
	}

	@Override
	public String getCfgDeviceUniqueName() {
		// This is not the same string as TPePService.getName(), which returns "SPeP", although the
		// parameter keys use the "SPeP_" prefix.
		return "CPPeP2Service";
	}

}
