/*
 * Immutable record of one data exchange state event: a message, a throwable, a type and an event
 * time, all fixed at construction and read back through the listener's item interface.
 */
package pl.com.galnolix.android.dataexchange;

import pl.com.galnolix.utilities.datetime.IDateTime;

public class TDataExchangeStateItem implements IDataExchangeStateListener.IDataExchangeStateItem {

	private final String message;
	private final Throwable exception;
	private final EStateItemType itemType;
	private final IDateTime eventTime;

	public TDataExchangeStateItem(String message, Throwable exception, EStateItemType itemType, IDateTime eventTime) {
		this.message = message;
		this.exception = exception;
		this.itemType = itemType;
		this.eventTime = eventTime;
	}

	@Override
	public EStateItemType getType() {
		return itemType;
	}

	@Override
	public IDateTime getTime() {
		return eventTime;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Throwable getException() {
		return exception;
	}

	@Override
	public String toString() {
		// Leaves out the exception and the time, so two items that differ only in those print the
		// same.
		return String.format("StateItem [Type: %s, Msg: %s]", itemType, message);
	}

}
