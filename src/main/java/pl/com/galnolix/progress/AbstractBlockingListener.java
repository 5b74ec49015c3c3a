/*
 * Implements the block and release handshake between a waiting thread and a worker. block calls
 * startOperation and, in blocking mode, polls every 10 ms until release or releaseWithError sets
 * the stop flag from another thread. With a nonzero abort timeout, requestAbort records the time,
 * and block throws once that time has passed. releaseWithError stores a message so that block ends
 * by throwing the error-flagged exception. The flags go through synchronized accessors because
 * they are read and written on different threads.
 */
package pl.com.galnolix.progress;

public abstract class AbstractBlockingListener implements BlockingProgressListener {

    protected String locErrMsg=null;
    protected boolean locBlockCurrentThread = false;
    private boolean toStop = false;
    /**
     * Zero turns off the timed abort, both in block and in the thread started by requestAbort.
     */
    private long locAbortTimeout = 0; // timeout w ms między żądaniem przerwania listenera a przerwaniem operacji wykonywanej przez listener 
    private boolean abort = false;
    long abortRequestTime = 0;

    protected AbstractBlockingListener(boolean locBlockCurrentThread, int abortTimeout) {
	this.locBlockCurrentThread = locBlockCurrentThread;
	this.locAbortTimeout = abortTimeout;
    }

    @Override
    public void block() throws EBlockingOperationAborted {
	startOperation();

	if (locBlockCurrentThread) {
	    while (true) {
		if (isStopRequested()) {
		    break;
		}
		try {
		    Thread.sleep(10);
		} catch (InterruptedException e) {
		    // Restores the interrupt flag before converting the interruption into an abort.
		    Thread.currentThread().interrupt();
		    throw new EBlockingOperationAborted();
		}
		if (locAbortTimeout != 0 && isAbortRequested()) {
		    // requestAbort normally sets this already; the zero check only fills it in when it is
		    // still unset.
		    if (abortRequestTime == 0) {
			abortRequestTime = System.currentTimeMillis();
		    }
		    // Example: a timeout of 500 ms and a request at time 1000 make block throw at the
		    // first check after time 1500.
		    if (abortRequestTime + locAbortTimeout < System.currentTimeMillis()) {
			throw new EBlockingOperationAborted();
		    }
		}
	    }
	}
	// This runs in non-blocking mode too, so an earlier releaseWithError still makes block throw.
	if (locErrMsg != null) {
	    throw new EBlockingOperationAborted("", locErrMsg);
	}
    }

    @Override
    public void release() {
        stopOperation();
        requestStop();
    }

    @Override
    public void releaseWithError(String errMsg) {
	// errMsg must be non-null; the String copy constructor throws NullPointerException on null.
	locErrMsg = new String(errMsg);
	stopOperation();
        requestStop();
    }

    private synchronized void requestStop() {
	toStop=true;
    }
    
    protected synchronized boolean isStopRequested() {
        return toStop;
    }

    /**
     * metoda wykonująca operacje rozpoczęcia wykonywania operacji
     */
    public abstract void startOperation();
    /**
     * metoda wykonywująca operacje zakończenia operacji
     */
    public abstract void stopOperation();

    protected synchronized long getAbortTimeout() {
        return locAbortTimeout;
    }

    protected synchronized void requestAbort() {
	abortRequestTime = System.currentTimeMillis();
        setAbortRequested(true);
	// Waits until release, interruption or the abort timeout, then calls stopOperation; with a
	// zero timeout it calls stopOperation at once.
	new Thread(new Runnable() {

	    @Override
	    public void run() {
		if (locAbortTimeout!=0) {
		    while (true) {
			if (isStopRequested()) {
			    break;
			}
			try {
			    Thread.sleep(10);
			} catch (InterruptedException e) {
			    break;
			}
			if (isAbortRequested()) {
			    if (abortRequestTime + locAbortTimeout < System.currentTimeMillis()) {
				break;
			    }
			}
		    }
		}
		stopOperation();
	    }
	}
	, "RequestAbort").start();
    }
    
    private synchronized boolean isAbortRequested() {
	return abort;
    }
    
    private synchronized void setAbortRequested(boolean abort) {
        this.abort = abort;
    }

}
