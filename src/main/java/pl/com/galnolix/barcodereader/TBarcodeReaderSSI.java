package pl.com.galnolix.barcodereader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.monitoring.TFactoryMonitoring;
import pl.com.galnolix.monitoring.TMonConstants;
import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;
import pl.com.galnolix.soundsource.ISoundSource;
import pl.com.galnolix.stela.tools.TTools;

/** Reader obsługujący protokół SSI
 * W przypadku tego protokołu stosowane są trzy akcje:
 * - Pause
 * - Wake-up
 * - Play sound
 * Sekwencja Pause/UnPause złożona z jednego bajtu 0x00 oznacza, że dana akcja nie jest wysyłana do czytnika.
 */
class TBarcodeReaderSSI implements IBarcodeReader{
    // Odczyt parametrów
    private IBarcodeReaderParams[] paramsTab = null;
    // Lista obsługiwanych listeneres
    private ArrayList<BarcodeListener> listeners = new ArrayList<BarcodeListener>();
    // Lista odczytanych a nieobsłużonych kodów kreskowych
    private LinkedList<String> barcodes = new LinkedList<String>();
    // Lista obsługiwanych portów
    private TComThread[] comThreads = null;
    // Wątek powiadamiający listenery
    private TListenersThread listenersThread = null;
    // Co jaki interwał czasowy ma być imterpretowany odczyt kodu takiego samego jak poprzedni
    private int locMillis = 0;
    // Czas poprzedniego odczytu
    private long lastReadTime = 0;
    // Ostatnio odczytany kod
    private String lastBarcodeReaded = "";
    // Jeżeli wstawiona jest true to znaczy że blokujemy przekazywanie zeskanowanych kodów do klientów - czekamy na odblokowanie.
    private volatile boolean paused = false;
    // Ustawiany na true jeżeli wymagany jest dźwięk błędu.
    private volatile boolean playSoundError = false;

    private final IEventJournal eventLog;
    /*=================================================================
     * Constructors
     *=================================================================*/
    TBarcodeReaderSSI(IBarcodeReaderParams[] paramsTab, final IEventJournal eventLog) {
        this.eventLog = eventLog;
        this.paramsTab = paramsTab;
        // Tworzymy tablicę wątków służących do komunikacji z czytnikiem
        comThreads = new TComThread[paramsTab.length];
    }

    /*=================================================================
     * Public interface methods
     *=================================================================*/

    public void connect() throws EBarcodeReaderException {
        // With no parameters this returns before the listener thread is created, so disconnect()
        // later finds nothing to stop.
        if(paramsTab == null || paramsTab.length == 0) return;

        this.eventLog.logEvent(Level.FINER, "Connect");

        // Tworzymy wątek powiadamiający klientów
        listenersThread = new TListenersThread();

        // Tworzymy wątki obsługi PORT-ów
        try {
            // Each TComThread opens its port and starts itself in its constructor. If a later port
            // fails, the threads already built keep running and stay in comThreads, so
            // disconnect() can still stop them.
            for(int a=0; a<paramsTab.length; a++) {
                comThreads[a] = new TComThread(paramsTab[a], "TBarcodeReaderSSI.TComThread(" + a + ")");
            }
        } catch(ESerialPortException e) {
            throw new EBarcodeReaderException("Błąd podczas otwierania połączenia RS-232 z czytnikiem kodów kreskowych", e);
        }
    }

    public void disconnect() {
        this.eventLog.logEvent(Level.FINER, "Disconnect");

        // Each port thread sends Pause and closes its port before it ends. An interrupted join
        // leaves its slot set.
        for(int a=0; a<comThreads.length; a++) {
            if(comThreads[a] != null) {
                try {
                    comThreads[a].stopTh();
                    comThreads[a].join();
                    comThreads[a] = null;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        try {
            if(listenersThread != null){
                listenersThread.stopTh();
                listenersThread.join();
                listenersThread = null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Powtórzony kod identyczny jak poprzedni jest akceptowany jako odczytany po podanym czasie.
     * @param millis
     */
    public void acceptRepeatedBarcodeAfter(int millis){
        // 0 accepts every repeat of the last code. A negative value drops every repeat of the last
        // code, however late it comes.
        this.locMillis = millis;
    }

    /**
     * paused is volatile because both worker threads read it without taking this lock.
     */
    public synchronized void pauseScanner(boolean pause){
        this.paused = pause;
    }

    public synchronized void registerBarcodeListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeBarcodeListener(BarcodeListener listener) {
        listeners.remove(listener);
    }

    public synchronized void removeAllBarcodeListeners() {
        listeners.clear();
    }

    private synchronized boolean anyListeners() {
        return !listeners.isEmpty();
    }

    /**
     * Listeners run on the listener thread while this lock is held, and the list is being
     * iterated. A listener must not add or remove listeners from inside notifyBarcode. One
     * monitoring event is put for each listener notified.
     */
    private synchronized void callListeners(String barcode) {
        for(Iterator<BarcodeListener> a = listeners.iterator(); a.hasNext() ;) {
            if (TFactoryMonitoring.sharedMonitoring != null) {
                TFactoryMonitoring.sharedMonitoring.putEvent(TMonConstants.TMonModuleTypes.BarcodeReader,
                        TBarcodeReaderFactory.TMonOperationTypes.NotifyBarcode, barcode);
            }
            a.next().notifyBarcode(barcode);
        }
    }

    // Metoda wstawia na kolejkę odczytany a nieobsłużony kod kreskowy
    private synchronized void addBarcode(String barcode){
        // lastReadTime is updated even when a repeat is dropped, so steady rescanning keeps
        // extending the window. With locMillis=1000, reads at 0, 800 and 1600 queue only the
        // first. The 800 read is too soon, and 1600 is measured from 800. The test is strict, so a
        // repeat exactly locMillis later is dropped.
        if (barcode.compareTo(lastBarcodeReaded)==0) {
            // Ostatni odczytany kod jest identyczny
            if (locMillis == 0 )
                barcodes.addLast(barcode);
            else if (locMillis > 0) {
                if (lastReadTime + locMillis < System.currentTimeMillis())
                    // Powtórzony kod po zakończeniu interwału
                    barcodes.addLast(barcode);
            }
        } else {
            // Ostatni odczytany kod jest różny - nie zwracamy uwagi na czas
            barcodes.addLast(barcode);
        }
        lastReadTime = System.currentTimeMillis();
        lastBarcodeReaded = barcode;
    }

    // Pobiera kod kreskowy do obsłużenia
    private synchronized String getBarcode() {
        // Returns "" on an empty queue. The listener thread is the only caller and checks
        // isAnyBarcodeWaiting() first.
        if (barcodes.size() != 0) {
            String barcode = barcodes.getFirst();
            barcodes.removeFirst();
            return barcode;
        } else
            return "";
    }

    // Testuje czy czeka jakiś kod
    public synchronized boolean isAnyBarcodeWaiting() {
        return barcodes.size() != 0;
    }

    /**
     * Only st_Error is passed on. Other sound types are ignored. A port thread sends the beep on
     * its next pass and then clears the flag.
     */
    public void playSound(ISoundSource.SoundType sndTp) {
        if (sndTp == ISoundSource.SoundType.st_Error)
            playSoundError = true;
    }

    /**
     * Wątek powiadamia wszystkich zarejestrowanych użytkowników o odebranym kodzie kreskowym.
     */
    private class TListenersThread extends Thread {
        private boolean stopped = false;

        TListenersThread() {
            this.setName("TBarcodeReader.TListenersThread");
            start();
        }

        public synchronized void stopTh() {
            stopped = true;
        }

        private synchronized boolean isStopped() {
            return stopped;
        }

        /**
         * While paused, barcodes stay queued and the thread polls every 50 ms. The stop flag is
         * checked when the queue is empty and while paused, so queued barcodes are delivered
         * before the thread ends unless the reader is paused.
         */
        public void run() {
            try{
                for(;;) {
                    if (isAnyBarcodeWaiting()){
                        if (!paused)
                            callListeners(getBarcode());
                        else {
                            Thread.sleep(50);
                            if(isStopped()) return;
                        }
                    } else {
                        Thread.sleep(300);
                        if(isStopped()) return;
                    }
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class TComThread extends Thread {
        private boolean stopped = false;
        private boolean lastPausedSent = false;
        private final IBarcodeReaderParams locParams;
        private final ISerialPort port;
        /*
         * Konstruktor
         */
        TComThread(IBarcodeReaderParams rdParams, String threadName) throws ESerialPortException {
            locParams = rdParams;
            port = locParams.getSerialPortObject();
            port.open(locParams.getConnectString());
            try {
                // The 100 ms timeout bounds each read in receivePacket, so run() loops at least that
                // often to check the beep flag, pause state and stop flag.
                port.setTimeout(100);
                port.setDTR(false);
                port.setRTS(false);

                // Ustawiamy parametry komunikacji
                setScannerParams();
            } catch(ESerialPortException e) {
                port.close();
                throw e;
            }

            setName(threadName);

            // Startujemy wątek
            start();
        }

        public synchronized void stopTh() {
            stopped = true;
        }

        private synchronized boolean isStopped() {
            return stopped;
        }

        /**
         * Główna logika wątka.
         * 1. Sprawdza czy ma przekazać zlecenie odegrania dźwięku błędu.
         * 2. Sprawdza czy ma przekazać czytnikowi stan Go To Sleep czy Wake Up
         * 3. Sprawdza czy przeczytał jakiś kod kreskowy
         */
        public void run() {
            // Each pass sends any pending beep, sets the pause state, and polls for one packet.
            // Stop is checked after the read. On stop, Pause is sent before the port is closed. A
            // port error closes this port and ends only this thread.
            try {
                for(;;) {
                    if (playSoundError){
                        sendPlaySound();
                        playSoundError = false;
                    }
                    // The scanner is woken only while someone listens and the reader is not
                    // paused.
                    if(anyListeners() && !paused) {
                        sendUnPause();
                    } else {
                        sendPause();
                    }

                    String barcode = readBarcode();

                    if(barcode.length() > 0){
                        eventLog.logEvent(Level.FINER, "Barcode: " + barcode);
                        // Wstawiamy nowo odczytany kod kreskowy
                        addBarcode(new String(barcode));
                    }
                    if(isStopped()) {
                        sendPause();
                        port.close();
                        return;
                    }
                }
            } catch(ESerialPortException e) {
                port.close();
                eventLog.logEvent(Level.SEVERE, e.getMessage(), e);
            }
        }

        /**
         * Metoda wysyła na port informację o konieczności odegrania dźwięku.
         * @throws ESerialPortException
         */
        private void sendPlaySound() throws ESerialPortException {
            eventLog.logEvent(Level.FINER, "PlaySound");

            sendAndReceive(createPacket((byte)0xe6, (byte)0x00, new byte[] {0x14}));
        }

        /**
         * Metoda wysyła do czytnika rozkaz Pause.
         * @throws ESerialPortException
         */
        private void sendPause() throws ESerialPortException {
            // lastPausedSent makes Pause and UnPause go out only when the state changes, not on
            // every pass. The configured sequence only switches sending: a single 0x00 byte
            // suppresses the command, and any other value sends the fixed command below. The state
            // is recorded either way.
            if (!lastPausedSent){
                eventLog.logEvent(Level.FINER, "Pause");
                if (!((locParams.getPauseSequence().length==1) && (locParams.getPauseSequence()[0]==0x00))) {
                    // Wysyłamy
                    sendAndReceive(createPacket((byte)0xEA, (byte)0x00, new byte[] {}));
                }
                lastPausedSent = true;
            }
        }

        /**
         * Metoda wysyła do czytnika rozkaz UnPause
         * @throws ESerialPortException
         */
        private void sendUnPause() throws ESerialPortException {
            if (lastPausedSent){
                eventLog.logEvent(Level.FINER, "UnPause");
                if (!((locParams.getUnPauseSequence().length==1) && (locParams.getUnPauseSequence()[0]==0x00))) {
                    // Wysyłamy
                    sendAndReceive(createPacket((byte)0xE9, (byte)0x00, new byte[] {}));
                }
                lastPausedSent = false;
            }

        }

        /**
         * This runs before the thread starts. It ends by sending UnPause, so lastPausedSent is
         * false and the first pass sends Pause if nobody listens.
         */
        private void setScannerParams() throws ESerialPortException {
            eventLog.logEvent(Level.FINER, "SetScannerParams");

            // Ustawiamy parametr 0xEE na wartość 0x01
            sendAndReceive(createPacket((byte)0xc6, (byte)0x08, new byte[]{0x17, (byte)0xee, 0x01}));
            // Ustawiamy parametr 0x8A zależnie od tego, czy sekwencja UnPause jest wyłączona (pojedynczy bajt 0x00)
            sendAndReceive(createPacket((byte)0xc6, (byte)0x08,
                    new byte[]{0x17, (byte)0x8a, (byte)(((locParams.getUnPauseSequence().length==1) && (locParams.getUnPauseSequence()[0]==0x00))?0x00000004:0x00000007)}));
            // Wysyłamy UnPause
            sendAndReceive(createPacket((byte)0xe9, (byte)0, new byte[]{}));
            lastPausedSent = false;
        }

        /**
         * Metoda wysyła zadaną wiadomość na port a następnie czeka na odpowiedź. Przed wysłaniem
         * i po nim oczekuje na zadany stan linii CTS - po upływie limitu czasu komunikacja
         * jest kontynuowana.
         * @param packet wysyłany pakiet
         * @throws ESerialPortException w przypadku wystąpienia błędu przy komunikacji jak i sprzętowym.
         */
        private void sendAndReceive(byte[] packet) throws ESerialPortException {

            // This is the RTS/CTS handshake. Raise RTS and wait up to 1000 ms for CTS high, then
            // write and drop RTS. Wait up to 300 ms for CTS low, then read the reply. A timeout
            // never fails the call. The reply is read but not inspected here.
            try{
                // Ustawiamy linię RTS w aktywny stan (Get ready)
                port.setRTS(true);
                waitForCTS(true, 1000);

                eventLog.logEvent(Level.FINEST, "Sent: " + TTools.bytes2LogString(packet));
                port.write(packet, true);
                port.setRTS(false);

                // Sprawdzamy czy odpowiedź na linię RTS przyszła
                waitForCTS(false, 300);

                // Czekamy na potwierdzenie odbioru z czytnika
                receivePacket();
            } finally {

                // Ustawiamy linię RTS w stan nieaktywny (Ready to receive)
                port.setRTS(false);
            }
        }

        private String readBarcode() throws ESerialPortException {
            // Odczyt pakietu
            byte[] packet = receivePacket();

            if(packet == null) return "";

            // Dekodowanie paketu
            return parseBarcodeFromPacket(packet);
        }

        /**
         * The first byte is the length L, and L+1 more bytes follow, L+2 bytes in all. This
         * matches createPacket: an empty command gives L=4 and 6 bytes. A get() that receives
         * nothing means timeout. A partial packet then returns null and its bytes are dropped.
         * pkLen is a signed byte, so a length byte of 0x80 or more reads no further bytes.
         */
        private byte[] receivePacket() throws ESerialPortException {
            try{
                ArrayList<Byte> pkLst = new ArrayList<Byte>();

                // Odczyt długości pakietu
                byte pkLen = port.get();
                if(port.bytesReceived() == 0) return null;

                pkLst.add(pkLen);

                for(int a=0; a<pkLen+1; a++) {
                    byte pkByte = port.get();

                    if(port.bytesReceived() == 0) return null;

                    pkLst.add(pkByte);
                }

                // Ustawiamy linię RTS odpowiadającą czytnikowi
                port.setRTS(true);

                // Every complete packet is acknowledged with command 0xD0 using the same
                // handshake.
                waitForCTS(true, 1000);

                byte[] packet = createPacket((byte)0xd0, (byte)0, new byte[]{});
                port.write(packet, true);
                port.setRTS(false);

                // Sprawdzamy czy dotarło potwierdzenie
                waitForCTS(false, 300);

                byte[] retTab = new byte[pkLst.size()];
                for(int a=0; a<retTab.length; a++) retTab[a] = pkLst.get(a).byteValue();

                eventLog.logEvent(Level.FINEST, "Rcvd: " + TTools.bytes2LogString(retTab));
                return retTab;
            } finally {
                port.setRTS(false);
            }
        }

        private void waitForCTS(boolean state, int timeOut) throws ESerialPortException {
            long systemTime = System.currentTimeMillis();

            // The loop runs while CTS differs from state. It polls every 50 ms and returns quietly
            // on timeout.
            while(port.isCTSHigh() ^ state) {
                // Jeżeli skończył się okres oczekiwania
                if(System.currentTimeMillis() > systemTime + timeOut) return;
               TTools.sleep(50);
            }
        }

        /*
         * Metoda dekoduje pakiet z odpowiedzi i wydobywa z niego kod kreskowy.
         */
        private String parseBarcodeFromPacket(byte[] packet) {
            // The layout is 5 header bytes, the data, then 2 checksum bytes, so 7 bytes means no
            // data. A 10-byte packet yields bytes 5 to 7. The bytes are converted with the
            // platform default charset.
            if(packet.length < 7) return "";

            // 0xf3 - pakiet z odczytanym kodem kreskowym
            if(packet[1] != (byte)0xf3) return "";

            // Pomijamy nagłówek (5 bajtów) i sumę kontrolną (2 bajty)
            byte[] barcodeTab = TTools.subTable(packet, 5, packet.length - 7);

            return new String(barcodeTab);
        }

        private byte[] createPacket(byte cmd, byte pktSeqNb, byte[] data) {
            byte[] packet = new byte[data.length + 6];

            // The length counts the length byte, the command, the 0x04 byte, the sequence byte and
            // the data, but not the checksum. Data {0x14} gives packet[0]=5 and 7 bytes in all.
            // Data over 251 bytes would overflow this byte.
            packet[0] = (byte)(data.length + 4);
            packet[1] = cmd;

            // Stała wartość 4
            packet[2] = (byte)(0x04);
            // Czwarty bajt nagłówka
            packet[3] = pktSeqNb;
            // Dane
            for(int a=0; a<data.length; a++) packet[a+4] = data[a];

            int chkSum = calculateChecksum(TTools.subTable(packet, 0, packet.length - 2));

            // The checksum is stored high byte first.
            packet[packet.length - 2] = (byte)((chkSum >> 8) & 0xff);
            packet[packet.length - 1] = (byte)(chkSum & 0xff);

            return packet;
        }

        private int calculateChecksum(byte[] data) {
            int sum = 0;

            for(byte b : data) sum += b & 0xff;

            // This is the negated unsigned byte sum, kept to 16 bits, so all bytes plus the
            // checksum sum to 0 mod 0x10000. For 04 E9 04 00 the sum is 0xF1, giving checksum
            // 0xFF0F.
            return ((sum * (-1)) & 0xffff);
        }
    }
}
