package pl.com.galnolix.serialport;

/**
 * Tworzy porty szeregowe niezależne od platformy. The port classes are package-private, so code
 * outside this package gets them only here.
 */
public class SerialPortFactory {

    /**
     * @return port emulowany połączeniem TCP; open przyjmuje adres "host;port"
     */
    public static ISerialPort createSerialPortTCPIP() {
        return new TSerialPortTCPIP();
    }

    /**
     * @return port emulowany serwerem TCP przyjmującym jednego klienta; open przyjmuje numer
     * portu nasłuchu, np. "5001"
     */
    public static ISerialPort createSerialPortTCPIPServer() {
        return new TSerialPortTCPIPServer();
    }

    /**
     * @param aFilePath katalog (albo plik w katalogu) z biblioteką natywną obsługi portu
     * @return port obsługiwany przez bibliotekę natywną
     * @throws ESerialPortException gdy nie udało się załadować biblioteki
     */
    public static ISerialPort createSerialPortNative(String aFilePath) throws ESerialPortException {
        return new TSerialPortNative(aFilePath);
    }
}
