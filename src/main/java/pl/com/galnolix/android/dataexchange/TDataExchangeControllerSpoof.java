/*
 * Implements IDataExchangeController with no exchange behind it. Listener registration and
 * removal, start and writeRemoteParam do nothing, and every status query returns false. isSpoof
 * returns true, which lets callers tell this controller apart. The only methods that act on their
 * argument are pause and stop, which may call release() on the given ProgressListener. None of the
 * methods throws, although two declare EDataExchangeException.
 */
package pl.com.galnolix.android.dataexchange;

import pl.com.galnolix.android.dataexchange.IDataExchangeStateListener.IDataExchangeStateItem;
import pl.com.galnolix.android.dataexchange.IDataExchangeStateListener.IDataExchangeStateItem.EStateItemType;
import pl.com.galnolix.android.tools.IRefreshListener;
import pl.com.galnolix.progress.ProgressListener;

/**Pusta implementacja kontrolera wymiany danych.
 */
public class TDataExchangeControllerSpoof implements IDataExchangeController {

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#addRefreshListener(pl.com.galnolix.android.tools.IRefreshListener)
	 */
	@Override
	public void addRefreshListener(IRefreshListener refreshListener) {
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#addStateListener(pl.com.galnolix.android.dataexchange.IDataExchangeStateListener, boolean)
	 */
	@Override
	public void addStateListener(IDataExchangeStateListener stateListener,
			boolean getStateNow) {
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#getLastStateEvents(pl.com.galnolix.android.dataexchange.IDataExchangeStateListener.IDataExchangeStateItem.EStateItemType, int)
	 */
	@Override
	public IDataExchangeStateItem[] getLastStateEvents(
			EStateItemType itemsType, int size) {
		// Returns a new empty array for every itemsType and size, never null, so callers can loop
		// over the result without a null check.
		return new IDataExchangeStateItem[0];
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#isActive()
	 */
	@Override
	public boolean isActive() {
		// Always false: this controller never runs an exchange.
		return false;
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#isConnectionEnabled()
	 */
	@Override
	public boolean isConnectionEnabled() {
		// Always false, so callers treat the connection as never enabled.
		return false;
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#isConnectionFailure()
	 */
	@Override
	public boolean isConnectionFailure() {
		// Also false: with no connection there is nothing to report as failed.
		return false;
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#isSpoof()
	 */
	@Override
	public boolean isSpoof() {
		// The only query here that returns true, marking this as the empty controller.
		return true;
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#isSynchronizationRunning()
	 */
	@Override
	public boolean isSynchronizationRunning() {
		// Always false, as no synchronization ever starts.
		return false;
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#pause(pl.com.galnolix.progress.ProgressListener)
	 */
	@Override
	public void pause(ProgressListener opl) {
		// A non-null opl is released at once, since there is no pause to wait for; a null opl is
		// ignored.
		if (opl!=null)
			opl.release();
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#readRemoteParam(java.lang.String, boolean)
	 */
	@Override
	public String readRemoteParam(String name, boolean isGlobal)
			throws EDataExchangeException {
		// Returns null for any name and isGlobal value, which is the interface's no-value result,
		// and never throws.
		return null;
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#removeAllRefreshListeners()
	 */
	@Override
	public void removeAllRefreshListeners() {
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#removeAllStateListeners()
	 */
	@Override
	public void removeAllStateListeners() {
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#removeRefreshListener(pl.com.galnolix.android.tools.IRefreshListener)
	 */
	@Override
	public void removeRefreshListener(IRefreshListener refreshListener) {
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#removeStateListener(pl.com.galnolix.android.dataexchange.IDataExchangeStateListener)
	 */
	@Override
	public void removeStateListener(IDataExchangeStateListener stateListener) {
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#start()
	 */
	@Override
	public void start() {
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#stop(pl.com.galnolix.progress.ProgressListener, boolean)
	 */
	@Override
	public void stop(ProgressListener opl, boolean forceClose) {
		// Unlike pause, release() is called only when opl is non-null and forceClose is true;
		// stop(opl, false) leaves opl untouched.
		if ((opl!=null)&&(forceClose))
			opl.release();
	}

	/* (non-Javadoc)
	 * @see pl.com.galnolix.android.dataexchange.IDataExchangeController#writeRemoteParam(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public void writeRemoteParam(String name, String val, boolean isGlobal)
			throws EDataExchangeException {
	}

}
