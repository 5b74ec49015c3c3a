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
     * @param arg0 opis wyjątku
     */
    public EBlockingOperationAborted(String arg0) {
	super(arg0);
	locBlockedOperationError = false;
    }

    /**
     * The only constructor that marks an error; block() uses it for releaseWithError messages. The
     * title is ignored.
     */
    EBlockingOperationAborted(String title, String arg0) {
	super(arg0);
	locBlockedOperationError = true;
    }

    /**
     * konstruktor
     * 
     * @param arg0 opis wyjątku
     * @param arg1 inny wyjątek spowodowany wyjątkiem
     */
    public EBlockingOperationAborted(String arg0, Throwable arg1) {
	super(arg0, arg1);
	locBlockedOperationError = false;
    }

    /**
     * True when built by the package-private constructor, as block() does for releaseWithError.
     */
    public boolean isBlockedOperationError() {
        return locBlockedOperationError;
    }
    

}
