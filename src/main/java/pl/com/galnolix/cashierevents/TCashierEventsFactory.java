package pl.com.galnolix.cashierevents;

import pl.com.galnolix.appconfig.ISIngleSectionConfigParams;
import pl.com.galnolix.eventlog.IEventJournal;
import pl.com.galnolix.serialport.ISerialPort;

/**
 * Klasa tworzy obiekty raportowania zdarzeń kasowych.
 */
public class TCashierEventsFactory {

    /**
     * Tworzy obiekt logowania zdarzeń kasowych.
     *
     * @param logger dziennik zdarzeń, do którego zapisywane są zdarzenia.
     * @param posId symbol kasy, na której raportowane są zdarzenia
     * @return obiekt logowania zdarzeń kasowych.
     */
    public static ICashierEventDispatcher createCashierEventLogDispatcher(IEventJournal logger, String posId) {
        // Every call gives a new dispatcher with no listeners. They must be added with
        // addListener.
        return new TCashierEventLogDispatcher(logger, posId);
    }

    /**
     * Tworzy obiekt listener´a zdarzeń kasowych wykorzystujący port
     * szeregowy.
     *
     * @param config obiekt dostępu do parametrów konfiguracyjnych
     * @param port port szeregowy
     * @param eventLog dziennik zdarzeń
     * @return obiekt raportowania zdarzeń
     * @throws ECashierEventsException błąd odczytu parametrów konfiguracyjnych
     */
    public static ICashierEventListener createCashierEventListenerSerial(ISIngleSectionConfigParams config, ISerialPort port, IEventJournal eventLog) throws ECashierEventsException {
        // Configuration errors found by the constructor are thrown from here as
        // ECashierEventsException.
        return new TCashierEventListenerSerial(config, port, eventLog);
    }

    /**
     * Tworzy obiekt listener´a zdarzeń kasowych wykorzystujący połączenie
     * TCP/IP.
     *
     * @param config obiekt dostępu do parametrów konfiguracyjnych
     * @param eventLog dziennik zdarzeń
     * @return obiekt raportowania zdarzeń
     * @throws ECashierEventsException błąd odczytu parametrów konfiguracyjnych
     */
    public static ICashierEventListener createCashierEventListenerTCPIP(ISIngleSectionConfigParams config, IEventJournal eventLog) throws ECashierEventsException {
        // The constructor reads "HttpHost" as host:port and throws ECashierEventsException if it
        // does not split into two parts. A non-numeric port throws NumberFormatException instead.
        return new TCashierEventListenerTCPIP(config, eventLog);
    }

    /**
     * Tworzy obiekt listener´a zdarzeń kasowych wykorzystujący protokół http.
     *
     * @param config obiekt dostępu do parametrów konfiguracyjnych
     * @param eventLog dziennik zdarzeń
     * @return obiekt raportowania zdarzeń
     * @throws ECashierEventsException błąd odczytu parametrów konfiguracyjnych
     */
    public static ICashierEventListener createCashierEventListenerHttp(ISIngleSectionConfigParams config, IEventJournal eventLog) throws ECashierEventsException {
        // Configuration errors found by the constructor are thrown from here.
        return new TCashierEventListenerHttp(config, eventLog);
    }

    /**
     * Tworzy obiekt paragonu zdarzeń kasowych.
     *
     * @return obiekt paragonu zdarzeń kasowych
     */
    public static ICashierEventListener createCashierEventsReceipt() {
        // The receipt is returned as an ICashierEventListener, so it can be passed to addListener
        // like any other listener.
        return new TCashierEventsReceipt();
    }

    /**
     * Tworzy obiekt listener´a zdarzeń kasowych wykorzystujący połączenie
     * TCP/IP. Listener przekazuje pełne zestawienie paragonu.
     *
     * @param config obiekt dostępu do parametrów konfiguracyjnych
     * @param cfgApp nazwa aplikacji
     * @param eventLog dziennik zdarzeń
     * @return obiekt raportowania zdarzeń
     * @throws ECashierEventsException błąd odczytu parametrów konfiguracyjnych
     */
    public static ICashierEventListener createEventListenerFullDataTcpIp(ISIngleSectionConfigParams config, String cfgApp, IEventJournal eventLog) throws ECashierEventsException {
        // cfgApp is passed to the listener unchanged.
        return new TEventListenerFullData(config, cfgApp, eventLog);
    }

    /**
     * Tworzy obiekt listener´a zdarzeń kasowych wykorzystujący połączenie http.
     * Listener przekazuje pełne zestawienie paragonu.
     *
     * @param config obiekt dostępu do parametrów konfiguracyjnych
     * @param cfgApp nazwa aplikacji
     * @param eventLog dziennik zdarzeń
     * @return obiekt raportowania zdarzeń
     * @throws ECashierEventsException błąd odczytu parametrów konfiguracyjnych
     */
    public static ICashierEventListener createEventListenerFullDataHttp(ISIngleSectionConfigParams config, String cfgApp, IEventJournal eventLog) throws ECashierEventsException {
        // cfgApp is passed to the listener unchanged.
        return new TEventListenerFullDataHttp(config, cfgApp, eventLog);
    }
}
