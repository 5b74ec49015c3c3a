package pl.com.galnolix.barcodereader;

/**
 * In TBarcodeReader, registering an already registered listener adds no second entry.
 */
public interface IBarcodeReaderBase {

	// Dodanie nasłuchiwacza - obiektu oczekującego na kod kreskowy
	public void registerBarcodeListener(BarcodeListener locListener);

	// Usunięcie nasłuchiwacza
	public void removeBarcodeListener(BarcodeListener locListener);

	// Usuń wszystkie nasłuchiwacze
	public void removeAllBarcodeListeners();

}
