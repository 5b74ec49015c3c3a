package pl.com.galnolix.serialport;

/**
 * Nazwy plików biblioteki natywnej {@link TNativeSerialPort} dla poszczególnych platform, wybierane
 * przez TSerialPortNative według systemu i bitowości JVM.
 */
enum TSerialPortFileName {
    linux_32("libTNativeSerialPort.so"),
    linux_64("libTNativeSerialPort64.so"),
    macosx("libTNativeSerialPort.dylib"),
    win_32("TNativeSerialPort.dll"),
    win_64("TNativeSerialPort64.dll");

    private final String fileName;

    private TSerialPortFileName(String fileName) {
        this.fileName = fileName;
    }

    public String filename() {
        return fileName;
    }
}
