package pl.com.galnolix.android.dataexchange;

import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;

/**Wątek cyklicznie sprawdza czy zostały zgłoszone nowe, niezrealizowane żądania
 * wymiany danych
 * 
 */
public abstract class AExchangeThread extends Thread {

	protected boolean netPos;
    private final long cycleMsec;
    private final IEventJournal log;
    /**
     * volatile so that a stop set by interruptAndJoin on another thread is seen by the loop in
     * run.
     */
    private volatile boolean stop=false;
	
	/**
	 * @param cycleMsec
	 *           interwał czasowy [msec] sprawdzania danych oczekujących na
	 *           wymianę
	 * @param log
	 *           dziennik programu
	 */
	protected AExchangeThread(int cycleMsec, IEventJournal log){		
		super();
		this.cycleMsec=cycleMsec;
		this.log=log;
		setName("ExchangeData");
		// The creator calls start() once the subclass constructor has finished, so that
		// checkForNewExchangeData sees the subclass's fields set.
	}
	
	
	/**
	 * Cykliczne sprawdzanie danych oczekujących na wymianę
	 */
	public void run(){
		android.os.Process.setThreadPriority(
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// Any Throwable from checkForNewExchangeData is logged and ends the thread. The loop does
		// not resume.
		try{
			while (!stop){
				checkForNewExchangeData();
				long start=System.currentTimeMillis();
				// Waiting in 100 ms steps lets a stop end the wait within about 100 ms. With
				// cycleMsec 5000, that is up to 50 steps.
				while ((System.currentTimeMillis()<start+cycleMsec)&&(!stop))
					sleep(100); //wstrzymanie, żeby było możliwe przerwanie wątku							
			}
		}catch(InterruptedException e){
			e.printStackTrace();
		}catch(Throwable t){
			log.logEvent(Level.SEVERE, t.getMessage(), t);
		}
	}
	
	public void interruptAndJoin(){
		// join waits until the current checkForNewExchangeData call returns and the current sleep
		// step ends.
		stop=true;
		try{
			join();
		}catch(InterruptedException e){
			log.logEvent(Level.WARNING, 
					"Wymuszono przerwanie wymiany danych " +
					"w trakcie oczekiwania na jej zako\u0144czenie");
		}
	}
	
	/**
	 * Sprawdzanie czy istnieją nowe żądania wymiany danych
	 */
	protected abstract void checkForNewExchangeData();
	
}
