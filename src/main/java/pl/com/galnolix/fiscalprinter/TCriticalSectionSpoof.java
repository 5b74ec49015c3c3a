package pl.com.galnolix.fiscalprinter;

/**
 * Implementacja sztucznej (nieistniejącej) sekcji krytycznej. 
 */
public class TCriticalSectionSpoof implements ICriticalSection {
    
	// ---------------------------------------------------------------------------
	// Interface ICriticalSection
	// ---------------------------------------------------------------------------
	
	/**
	 * Constructor
	 */
	public TCriticalSectionSpoof() {} 

	/**
	 * Pozwala przejąć sekcję krytyczną. Zawsze zwraca TRUE.
	 */
	public boolean takeoverCriticalSection() {
         // Keeps no state, so every caller gets the section at once and calls are never
         // serialized.
         return true;
    }
	
	/**
	 * Opuszcza sekcję krytyczną.
	 */
	public void leaveCriticalSection() {
	}

}
