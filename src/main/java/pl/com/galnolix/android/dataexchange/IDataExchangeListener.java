package pl.com.galnolix.android.dataexchange;

import pl.com.galnolix.android.dataexchange.IDataExchangeStateListener.IDataExchangeStateItem;
import pl.com.galnolix.android.dataexchange.IDataExchangeStateListener.IDataExchangeStateItem.EStateItemType;
import pl.com.galnolix.android.tools.IRefreshListener;

/**
 * Supervises data exchange: state queries, import notifications, pausing, and state listener
 * registration.
 */
public interface IDataExchangeListener {

	/**
	 * Odpowiada czy wymiana danych jest uruchomiona?
	 * 
	 * @return czy wymiana danych jest uruchomiona
	 */
	boolean isConnectionEnabled();

	/**
	 * Odpowiada czy wymiana danych jest wstrzymana?
	 * 
	 * @return czy wymiana danych jest wstrzymana
	 */
	boolean isPaused();

	/**
	 * Czy inicjalizacja/wymiana danych jest wykonywana
	 * 
	 * @return czy inicjalizacja/wymiana danych jest wykonywana
	 */
	boolean isSynchronizationRunning();

	/**
	 * Takes the pause state as a flag. isPaused answers the current state, and setPaused changes
	 * it.
	 */
	void notifyPause(boolean isPaused);

	/**
	 * Przekazuje obiektowi nadzorującemu wymianę danych argument importu danych
	 * 
	 * @param importData
	 *            dane do zaimportowania
	 */
	void notifyDataImport(final IPosImportData importData);

	/**
	 * Przekazuje obiektowi nadzorującemu wymianę danych argument importu
	 * produktów.
	 * 
	 * @param importData
	 *            dane do zaimportowania
	 */
	void notifyProductsImport(final IPosImportData importData);

	/**
	 * Powiadomienie o przerwaniu wymiany danych
	 * 
	 * @param isStop
	 *            czy wymiana danych została zatrzymana/przerwana
	 */
	void notifyStop(boolean isStop);

	/**
	 * Dodaje listener wiadomości o stanie wymiany danych
	 * 
	 * @param refreshListener
	 *            obiekt odbierający wiadomości o stanie wymiany danych między
	 *            pos-em a serwerem
	 */
	void addRefreshListener(IRefreshListener refreshListener);

	/**
	 * Dodaje listener stanu wymiany danych między pos-em a serwerem.
	 * 
	 * @param stateListener
	 *            obiekt odbierający zdarzenia związane ze stanem wymiany danych
	 * @param b
	 *            true - stany dotychczasowe; false - brak stanów uprzednich
	 */
	void addStateListener(IDataExchangeStateListener stateListener, boolean b);

	/**
	 * Usuwa wszystkie listenery wiadomości o stanie wymiany danych między
	 * pos-em a serwerem
	 */
	void removeAllRefreshListeners();

	/** Usuwa wszystkie listenery stanu wymiany danych między pos-em a serwerem */
	void removeAllStateListeners();

	/**
	 * Usuwa listener wiadomości o stanie wymiany danych między pos-em a serwerem
	 * 
	 * @param refreshListener
	 *          usuwany listener
	 */
	void removeRefreshListener(IRefreshListener refreshListener);

	/**
	 * Usuwa listener stanu wymiany danych między pos-em a serwerem
	 * 
	 * @param stateListener
	 *          usuwany listener
	 */
	void removeStateListener(IDataExchangeStateListener stateListener);

	/**
	 * Ustawienie wstrzymania wymiany danych
	 * 
	 * @param paused
	 *          czy wymiana ma zostać wstrzymana
	 */
	void setPaused(boolean paused);
	
	/**
	 * Returns the listener that receives state events for this exchange.
	 */
	IDataExchangeStateListener	getStateListener();
	
	/**
	 * Uses the same signature as IDataExchangeController.getLastStateEvents, with itemsType
	 * choosing the kind of events and size limiting their number.
	 */
	IDataExchangeStateItem[] getLastStateEvents(EStateItemType itemsType, int size);

}
