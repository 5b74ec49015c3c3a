/*
 * Declares the JNI entry points of the native serial driver, which must be loaded first;
 * TSerialPortNative's constructor does this with System.load. open returns an int handle that
 * every other call takes as its first argument. open, close and isActive are synchronized on the
 * class, so only one of them runs at a time across all ports.
 */
package pl.com.galnolix.serialport;

/*
    Statyczne metody natywne obsługi portu szeregowego.
 */
class TNativeSerialPort {

    /**
     * The int codes for dataBits, stopBits and parity come from the mapping methods in
     * TSerialPortNative.
     */
    public static synchronized native int open(String name
            , int speed
            , int dataBits
            , int stopBits
            , int parity) throws ESerialPortException;

    public static native void setRTS(int hSerialPort, boolean high);
    public static native void setDTR(int hSerialPort, boolean high);
    public static native boolean isCTSHigh(int hSerialPort);
    public static native boolean isDSRHigh(int hSerialPort);
    public static native boolean isDCDHigh(int hSerialPort);

    public static synchronized native void close(int hSerialPort);
    public static native byte get(int hSerialPort) throws ESerialPortException;
    public static native void put(int hSerialPort, byte b, boolean clear) throws ESerialPortException;

    public static native int bytesReceived(int hSerialPort) throws ESerialPortException;

    public static synchronized native boolean isActive(int hSerialPort) throws ESerialPortException;
    public static native void write(int hSerialPort,byte buf[], boolean clear) throws ESerialPortException;
    public static native byte[] readBytes(int hSerialPort,int max) throws ESerialPortException;
    public static native void setTimeout(int hSerialPort,int milliSecond) throws ESerialPortException;
    public static native int getTimeout(int hSerialPort) throws ESerialPortException;
}
