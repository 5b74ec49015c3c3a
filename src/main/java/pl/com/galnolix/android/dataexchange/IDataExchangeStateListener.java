package pl.com.galnolix.android.dataexchange;

import pl.com.galnolix.utilities.datetime.IDateTime;

/**
 * Receives state changes of data exchange between the POS and the server.
 */
public interface IDataExchangeStateListener {

	/**
	 * Zdarzenie opisujące stan wymiany danych między pos-em a serwerem
	 */
	public interface IDataExchangeStateItem {
		/**
		 * ALL sits next to the single event kinds so that it can serve as a filter in
		 * getLastStateEvents.
		 */
		public enum EStateItemType {
			INFO, WARNING, ERROR, ALL
		}

		Throwable getException();

		String getMessage();

		IDateTime getTime();

		/**
		 * Typ komunikatu
		 */
		EStateItemType getType();
	}

	/**
	 * Powiadomienie obiektu czy jest możliwe nawiązanie połączenia między
	 * pos-em a serwerem
	 * 
	 * @param connectionEnabled
	 *            czy możliwe nawiązanie połączenia z serwerem
	 */
	void notifyConnectionEnabled(boolean connectionEnabled);

	/**
	 * Powiadomienie o błędzie w połączeniu
	 * 
	 * @param b
	 *            czy wystąpił błąd połączenia
	 */
	void notifyConnectionFailure(boolean b);

	/**
	 * Receives one state event carrying its message, time, type and, if any, exception.
	 */
	void notifyEvent(IDataExchangeStateItem event);

	/**
	 * Powiadomienie o wstrzymaniu wymiany danych
	 * 
	 * @param paused
	 */
	void notifyPaused(boolean paused);

	/**
	 * Zdarzenie w razie gdy została rozpoczęta synchronizacja danych lub
	 * zakończona
	 * 
	 * @param start
	 */
	void notifySynchronizationStartStop(boolean start);
}
