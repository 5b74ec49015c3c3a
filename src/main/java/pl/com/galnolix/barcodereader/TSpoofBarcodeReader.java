/*
 * Implements the reader interface without any port: connect and most other calls do nothing, and
 * no code is ever reported as waiting. It keeps a single listener and a list of three codes, each
 * "1", which the inner runnable hands to that listener one at a time.
 */
package pl.com.galnolix.barcodereader;

import java.util.ArrayList;

import pl.com.galnolix.soundsource.ISoundSource;

class TSpoofBarcodeReader implements IBarcodeReader {
    private ArrayList<String> locBcds = new ArrayList<String>();
    /**
     * Holds one listener only, so registering another replaces it. Removal compares by reference.
     */
    private BarcodeListener locListener = null;
    private TRunnable locRun = null;

    public void connect() throws EBarcodeReaderException {
    }

    public void disconnect() throws EBarcodeReaderException {
        // Only sets the flag. The runnable ends after its current sleep and any delivery in that
        // pass.
        if(locRun != null) locRun.isStopped = true;
    }
    public void registerBarcodeListener(BarcodeListener locListener) {
        this.locListener = locListener;
    }

    @Override
    public void removeAllBarcodeListeners() {
        this.locListener = null;
    }
    
    @Override
    public void removeBarcodeListener(BarcodeListener listener) {
        if (this.locListener == listener)
            this.locListener = null;
    }
    
    public TSpoofBarcodeReader() {
        locBcds.add("1");
        locBcds.add("1");
        locBcds.add("1");
    }

    @Override
    public void acceptRepeatedBarcodeAfter(int millis) {
    }

    @Override
    public boolean isAnyBarcodeWaiting() {
        return false;
    }

    @Override
    public void pauseScanner(boolean pause) {
    }

    @Override
    public void playSound(ISoundSource.SoundType sndTp) {
    }

    private class TRunnable implements Runnable {
        volatile boolean isStopped = false;

        public void run() {
            // a counts passes: passes 0 and 1 sleep 20 s and later ones 30 ms. The three codes
            // therefore arrive at about 20 s, 40 s and 40.03 s, and after that each pass only
            // prints.
            int a=0;
            for(;;) {
                try {
                    if (a<=1)
                        Thread.sleep(20000);
                    else
                        Thread.sleep(30);
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop goes on.
                    e.printStackTrace();
                }
                System.out.println("notify barcode");
                if (locListener!=null){
                    if (locBcds.size()>0){
                        locListener.notifyBarcode(locBcds.get(0));
                        locBcds.remove(0);
                    }
                }

                // The flag is read after delivery, so one more code can still be handed over after
                // disconnect.
                if(isStopped) return;
                ++a;
            }
        }
    };
}
