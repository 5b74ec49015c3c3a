package pl.com.galnolix.barcodereader;

/**
 * Obiekt oczekujący na kod kreskowy.
 */
public interface BarcodeListener {

	// Zwraca false, gdy kod nie został przyjęty - czytnik zgłosi go ponownie
	public boolean notifyBarcode(String barcode);
}
