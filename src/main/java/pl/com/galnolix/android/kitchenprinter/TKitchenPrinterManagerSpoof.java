/*
 * A do-nothing kitchen printer manager: it ignores receipts and stop requests and always reports
 * the print method as disabled.
 */
package pl.com.galnolix.android.kitchenprinter;

import pl.com.galnolix.android.db.documents.TBillerReceipt;

class TKitchenPrinterManagerSpoof implements IKitchenPrinterManager {
	
	TKitchenPrinterManagerSpoof() {
		
	}

	@Override
	public void sendToKitchen(final TBillerReceipt _rcpt) {
		
	}

	@Override
	public EPrintMethod getPrintMethod() {
		return EPrintMethod.disabled;
	}

	@Override
	public void setStop(final boolean _set) {

	}


}
