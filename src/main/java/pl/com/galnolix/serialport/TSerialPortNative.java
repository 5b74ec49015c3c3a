/*
 * Implements ISerialPort by forwarding each call to the native driver in TNativeSerialPort,
 * passing the handle that open stored. The constructor loads the driver library for the current
 * operating system and architecture, so it must succeed before any other call. open converts the
 * enum settings to the int codes that the native open takes. ASerialPort.open(String) parses a
 * parameter string and ends in that same open. No Java-side queues or threads are involved.
 */
package pl.com.galnolix.serialport;

import java.io.File;

import pl.com.galnolix.stela.tools.TTools;

public class TSerialPortNative extends ASerialPort implements ISerialPort {

    /**
     * Native handle; it is -1 before open and after close, and is passed unchanged to every native
     * call.
     */
    int handle = -1;

    TSerialPortNative(String filePath) throws ESerialPortException {

        // Pobierz katalog biblioteki
        String path = filePath;
        // A path to a library file is reduced to its directory, e.g. /opt/app/lib/x.so gives
        // /opt/app/lib, and any other path is taken as the directory itself. Only the directory is
        // used: the file loaded is always the platform name from getDriverFileName.
        if(path.toLowerCase().endsWith(".so") || path.toLowerCase().endsWith(".dll") || path.toLowerCase().endsWith(".dylib")){
            path = new File(path).getParent();
        } else {
            path = new File(path).getAbsolutePath();
        }

        // Pobierz nazwę pliku biblioteki w tym katalogu
        File fileName = new File(path, getDriverFileName());
        try {

            // Ładuj bibliotekę z niestandardowej ścieżki
            System.load(fileName.getAbsolutePath());

        }catch (Throwable th) {

            // Load failures of any kind, including UnsatisfiedLinkError, are wrapped so the caller
            // handles one exception type.
            throw new ESerialPortException("Błąd ładowania biblioteki do obsługi portu szeregowego: "+fileName.getAbsolutePath(), th);
        }
    }

    private String getDriverFileName(){

        // An os.name containing linux picks a Linux build by the JVM data model, one containing
        // mac picks the single macOS build, and every other system is treated as Windows.
        String oSName = System.getProperty("os.name");
        String architectureName = System.getProperty("sun.arch.data.model");
        TSerialPortFileName fileName;

        if(oSName.toLowerCase().contains("linux")){
            if(architectureName.contains("64")){
                fileName = TSerialPortFileName.linux_64;
            }else{
                fileName = TSerialPortFileName.linux_32;
            }
        } else if (oSName.toLowerCase().contains("mac")) {
            fileName = TSerialPortFileName.macosx;
        }else{
            if(architectureName.contains("64")){
                fileName = TSerialPortFileName.win_64;
            }else{
                fileName = TSerialPortFileName.win_32;
            }
        }

        return fileName.filename();
    }

    @Override
    public void open(String port
            , ISerialPort.ESpeed speed
            , ISerialPort.EDataBits dataBits
            , ISerialPort.EStopBits stopBits
            , ISerialPort.EParity parity)
            throws ESerialPortException {

        // The returned handle replaces the stored one; if the native open throws, the assignment
        // is skipped and handle keeps its previous value.
        handle = TNativeSerialPort.open(port, ESpeedToInt(speed)
                , EDataBitsToInt(dataBits), EStopBitsToInt(stopBits), EParityToInt(parity));

    }

    @Override
    public void close() {

        TNativeSerialPort.close(handle);
        // Reset so that later calls pass -1 rather than a closed handle.
        handle = -1;
    }

    @Override
    public void put(byte data, boolean clear) throws ESerialPortException {

        TNativeSerialPort.put(handle,data, clear);
    }

    @Override
    public byte get() throws ESerialPortException {

        return TNativeSerialPort.get(handle);
    }

    @Override
    public int bytesReceived() throws ESerialPortException {

        return TNativeSerialPort.bytesReceived(handle);
    }

    @Override
    public void write(byte[] buf, boolean clear) throws ESerialPortException {

        TNativeSerialPort.write(handle,buf, clear);
    }

    @Override
    public void write(String text, boolean clear) throws ESerialPortException {

        // Text is converted with TTools.strLSBBytes, the same conversion the buffered ports use.
        TNativeSerialPort.write(handle,TTools.strLSBBytes(text), clear);
    }

    @Override
    public byte[] readBytes(int max) throws ESerialPortException {

        return TNativeSerialPort.readBytes(handle,max);
    }

    @Override
    public String readString(int max) throws ESerialPortException {

        byte r[] = TNativeSerialPort.readBytes(handle,max);
        // Decoded with the platform default charset, not with the TTools.strLSBBytes conversion
        // that write(String) uses.
        return new String(r);
    }

    @Override
    public boolean isActive() {

        // ISerialPort.isActive declares no exception, so a native failure is printed and reported
        // as not open.
        try {
            return TNativeSerialPort.isActive(handle);
        }catch (ESerialPortException e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setTimeout(int timeout) {

        // Failures are printed and otherwise ignored, since setTimeout declares no exception.
        try {
            TNativeSerialPort.setTimeout(handle,timeout);
        }catch(ESerialPortException e){
            e.printStackTrace();
        }
    }

    /*
        Zwraca czas oczekiwania na dane.
     */
    @Override
    public int getTimeout() {

        try {
            // A native failure is printed and -1 is returned in place of a timeout.
            return TNativeSerialPort.getTimeout(handle);

        }catch(ESerialPortException e){
            e.printStackTrace();
            return -1;
        }
    }

    private int ESpeedToInt(ISerialPort.ESpeed speed){

        // Each constant maps to the same baud rate that its getValue() returns, e.g. BR__9600
        // gives 9600.
        switch(speed){
            case BR___110:
                return 110;
            case BR___300:
                return 300;
            case BR___600:
                return 600;
            case BR__1200:
                return 1200;
            case BR__2400:
                return 2400;
            case BR__4800:
                return 4800;
            case BR__9600:
                return 9600;
            case BR_14400:
                return 14400;
            case BR_19200:
                return 19200;
            case BR_38400:
                return 38400;
            case BR_56000:
                return 56000;
            case BR_57600:
                return 57600;
            case BR115200:
                return 115200;
            case BR128000:
                return 128000;
            case BR256000:
                return 256000;
            default:
                return 96000;
        }
    }

    private int EDataBitsToInt(ISerialPort.EDataBits data){

        // Codes 0 to 3 stand for 5 to 8 data bits, and 3 (8 bits) is also the fallback.
        switch(data){
            case DATABITS_5:
                return 0;
            case DATABITS_6:
                return 1;
            case DATABITS_7:
                return 2;
            case DATABITS_8:
                return 3;
            default:
                return 3;
        }
    }

    private int EStopBitsToInt(ISerialPort.EStopBits stop){

        // Codes 0, 1 and 2 stand for 1, 1.5 and 2 stop bits, with 1 stop bit as the fallback.
        switch(stop){
            case STOPBITS_1:
                return 0;
            case STOPBITS_1_5:
                return 1;
            case STOPBITS_2:
                return 2;
            default:
                return 0;
        }
    }

    private int EParityToInt(ISerialPort.EParity parity){

        // Codes follow the enum's declaration order, from EVEN as 0 through SPACE as 4, with NONE
        // (2) as the fallback.
        switch(parity){
            case PARITY_EVEN:
                return 0;
            case PARITY_MARK:
                return 1;
            case PARITY_NONE:
                return 2;
            case PARITY_ODD:
                return 3;
            case PARITY_SPACE:
                return 4;
            default:
                return 2;
        }
    }

    @Override
    public void setRTS(boolean high) throws ESerialPortException {

        TNativeSerialPort.setRTS(handle, high);
    }

    @Override
    public void setDTR(boolean high) throws ESerialPortException {

        TNativeSerialPort.setDTR(handle, high);
    }

    @Override
    public boolean isCTSHigh() throws ESerialPortException {

        return TNativeSerialPort.isCTSHigh(handle);
    }

    @Override
    public boolean isDSRHigh() throws ESerialPortException {

        return TNativeSerialPort.isDSRHigh(handle);
    }

    @Override
    public boolean isDCDHigh() throws ESerialPortException {

        return TNativeSerialPort.isDCDHigh(handle);
    }
}
