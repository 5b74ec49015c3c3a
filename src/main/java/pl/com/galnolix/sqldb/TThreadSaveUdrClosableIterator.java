/*
 * Runs every operation of a wrapped UdrClosableIterator on one worker thread started by the
 * constructor. A caller posts a command by setting the runnable's state. The worker polls that
 * state every 5 ms, calls the wrapped iterator, stores the result or exception in volatile fields
 * and sets the state back to ThrIdle. The caller polls until idle, then reads the result. The
 * synchronized public methods keep one command in flight at a time, and close ends the worker
 * loop.
 */
package pl.com.galnolix.sqldb;

import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrException;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Iterator wykonujący operacje przekazanego iteratora w osobnym wątku.
 * Metody wywołuje w trybie blokady synchronized.
 */
public class TThreadSaveUdrClosableIterator  implements UdrClosableIterator{
	private final TUdrIterRunnable rbl;
	private final Thread thr;
	
	/**
	 * Konstruktor
	 * 
	 * @param iterator iterator, którego operacje wykonywane są w osobnym wątku
	 */
	public TThreadSaveUdrClosableIterator(UdrClosableIterator iterator) {
		rbl = new TUdrIterRunnable(iterator);
		thr = new Thread(rbl, "TThreadSaveUdrClosableIterator");
		thr.start();
	}

	@Override
	public synchronized boolean next() throws UdrException {
		   // Cleared before posting the command, so that a checked exception from an earlier call
		   // is not thrown again.
		   rbl.exception = null;
		   rbl.setState(EState.Next);
		   rbl.waitForIdle();
		   rbl.throwIfException();
		   return rbl.retBoolean;
	}

	@Override
	public synchronized UdrStruct getCurrentValue() throws UdrException {
		   rbl.exception = null;
		   rbl.setState(EState.GetCurrentValue);
		   rbl.waitForIdle();
		   rbl.throwIfException();
		   return rbl.retUdr;
	}

	@Override
	public synchronized void close() {
		   rbl.exception = null;
		   rbl.setState(EState.Close);
		   rbl.waitForIdle();
		   // Stop is set only once the worker is idle, so the Close work and any runtimeException
		   // it records are finished before the loop is told to end.
		   rbl.setState(EState.ThrStop);
		   RuntimeException re = rbl.runtimeException;
		   if ( re != null ) throw re;
	}

	@Override
	public String getSql() {
		return "";
	}
	
    private enum EState{
    	ThrIdle, ThrStop,
    	Next,
    	GetCurrentValue,
    	Close
    };
    
    private class TUdrIterRunnable implements Runnable{
    	private volatile EState state = EState.ThrIdle;
    	private volatile UdrException exception = null;
    	private volatile RuntimeException runtimeException = null;
    	
    	private volatile boolean retBoolean = false;
    	private volatile UdrStruct retUdr = null;
    	
    	private final UdrClosableIterator iter;
    	
    	private TUdrIterRunnable(UdrClosableIterator iter) {
    		this.iter = iter;
    	}
    	
		/**
		 * Runtime exceptions win and are cleared here; the checked exception stays until the next
		 * command clears it.
		 */
		private void throwIfException() throws UdrException {
			RuntimeException re = runtimeException;
			if ( re != null ) {
				runtimeException = null;
				throw re;
			}
			if ( exception != null ) 
				throw exception;
		}
		
		private synchronized EState getState() {
			return state;
		}
		
		private synchronized void setState(EState state) {
			this.state=state;
		}
		
    	/**
    	 * Busy-waits with 5 ms sleeps and returns only when the worker has finished the posted
    	 * command.
    	 */
    	private void waitForIdle() {
			while ( getState() != EState.ThrIdle) 
				TTools.sleep(5);
    	}
    	
		@Override
		public void run() {
			do {
				if ( getState() == EState.Next) {
					try {
						retBoolean = iter.next();
					}
					catch (UdrException e) {
						exception = e;
					}
					catch (RuntimeException e) {
						runtimeException = e;
					}
					setState(EState.ThrIdle);
				}
				else
				if ( getState() == EState.GetCurrentValue) {
					try {
						retUdr = iter.getCurrentValue();
					}
					catch (UdrException e) {
						exception = e;
					}
					catch (RuntimeException e) {
						runtimeException = e;
					}
					setState(EState.ThrIdle);
				}				
				else
					if ( getState() == EState.Close) {
						try {
							iter.close();
						}
						catch (RuntimeException e) {
							runtimeException = e;
						}
						setState(EState.ThrIdle);
					}
				TTools.sleep(5);
			} while ( getState() != EState.ThrStop );
		}    	
    };
}
