/*
 * Moves every display call onto one background Android Looper thread, so callers never block on
 * the device. run prepares the Looper, stores it and creates a Handler bound to it. Each display
 * method posts a Runnable that calls the wrapped display, so calls run one by one in posting order
 * and their exceptions are logged, not rethrown. Calls made before run has created the handler are
 * dropped. dispose ends the loop, waits for the thread and only then disposes the wrapped display.
 */
package pl.com.galnolix.posdisplay;

import android.os.Handler;
import android.os.Looper;

import java.util.logging.Level;

import pl.com.galnolix.customerdisplay.ECustomerDisplayException;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.utilities.numbers.INumber;

/**
 * klasa wątku dla wyświetlacza - wywołania są przekazywane do wątku z pętlą Looper
 */
class TPosDisplayThreadWrapper extends Thread implements IPosDisplay {

    /**
     * Null until run() creates it on the wrapper thread; every posting method checks it and
     * silently drops the call while it is null.
     */
    public Handler handler;

    private Looper myLooper;
    private final IPosDisplay posDisplay;
    private final IEventJournal log;

    /**
     * Only names the thread and stores the collaborators; no Looper exists until start() runs
     * run().
     */
    public TPosDisplayThreadWrapper(IPosDisplay presenter, IEventJournal log) {
        setName("TPosDisplayThreadWrapper");
        posDisplay = presenter;
        this.log = log;
    }

    @Override
    public void run() {
        try {

            Looper.prepare();

            myLooper = Looper.myLooper();
            // Because it is created after prepare on this thread, the Handler is bound to this
            // thread's Looper and posted Runnables execute here.
            handler = new Handler();

            // Blocks until dispose calls quit on the stored Looper.
            Looper.loop();

        } catch (Throwable e) {
            // Nie zgłaszamy - wyjątek i tak kończy wątek
        }
    }

    @Override
    public void dispose() {

        // quit ends the loop without running Runnables still queued, so posted but unexecuted
        // display calls are discarded. getThread() returns this wrapper thread, so join waits for
        // run to return.
        if (myLooper != null) {
            myLooper.quit();
            try {
                myLooper.getThread().join();
            } catch (InterruptedException e) {
                // Ignorujemy przerwanie oczekiwania na zakończenie wątku
            }
        }

        posDisplay.dispose();
    }

    @Override
    public boolean isSpoof() {
        // Answered directly on the caller's thread, not through the handler.
        return posDisplay.isSpoof();
    }

    @Override
    public void addProduct(
            final String _productName,
            final INumber _posPrice, final INumber _posValue, final INumber _posQuantity,
            final INumber _receiptValue,
            final boolean _isStorno, final String _vatName, final String _unitName
    )
            throws ECustomerDisplayException {

        if (handler != null) {
            // The final arguments are captured and read later on the wrapper thread. The declared
            // exception never reaches the caller, because the Runnable catches it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        posDisplay.addProduct(_productName, _posPrice, _posValue, _posQuantity, _receiptValue, _isStorno, _vatName, _unitName);
                    } catch (ECustomerDisplayException e) {
                        log.logEvent(Level.SEVERE, e.getMessage(), e);
                    }
                }
            });
        }
    }

    @Override
    public void addDiscount(final INumber _discountValue, final INumber _receiptTotal, final EPosDisplayDiscountType1 _type1, final EPosDisplayDiscountType2 _type2) throws ECustomerDisplayException {

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        posDisplay.addDiscount(_discountValue, _receiptTotal, _type1, _type2);
                    } catch (ECustomerDisplayException e) {
                        log.logEvent(Level.SEVERE, e.getMessage(), e);
                    }
                }
            });
        }
    }

    @Override
    public void finishReceipt(final INumber _receiptTotal, final INumber _paid, final INumber _change) throws ECustomerDisplayException {

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        posDisplay.finishReceipt(_receiptTotal, _paid, _change);
                    } catch (ECustomerDisplayException e) {
                        log.logEvent(Level.SEVERE, e.getMessage(), e);
                    }
                }
            });
        }
    }

    @Override
    public void cancelReceipt() throws ECustomerDisplayException {

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        posDisplay.cancelReceipt();
                    } catch (ECustomerDisplayException e) {
                        log.logEvent(Level.SEVERE, e.getMessage(), e);
                    }
                }
            });
        }
    }

    @Override
    public void updateReceiptTotal(final INumber _receiptTotal) throws ECustomerDisplayException {

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        posDisplay.updateReceiptTotal(_receiptTotal);
                    } catch (ECustomerDisplayException e) {
                        log.logEvent(Level.SEVERE, e.getMessage(), e);
                    }
                }
            });
        }
    }

}
