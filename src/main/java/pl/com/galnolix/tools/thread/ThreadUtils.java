package pl.com.galnolix.tools.thread;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Sleeps for the given time. An interrupt ends the sleep early and is kept on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
