/*
 * Filters and records monitoring events for one application: each building putEvent stamps the
 * event with the current pos and operator ids, the fixed application type and the current time,
 * then hands it to an IMonDataSourceWriter. Operation types are checked for kind and for
 * membership in the active list, and events of inactive operations are dropped silently. No
 * exception escapes a putEvent; failures are caught and, when a journal was given, logged as
 * warnings. Pos and operator ids should be set before events are created, since each event
 * captures them at construction.
 */
package pl.com.galnolix.monitoring;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;

class TMonLogger implements IMonitoring {

	private UdrIdentifier operatorId;
	private UdrIdentifier posId;

	private IMonDataSourceWriter dataSource;
	private IMonTypeDef applicationType;
	private ArrayList<IMonTypeDef> activeOperations;
	private IEventJournal log;

	TMonLogger(final IMonDataSourceWriter dataSource,
			final IMonTypeDef applicationType,
			final ArrayList<IMonTypeDef> activeOperations, final IEventJournal log) {
		this.dataSource = dataSource;
		this.applicationType = applicationType;
		// Keeps the caller's list, not a copy, so later changes to that list change which
		// operations are recorded.
		this.activeOperations = activeOperations;
		this.log = log;
	}

	@Override
	public void setPosId(final UdrIdentifier posId) {
		this.posId = posId;
	}

	@Override
	public void setOperatorId(final UdrIdentifier operatorId) {
		this.operatorId = operatorId;
	}

	@Override
	public UdrIdentifier getPosId() {
		return posId;
	}

	@Override
	public UdrIdentifier getOperatorId() {
		return operatorId;
	}

	@Override
	public IMonTypeDef getApplicationType() {
		return applicationType;
	}

	@Override
	public void putEvent(final IMonTypeDef moduleType,
			final IMonTypeDef operationType, final String description) {

		try {
			// A wrong-kind type is thrown as EMonitoringException only to be caught below, so it
			// ends as a logged warning, never an error seen by the caller.
			if (operationType.getType() != IMonTypeDef.EType.OperationType) {
				throw new EMonitoringException(
						Messages.getInstance()
								.getString(
										"TMonLogger.Przekazany_obiekt_rodzaju_operacji_jest_niewlasciwego_typu") //$NON-NLS-1$
								+ operationType.getType().toString());
			}
			// Membership uses equals, so a TMonOperationType matches any listed one with the same
			// type id.
			if (!activeOperations.contains(operationType)) {
				return;
			}

			final IDateTime time = TDateTimeFactory.createDateTime();
			final TMonEvent event = new TMonEvent(posId, operatorId,
					applicationType, moduleType, operationType, time,
					description);

			dataSource.saveEvent(event);
		} catch (final Throwable e) {
			if (log != null) {
				log.logEvent(
						Level.WARNING,
						Messages.getInstance()
								.getString(
										"TMonLogger.Niepowodzenie_podczas_rejestrowania_zdarzenia"),
						e);
			}
		}

	}

	@Override
	public void putEvent(final IMonTypeDef moduleType,
			final UdrIdentifier modifiedItemId,
			final IMonTypeDef modifiedTableType,
			final IMonTypeDef operationType, final String description) {

		try {

			if (operationType.getType() != IMonTypeDef.EType.OperationType) {
				throw new EMonitoringException(
						Messages.getInstance()
								.getString(
										"TMonLogger.Przekazany_obiekt_rodzaju_operacji_jest_niewlasciwego_typu") //$NON-NLS-1$
								+ operationType.getType().toString());
			}
			if (!activeOperations.contains(operationType)) {
				return;
			}

			final IDateTime time = TDateTimeFactory.createDateTime();
			final TMonEvent event = new TMonEvent(posId, operatorId,
					applicationType, moduleType, operationType, time,
					description, modifiedItemId, modifiedTableType);

			dataSource.saveEvent(event);

		} catch (final Throwable e) {
			if (log != null) {
				log.logEvent(
						Level.WARNING,
						Messages.getInstance()
								.getString(
										"TMonLogger.Niepowodzenie_podczas_rejestrowania_zdarzenia"),
						e);
			}
		}

	}

	@Override
	public void putEvent(final IMonTypeDef moduleType,
			final UdrIdentifier modifiedItemId,
			final IMonTypeDef modifiedTableType,
			final IMonTypeDef operationType, final String description,
			final TMonChangeSet changeSet) {

		try {

			if (operationType.getType() != IMonTypeDef.EType.OperationType) {
				throw new EMonitoringException(
						Messages.getInstance()
								.getString(
										"TMonLogger.Przekazany_obiekt_rodzaju_operacji_jest_niewlasciwego_typu") //$NON-NLS-1$
								+ operationType.getType().toString());
			}

			if (!activeOperations.contains(operationType)) {
				return;
			}

			final IDateTime time = TDateTimeFactory.createDateTime();
			final TMonEvent event = new TMonEvent(posId, operatorId,
					applicationType, moduleType, operationType, time,
					description, changeSet, modifiedItemId, modifiedTableType);

			dataSource.saveEvent(event);

		} catch (final Throwable e) {
			if (log != null) {
				log.logEvent(
						Level.WARNING,
						Messages.getInstance()
								.getString(
										"TMonLogger.Niepowodzenie_podczas_rejestrowania_zdarzenia"),
						e);
			}
		}

	}

	@Override
	public void putEvent(final IMonTypeDef moduleType,
			final IMonTypeDef operationType, final String description,
			final TMonChangeSet changeSet) {
		// Passes null item and table, so the result is a ChangeValue event whose getModifiedItemId
		// returns null.
		putEvent(moduleType, null, null, operationType, description, changeSet);
	}

	@Override
	public void putEvent(IMonEvent event) {

		try {

			// Uses the event as given: no kind check is made and the logger's pos, operator and
			// application values are not applied to it.
			final IMonTypeDef operationType = event.getOperationType();

			if (!activeOperations.contains(operationType)) {
				return;
			}

			dataSource.saveEvent(event);

		} catch (final Throwable e) {
			if (log != null) {
				log.logEvent(
						Level.WARNING,
						Messages.getInstance()
								.getString(
										"TMonLogger.Niepowodzenie_podczas_rejestrowania_zdarzenia"),
						e);
			}
		}

	}
}
