package pl.com.galnolix.progress;

/**
 * Wyjątek przerwania zablokowanej operacji
 * 
 */
public class EBlockingOperationAborted extends Exception {
    private static final long serialVersionUID = 1L;

    private boolean locBlockedOperationError; 

    /**
     * konstruktor
     */
    public EBlockingOperationAborted() {
	super();
	locBlockedOperationError = false;
    }

    /**
     * konstruktor
     * 
     * @param message opis wyjątku
     */
    public EBlockingOperationAborted(String message) {
	super(message);
	locBlockedOperationError = false;
    }

    /**
     * The only constructor that marks an error; block() uses it for releaseWithError messages. The
     * title is ignored.
     */
    EBlockingOperationAborted(String title, String message) {
	super(message);
	locBlockedOperationError = true;
    }

    /**
     * konstruktor
     * 
     * @param message opis wyjątku
     * @param cause inny wyjątek spowodowany wyjątkiem
     */
    public EBlockingOperationAborted(String message, Throwable cause) {
	super(message, cause);
	locBlockedOperationError = false;
    }

    /**
     * True when built by the package-private constructor, as block() does for releaseWithError.
     */
    public boolean isBlockedOperationError() {
        return locBlockedOperationError;
    }
    

}
