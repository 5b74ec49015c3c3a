/*
 * Checks two behaviours of the generic message queue TMessageThread. A listener that throws does
 * not stop delivery to the other listeners. A queue that is no longer referenced and never
 * disposed lets its worker thread end. Worker threads are found by their thread name,
 * "TMessageThread", among all live threads.
 */
package pl.com.galnolix.stela.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class TMessageThreadTest {

    @Test
    public void aThrowingListenerDoesNotKeepTheMessageFromTheOthers() throws Exception {
        final List<String> received = new ArrayList<>();
        TMessageThread<String> mthrd = new TMessageThread<>(10);
        mthrd.addListener(new TMessageThread.IMessageThreadListener<String>() {
            @Override
            public void deliveryMessage(String msg) {
                throw new IllegalStateException("awaria");
            }
        });
        mthrd.addListener(new TMessageThread.IMessageThreadListener<String>() {
            @Override
            public void deliveryMessage(String msg) {
                // The list is filled by the listener and read by the test thread, so both sides
                // take the same lock on it.
                synchronized (received) {
                    received.add(msg);
                }
            }
        });
        mthrd.addMessage("A");
        mthrd.addMessage("B");
        // The assertion right after dispose expects both messages, in order, to have reached the
        // second listener by the time dispose returns, even though the first listener throws on
        // each one.
        mthrd.dispose();
        synchronized (received) {
            assertEquals(Arrays.asList("A", "B"), received);
        }
    }

    private static Set<Thread> workers() {
        Set<Thread> found = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().equals("TMessageThread")) {
                found.add(t);
            }
        }
        return found;
    }

    private static Thread startAndDrop() {
        Set<Thread> before = workers();
        // The queue is not kept in any variable, so once the constructor returns the test holds no
        // reference to it.
        new TMessageThread<String>(10);
        Set<Thread> started = workers();
        // Removing the threads seen before leaves only the worker this constructor started. Any
        // other thread with the same name appearing meanwhile would make the count differ from 1.
        started.removeAll(before);
        assertEquals(1, started.size());
        return started.iterator().next();
    }

    /** A queue dropped without dispose is collected and its worker ends. */
    @Test
    public void aDroppedQueueEndsItsWorker() throws Exception {
        Thread worker = startAndDrop();
        // Up to 10 seconds of rounds: each asks for a collection and finalization, then waits 100
        // ms for the worker to end.
        long deadline = System.currentTimeMillis() + 10000;
        while (worker.isAlive() && System.currentTimeMillis() < deadline) {
            System.gc();
            System.runFinalization();
            worker.join(100);
        }
        assertFalse(worker.isAlive());
    }
}
