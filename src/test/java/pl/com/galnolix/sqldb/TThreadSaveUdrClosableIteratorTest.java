package pl.com.galnolix.sqldb;

import static org.junit.Assert.fail;

import org.junit.Test;

import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Calls of the wrapped iterator run on the worker thread and come back to the caller.
 */
public class TThreadSaveUdrClosableIteratorTest {

    @Test(timeout = 10000)
    public void runtimeErrorOfWrappedIteratorReachesCaller() throws Exception {
        TThreadSaveUdrClosableIterator it = new TThreadSaveUdrClosableIterator(new UdrClosableIterator() {
            public boolean next() { throw new IllegalStateException("zerwane połączenie"); }
            public UdrStruct getCurrentValue() { return null; }
            public void close() { }
            public String getSql() { return ""; }
        });
        try {
            it.next();
            fail();
        } catch (IllegalStateException e) {
            // the worker is idle again and hands the error on
        }
        it.close();
    }
}
