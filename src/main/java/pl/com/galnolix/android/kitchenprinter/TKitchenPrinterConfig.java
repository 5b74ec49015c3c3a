/*
 * Reads the kitchen-order printer settings once from the OrderPrinters section of the
 * configuration. It keeps them as immutable values next to the POS number passed in, and the
 * kitchen printer manager reads them through the getters on every send and every print.
 */
package pl.com.galnolix.android.kitchenprinter;

import pl.com.galnolix.android.application.TConfigParamController;
import pl.com.galnolix.stela.tools.TTools;

public class TKitchenPrinterConfig {

	private final int posNo;
	private final int fiscalPrinterNo;
	private final IKitchenPrinterManager.EDeviceType printMode;
	private final IKitchenPrinterManager.EPrintMethod printMethod;
	private final IKitchenPrinterManager.EPrintProducts printProducts;
	
	public TKitchenPrinterConfig(final TConfigParamController configContr, final int _posNo) {

		this.posNo = _posNo;

		// Missing parameters fall back to printer number text "10", method disabled, device
		// Internal and PrintConfigured products.
		String localPrinterNo = configContr.readParamAsStringWithDefault("OrderPrinters", "InternalPrinterNo", "10");
		this.fiscalPrinterNo = TTools.parseInt(localPrinterNo, 10);
		
		String sPrintMethod = configContr.readParamAsStringWithDefault("OrderPrinters", "PrintMethod", "disabled");
		String sDeviceType = configContr.readParamAsStringWithDefault("OrderPrinters", "DeviceType", "Internal");
		String sPrintProducts = configContr.readParamAsStringWithDefault("OrderPrinters", "PrintProducts", "PrintConfigured");

		// valueOf is case-sensitive and throws IllegalArgumentException for any stored text that
		// is not an exact constant name, so a misspelt setting stops construction.
		this.printMode = IKitchenPrinterManager.EDeviceType.valueOf(sDeviceType);
		this.printMethod = IKitchenPrinterManager.EPrintMethod.valueOf(sPrintMethod);
		this.printProducts = IKitchenPrinterManager.EPrintProducts.valueOf(sPrintProducts);
		
	}

	public int getPosNo() {
		return posNo;
	}
	
	public int getFiscalPrinterNo() {
		return fiscalPrinterNo;
	}
	
	public IKitchenPrinterManager.EDeviceType getPrintMode() {
		return printMode;
	}
	
	public IKitchenPrinterManager.EPrintMethod getPrintMethod() {
		return printMethod;
	}
	
	public IKitchenPrinterManager.EPrintProducts getPrintProducts() {
		return printProducts;
	}
	
}
