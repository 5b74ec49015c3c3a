package pl.com.galnolix.android.kitchenprinter;

import pl.com.galnolix.android.db.documents.TBillerReceipt;

/**
 * Sends a biller receipt to the kitchen and reports which print method is configured.
 */
public interface IKitchenPrinterManager{
	// Metody metody wydruku na drukarce kuchennej
	public enum EPrintMethod{
		disabled,		// Drukowanie na drukarce kuchennej wyłączone
		ReceiptSave,	// Zapisywanie rachunku na drukarce kuchennej w trakcie edycji
		ReceiptFreeze,	// Fiksowanie rachunku na drukarce kuchennej po zatwierdzeniu
		ReceiptSaveAndFreeze}// Zapisywanie rachunku na drukarce kuchennej w trakcie edycji i fiksowanie rachunku na drukarce kuchennej po zatwierdzeniu

	// Wybrana drukarka kuchenna
	public enum EDeviceType{
			Internal,		// Terminal
			TextPrinter,
			/**
			 * Prints both on the terminal and on the text printer.
			 */
			InternalAndText};

	public enum EPrintProducts {PrintConfigured, PrintAll}; 
	

	public void sendToKitchen(TBillerReceipt billerreceipt);

	public EPrintMethod getPrintMethod();

	public void setStop(boolean b);
}
