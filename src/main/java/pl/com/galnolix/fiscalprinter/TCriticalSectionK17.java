package pl.com.galnolix.fiscalprinter;

import java.util.logging.Level;

import pl.com.galnolix.eventlog.IEventJournal;

/**
 * Implementacja sekcji krytycznej z limitem czasu trwania operacji. 
 * <p>
 * Procedura obsługi sekcji krytycznej:
 * <ul>
 * <li>try { if (semaphore.takeOverCriticalSection()) { </li>
 * <li>	doSomething;
 * <li>} else 
 * <li>	alreadyTakenBySomeoneElse(); 
 * <li>} finally { // finally - wychodzimy z sekcji zawsze!
 * <li>	semaphore.leaveCriticalSection();
 * <li>} //try
 * 
 */
public class TCriticalSectionK17 implements ICriticalSection {    
    
	// ----------------------------------------------------------------------
	// Semafor
	// ----------------------------------------------------------------------

	// Stan semaforu
	private volatile boolean semaphore;
	
	// Rygl pilnuje czasu trwania! operacji!
	private final int OPERATION_TIMEOUT = 20000; // jednej operacji
	
	/**
	 * Set only when the section is taken, never refreshed while it is held. A holder working past
	 * OPERATION_TIMEOUT (20000 ms, i.e. 20 s) loses the section to the next caller.
	 */
	private volatile long lastOperation;
	
	// Simpl logger
	private IEventJournal log;
	
	// ---------------------------------------------------------------------------
	// Interface ICriticalSection
	// ---------------------------------------------------------------------------
	
	//	Constructor
	public TCriticalSectionK17(IEventJournal log) {
		semaphore = false;
        this.log = log;
	} 
	
	/**
	 * Pozwala przejąć sekcję krytyczną. Zwraca TRUE, jeśli operacja się powiodła.
	 */
	public synchronized boolean takeoverCriticalSection() {
		
        // Sprawdzamy przekroczenie czasu operacji -> jak tak,
        // to znaczy, ze wczesniej ktos z jakichs przyczyn nie zdazyl
        // wyczyscic semaforu lub blad. Skoro osiagnal timeout, to
        // go zwalniamy - tylko logujemy
        if ( semaphore && System.currentTimeMillis() - lastOperation >= OPERATION_TIMEOUT ) {
			if ( log != null )
                log.logEvent(Level.WARNING, "Critical Section timeout");
            // Forced release after the timeout. The previous holder is not told, and it is only
            // logged.
            semaphore = false;
		}

		// Proba przejecia sekcji
        if ( semaphore ) {
           return false;
        } else {
            lastOperation = System.currentTimeMillis();
			semaphore = true;
            return true;
        }
	}
	
	/**
	 * Opuszcza sekcję krytyczną.
	 */
	public synchronized void leaveCriticalSection() {
		// Clears the flag whoever set it; no owner is recorded.
		semaphore = false;
	}

}
