package pl.com.galnolix.serialport;

/**
 * Common contract for serial ports and for transports that emulate them.
 */
public interface ISerialPort {

    /**
     * Underscores pad the names to equal width. getValue() gives the rate in baud.
     */
    public enum ESpeed {
        BR___110(110),
        BR___300(300),
        BR___600(600),
        BR__1200(1200),
        BR__2400(2400),
        BR__4800(4800),
        BR__9600(9600),
        BR_14400(14400),
        BR_19200(19200),
        BR_38400(38400),
        BR_56000(56000),
        BR_57600(57600),
        BR115200(115200),
        BR128000(128000),
        BR256000(256000);
        private final int value;

        private ESpeed(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The constant names of these enums are the exact, case-sensitive values accepted by
     * open(String). Renaming a constant breaks existing parameter strings.
     */
    public enum EParity {
        PARITY_EVEN,
        PARITY_MARK,
        PARITY_NONE,
        PARITY_ODD,
        PARITY_SPACE
    }

    public enum EStopBits {
        STOPBITS_1,
        STOPBITS_1_5,
        STOPBITS_2
    }

    /**
     * The native mapping uses explicit switch cases, not ordinals, so reordering constants does
     * not change the codes sent to the library.
     */
    public enum EDataBits {
        DATABITS_5,
        DATABITS_6,
        DATABITS_7,
        DATABITS_8
    }



    /**
     * Otwiera port szeregowy określony przez parametr port. Parametry połączenia
     * są pobierane z parametru port. Parametry są oddzielone znakami '|' lub ','
     * i mają postać nazwa:wartość
     * (np. Port:COM1|Speed:BR__9600|Parity:PARITY_NONE|DataBits:DATABITS_8|StopBits:STOPBITS_1).
     * Domyślnie speed = BR__9600, parity = PARITY_NONE, dataBits = DATABITS_8, stopBits = STOPBITS_1.
     * Nazwa portu to w Linux np. /dev/ttyUSB0, w Windows COM1.
     *
     * @param port Port szeregowy.
     * @throws ESerialPortException
     */
    void open(String port) throws ESerialPortException;

    /**
     * Otwiera port szeregowy.
     *
     * @param port     Nazwa portu szeregowego.
     * @param speed    Szybkość połączenia.
     * @param dataBits Liczba bitów danych.
     * @param stopBits Liczba bitów stopu.
     * @param parity   Parzystość.
     */
    void open(String port
            , ESpeed speed
            , EDataBits dataBits
            , EStopBits stopBits
            , EParity parity)
            throws ESerialPortException;

    /**
     * Zwraca informację czy port jest otwarty.
     *
     * @return
     */
    boolean isActive();

    /**
     * Włącza lub wyłącza linię.
     *
     * @param high true włącz, false wyłącz.
     * @throws ESerialPortException
     */
    void setRTS(boolean high) throws ESerialPortException;

    /**
     * Włącza lub wyłącza linię.
     *
     * @param high true włącz, false wyłącz.
     * @throws ESerialPortException
     */
    void setDTR(boolean high) throws ESerialPortException;

    /**
     * Zwraca informację o stanie linii sterującej przepływem.
     *
     * @return true linia w stanie wysokim.
     */
    boolean isCTSHigh() throws ESerialPortException;

    /**
     * Zwraca informację o stanie linii sterującej przepływem.
     *
     * @return true linia w stanie wysokim.
     */
    boolean isDSRHigh() throws ESerialPortException;

    /**
     * Zwraca informację o stanie linii sterującej przepływem.
     *
     * @return true linia w stanie wysokim.
     */
    boolean isDCDHigh() throws ESerialPortException;

    /**
     * Zamyka otwarty port.
     */
    void close();

    /**
     * Wyślij bajt do portu.
     *
     * @param data
     * @throws ESerialPortException
     */
    void put(byte data, boolean clear) throws ESerialPortException;

    /**
     * Wyślij bajty do portu.
     *
     * @param buf
     * @throws ESerialPortException
     */
    void write(byte buf[], boolean clear) throws ESerialPortException;

    /**
     * Wyślij wiersz tekstu do portu.
     *
     * @param text
     * @throws ESerialPortException
     */
    void write(String text, boolean clear) throws ESerialPortException;

    /**
     * Odbierz jeden bajt.
     *
     * @return
     * @throws ESerialPortException
     */
    byte get() throws ESerialPortException;

    /**
     * Zwraca liczbę odebranych bajtów po wykonaniu funkcji get lub readBytes.
     *
     * @return
     * @throws ESerialPortException
     */
    int bytesReceived() throws ESerialPortException;


    /**
     * Zwraca odebrane bajty.
     *
     * @param max Liczba bajtów do odebrania. Timeout podany w setTimeout.
     * @return
     * @throws ESerialPortException
     */
    byte[] readBytes(int max) throws ESerialPortException;


    /**
     * Ustaw czas oczekiwania na dane.
     *
     * @param milliSecond
     */
    void setTimeout(int milliSecond);

    /**
     * Zwraca ciąg znaków.
     *
     * @param max Maksymalna liczba znaków zwracana przez funkcję.
     * @return
     * @throws ESerialPortException
     */
    String readString(int max) throws ESerialPortException;


    /*
        Zwraca czas oczekiwania na dane.
     */
    int getTimeout();
}
