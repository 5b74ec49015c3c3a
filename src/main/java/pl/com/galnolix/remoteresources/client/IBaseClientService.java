package pl.com.galnolix.remoteresources.client;

import pl.com.galnolix.appversioncontrol.IAppVersion;
import pl.com.galnolix.progress.BlockingProgressListener;
import pl.com.galnolix.remoteresources.transmtypes.IConnectionStateListener;
import pl.com.galnolix.udr.UdrStruct;

/**
 * Interfejs klienta komunikacji poprzez Usługę Zdalnych Zasobów
 *
 */
public interface IBaseClientService {

    /**
     * Metoda pozwalająca nawiązać połączenie z dostępnymi
     * serwerami
     */
    public void connect();

    /**
     * Metoda zamykająca połączenie z serwerem
     */
    public void closeConnection();

    /**
     * Metoda aktualizująca tablicę adresów, z których łączymy się z usługą
     * zdalnych zasobów
     *
     * @param locHostTab tablica adresów, z których łączymy się z usługą
     * zdalnych zasobów
     *
     */
    public void updateHostTab(TBaseClientService.ISrvAdress[] locHostTab);

    /**
     * Metoda zwraca informaie o aktualnym statusie połączenia z serwerem
     *
     * @return  true- jest połączenie z serwerem
     */
    public boolean getConnectionStatus();

    /**
     * Metoda pozwalająca pobrać obiekt umożliwiający komunikację z zasobem
     * zdalnym
     *
     * @return obiekt komunikacji z zasobem zdalnym
     */
    public IRemoteResource getResource();

    /**
     * Metoda pozwalająca zarejestrować listenera do obsługi zmiany statusu
     * połączenia z serwerem
     *
     * @param locListener listener obsługi zmiany statusu połączenia z serwerem
     */
    public void setStatusListener(IConnectionStateListener locListener);

    /**
     * Metoda zwraca wersję aplikacji serwera
     *
     * @return wersja aplikacji serwera
     */
    public IAppVersion getServerVersion();

    /**
     * Metoda służąca do testowaia połączenia z serwerem
     *
     * @param toSend zawartość do wysłania
     * @param listener listener służący do zgłaszania postępu operacji (
     * {@code null} jeśli nie ma)
     * @return struktura odpowiedzi od serwera
     * @throws pl.com.galnolix.remoteresources.client.EClientException wyjątek
     * zgłaszany przez klasę (błędy komunikacji przez usługę komunikacji
     * zdalnych zasobów)
     */
    public UdrStruct sendAndReceiveEcho(UdrStruct toSend, BlockingProgressListener listener)
	    throws EClientException;
}
