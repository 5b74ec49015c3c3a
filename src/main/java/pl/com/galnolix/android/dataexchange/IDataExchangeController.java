package pl.com.galnolix.android.dataexchange;

import pl.com.galnolix.android.dataexchange.IDataExchangeStateListener.IDataExchangeStateItem;
import pl.com.galnolix.android.dataexchange.IDataExchangeStateListener.IDataExchangeStateItem.EStateItemType;
import pl.com.galnolix.android.tools.IRefreshListener;
import pl.com.galnolix.progress.ProgressListener;

/**Interfejs definiuje komunikację z okienkami odpowiedzialnymi za prezentację 
 * postępu i wyników wymiany danych.
 */
public interface IDataExchangeController {
	/** Czy kontroler jest pustą implementacją, czyli wymiana danych nie jest
	 * prowadzona na tym stanowisku
	 * 
	 * @return czy kontroler jest pustą implementacją
	 */
	boolean isSpoof();
	
	/** Uruchomienie wymiany danych
	 */
	void start();
	
	/** Zatrzymanie, wymuszanie zatrzymania wymiany danych
	 * @param opl obiekt do synchronizacji z zakończeniem wymiany danych
	 * @param force wymuszanie zakończenia
	 */
	void stop(ProgressListener opl, boolean force);
	
	/** Wstrzymanie wymiany danych
	 * 
	 * @param opl obiekt do synchronizacji z zakończeniem wstrzymania importu
	 */
	void pause(ProgressListener opl);
	
	/**
	 * Registers a receiver of exchange state messages. removeRefreshListener or
	 * removeAllRefreshListeners undo it.
	 */
	void	addRefreshListener(IRefreshListener refreshListener);
	/**
	 * The spoof controller ignores the listener and the getStateNow flag.
	 */
	void	addStateListener(IDataExchangeStateListener stateListener, boolean getStateNow);
	/** Czy wymiana danych między pos-em a serwerem jest aktywna
	 * 
	 * @return czy wymiana danych między pos-em a serwerem jest aktywna
	 */
	boolean	isActive();
	/**
	 * Removes every registered refresh listener at once. The single-listener form is
	 * removeRefreshListener.
	 */
	void	removeAllRefreshListeners();
	/**
	 * Removes every registered state listener at once. The single-listener form is
	 * removeStateListener.
	 */
	void	removeAllStateListeners();
	/** Zwraca wartość określonego parametru wymiany danych z bazy danych serwera
	 * 
	 * @param nazwa nazwa parametru
	 * @param isGlobal parametry globalne i parametry stanowiska nie kolidują nazwami 
	 * @return wartość parametru lub null
	 * @throws EDataExchangeException jeżeli nie udało się pobrać parametru 
	 */
	String	readRemoteParam(String nazwa, boolean isGlobal) throws EDataExchangeException;


	/** Zapisuje wartość określonego parametru wymiany danych w bazie danych serwera 
	 * 
	 * @param nazwa nazwa parametru
	 * @param val wartość parametru
	 * @param isGlobal parametry globalne i parametry stanowiska nie kolidują nazwami
	 * @throws EDataExchangeException jeżeli nie udało się zapisać parametru
	 */
	void	writeRemoteParam(String nazwa, String val, boolean isGlobal) throws EDataExchangeException;
	/** Usuwa listener wiadomości o stanie wymiany danych między pos-em a serwerem
	 * 
	 * @param refreshListener
	 *            usuwany listener
	 */
	void	removeRefreshListener(IRefreshListener refreshListener);
	/** Usuwa listener stanu wymiany danych między pos-em a serwerem
	 * 
	 * @param stateListener
	 *            usuwany listener
	 */
	void	removeStateListener(IDataExchangeStateListener stateListener);
	/** Czy wymiana danych między pos-em a serwerem jest połączona
	 * @return czy wymiana danych między pos-em a serwerem jest połączona
	 */
	boolean isConnectionEnabled();
	/** Czy połączenie między pos-em a serwerem zostało zerwane w czasie wymiany
	 * danych
	 * @return czy połączenie między pos-em a serwerem zostało zerwane w czasie  
	 * wymiany danych
	 */
	boolean isConnectionFailure();
	/** Czy wymiana danych między pos-em a serwerem jest w trakcie wykonywania
	 * @return czy wymiana danych między pos-em a serwerem jest w trakcie wykonywania
	 */
	boolean isSynchronizationRunning();
	/**
	 * Uses the same signature as IDataExchangeListener.getLastStateEvents. The spoof controller
	 * returns an empty array, never null, so callers must handle having no events.
	 */
	IDataExchangeStateItem[] getLastStateEvents(EStateItemType itemsType, int size);
}
