/*
 * Runs APauseableRunnable subclasses on their own daemon threads and checks that pauseAndWait
 * returns both with a zero loop delay and after a loop has thrown.
 */
package pl.com.galnolix.stela.tools;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class APauseableRunnableTest {

    private static class TCounter extends APauseableRunnable {
        final AtomicInteger loops = new AtomicInteger();
        private final boolean failing;

        TCounter(int loopDelayMs, boolean failing) {
            super(loopDelayMs);
            this.failing = failing;
        }

        @Override
        protected void onLoopEvent() {
            loops.incrementAndGet();
            if (failing) {
                throw new IllegalStateException("awaria");
            }
        }
    }

    private static TCounter start(int loopDelayMs, boolean failing) {
        TCounter r = new TCounter(loopDelayMs, failing);
        Thread t = new Thread(r, "APauseableRunnableTest");
        // Daemon threads, so the failing runner, which is never stopped, does not keep the JVM
        // alive.
        t.setDaemon(true);
        t.start();
        return r;
    }

    @Test(timeout = 5000)
    public void pauseAndWaitReturnsForAShortDelayAndAfterAFailedLoop() throws Exception {
        TCounter fast = start(0, false);
        fast.pauseAndWait();
        int loops = fast.loops.get();
        Thread.sleep(50);
        // The count unchanged after 50 ms shows that no loop ran once pauseAndWait had returned.
        assertEquals(loops, fast.loops.get());
        fast.stop();

        TCounter failed = start(0, true);
        // Waits until the first loop has run and thrown before asking it to pause.
        while (failed.loops.get() == 0) {
            Thread.sleep(5);
        }
        failed.pauseAndWait();
    }
}
