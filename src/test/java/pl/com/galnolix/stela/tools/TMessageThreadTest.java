package pl.com.galnolix.stela.tools;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
                synchronized (received) {
                    received.add(msg);
                }
            }
        });
        mthrd.addMessage("A");
        mthrd.addMessage("B");
        mthrd.dispose();
        synchronized (received) {
            assertEquals(Arrays.asList("A", "B"), received);
        }
    }
}
