package pl.com.galnolix.stela.tools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Kolejka komunikatow dostarczanych do odbiorcow w osobnym watku.
 *
 */
public class TMessageThread<E> {

    public interface IMessageThreadListener<E> {

        /**
         * Zdarzenie wywoływane z metody processMessages()
         *
         * @param msg komunikat
         */
        void deliveryMessage(E msg);
    }

    private final ArrayList<IMessageThreadListener> listeners = new ArrayList<>();
    private final ArrayList<E> messages = new ArrayList<>();
    private final int maxCapacity;
    private final TWorkingThread thread;
    private final Object deliveryLock = new Object();

    /**
     * The worker starts here and polls the queue every 10 ms. A capacity of 0 or less means
     * unbounded.
     */
    public TMessageThread( int aMaxCapacity ) {
        maxCapacity = aMaxCapacity;
        thread = new TWorkingThread(this);
        thread.start();
    }
    
    public synchronized void addListener(IMessageThreadListener<E> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(IMessageThreadListener<E> listener) {
        listeners.remove(listener);
    }

    public synchronized void removeAllListeners() {
        listeners.clear();
    }
    
    public synchronized void addMessage(E msg) throws Exception {
        // When the queue is full, the message is refused with an exception rather than blocking
        // the caller.
        if (maxCapacity > 0 && messages.size() >= maxCapacity) {
            throw new Exception(Messages.getInstance().getString("TMessageThread.Brak_miejsca_na_kolejny_komunikat"));
        }
        messages.add(msg);
    }

    private synchronized E getFirstMessage() {
        if (messages.size() == 0) {
            return null;
        }
        E msg = messages.get(0);
        // A null message is removed but never delivered, and it ends the current pass as if the
        // queue were empty.
        messages.remove(msg);
        return msg;
    }

    private synchronized ArrayList<IMessageThreadListener> getAllListeners() {
        // A copy is returned, so listeners may be added or removed during delivery without holding
        // the lock.
        return new ArrayList<>(listeners);
    }

    /**
     * Wysyła dostępne komunikaty do odbiorców.
     */
    private void processMessages() {
        IMessageThreadListener lis;

        synchronized (deliveryLock) {
            for (;;) {
                E msg = getFirstMessage();
                if (msg == null) {
                    break;
                }
                ArrayList<IMessageThreadListener> lsts = getAllListeners();
                // A listener exception is reported and the remaining listeners still get the
                // message; the message is not retried.
                for (Iterator<IMessageThreadListener> it = lsts.iterator(); it.hasNext();) {
                    lis = it.next();
                    try {
                        lis.deliveryMessage(msg);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Dostarcza pozostale komunikaty i zatrzymuje watek.
     */
    public void dispose() {
        // Remaining messages are delivered on the calling thread, never at the same time as the worker.
        // Afterwards it waits at most 1 s for the worker to end.
        processMessages();
        thread.stopThr();
        try {
            thread.join(1000);
        } catch (InterruptedException ignoume) {
        }
    }

    /**
     * Zatrzymuje watek, jesli jeszcze dziala.
     *
     */
    @Override
    public void finalize() {
        // Disposes only if the worker is still running.
        if (thread.isAlive()) {
            dispose();
        }
    }

    private static class TWorkingThread extends Thread {

        private volatile boolean stopped = false;
        // Held weakly, so a queue dropped without dispose is still collected and finalize stops this thread.
        private final WeakReference<TMessageThread<?>> owner;

        private TWorkingThread(TMessageThread<?> aOwner) {
            super();
            owner = new WeakReference<TMessageThread<?>>(aOwner);
            setName("TMessageThread");
        }

        @Override
        public void run() {
            // The stop flag is checked only between passes, so a pass in progress finishes first.
            while (!isStopped()) {
                TMessageThread<?> queue = owner.get();
                if (queue != null) {
                    queue.processMessages();
                }
                // Not held while sleeping.
                queue = null;
                TTools.sleep(10);
            }
        }

        private synchronized boolean isStopped() {
            return stopped;
        }

        private synchronized void stopThr() {
            stopped = true;
        }
    }

}
