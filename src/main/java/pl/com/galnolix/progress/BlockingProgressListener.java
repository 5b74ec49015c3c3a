package pl.com.galnolix.progress;

/**
 * Listener postępu, który potrafi zablokować wątek wywołujący do zakończenia operacji
 * 
 */
public interface BlockingProgressListener extends ProgressListener {

    /**
     * Blokuje bieżący wątek do wywołania release lub releaseWithError
     * 
     * @throws EBlockingOperationAborted gdy operacja została przerwana lub zakończona błędem
     */
    public void block() throws EBlockingOperationAborted;
}
