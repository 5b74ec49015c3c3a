/*
 * Checks the monitoring logger built by TFactoryMonitoring. An event for an operation of the
 * logger's application must reach the data source writer with the given fields. Operations tied to
 * another application, or a definition that is not an operation, must not be recorded. The tests
 * also check that a logger needs a real application type, how a table definition string is parsed,
 * and that the predefined type lists do not grow when their classes are constructed again.
 */
package pl.com.galnolix.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TFactoryMonitoringTest {

	/** Collects what the logger hands to its data source. */
	private static class TListWriter implements IMonDataSourceWriter {
		final List<IMonEvent> events = new ArrayList<IMonEvent>();

		@Override
		public void saveEvent(IMonEvent aEvent) {
			events.add(aEvent);
		}
	}

	/**
	 * No value-change types are defined, and any added ones are dropped.
	 */
	private static final TMonConstants.IMonValChangeTypes NO_VAL_CHANGES = new TMonConstants.IMonValChangeTypes() {
		public void addValChangeTypes(IMonTypeDef[] valChangeTypes) {
		}

		public IMonTypeDef[] getValChangeTypes() {
			return new IMonTypeDef[0];
		}
	};

	private static IMonitoring createLogger(TListWriter aWriter, IMonTypeDef aApp, TMonConstants.IMonOperationTypes aOperations)
			throws EMonitoringException {
		// Only the writer, application, operation types, module types and value-change types are
		// given; the other arguments are null.
		return TFactoryMonitoring.createLogger(aWriter, aApp, null, aOperations, null,
				new TMonConstants.TMonModuleTypes(), NO_VAL_CHANGES, null);
	}

	@Test
	public void loggerRecordsOperationOfItsApplication() throws Exception {
		TListWriter writer = new TListWriter();
		IMonitoring logger = createLogger(writer, TMonConstants.TMonAppTypes.PcPos7Gastronom, new TMonConstants.TMonOperationTypes());

		logger.putEvent(TMonConstants.TMonModuleTypes.Android, TMonConstants.TMonOperationTypes.ProgramStart, "start");

		assertEquals(1, writer.events.size());
		IMonEvent event = writer.events.get(0);
		assertEquals(TMonConstants.TMonOperationTypes.ProgramStart, event.getOperationType());
		assertSame(TMonConstants.TMonAppTypes.PcPos7Gastronom, event.getAppType());
		assertEquals("start", event.getDescription());
		// An event with a description is stored as a Comment event.
		assertEquals(IMonEvent.EEventType.Comment, event.getEventType());
	}

	@Test
	public void onlyOperationsOfTheApplicationAreRecorded() throws Exception {
		TListWriter writer = new TListWriter();
		TMonConstants.TMonOperationTypes operations = new TMonConstants.TMonOperationTypes();
		// Bound to PosAdmin, so the PcPos7Gastronom logger below skips it.
		IMonTypeDef posAdminOnly = TFactoryMonitoring.createOperation(2901, "Edycja", "GUI", "", "", TMonConstants.TMonAppTypes.PosAdmin);
		// Has a null application, and the PcPos7Gastronom logger below records it.
		IMonTypeDef gastroOnly = TFactoryMonitoring.createOperation(2902, "Sprzedaz", "6:Towar", "", "", null);
		operations.addOperationTypes(new IMonTypeDef[] { posAdminOnly, gastroOnly });
		IMonitoring logger = createLogger(writer, TMonConstants.TMonAppTypes.PcPos7Gastronom, operations);

		logger.putEvent(TMonConstants.TMonModuleTypes.Android, posAdminOnly, "");
		logger.putEvent(TMonConstants.TMonModuleTypes.Android, gastroOnly, "");
		// A module definition in place of the operation is refused without an exception.
		logger.putEvent(TMonConstants.TMonModuleTypes.Android, TMonConstants.TMonModuleTypes.Android, "");

		assertEquals(1, writer.events.size());
		assertEquals(gastroOnly, writer.events.get(0).getOperationType());
	}

	@Test
	public void loggerNeedsAnApplicationType() throws Exception {
		try {
			// moduleUndefined is not accepted as an application type, so creation fails with an
			// EMonitoringException.
			createLogger(new TListWriter(), TMonConstants.moduleUndefined, new TMonConstants.TMonOperationTypes());
			fail();
		} catch (EMonitoringException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Argument appType nie jest"));
		}
	}

	@Test
	public void tableDefinitionWithAnEmptyValueKeepsTheDefault() {
		// toString gives the Table value; with ExtTable empty, getTypeCategory returns an empty
		// string.
		IMonTypeDef table = TFactoryMonitoring.createTableName(3001, "Table=Towary;ExtTable=;ColId=id");
		assertEquals("Towary", table.toString());
		assertEquals("", table.getTypeCategory());
	}

	@Test
	public void typesAreListedOnceHoweverOftenConstructed() {
		int modules = new TMonConstants.TMonModuleTypes().getModuleTypes().length;
		assertEquals(modules, new TMonConstants.TMonModuleTypes().getModuleTypes().length);

		// Built once more before counting, so a list that grew on each construction would show id
		// 2000 more than once.
		new TMonConstants.TMonOperationTypes();
		int programStarts = 0;
		for (IMonTypeDef def : new TMonConstants.TMonOperationTypes().getOperationTypes()) {
			if (def.getTypeId() == 2000)
				programStarts++;
		}
		assertEquals(1, programStarts);
	}
}
