package pl.com.galnolix.remoteresources.client;

import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.remoteresources.transmtypes.IConnectionStateListener;
import pl.com.galnolix.remoteresources.transmtypes.IMessageListener;
import pl.com.galnolix.remoteresources.transmtypes.IReceiveData;
import pl.com.galnolix.udr.UdrClosableIterator;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Interfejs komunikacji z usługą zdalnych zasobów
 *
 */
public interface IRemoteResource {

    /**
     * Metoda pozwalająca zarezerwować zasób do własnego użytku
     *
     * @throws EClientException wyjątek zgłaszany przez klasę (błędy komunikacji
     * z usługą zdalnych zasobów)
     */
    public void lock() throws EClientException;

    /**
     * Metoda pozwalająca zwolnić zasób przeznaczony do własnego użytku
     *
     * @throws EClientException wyjątek zgłaszany przez klasę (błędy komunikacji
     * z usługą zdalnych zasobów)
     */
    public void release() throws EClientException;

    /**
     * Metoda pozwalająca zamknąć połączenie z usługą zdalnych zasobów
     */
    public void close();

    /**
     * Metoda pozwalająca pobrać wersję aplikacji serwera
     *
     * @return wersja aplikacji serwera
     */
    public IAppVersion getServerAppVersion();

    /**
     * Metoda pozwalająca sprawdzić czy wystąpił błąd przesyłania danych z powodu minięcia czasu
     * oczekiwania na odpowiedź
     *
     * @return true- błąd przesyłania danych z powodu minięcia czasu
     * oczekiwania na odpowiedź
     */
    public boolean isSendReceiveTimeout();

    /**
     * Metoda pozwalająca wysłać do zdalnego zasobu strukturę danych
     *
     * @param toSend struktura danych do wysłania
     * @return struktura danych odpowiedzi
     * @throws EClientException wyjątek zgłaszany przez klasę (błędy komunikacji
     * z usługą zdalnych zasobów)
     */
    public UdrStruct sendStructAndReceiveStruct(UdrStruct toSend)
	    throws EClientException;

    /**
     * Metoda pozwalająca wysłać do zdalnego zasobu iterator danych
     *
     * @param toSend iterator danych do wysłania
     * @return struktura danych odpowiedzi
     * @throws EClientException wyjątek zgłaszany przez klasę (błędy komunikacji
     * z usługą zdalnych zasobów)
     */
    public UdrStruct sendIteratorAndReceiveUdrStruct(UdrClosableIterator toSend)
	    throws EClientException;

    /**
     * Metoda pozwalająca wysłać do zdalnego zasobu strukturę danych
     *
     * @param toSend struktura danych do wysłania
     * @return obiekt umożliwiajacy odebranie danych w sposób strumieniowy
     * @throws EClientException wyjątek zgłaszany przez klasę (błędy komunikacji
     * z usługą zdalnych zasobów)
     */
    public IReceiveData sendStructAndReceiveData(UdrStruct toSend)
	    throws EClientException;
    
    /**
     * Metoda pozwalająca zarejestrować listenera do obsługi zmiany statusu
     * połączenia z usługą zdalnych zasobów
     *
     * @param listener listener obsługi zmiany statusu połączenia z usługą
     * zdalnych zasobów
     */
    public void setConnectionListener(IConnectionStateListener listener);

    /**
     * Metoda pozwalająca wyrejestrować listenera do obsługi zmiany statusu
     * połączenia z usługą zdalnych zasobów
     *
     */
    public void clearConnectionListener();

    /**
     * Metoda pozwalająca zarejestrować listenera do przesyłania aktuanego stanu obsługi poleceń
     * udostępnionych przez usługę zdalnych zasobów
     *
     * @param listener listener statusu obsługi poleceń udostępnionych przez usługę zdalnych zasobów
     */
    public void setMessageListener(IMessageListener listener);

    /**
     * Metoda pozwalająca wyrejestrować listenera statusu obsługi poleceń
     * udostępnionych przez usługę zdalnych zasobów
     *
     */
    public void clearMessageListener();
}
