/*
 * Implements IMonitoring with empty bodies: every putEvent overload discards its arguments, the
 * setters keep nothing, and all getters return null, so code given this instance records no events
 * and reads null ids and application type even after calling the setters.
 */
package pl.com.galnolix.monitoring;

import pl.com.galnolix.udr.UdrIdentifier;

class TMonLoggerSpoof implements IMonitoring {
	@Override
	public void setPosId(final UdrIdentifier posId) {
	}

	@Override
	public void setOperatorId(final UdrIdentifier operatorId) {
	}

	@Override
	public IMonTypeDef getApplicationType() {
		return null;
	}

	@Override
	public UdrIdentifier getOperatorId() {
		return null;
	}

	@Override
	public UdrIdentifier getPosId() {
		return null;
	}

	@Override
	public void putEvent(final IMonTypeDef moduleType,
			final IMonTypeDef operationType, final String description) {

	}

	@Override
	public void putEvent(final IMonTypeDef moduleType,
			final IMonTypeDef operationType, final String description,
			final TMonChangeSet changeSet) {

	}

	@Override
	public void putEvent(final IMonTypeDef moduleType,
			final UdrIdentifier modifiedItemId,
			final IMonTypeDef modifiedTableType,
			final IMonTypeDef operationType, final String description) {

	}

	@Override
	public void putEvent(final IMonTypeDef moduleType,
			final UdrIdentifier modifiedItemId,
			final IMonTypeDef modifiedTableType,
			final IMonTypeDef operationType, final String description,
			final TMonChangeSet changeSet) {

	}

	@Override
	public void putEvent(final IMonEvent event) {
	}
}
