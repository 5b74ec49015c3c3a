/*
 * Combines several reader parameter sets behind one reader interface. The constructor groups the
 * parameters by protocol name and builds one reader per distinct protocol, handing it every
 * parameter set of that protocol. Each public method then forwards the call to each of these
 * readers in turn, so listeners, pause state and sounds reach every configured port.
 */
package pl.com.galnolix.barcodereader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.EventJournalFactory;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.soundsource.ISoundSource;

/** Klasa realizująca obsugę tablicy parametrów czytników.
 * Tworzy poszczególne podklasy czytników i przekazuje do nich wywołania.
 */
class TBarcodeReaderTypeArray implements IBarcodeReader {
    /**
     * One reader per distinct protocol, and empty when the parameter array is null, in which case
     * every forwarding method does nothing. The order follows the HashMap's iteration order, not
     * the order of the parameters.
     */
    private final IBarcodeReader[] barcodeReaders;
    private final IEventJournal eventLog;

    TBarcodeReaderTypeArray(IBarcodeReaderParams[] rdParams, final IEventJournal mainEventJournal) throws EBarcodeReaderException {
        HashMap<String, IBarcodeReader> readersByType = new HashMap<String, IBarcodeReader>();
        this.eventLog = EventJournalFactory.createTypeDependentEventJournal("BCR", mainEventJournal);

        if(rdParams != null) {
            try{
                // Generowanie obiektów czytników kodów kreskowych - na podstawie protokołów
                for(IBarcodeReaderParams rdParam : rdParams) {
                    // Only the first parameter set of each protocol triggers creation, and the
                    // inner loop collects all sets sharing it. For example, protocols SSI,
                    // Standard, SSI give two readers: an SSI one with sets 0 and 2, and a Standard
                    // one with set 1.
                    if(!readersByType.containsKey(rdParam.getProtocol())) {
                        // Generujemy tablicę reader
                        ArrayList<IBarcodeReaderParams> tmpLst = new ArrayList<IBarcodeReaderParams>();
                        for(IBarcodeReaderParams rp : rdParams) {
                            if(rp.getProtocol().equals(rdParam.getProtocol())) tmpLst.add(rp);
                        }
                        IBarcodeReaderParams[] tmpParams = tmpLst.toArray(new IBarcodeReaderParams[tmpLst.size()]);

                        // Tworzymy obiekt tablicy czytników
                        this.eventLog.logEvent(Level.INFO, "Inicjacja czytników kodów protokołu \""
                                + rdParam.getProtocol() + "\"");
                        // Protocol names are matched exactly and case-sensitively. Any other name
                        // aborts the whole constructor, so readers already built for earlier
                        // protocols are not kept.
                        if(rdParam.getProtocol().equals("Standard")) {
                            // Standardowe obsłużenie czytnika
                            readersByType.put(rdParam.getProtocol(), new TBarcodeReader(tmpParams, this.eventLog));
                        }else if(rdParam.getProtocol().equals("SSI")){
                            // Obsługa protokołu SSI
                            readersByType.put(rdParam.getProtocol(), new TBarcodeReaderSSI(tmpParams, this.eventLog));
                        }else {
                            throw new EBarcodeReaderException("Nieznany protokół czytnika kodów: " + rdParam.getProtocol());
                        }
                    }
                }
            } catch(EBarcodeReaderException e) {
                // Logged here and rethrown, so the caller still sees the failure.
                this.eventLog.logEvent(Level.SEVERE, "Błąd podczas inicjacji czytnika kodów kreskowych", e);
                throw e;
            }
        }
        this.barcodeReaders = readersByType.values().toArray(new IBarcodeReader[readersByType.values().size()]);
    }

    @Override
    public void connect() throws EBarcodeReaderException{
        // Readers connect in array order, and the first failure ends the loop. Readers connected
        // before it stay connected.
        try {
            // Inicjacja połączeń
            for(IBarcodeReader rd : this.barcodeReaders) rd.connect();
        } catch (EBarcodeReaderException e) {
            this.eventLog.logEvent(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    public void disconnect() throws EBarcodeReaderException {
        EBarcodeReaderException firstError = null;
        // Every reader is disconnected; the first failure is thrown after the loop.
        for(IBarcodeReader rd : this.barcodeReaders) {
            try {
                rd.disconnect();
            } catch (EBarcodeReaderException e) {
                this.eventLog.logEvent(Level.SEVERE, e.getMessage(), e);
                if(firstError == null) firstError = e;
            }
        }
        if(firstError != null) throw firstError;
    }

    public void acceptRepeatedBarcodeAfter(int millis){
        for(IBarcodeReader rd : this.barcodeReaders) rd.acceptRepeatedBarcodeAfter(millis);
    }

    /**
     * Returns true as soon as one reader has a waiting code. Returns false when none has one,
     * including when there are no readers.
     */
    public boolean isAnyBarcodeWaiting() {
        for(IBarcodeReader rd : this.barcodeReaders) if(rd.isAnyBarcodeWaiting()) return true;

        return false;
    }

    public void pauseScanner(boolean pause){
        for(IBarcodeReader bc: barcodeReaders) bc.pauseScanner(pause);
    }

    public void registerBarcodeListener(BarcodeListener listener) {
        for(IBarcodeReader rd : this.barcodeReaders) rd.registerBarcodeListener(listener);
    }

    public void removeAllBarcodeListeners() {
        for(IBarcodeReader rd : this.barcodeReaders) rd.removeAllBarcodeListeners();
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        for(IBarcodeReader rd : this.barcodeReaders) rd.removeBarcodeListener(listener);
    }

    public void playSound(ISoundSource.SoundType sndTp) {
        for(IBarcodeReader rd : this.barcodeReaders) rd.playSound(sndTp);
    }
}
