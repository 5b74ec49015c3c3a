package pl.com.galnolix.barcodereader;

import pl.com.galnolix.serialport.ISerialPort;

/**
 * Interfejs, który powinien być zaimplementowany przez klasę zawierającą dane
 * konfiguracyjne dla IBarcodeReader.
 */
public interface IBarcodeReaderParams {
	// Czytnik podpięty pod port szeregowy
	// Czy używać linii RTS
	public boolean useRts();

	// Obiekt portu szeregowego
	public ISerialPort getSerialPortObject();

	// Ciąg do otwierania połączenia
	public String getConnectString();

	// Timeout przy pobieraniu danych pochodzących z czytnika kodu kreskowego.
	// Jeżeli żadne dane nie nadejdą w ciągu podanego czasu, to następuje
	// powrót z operacji, a tym samym otrzymanie braku informacji.
	// Parametr używany przy pobieraniu danych z czytnika innego niż z emulacją
	// klawiatury
	public int getTimeoutMs();

	/**
	 * TBarcodeReader does not read this value. For the byte sequences below, an empty array sends
	 * nothing. The pause or resume sequence is resent on every read cycle, not only when the state
	 * changes.
	 */
	public String getProtocol();

	// Sekwencja wysyłana przy wznowieniu pracy czytnika
	public byte[] getUnPauseSequence();

	// Sekwencja wysyłana przy wstrzymaniu pracy czytnika
	public byte[] getPauseSequence();

	// Sekwencja wywołująca dźwięk błędu
	public byte[] getBeepSequence();
}
