/*
 * Checks that UdrDataSourceDynamicTable.sortByColumns orders rows by the listed columns in turn
 * and tells its change listeners after it has done so.
 */
package pl.com.galnolix.udr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Sorting a dynamic table by several columns.
 */
public class UdrDataSourceDynamicTableTest {

    private static UdrStruct row(int id) {
        TBasicUdrStruct s = new TBasicUdrStruct();
        // Every row has Active true, so the first sort column ties and Id alone decides the order.
        s.addBooleanValue("Active", Boolean.TRUE);
        s.addIntegerValue("Id", id);
        return s;
    }

    @Test
    public void sortByColumnsUsesTheKeyAfterABooleanAndNotifiesListeners() throws Exception {
        UdrDataSourceDynamicTable t = UdrFactory.createDynamicTable(
                UdrFactory.udrStructTab2ClosableIterator(new UdrStruct[] {row(2), row(1)}));
        final CountDownLatch changed = new CountDownLatch(1);
        t.addChangeListener(new UdrDataSourceDynamicTable.UdrDataSourceChangeListener() {
            @Override
            public void dataChanged() {
                changed.countDown();
            }
        });
        t.sortByColumns(new String[] {"Active", "Id"}, true);
        // The rows went in as Id 2 then 1; after the sort, Id 1 is at row 0.
        assertEquals(Integer.valueOf(1), t.getValueAsInteger(0, "Id"));
        // Waits up to 5 s, so the notification may also arrive after sortByColumns returns.
        assertTrue(changed.await(5, TimeUnit.SECONDS));
    }
}
