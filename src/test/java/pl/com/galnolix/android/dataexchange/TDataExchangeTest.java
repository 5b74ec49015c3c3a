/*
 * Tests data exchange parts without a server. It covers the spoof controller's inactive state and
 * how it releases progress listeners. It covers the import time store kept in a map-backed config
 * proxy. It also covers AExchangeThread: its periodic check loop, stopping it, ending on an error,
 * and when its first check runs compared with a subclass constructor.
 */
package pl.com.galnolix.android.dataexchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.galnolix.android.dataexchange.IDataExchangeStateListener.IDataExchangeStateItem.EStateItemType;
import pl.com.galnolix.android.dataexchange.TDataImportTimes.ESyncTime;
import pl.com.galnolix.android.db.IDatabase;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.progress.ProgressListener;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TDataExchangeTest {

	/** Counts release() calls: the controller hands its synchronisation back through it. */
	private static class TReleaseCounter implements ProgressListener {
		/**
		 * Only release() increments this count; the other listener callbacks do nothing.
		 */
		int released;
		public void release() { released++; }
		public void releaseWithError(String errMsg) { }
		public void setOperationMainDescription(String description) { }
		public void setOperationStageDescription(String description) { }
		public void setOperationProgress(ProgressValueType type, int modules) { }
		public void addMessage(ProgressMessageLevel mesageLevel, String message) { }
	}

	@Test
	public void spoofControllerStartsNoExchangeAndReleasesWaiters() {
		IDataExchangeController controller = new TDataExchangeControllerSpoof();
		controller.start();
		assertTrue(controller.isSpoof());
		assertFalse(controller.isActive());
		assertFalse(controller.isSynchronizationRunning());
		assertFalse(controller.isConnectionEnabled());
		assertEquals(0, controller.getLastStateEvents(EStateItemType.ALL, 10).length);

		TReleaseCounter waiter = new TReleaseCounter();
		// pause releases the waiter at once, and stop releases it only when its second argument is
		// true, so the count goes 1, 1, 2.
		controller.pause(waiter);
		assertEquals(1, waiter.released);
		controller.stop(waiter, false);
		assertEquals("a plain stop releases nothing", 1, waiter.released);
		controller.stop(waiter, true);
		assertEquals(2, waiter.released);
	}

	/** The POS database's config values, as TDataExchangeProperties reads and writes them. */
	private static IDatabase configDb(final HashMap<String, String> cfg) {
		// This dynamic proxy answers only readCfgValue and saveCfgValue, from the map, under the
		// key "section/key". Any other call throws, so a test fails if TDataExchangeProperties
		// reaches other database methods.
		return (IDatabase) Proxy.newProxyInstance(IDatabase.class.getClassLoader(), new Class<?>[] { IDatabase.class },
				(proxy, m, a) -> {
					if (m.getName().equals("readCfgValue"))
						return cfg.get(a[0] + "/" + a[1]);
					if (m.getName().equals("saveCfgValue"))
						return cfg.put(a[0] + "/" + a[1], (String) a[2]);
					throw new UnsupportedOperationException(m.getName());
				});
	}

	@Test
	public void importTimesAreKeptInPosDatabaseAndImportResetKeepsExportTimes() throws Exception {
		HashMap<String, String> cfg = new HashMap<String, String>();
		TDataImportTimes times = new TDataImportTimes(new TDataExchangeProperties(configDb(cfg)));

		// A time that was never set reads as 0 ms. As the next line checks, reading it also stores
		// an empty string under its key.
		assertEquals(0L, times.getTime(ESyncTime.t01_Products).getTime().getTime());
		assertEquals("a missing key is created empty", "", cfg.get("DataExchangeProperties/SyncTimeProductImport"));

		IDateTime t = TDateTimeFactory.createDateTime(2024, 3, 5, 14, 30, 15);
		times.setTime(ESyncTime.t01_Products, t);
		times.setTime(ESyncTime.t05_ReceiptsExport, t);
		times.setTime(ESyncTime.t04_CustomersExport, t);
		assertEquals(t.getTime(), times.getTime(ESyncTime.t01_Products).getTime());

		// This resets t01 and t04 but not t05: t04 counts as an import-and-export time, while t05
		// is an export-only time.
		times.resetTimesImportOnly();
		assertEquals(0L, times.getTime(ESyncTime.t01_Products).getTime().getTime());
		assertEquals("import and export time", 0L, times.getTime(ESyncTime.t04_CustomersExport).getTime().getTime());
		assertEquals("export only time stays", t.getTime(), times.getTime(ESyncTime.t05_ReceiptsExport).getTime());

		// The unparsable value is written straight into the backing map, without going through
		// setTime.
		cfg.put("DataExchangeProperties/SyncTimeCustomersImport", "bez daty");
		assertEquals("an unreadable time reads as epoch zero", 0L, times.getTime(ESyncTime.t03_CustomersImport).getTime().getTime());
	}

	@Test
	public void exchangeThreadChecksCyclicallyUntilStoppedAndEndsOnError() throws Exception {
		final List<String> logged = new ArrayList<String>();
		IEventJournal journal = (IEventJournal) Proxy.newProxyInstance(IEventJournal.class.getClassLoader(),
				new Class<?>[] { IEventJournal.class }, (proxy, m, a) -> {
					// Each journal call is recorded as the method name plus its second argument,
					// which the assertions below show is the message text.
					logged.add(m.getName() + ":" + a[1]);
					return null;
				});
		final AtomicInteger checks = new AtomicInteger();
		// The loop period is 50 ms; the anonymous subclass only counts its checks.
		AExchangeThread thread = new AExchangeThread(50, journal) {
			@Override
			protected void checkForNewExchangeData() {
				checks.incrementAndGet();
			}
		};
		thread.start();
		// Waiting for three checks shows that the loop repeats rather than running once.
		while (checks.get() < 3)
			Thread.sleep(10);
		thread.interruptAndJoin();
		assertFalse(thread.isAlive());
		int afterStop = checks.get();
		// 150 ms is three periods, so an unchanged count shows that no check ran after
		// interruptAndJoin returned.
		Thread.sleep(150);
		assertEquals(afterStop, checks.get());

		AExchangeThread failing = new AExchangeThread(50, journal) {
			@Override
			protected void checkForNewExchangeData() {
				checks.incrementAndGet();
				throw new IllegalStateException("brak połączenia");
			}
		};
		failing.start();
		// The 2 s timeout keeps the test from hanging if the thread does not end.
		failing.join(2000);
		assertFalse("an error ends the thread", failing.isAlive());
		// Exactly one more check was made: the thread ended after the first exception rather than
		// checking again.
		assertEquals(afterStop + 1, checks.get());
		assertEquals(1, logged.size());
		assertEquals("logEvent:brak połączenia", logged.get(0));
	}

	/** A subclass that prepares its state in its constructor, after the base constructor. */
	private static class TSourceExchange extends AExchangeThread {
		private final String source;
		/**
		 * A CopyOnWriteArrayList is used because the exchange thread adds to it while the test
		 * thread reads it.
		 */
		final List<String> seen = new CopyOnWriteArrayList<String>();

		TSourceExchange(String source) throws InterruptedException {
			// No journal is passed here; checkForNewExchangeData never throws in this subclass, so
			// nothing needs logging.
			super(50, null);
			// The 200 ms pause is four periods. A loop started by the base constructor would
			// already have checked during it, while source was still null.
			Thread.sleep(200);
			this.source = source;
		}

		@Override
		protected void checkForNewExchangeData() {
			seen.add(source);
		}
	}

	@Test
	public void exchangeThreadChecksWithTheFieldsItsSubclassSets() throws Exception {
		TSourceExchange thread = new TSourceExchange("baza");
		// An empty list means no check ran between construction and start().
		assertTrue("checked before the subclass was ready: " + thread.seen, thread.seen.isEmpty());
		thread.start();
		while (thread.seen.isEmpty())
			Thread.sleep(10);
		thread.interruptAndJoin();
		// The first check sees the value that the subclass constructor set.
		assertEquals("baza", thread.seen.get(0));
	}
}
