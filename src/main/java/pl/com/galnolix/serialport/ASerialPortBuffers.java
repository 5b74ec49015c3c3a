/*
 * Buffers serial traffic in two byte queues so callers never touch the device directly. put and
 * write append to outputQueue, while get and readBytes take from inputQueue. A TCommRunnable loop
 * moves bytes between the queues and the device through the subclass hooks onPortRead and
 * onPortWrite. A subclass must start that loop on its own thread after opening, and must implement
 * throwIfNotOpened so the public calls fail on a closed port. timeoutMs and bytesReceived are
 * shared by all read calls.
 */
package pl.com.galnolix.serialport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import pl.com.galnolix.stela.tools.TTools;

public abstract class ASerialPortBuffers extends ASerialPort implements ISerialPort{

    protected TCommRunnable commRble = null;

    /**
     * Filled by onPortRead on the loop thread and drained by callers; it is unbounded, so put on
     * it does not block.
     */
    protected LinkedBlockingQueue<Byte> inputQueue = new LinkedBlockingQueue<Byte>();
    protected LinkedBlockingQueue<Byte> outputQueue = new LinkedBlockingQueue<Byte>();

    /**
     * Wait limit in milliseconds for get and readBytes; it stays 5000 until setTimeout changes it.
     */
    protected int timeoutMs = 5000;
    /**
     * Result count of the last get or readBytes, read back through bytesReceived(); it is 0 after
     * a get that timed out.
     */
    protected int bytesReceived;


    protected abstract void onPortRead() throws InterruptedException, IOException;

    protected abstract void onPortWrite() throws IOException;

    /**
     * Zgłasza wyjątek ESerialPortException jeżeli port nie jest otwarty.
     * @throws ESerialPortException
     */
    protected abstract void throwIfNotOpened() throws ESerialPortException;


    public class TCommRunnable implements Runnable{

        /**
         * Volatile so that a stop() called from another thread is seen on the next loop pass.
         */
        private volatile boolean stopped = false;

        public void stop(){stopped = true;}

        @Override
        public void run() {
            // Each pass reads, then writes, then sleeps 5 ms. An InterruptedException ends the
            // loop, while any other failure is printed and the loop keeps going.
            while(true) {
                try {

                    if (stopped) {
                        break;
                    }
                    onPortRead();
                    onPortWrite();
                    TTools.sleep(5);

                } catch (InterruptedException e) {
                    break;
                }catch(Throwable th){
                    th.printStackTrace();
                }
            }
        }

    }

    @Override
    public void put(byte data, boolean clear) throws ESerialPortException {

        // Sprawdź czy port jest aktywny
        throwIfNotOpened();

        if(clear) {
            // Drops bytes already received, so a following read starts from data that arrives
            // after this call.
            inputQueue.clear();
        }
        try {
            outputQueue.put(data);
        }catch (InterruptedException e){
        }
    }

    @Override
    public byte get() throws ESerialPortException {

        // Reset before the open check, so a failed check also leaves the count at 0.
        bytesReceived = 0;

        // Sprawdź czy port jest aktywny
        throwIfNotOpened();

        // Sprawdż czy jest co odebrać
        long time = System.currentTimeMillis();
        do {
            Byte data = inputQueue.poll();
            if (data != null) {

                bytesReceived = 1;
                return data.byteValue();
            }
            TTools.sleep(5);
        } while (System.currentTimeMillis() < time + timeoutMs);

        // On timeout 0x00 is returned with bytesReceived still 0, which is the only way to tell a
        // timeout from a received zero byte.
        return 0x00;
    }

    @Override
    public int bytesReceived() throws ESerialPortException {

        return bytesReceived;
    }

    /**
     * Wyślij bajty do portu.
     *
     * @param buf
     * @throws ESerialPortException
     */
    @Override
    public void write(byte buf[], boolean clear) throws ESerialPortException {

        // Sprawdź czy port jest aktywny
        throwIfNotOpened();

        // Czy czyścić bufor wejściowy
        if(clear) {
            inputQueue.clear();
        }

        // Przyjmij bufor
        ArrayList<Byte> aData = new ArrayList<Byte>();
        for(byte data : buf){
            aData.add(data);
        }
        outputQueue.addAll(aData);
    }


    /**
     * Wyślij wiersz tekstu do portu.
     *
     * @param text
     * @throws ESerialPortException
     */
    @Override
    public void write(String text, boolean clear) throws ESerialPortException {

        write(TTools.strLSBBytes(text), clear);
    }

    /**
     * Zwraca odebrane bajty.
     * @param max Liczba bajtów do odebrania. Timeout podany w setTimeout.
     * @return
     * @throws ESerialPortException
     */
    @Override
    public byte[] readBytes(int max) throws ESerialPortException {

        bytesReceived = 0;

        // Sprawdź czy port jest aktywny
        throwIfNotOpened();

        // Rejestruj od czasu
        long t0 = System.currentTimeMillis();
        while(System.currentTimeMillis() < t0+timeoutMs){

            // Returns as soon as max bytes are queued, checking every 2 ms; with max 0 this
            // returns an empty array at once.
            if(inputQueue.size() >= max) {

                byte r[] = new byte[max];
                for (int i = 0; i < max; i++) {
                    r[i] = inputQueue.poll().byteValue();
                }

                bytesReceived = max;
                return r;
            }
            TTools.sleep(2);
        }
        // After the timeout, whatever is queued is returned, capped at max: with max 10 and 4
        // bytes waiting, a 4-byte array comes back and bytesReceived is 4.
        int size = inputQueue.size();
        if(size <= max){
            max = size;
        }
        byte r[] = new byte[max];
        for (int i = 0; i < max; i++) {
            r[i] = inputQueue.poll().byteValue();
        }

        bytesReceived = max;
        return r;
    }

    @Override
    public void setTimeout(int timeout) {

        this.timeoutMs = timeout;
    }

    @Override
    public String readString(int max) throws ESerialPortException {

        byte r[] = readBytes(max);
        return TTools.strLSBBytes(r);
    }


    /*
        Zwraca czas oczekiwania na dane.
     */
    @Override
    public int getTimeout() {

        return timeoutMs;
    }

}
