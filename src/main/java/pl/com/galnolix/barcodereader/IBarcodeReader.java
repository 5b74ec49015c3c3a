package pl.com.galnolix.barcodereader;

import pl.com.galnolix.soundsource.ISoundSource;

/**
 * Adds sound output to listener handling. In TBarcodeReader only the error sound is produced, by
 * sending the beep sequence to each reader.
 */
public interface IBarcodeReader extends IBarcodeReaderBase, ISoundSource {

	// Liczba milisekund, w czasie których czytnik nie wysyła ponownie tego
	// samego kodu
	public void acceptRepeatedBarcodeAfter(int locMilis);

	// Zatrzymaj czytnik
	public void pauseScanner(boolean locPause);

	// Otwórz połączenie z czytnikiem
	public void connect() throws EBarcodeReaderException;

	// Zamknij połączenie z czytnikiem
	public void disconnect() throws EBarcodeReaderException;

	// Czy czytnik odebrał kod kreskowy przed odpytaniem
	public boolean isAnyBarcodeWaiting();
}
