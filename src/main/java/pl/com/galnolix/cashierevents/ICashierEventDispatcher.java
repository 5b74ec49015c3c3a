package pl.com.galnolix.cashierevents;

/**
 * Rozsyła zdarzenia kasjerskie do dodanych listener´ów.
 */
public interface ICashierEventDispatcher extends ICashierEventListener {

    void addListener(ICashierEventListener listener);
}
