package pl.com.galnolix.remote;

import pl.com.galnolix.udr.UdrStruct;

/**
 * Interfejs dostępu do zasobu zdalnego.
 */
public interface RemoteResource {

    /**
     * Wysyłanie żądania i odbiór danych z odpowiedzi, metoda blokuje
     * działanie programu, dopóki nie zostanie otrzymana odpowiedź z serwera
     * lub wystąpi błąd.
     *
     * @param request żądanie w postaci bazy UDR
     * @return odpowiedź serwera
     *
     * @throws pl.com.galnolix.remote.RemoteResourceException błąd podczas
     * wykonywania żądania
     */
    UdrStruct request(UdrStruct request) throws RemoteResourceException;

    /**
     * Zwolnienie zasobu zdalnego odwołuje się do serwera i zwalnia zasób bez
     * zamykania połączenia.
     *
     * @throws pl.com.galnolix.remote.RemoteResourceException błąd podczas
     * zwalniania zasobu zdalnego
     */
    void release() throws RemoteResourceException;

    /**
     * Zamyka zasób zdalny i połączenie z serwerem.
     */
    void close();
}
